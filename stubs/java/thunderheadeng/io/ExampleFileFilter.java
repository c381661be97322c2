/* Stand-in for the vendor's thunderheadeng.io library (not available): a file chooser filter by extensions. */
package thunderheadeng.io;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

public class ExampleFileFilter extends FileFilter {
    private final Set<String> d_exts = new LinkedHashSet<>();
    private final String d_description;

    public ExampleFileFilter(String ext) {
        this(ext, null);
    }

    public ExampleFileFilter(String ext, String description) {
        if (ext != null) {
            addExtension(ext);
        }
        d_description = description;
    }

    public ExampleFileFilter(String[] exts, String description) {
        for (String e : exts) {
            addExtension(e);
        }
        d_description = description;
    }

    public void addExtension(String ext) {
        d_exts.add((ext.startsWith(".") ? ext.substring(1) : ext).toLowerCase(Locale.ROOT));
    }

    /** Folders, and files with one of the extensions. */
    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        return d_exts.contains(FilenameManager.getExtension(f.getName()).toLowerCase(Locale.ROOT));
    }

    /** e.g. "JPEG (*.jpg, *.jpeg)". */
    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder(d_description != null ? d_description + " (" : "(");
        String sep = "";
        for (String e : d_exts) {
            sb.append(sep).append("*.").append(e);
            sep = ", ";
        }
        return sb.append(')').toString();
    }
}
