/* Stand-in for the vendor's thunderheadeng.gui library (not available): double entry field with an optional range. */
package thunderheadeng.gui;

import thunderheadeng.util.DoubleVR;

public class guiDoubleField extends guiValueField<Double> {
    private static final long serialVersionUID = 1L;

    public guiDoubleField() {
        super(new NumFormat(false));
        setValue(0.0);
    }

    public guiDoubleField(double value) {
        this();
        setValue(value);
    }

    public guiDoubleField(DoubleVR range) {
        this();
        setValueRange(range);
        setValue(range == null ? 0.0 : range.clamp(0.0));
    }

    public guiDoubleField(double value, DoubleVR range) {
        this();
        setValueRange(range);
        setValue(value);
    }

    public void setValueRange(DoubleVR range) {
        setFilter(range == null ? null : describedFilter((Double v) -> range.contains(v), range.toString()));
    }

    @Override
    protected Double convert(Object parsed) {
        return ((Number) parsed).doubleValue();
    }
}
