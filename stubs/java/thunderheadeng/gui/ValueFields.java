/* Stand-in for the vendor's thunderheadeng.gui library (not available): factory of ValueFields. */
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IObserver;

public final class ValueFields {
    private ValueFields() {
    }

    public static ValueField<Integer> intFld() {
        ValueField<Integer> f = new ValueField<>(new NumFormat(true), v -> ((Number) v).intValue());
        f.setValue(0);
        return f;
    }

    /** A UnitDouble field shown in the unit of unitType (follows its changes). */
    public static ValueField<UnitDouble> udFld(IUnitSrc unitType) {
        ValueField<UnitDouble> f = new ValueField<>(new UnitDoubleFormat(unitType), v -> (UnitDouble) v);
        f.setValue(new UnitDouble(0.0, unitType.getUnit()));
        IObserver reformat = (src, arg) -> javax.swing.SwingUtilities.invokeLater(f::reformat);
        f.putClientProperty(ValueFields.class, reformat);  // keeps the weakly held observer alive with the field
        unitType.addObserver(reformat, false);
        return f;
    }

    public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit<?> unit) {
        ValueField<UnitDouble> f = new ValueField<>(new UnitDoubleFormat(unit), v -> (UnitDouble) v);
        UnitDoubleVR r = UnitDoubleVR.from(range, unit);
        f.setFilter(range == null ? null : guiFormattedFld.describedFilter((UnitDouble v) -> r.contains(v), r.toString()));
        f.setValue(new UnitDouble(value, unit));
        return f;
    }
}
