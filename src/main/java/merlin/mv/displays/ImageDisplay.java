/*
 * Shows a raster image object as a native raster, copying its image, transform and color from the
 * source on each update.
 */
package merlin.mv.displays;

import merlin.data.image.RasterImage;

import thunderheadeng.image.Image;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.NativeImageMgr;
import thunderheadeng.scene3d.nativebuffered.RasterObj;

public class ImageDisplay extends RasterObj implements IMerlinDisplay, IDisplayable {
	private final RasterImage d_bgImage;

	public ImageDisplay(RasterImage bgImage) {
		d_bgImage = bgImage;
		update();
	}

	public IDisplayable[] getDisplayObjs() { return new IDisplayable[] { this }; }

	private Image getBaseImg() { return (getImage() != null) ? getImage().getBaseImage() : null; }

	public void update() {
		// The changes below are batched between pause and resume so the raster takes them as one
		// change.
		pauseUpdates();

		if(d_bgImage.getImage() != null) {
			// The native image is fetched again only when the source image differs by identity
			// from the wrapped one; a null source clears the image.
			if(d_bgImage.getImage() != getBaseImg()) setImage(NativeImageMgr.getImage(d_bgImage.getImage()));
		}
		else setImage(null);
		setTransform(d_bgImage.getLWXform());
		setColor(d_bgImage.getColor());

		resumeUpdates();
	}
}
