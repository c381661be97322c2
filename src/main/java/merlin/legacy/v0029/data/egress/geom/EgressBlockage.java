/*
 * Rebuilds a current EgressBlockage from stored fields during deserialization. The name and face
 * id go to the constructor, and the speed factor and texture are set afterwards.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.NamedMerlinObj;
import merlin.data.material.Material;
import merlin.data.value.IVariant;

public class EgressBlockage extends NamedMerlinObj implements Serializable {
	static final long serialVersionUID = 1L;

	private int d_faceId;
	private double d_speedFactor;
	private Material d_texture;

	private boolean d_initState;
	private EgressScript.TimeBasedEvent[] d_timing;

	private Object readResolve() throws ObjectStreamException {
		// The initial state and timed events go through EgressState, so its conversion into a
		// Boolean variant is reused here.
		EgressState es = new EgressState();
		es.initState = d_initState;
		es.timing = d_timing;
		IVariant<Boolean> variant = (IVariant<Boolean>) es.readResolve();

		merlin.data.egress.geom.EgressBlockage eb = new merlin.data.egress.geom.EgressBlockage(null, getName(),
			d_faceId);
		eb.setState(variant);
		eb.setSpeedFactor(d_speedFactor);
		eb.setTexture(d_texture);

		return eb;
	}
}
