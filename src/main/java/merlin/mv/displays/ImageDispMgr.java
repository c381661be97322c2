/*
 * Creates one ImageDisplay for each RasterImage in a single scene, applying the requested
 * visibility and selection before returning it.
 */
package merlin.mv.displays;

import merlin.data.MerlinData;
import merlin.data.image.RasterImage;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

public class ImageDispMgr extends AMerlinDispMgr<RasterImage, IMerlinDisplay> {
	public ImageDispMgr(MerlinData data, ModelView modelView, ModelScene scene) {
		super(data, RasterImage.class, new DefSceneFinder(scene));
	}

	/**
	 * Visibility and selection are set right after construction, on top of the state the display's
	 * own update establishes.
	 */
	protected IMerlinDisplay createDisplay(RasterImage obj, boolean visible, boolean selected) {
		ImageDisplay display = new ImageDisplay(obj);

		display.setVisible(visible);
		display.setSelected(selected);

		return display;
	}
}
