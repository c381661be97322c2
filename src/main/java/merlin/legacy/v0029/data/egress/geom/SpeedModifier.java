/*
 * Replaces itself during deserialization with a current SpeedModifier of the same type. Its single
 * stored value is wrapped in a ConstVariant, so the new object holds a constant.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.value.ConstVariant;

import thunderheadeng.units.UnitDouble;

public class SpeedModifier implements Serializable {
	static final long serialVersionUID = 9023722890099195129l;

	public merlin.data.egress.geom.SpeedModifier.Type type;
	public UnitDouble value;

	private Object readResolve() throws ObjectStreamException {
		return new merlin.data.egress.geom.SpeedModifier(type, new ConstVariant<UnitDouble>(value));
	}
}
