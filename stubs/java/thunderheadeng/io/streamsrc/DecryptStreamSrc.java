/* Stand-in for the vendor's thunderheadeng.io.streamsrc library (not available): decrypted view of image data
   embedded in PyroSim files. The cipher is not known, so opening always fails. */
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

public class DecryptStreamSrc implements IStreamSrc {
    private final IStreamSrc d_src;

    public DecryptStreamSrc(IStreamSrc src) {
        d_src = src;
    }

    @Override
    public InputStream open() throws IOException {
        throw new IOException("Decrypting embedded PyroSim data is not supported");
    }
}
