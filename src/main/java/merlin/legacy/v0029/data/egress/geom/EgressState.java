/*
 * Converts a starting Boolean and an array of timed events into a variant through
 * VariantUtil.newVariant, with each event becoming one entry in array order.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.value.DiscreteVariant;
import merlin.data.value.VariantUtil;

public class EgressState implements Serializable {
	static final long serialVersionUID = 1L;

	public boolean initState;
	public EgressScript.TimeBasedEvent[] timing;

	@SuppressWarnings("unchecked")
	protected Object readResolve() throws ObjectStreamException {
		DiscreteVariant.Entry<Boolean>[] entries = new DiscreteVariant.Entry[timing.length];
		for (int i = 0; i < timing.length; ++i) {
			EgressScript.TimeBasedEvent tbe = timing[i];
			// Any type other than BLOCKAGE_ACTIVATE gives false, so ACTIVATE at 10 s and
			// DEACTIVATE at 30 s become entries (10 s, true) and (30 s, false).
			Boolean newVal = (tbe.type == EgressScript.EventType.BLOCKAGE_ACTIVATE);
			entries[i] = new DiscreteVariant.Entry<Boolean>(tbe.time, newVal);
		}

		return VariantUtil.newVariant(initState, entries);
	}
}
