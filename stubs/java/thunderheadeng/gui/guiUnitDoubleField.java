/* Stand-in for the vendor's thunderheadeng.gui library (not available): field for a UnitDouble shown and typed in a display unit, with a value range and word aliases. */
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

public class guiUnitDoubleField extends guiValueField<UnitDouble> {
    private static final long serialVersionUID = 1L;

    private Unit<?> d_displayUnit;
    private UnitDoubleVR d_range = UnitDoubleVR.UNBOUNDED;

    public guiUnitDoubleField(UnitDouble value, UnitDoubleVR range) {
        super(new UnitDoubleFormat((IUnitSrc) null));
        d_displayUnit = value != null ? value.getUnit() : Unit.ONE;
        getUnitFormat().setUnitType(() -> d_displayUnit);
        setValueRange(range);
        setValue(value);
    }

    public guiUnitDoubleField(Unit<?> unit) {
        this(new UnitDouble(0.0, unit), UnitDoubleVR.UNBOUNDED);
    }

    private UnitDoubleFormat getUnitFormat() {
        return (UnitDoubleFormat) getFormat();
    }

    public Unit<?> getDisplayUnit() {
        return d_displayUnit;
    }

    /** Shows the value in another unit (the value itself does not change). */
    public void setDisplayUnit(Unit<?> unit) {
        if (unit == null || unit.equals(d_displayUnit)) {
            return;
        }
        d_displayUnit = unit;
        reformat();
    }

    public void setValueRange(UnitDoubleVR range) {
        d_range = range == null ? UnitDoubleVR.UNBOUNDED : range;
        UnitDoubleVR r = d_range;
        setFilter(r == UnitDoubleVR.UNBOUNDED ? null : describedFilter((UnitDouble v) -> r.contains(v), r.toString()));
    }

    public UnitDoubleVR getValueRange() {
        return d_range;
    }

    /** Shows aliases[0] instead of value; every alias (e.g. "" for an empty entry) reads back as value. */
    public void aliasValue(UnitDouble value, String... aliases) {
        if (aliases == null) {
            return;
        }
        for (String a : aliases) {
            addSpecialValue(a, value);
        }
    }
}
