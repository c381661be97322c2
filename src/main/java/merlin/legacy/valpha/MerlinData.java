/*
 * Rebuilds a merlin.data.MerlinData from stored fields when read from a stream. readResolve copies
 * the scene geometry through convertToGeomComp and carries over selection, simulation parameters,
 * agents and two name generators. It then places every egress component of the nav mesh on a Floor
 * of the new data, creating floors through getFloor as needed.
 */
package merlin.legacy.valpha;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.ImportedGeom;
import merlin.data.MerlinSelectionModel;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;

import thunderheadeng.gui.Mediator;
import thunderheadeng.units.UnitDouble;

public class MerlinData extends Mediator implements Serializable, IMerlinObj {
	public static final long serialVersionUID = 1L;

	public Composite<ImportedGeom> sceneGeom;
	public Composite<IEgressComp> navMesh;
	public EgressAgentComp agents;

	public INameGenerator roomNameGen;
	public INameGenerator doorNameGen;
	public IOccNameGen occNameGen;

	public MerlinSelectionModel selection;
	public SimParams simParams;

	public Object clone() {
		return null;
	}

	public boolean changedEvt(Object... arr) {
		return false;
	}

	public Collection<? extends IMerlinObj> getChildren() {
		return null;
	}

	public void setDomain(merlin.data.MerlinData domain, IMerlinObj parent) {
	}

	public merlin.data.MerlinData getDomain() {
		return null;
	}

	public void setDomain(merlin.data.MerlinData domain) {
	}

	private Floor getFloor(merlin.data.MerlinData md, double zLow) {
		return getFloor(md, new UnitDouble(zLow, Geometry.LENGTH_UNIT));
	}

	/**
	 * When md.floors returns no floor for zLow, this creates one at that height and adds it, so
	 * the caller always gets a floor held in md.floors.
	 */
	private Floor getFloor(merlin.data.MerlinData md, UnitDouble zLow) {
		Floor f = md.floors.getFloor(zLow);
		if (f == null) {
			f = new Floor(zLow);
			md.floors.add(f);
		}
		return f;
	}

	/**
	 * Nested Composites are converted recursively into GeomComposites that keep their names, and
	 * other members are added as they are, so the tree shape is kept.
	 */
	private GeomComposite convertToGeomComp(Composite<? extends ICompElement> comp) {
		GeomComposite r = new GeomComposite(comp.getName());

		for (ICompElement ce : comp.getMembers()) {
			if (ce instanceof Composite) {
				r.add(convertToGeomComp((Composite) ce));
			} else {
				r.add(ce);
			}
		}
		return r;
	}

	private Object readResolve() throws ObjectStreamException {
		merlin.data.MerlinData md = new merlin.data.MerlinData(false);

		md.sceneGeom = convertToGeomComp(sceneGeom);
		md.selection = selection;
		md.simParams = simParams;
		md.occNameGen = occNameGen;
		md.roomNameGen = roomNameGen;
		md.agents = agents;

		// Components are placed in the order getDeepMembers returns them, and a component whose
		// height has no floor yet starts a new one.
		for (IEgressComp eg : navMesh.getDeepMembers(IEgressComp.class)) {
			if (eg instanceof EgressStair) {
				// stairs may bridge an inter-floor gap, so they go to the floor
				// of their bottom door
				Floor f = getFloor(md, ((EgressStair) eg).getBottomDoor().getEdge().p1.z);
				f.add(eg);
			} else {
				// Other components use the lowest z of their bounds, so one spanning z 3 to 6 goes
				// to the floor at height 3.
				Floor f = getFloor(md, eg.getBounds().getMinZ());
				f.add(eg);
			}
		}
		return md;
	}
}
