/* Stand-in for the vendor's thunderheadeng.io.streamsrc library (not available): something that can be read
   as a stream, as many times as needed. */
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

public interface IStreamSrc {
    InputStream open() throws IOException;
}
