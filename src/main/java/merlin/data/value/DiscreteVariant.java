/*
 * Represents a value that starts at initVal and changes at discrete times, with each change held
 * as an Entry that pairs a time with the new value. Entries order themselves by time through
 * compareTo, which VariantUtil relies on when sorting them before building a variant. Equality and
 * hashing combine the initial value with the entry array.
 */
package merlin.data.value;

import java.io.Serializable;
import java.util.Arrays;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A value with discrete values over time
 */
public class DiscreteVariant<ValType> implements IVariant<ValType>, Serializable {
    static final long serialVersionUID = 1L;
    /** Initial value at time t=0 */
    public final ValType initVal;
    /** Update entrys, sorted ascending by time */
    public final Entry<ValType>[] entries;

    /**
     * The array is stored as passed, with no copy or sort here, so callers must pass entries
     * already ascending by time.
     */
    protected DiscreteVariant(ValType initVal, Entry<ValType>[] entries) {
        this.initVal = initVal;
        this.entries = entries;
    }

    /**
     * Entry hashes are summed, which makes the hash independent of entry order; equal variants
     * have element-wise equal arrays and so always get equal hashes.
     */
    public int hashCode() {
        int h = theUtil.hashCode(initVal);
        for (Entry ea : entries) {
            h += ea.hashCode();
        }
        return 0xa3324abe ^ h;
    }

    public boolean equals(Object o) {
        return o == this
                || (o instanceof DiscreteVariant && theUtil.equal(((DiscreteVariant) o).initVal, initVal)
                    && Arrays.equals(((DiscreteVariant) o).entries, entries));
    }

    /**
     * A discrete update of a value
     */
    public static class Entry<ValType> implements Serializable, Comparable<Entry<ValType>> {
        static final long serialVersionUID = 1L;

        /**
         * Time of update [seconds]
         */
        public final UnitDouble t;
        /**
         * New value at time t
         */
        public final ValType val;

        public Entry(UnitDouble t, ValType val) {
            this.t = t;
            this.val = val;
        }

        public boolean equals(Object o) {
            return o == this
                    || (o instanceof Entry && ((Entry) o).t.equals(t) && theUtil.equal(((Entry) o).val, val));
        }
        public int hashCode() {
            return 0x9234feea ^ (theUtil.hashCode(t) + theUtil.hashCode(val));
        }

        /**
         * Orders by time alone, so two entries at the same time compare as 0 even with different
         * values; a stable sort keeps such entries in their input order.
         */
        public int compareTo(Entry<ValType> oe) {
            return this.t.compareTo(oe.t);
        }
    }
}
