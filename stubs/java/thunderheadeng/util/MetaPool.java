/* Stand-in for the vendor's thunderheadeng.util library (not available): base class of legacy meta-data key sets (old model streams). */
package thunderheadeng.util;

import java.io.Serializable;

public class MetaPool implements Serializable {
    private static final long serialVersionUID = 1L;

    public MetaPool() {
    }
}
