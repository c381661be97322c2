/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): shares images handed to raster displays. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.Map;
import java.util.WeakHashMap;

import thunderheadeng.image.Image;

public final class NativeImageMgr {
    /** An image as raster displays hold it. */
    public static class NativeImage {
        private final Image d_image;

        NativeImage(Image image) {
            d_image = image;
        }

        public Image getBaseImage() {
            return d_image;
        }
    }

    private static final Map<Image, NativeImage> s_images = new WeakHashMap<>();

    private NativeImageMgr() {
    }

    public static synchronized NativeImage getImage(Image image) {
        if (image == null)
            return null;
        return s_images.computeIfAbsent(image, NativeImage::new);
    }
}
