/* Stand-in for the vendor's thunderheadeng.io.streamsrc library (not available): a stream source on bytes in memory. */
package thunderheadeng.io.streamsrc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayStreamSrc implements IStreamSrc {
    private final byte[] d_data;

    public ByteArrayStreamSrc(byte[] data) {
        d_data = data;
    }

    @Override
    public InputStream open() {
        return new ByteArrayInputStream(d_data);
    }
}
