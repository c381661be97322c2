/*
 * Fills in any missing property with its default during deserialization, then rebuilds a
 * merlin.data.egress.agents.OccProfile from the stored name-to-value map. readObject runs first
 * and calls initAll, so readResolve sees all seven keys of ALL_LEG_PROPS. readResolve then looks
 * up each map key and sets the matching property on the new profile. Keys it cannot match are
 * dropped.
 */
package merlin.legacy.v0025.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3f;

import merlin.data.egress.agents.OccProfile.Prop;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.data.stat.Urn;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class OccProfile implements Serializable {
	static final long serialVersionUID = 1L;

	public static class Custom extends OccProfile {
		private static final long serialVersionUID = -1345983822464480721L;
	}

	/**
	 * Wraps v in unit u as a ConstantCurve, for the numeric defaults below.
	 */
	private static final ConstantCurve cc(double v, Unit u) {
		return new ConstantCurve(new UnitDouble(v, u));
	}

	public static final Prop<String> PROP_NAME = new Prop<String>("OccProfile.NAME", "", false);
	public static final Prop<String> PROP_DESC = new Prop<String>("OccProfile.DESC", "", false);

	public static final Prop<ICurve> PROP_MAXVEL = new Prop<ICurve>("OccProfile.MAXVEL", 160705858904975l,
		cc(1.19, SI.METER.divide(SI.SECOND)), false);
	public static final Prop<ICurve> PROP_DIAMETER = new Prop<ICurve>("OccProfile.DIAMETER", 70367l, cc(.4558,
		SI.METER), true);
	public static final Prop<Point3f> PROP_COLOR = new Prop<Point3f>("OccProfile.COLOR", new Point3f(.4f, .4f, 1),
		true);
	public static final Prop<Urn<String>> PROP_OCCMODEL = new Prop<Urn<String>>("OccProfile.OCCMODEL",
		59846346733l, new Urn<String>(MerlinUtil.getDefault3dModels()), true);
	public static final Prop<ICurve> PROP_INI_DELAY = new Prop<ICurve>("OccProfile.DELAY", 275670542901161l,
		cc(0, SI.SECOND), true);

	/**
	 * initAll and findProp search only this list, so a property left out of it is neither
	 * defaulted nor carried into the new profile.
	 */
	public static final List<Prop<?>> ALL_LEG_PROPS = Arrays.asList(PROP_NAME, PROP_DESC, PROP_COLOR,
		PROP_OCCMODEL, PROP_DIAMETER, PROP_MAXVEL, PROP_INI_DELAY);

	/**
	 * Property values keyed by each Prop's name string.
	 */
	private Map<String, Object> d_data;

	public boolean equals(Object other) {
		return other == this || other instanceof OccProfile && d_data.equals(((OccProfile) other).d_data);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// ensure that all Props have an initial value
		initAll(d_data);
	}

	@SuppressWarnings("unchecked")
	private static void initAll(Map<String, Object> data) {
		// Keys already present keep their stored value. A stream that lacks OccProfile.DELAY gets
		// cc(0, SI.SECOND), and no other entry changes.
		for (Prop p : ALL_LEG_PROPS) {
			if (!data.containsKey(p.name))
				data.put(p.name, p.defVal);
		}
	}

	@SuppressWarnings("unchecked")
	protected Object readResolve() throws ObjectStreamException {
		merlin.data.egress.agents.OccProfile model;
		model = new merlin.data.egress.agents.OccProfile();

		for (Map.Entry<String, Object> ent : d_data.entrySet()) {
			merlin.data.egress.agents.OccProfile.Prop prop = findProp(ent.getKey());
			// A key with no matching Prop yields null here, and its value is skipped.
			if (prop != null)
				model.setProperty(prop, ent.getValue());
		}

		return model;
	}

	private static merlin.data.egress.agents.OccProfile.Prop findProp(String key) {
		for (Prop p : ALL_LEG_PROPS) {
			if (p.name.equals(key))
				return p;
		}

		System.err.println("Could not find legacy prop " + key);
		return null;
	}
}
