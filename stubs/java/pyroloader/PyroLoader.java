/* Stand-in for the vendor's PyroSim loader library (not available): loads models; FDS input files are read by FdsReader, PyroSim .psm files are not supported. */
package pyroloader;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

public class PyroLoader {
    private static final PyroLoader s_instance = new PyroLoader();

    private PyroLoader() {
    }

    /** @param jar the vendor's loader jar; not needed by this stand-in (it may not exist). */
    public static PyroLoader get(File jar) {
        return s_instance;
    }

    public IPyroDataStore loadPyroSim(Component parent, String path, PyroLoadOptions o) throws IOException {
        throw new IOException("PyroSim .psm files use a proprietary format that this build cannot read: " + path
                + ". Export the model from PyroSim as an FDS input file (.fds) and import that instead.");
    }

    public IPyroDataStore loadFDS(Component parent, String path, PyroLoadOptions o) throws IOException {
        return FdsReader.read(new File(path), o != null ? o : new PyroLoadOptions());
    }
}
