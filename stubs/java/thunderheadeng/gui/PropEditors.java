/* Stand-in for the vendor's thunderheadeng.gui library (not available): editors of single properties (label + field(s)) for generic property dialogs. */
package thunderheadeng.gui;

import java.awt.Component;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public final class PropEditors {
    private PropEditors() {
    }

    /** Component 0 is the label (grid width 1); a single editor component spans 3 columns (the width of a point editor). */
    private abstract static class AEditor implements IPropEditor {
        protected final Component[] d_comps;

        AEditor(String name, Component... editors) {
            d_comps = new Component[editors.length + 1];
            d_comps[0] = new guiLabel(name + ":");
            System.arraycopy(editors, 0, d_comps, 1, editors.length);
        }

        @Override
        public int getNumComponents() {
            return d_comps.length;
        }

        @Override
        public Component getEditorComponent(int i) {
            return d_comps[i];
        }

        @Override
        public int getComponentWidth(int i) {
            return i == 0 || d_comps.length > 2 ? 1 : 3;
        }
    }

    public static class UnitDoublePropEditor extends AEditor {
        private final guiUnitDoubleField d_field;

        public UnitDoublePropEditor(String name, guiUnitDoubleField field) {
            super(name, field);
            d_field = field;
        }

        @Override
        public Object getValue() {
            return d_field.getValue();
        }

        @Override
        public void setValue(Object value) {
            d_field.setValue(value);
        }
    }

    public static class StringPropEditor extends AEditor {
        public StringPropEditor(String name) {
            super(name, new guiTextField());
        }

        @Override
        public Object getValue() {
            return ((guiTextField) d_comps[1]).getValue();
        }

        @Override
        public void setValue(Object value) {
            ((guiTextField) d_comps[1]).setValue(value);
        }
    }

    public static class BoolPropEditor extends AEditor {
        public BoolPropEditor(String name) {
            super(name, new guiCheckBox(""));
        }

        @Override
        public Object getValue() {
            return ((guiCheckBox) d_comps[1]).isSelected();
        }

        @Override
        public void setValue(Object value) {
            ((guiCheckBox) d_comps[1]).setSelected(Boolean.TRUE.equals(value));
        }
    }

    /** Three fields of fieldClass (built with its (Unit) constructor) for x, y, z in unit. */
    public static class Point3dPropEditor extends AEditor {
        private final Unit<?> d_unit;

        public Point3dPropEditor(String name, Unit<?> unit, Class<? extends guiUnitDoubleField> fieldClass) {
            super(name, field(fieldClass, unit), field(fieldClass, unit), field(fieldClass, unit));
            d_unit = unit;
        }

        private static guiUnitDoubleField field(Class<? extends guiUnitDoubleField> cls, Unit<?> unit) {
            try {
                return cls.getConstructor(Unit.class).newInstance(unit);
            }
            catch (ReflectiveOperationException e) {
                return new guiUnitDoubleField(unit);
            }
        }

        private guiUnitDoubleField fld(int i) {
            return (guiUnitDoubleField) d_comps[i + 1];
        }

        private double get(int i) {
            UnitDouble v = fld(i).getValue();
            return v == null ? 0.0 : v.getValue(d_unit);
        }

        @Override
        public Object getValue() {
            return new Point3d(get(0), get(1), get(2));
        }

        @Override
        public void setValue(Object value) {
            Point3d p = value instanceof Point3d ? (Point3d) value : new Point3d();
            fld(0).setValue(new UnitDouble(p.x, d_unit));
            fld(1).setValue(new UnitDouble(p.y, d_unit));
            fld(2).setValue(new UnitDouble(p.z, d_unit));
        }
    }
}
