package merlin.util;

import java.util.Arrays;
import java.util.function.Function;

import thunderheadeng.util.IPropertySet;

/** This is a convenience class for creating registered properties whose values come
 * from a fixed set, each mapped to a display name by nameMapper.
**/
public class EnumProp<E> extends IPropertySet.Prop<E> {
    public final E[] values;
    public final Function<E,String> nameMapper;
    
    public EnumProp(final Object key, final E defaultVal, final Function<E,String> nameMapper, final E ... values) {
        super(key, defaultVal);
        this.values = values;
        this.nameMapper = nameMapper;
        assert defaultVal == null || Arrays.asList(values).contains(defaultVal);
    }
}
