/*
 * On deserialization, each BabyNameGen is logged to standard error and replaced by a new
 * SeqOccNameGen("", 5), so readers never receive this type.
 */
package merlin.legacy.v0015.data;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.SeqOccNameGen;

public class BabyNameGen implements Serializable {
    
    static final long serialVersionUID = 1L;
    
    private Object readResolve() throws ObjectStreamException {
        System.err.println("Found a BabyNameGen");
        return new SeqOccNameGen("", 5);
    }
}
