/* Stand-in for the vendor's thunderheadeng.image library (not available): loads image files, sharing one Image
   per file while the file is unchanged. */
package thunderheadeng.image;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import thunderheadeng.io.FileSystem;

public final class ImageManager {
    private static final Map<String,Entry> s_cache = new HashMap<>();

    private record Entry(long modified, Image image) {
    }

    private ImageManager() {
    }

    /** The image in {@code filename}, or null when it cannot be read. */
    public static Image getImage(String filename) {
        return getImage(filename, 3, 0);
    }

    public static synchronized Image getImage(String filename, int flags, int x) {
        File f = new File(filename).getAbsoluteFile();
        String key = f.getPath();
        Entry e = s_cache.get(key);
        if (e != null && e.modified() == f.lastModified()) {
            return e.image();
        }
        try {
            Image img = Image.load(key, FileSystem.INSTANCE.getStreamSrc(key, flags));
            s_cache.put(key, new Entry(f.lastModified(), img));
            return img;
        } catch (IOException | RuntimeException ex) {
            s_cache.remove(key);
            return null;
        }
    }
}
