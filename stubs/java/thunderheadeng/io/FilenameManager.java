/* Stand-in for the vendor's thunderheadeng.io library (not available): file name helpers. */
package thunderheadeng.io;

import java.io.File;
import java.nio.file.Path;

public final class FilenameManager {
    private FilenameManager() {
    }

    /** {base, extension} of a name: "dir/a.b.pth" -> {"dir/a.b", "pth"}; no extension gives "". */
    public static String[] splitFilename(String name) {
        int dot = name.lastIndexOf('.');
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
        if (dot <= sep + 1) {
            return new String[] {name, ""};
        }
        return new String[] {name.substring(0, dot), name.substring(dot + 1)};
    }

    public static String getExtension(String name) {
        return splitFilename(name)[1];
    }

    /** The path of {@code target} relative to {@code base} (to its folder when {@code baseIsFile}),
        or the absolute path when there is no relative one (other drive). */
    public static String getRelativeFilename(File base, File target, boolean baseIsFile, boolean forwardSlashes) {
        File dir = baseIsFile ? base.getAbsoluteFile().getParentFile() : base.getAbsoluteFile();
        String rel;
        try {
            Path d = dir.toPath().normalize();
            rel = d.relativize(target.getAbsoluteFile().toPath().normalize()).toString();
        } catch (IllegalArgumentException e) {
            rel = target.getAbsolutePath();
        }
        return forwardSlashes ? rel.replace(File.separatorChar, '/') : rel;
    }
}
