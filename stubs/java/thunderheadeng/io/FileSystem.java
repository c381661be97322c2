/* Stand-in for the vendor's thunderheadeng.io library (not available): stream sources on local files. */
package thunderheadeng.io;

import java.io.FileInputStream;

import thunderheadeng.io.streamsrc.IStreamSrc;

public final class FileSystem {
    public static final FileSystem INSTANCE = new FileSystem();

    private FileSystem() {
    }

    /** A source reading the file at {@code path} (flags are access hints, ignored). */
    public IStreamSrc getStreamSrc(String path, int flags) {
        return () -> new FileInputStream(path);
    }
}
