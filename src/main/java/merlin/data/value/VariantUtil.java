/*
 * Builds variants from an initial value and timed entries, and reads them back as a value at time
 * zero plus a list of entries. newVariant sorts the entries, folds an entry at zero seconds into
 * the initial value, and returns a ConstVariant when no later changes remain. getDiscreteValues
 * inverts this by turning the initial value back into an entry at zero.
 */
package merlin.data.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class VariantUtil {
    public static <ValType> IVariant<ValType> newVariant(ValType initVal,
                                                         DiscreteVariant.Entry<ValType>... entries) {
        return newVariant(initVal, Arrays.asList(entries));
    }

    public static <ValType> IVariant<ValType> newVariant(ValType initVal,
                                                         List<DiscreteVariant.Entry<ValType>> entries) {
        // Copies the input before sorting so the caller's list, or the varargs array behind it, is
        // not reordered.
        List<DiscreteVariant.Entry<ValType>> ve = new ArrayList<DiscreteVariant.Entry<ValType>>(entries);
        Collections.sort(ve);

        // Example: initVal X with entries at 5 s (B) and 0 s (A) sorts to [0 s A, 5 s B], so the
        // result starts at A with one change at 5 s. Only the first entry at zero is consumed
        // here.
        if (!ve.isEmpty() && ve.get(0).t.equals(new UnitDouble(0, SI.SECOND))) {
        initVal = ve.get(0).val;
        ve = ve.subList(1, ve.size());
    }

        // An input holding nothing, or only a zero-time entry, yields a constant variant.
        if (ve.isEmpty()) {
            return new ConstVariant<ValType>(initVal);
        } else {
            return new DiscreteVariant<ValType>(
                initVal,
                ve.toArray(new DiscreteVariant.Entry[ve.size()]));
        }
    }

    /**
     * Get initial value of an input
     * @param v variant input
     * @return v's initial value,
     *          or null if v does not vary and has no initial value
     */
    public static <ValType> ValType getInitialValue(IVariant<ValType> v) {
        // Any other IVariant implementation gives null.
        if (v instanceof ConstVariant) {
            return ((ConstVariant<ValType>) v).value;
        } else if (v instanceof DiscreteVariant) {
            return ((DiscreteVariant<ValType>) v).initVal;
        }
        return null;
    }

    /**
     * Get discrete values of an input
     * @param v variant parameter
     * @param initial true for initial value, false for just changed values
     * @return list of variant values
     */
    public static <ValType> List<DiscreteVariant.Entry<ValType>> getDiscreteValues(IVariant<ValType> v, boolean initial) {
        if (v instanceof DiscreteVariant) {
            final DiscreteVariant<ValType> dvf = (DiscreteVariant<ValType>) v;

            // The entry at 0 s is built from initVal, so the list always starts with the initial
            // value, followed by the stored changes in their array order.
            if (initial) {
                List<DiscreteVariant.Entry<ValType>> rval =
                        new ArrayList<DiscreteVariant.Entry<ValType>>(1 + dvf.entries.length);
                rval.add(new DiscreteVariant.Entry<ValType>(new UnitDouble(0, SI.SECOND), dvf.initVal));
                rval.addAll(Arrays.asList(dvf.entries));
                return rval;
            } else {
                // Arrays.asList returns a fixed-size view backed by the variant's own array, so
                // setting an element changes the variant.
                return Arrays.asList(dvf.entries);
            }
        } else if (initial) {
            final ValType initVal = getInitialValue(v);
            if (initVal != null) {
                return Collections.singletonList(new DiscreteVariant.Entry<ValType>(new UnitDouble(0, SI.SECOND),
                                                                                    initVal));
            }
        }

        return Collections.emptyList();
    }}
