/* Stand-in for the vendor's thunderheadeng.gui library (not available): integer entry field with an optional range. */
package thunderheadeng.gui;

import thunderheadeng.util.IntVR;

public class guiIntField extends guiValueField<Integer> {
    private static final long serialVersionUID = 1L;

    public guiIntField() {
        super(new NumFormat(true));
        setValue(0);
    }

    public guiIntField(int value) {
        this();
        setValue(value);
    }

    public guiIntField(IntVR range) {
        this();
        setValueRange(range);
        setValue(range == null ? 0 : range.clamp(0));
    }

    public guiIntField(int value, IntVR range) {
        this();
        setValueRange(range);
        setValue(value);
    }

    public void setValueRange(IntVR range) {
        setFilter(range == null ? null : describedFilter((Integer v) -> range.contains(v), range.toString()));
    }

    @Override
    protected Integer convert(Object parsed) {
        return ((Number) parsed).intValue();
    }
}
