/*
 * Supplies the picking system with its pick configurations, candidate search, visibility and
 * occlusion rules, and object ranking for the model view. getPickConfigs returns one egress
 * configuration first, followed by either a single unclipped import configuration or one clipped
 * configuration per visible floor. find then gives the spatial locator's hits to the caller's
 * result. In the egress pass it keeps objects outside the floor-filtered hierarchies, and in
 * import passes it keeps only those inside them. While a manipulation is under way, handles and
 * the objects being manipulated are hidden. compare sorts objects by a fixed class rank.
 */
package merlin.mv.tools;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.displays.AgentDispMgr;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;

public class MerlinPickRoot implements IPickRoot {
	private final MerlinData d_data;
	private final ModelView d_mv;
	private final AgentDispMgr d_agentMgr;

	public MerlinPickRoot(MerlinData data, ModelView mv, AgentDispMgr agentMgr) {
		d_data = data;
		d_mv = mv;
		d_agentMgr = agentMgr;
	}

	public IPickConfig[] getPickConfigs() {
		List<IPickConfig> rv = new ArrayList<IPickConfig>();

		// egress config
		rv.add(new EgressConfig());

		// floor configs
		boolean allAccepting = true;
		// Every visible floor gets a config clipped to its region, but they are only used when
		// some region actually restricts.
		List<IPickConfig> floors = new ArrayList<IPickConfig>();
		for(Floor floor : d_data.floors.getMembers(Floor.class)) {
			if(floor.isVisible()) {
				ConvexHull clip = d_data.floors.getClippingRegion(floor);
				floors.add(new ImportConfig(clip));
				// Starts true, so with no visible floors the single unclipped config below is
				// used.
				allAccepting &= clip.acceptsAll();
			}
		}
		if(allAccepting) {
			// A hull built from zero planes stands in for all floors when no floor region
			// restricts anything.
			rv.add(new ImportConfig(new ConvexHull(new Plane3d[0])));
		} else {
			rv.addAll(floors);
		}

		return rv.toArray(new IPickConfig[rv.size()]);
	}

	public void find(final IPickConfig config, final ITest<AABox> test, final IResult<IPickable> baseResult) {
		final boolean filterByFloor;

		if(config instanceof EgressConfig) {
			filterByFloor = false;
			// On the egress pass the agent display manager is reported as intersecting without
			// being tested against the locator.
			baseResult.mark(d_agentMgr, Containment.INTERSECTS);
		} else {
			filterByFloor = true;
		}

		// Passes an object on only when its floor-filtered status matches the pass: egress gets
		// non-floor objects and import configs get floor objects. Anything that is not IPickable
		// is dropped.
		IResult filtered = new IResult<IDisplayableGeomSrc>() {
			public void mark(IDisplayableGeomSrc obj, Containment contained) {
				if(obj instanceof IPickable &&
				   filterByFloor == isFloorFilteredGeom(d_data, obj)) {
					baseResult.mark((IPickable) obj, contained);
				}
			}
		};

		// The locator is searched under the data read lock, and finally releases it even if find
		// throws.
		d_data.beginRead();
		try {
			d_data.geomLocation.getLocator().find(test, filtered, false);
		} finally {
			d_data.endRead();
		}
	}

	public boolean isVisible(Object o) {
		// Handles and the object under manipulation cannot be picked during a manipulation, which
		// keeps them from hitting themselves while dragged.
		if(d_mv.getManipMgr().isManipulating() &&
		   (o instanceof IHandle || d_mv.getManipMgr().isManipulating(o))) {
			return false;
		}
		return d_data.isVisible(o);
	}

	public boolean isWireframe(Object o) {
		return d_mv.isWireframe(o);
	}

	public boolean isOcclusionTarget(Object o) {
		if(o instanceof IHandle) {
			// Handles are not occluded while an agent is being manipulated, so its handles stay
			// reachable. Otherwise they fall through to the snap-constraint check.
			if(d_mv.getManipMgr().getCurrentManipObj() instanceof EgressAgent) {
				return false;
			}
		} else if(o instanceof GridSnapper) {
			// The grid snapper is hidden behind geometry only in perspective. In other camera
			// modes it is never occluded.
			return d_mv.getMainView().getCamera() instanceof PerspectiveCamera;
		}

		return !(o instanceof ISnapConstraint);
	}

	public boolean isOcclusionSource(Object o) {
		// Handles never hide other objects.
		if(o instanceof IHandle) {
			return false;
		}

		return true;
	}

	/**
	 * Lower is preferred. The check order matters: an object that is both an EgressBlockage and an
	 * IEgressComp gets 2, not 3.
	 */
	private static int getClassPreference(Object obj) {
		if(obj instanceof IHandle) {
			return 0;
		} else if(obj instanceof IBehaviorAction) {
			return 1;
		} else if(obj instanceof EgressBlockage) {
			return 2;
		} else if(obj instanceof IEgressComp) {
			return 3;
		}
		return 4;
	}

	public int compare(Object o1, Object o2) {
		// Negative when o1 is preferred, for example a handle against a blockage gives 0 - 2 = -2.
		return getClassPreference(o1) - getClassPreference(o2);
	}

	private static double getVolume(Object obj) {
		if(obj instanceof IMerlinGeomSrc) {
			AABox b = ((IMerlinGeomSrc) obj).getBounds();
			return b != null ? b.volume(2.220446049250313e-16) : Double.MAX_VALUE;
		} else {
			return Double.MAX_VALUE;
		}
	}

	public static boolean isFloorFilteredGeom(MerlinData data, Object obj) {
		// Scene geometry counts only if it is an IMerlinGeomSrc, while any descendant of behaviors
		// or elevators counts regardless of type.
		return (obj instanceof IMerlinGeomSrc && data.hierarchy.isDescendent(data.sceneGeom, obj)) ||
		       data.hierarchy.isDescendent(data.behaviors, obj) ||
		       data.hierarchy.isDescendent(data.elevators, obj);
	}

	public void pickPoints(IPickable obj, IIsectCollector out, IIsectFilter filter,
	                              Point3d start, Point3d end, Vector3d dir, ITest<AABox> test) {
		obj.pickPoints(out, filter, start, end, dir, test);
	}

	public void pickBox(IPickable obj, IBoxCollector out, IIsectFilter pickFilter,
	                    ConvexHull corners) {
		obj.pickBox(out, pickFilter, corners);
	}

	/**
	 * Used for the pass that is not clipped by floors.
	 */
	private static class EgressConfig implements IPickConfig {
		public ConvexHull getClippingRegion() {
			return new ConvexHull(new Plane3d[0]);
		}
	}

	/**
	 * Holds one floor's clipping region, or the shared unclipped hull.
	 */
	private static class ImportConfig implements IPickConfig {
		private final ConvexHull d_clip;

		public ImportConfig(ConvexHull clip) {
			d_clip = clip;
		}

		public ConvexHull getClippingRegion() {
			return d_clip;
		}
	}
}
