/*
 * Fans every display call out to a fixed list of per-type display managers, built once in the
 * constructor, so callers can treat the whole model as one manager that accepts any object. Bulk
 * calls that take objects narrow the incoming collection with each child's own type and filter
 * before forwarding, while transform, event and full-refresh calls go to every child unchanged.
 * Children are always called in the order they were registered. Egress components are split
 * between the agent and elevator scenes by a scene finder that routes elevator parts apart from
 * the rest.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;
import merlin.mv.displays.scenefinders.ISceneFinder;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * TODO: use the general predicates
 */
public class GlobalDisplayMgr implements IMerlinDispMgr<Object> {
	/**
	 * Pairs each child manager with the filter it reported at registration; the order of this list
	 * is the order in which every forwarded call reaches the children.
	 */
	private final List<Pair<IMerlinDispMgr, Predicate>> d_managers = new ArrayList();
	
	public GlobalDisplayMgr(MerlinData data, ModelView modelView, AgentRenderer agentRenderer, ModelScene modelScene, ModelScene imageScene,
								   ModelScene behaviorScene, ModelScene elevatorScene, ModelScene agentScene) {
		// Imported geometry and camera objects both land in the main model scene, each through its
		// own GeomDispMgr keyed by type.
		add(d_managers, new GeomDispMgr(data, modelView, ImportedGeom.class, new DefSceneFinder(modelScene)));
		add(d_managers, new ImageDispMgr(data, modelView, imageScene));
		add(d_managers, new AgentDispMgr(data, agentScene, agentRenderer));
		add(d_managers, new BehaviorActionDispMgr(data, modelView, new DefSceneFinder(behaviorScene)));
		add(d_managers, new FloorDispMgr(data, modelScene, imageScene, elevatorScene));

				///////////////////
				// egress
		add(d_managers, new GeomDispMgr(data, modelView, EgressBlockage.class, new DefSceneFinder(agentScene)));
		// The agent scene is passed as the egress scene here, so ordinary egress components share
		// the agent scene while elevator components go to the elevator scene.
		add(d_managers, new GeomDispMgr(data, modelView, IEgressComp.class, getEgressSceneFinder(agentScene, elevatorScene)));
		add(d_managers, new GeomDispMgr(data, modelView, Elevator.class, new DefSceneFinder(elevatorScene)));

				//////////////////
				// Cameras
		add(d_managers, new GeomDispMgr(data, modelView, ICameraObj.class, new DefSceneFinder(modelScene)));
	}

	/**
	 * The child's filter is read once, here, so getFilter must already work while the child is
	 * being registered in the constructor.
	 */
	private static void add(List<Pair<IMerlinDispMgr, Predicate>> managers, IMerlinDispMgr disp) {
		managers.add(new Pair(disp, disp.getFilter()));
	}

	/**
	 * The filter for a scene is chosen by identity: asked with the egress scene it admits
	 * components that are not IElevatorComp, and any other scene admits only IElevatorComp, so an
	 * elevator component passes for the elevator scene and fails for the egress scene.
	 */
	private static ISceneFinder<IEgressComp> getEgressSceneFinder(final ModelScene egressScene, final ModelScene elevatorScene) {
		return new ISceneFinder<IEgressComp>() {
			public Predicate<IEgressComp> getFilter(ModelScene scene) {
				return (scene == egressScene) ?
						new Predicate<IEgressComp>() {
							public boolean test(IEgressComp eComp) { return !(eComp instanceof IElevatorComp); }
						} :
						new Predicate<IEgressComp>() {
							public boolean test(IEgressComp eComp) { return eComp instanceof IElevatorComp; }
						};
			}

			public ModelScene[] getPossibleScenes() {
				return new ModelScene[] { egressScene, elevatorScene };
			}
		};

	}

	/**
	 * Drops the stored filters and yields just the child managers, in registration order.
	 */
	public Collection<IMerlinDispMgr> getManagers() { return theUtil.map(d_managers, pair -> (IMerlinDispMgr) pair.v1); }

	/**
	 * Accepts all objects. Each managed display manager applies its own type and filter when objects
	 * are passed on to it.
	 */
	public Predicate<Object> getFilter() { return Filters.acceptAll(); }
	/**
	 * Object as the type lets any object through a type check that an enclosing manager might
	 * apply.
	 */
	public Class<Object> getType() { return Object.class; }

	public void removeAll() {
		for(Pair<IMerlinDispMgr, Predicate> mgr : d_managers) mgr.v1.removeAll();
	}

	/**
	 * Each child receives the collection narrowed by theUtil.filter with that child's type and
	 * filter, so one object can reach several children if it matches each.
	 */
	public void addDisplays(Collection<? extends Object> objs) {
		for(Pair<IMerlinDispMgr, Predicate> mgr : d_managers)
			mgr.v1.addDisplays(theUtil.filter(objs, mgr.v1.getType(), mgr.v1.getFilter()));
	}

	public void updateDisplays(Collection<? extends Object> objs) {
		for(Pair<IMerlinDispMgr, Predicate> mgr : d_managers)
			mgr.v1.updateDisplays(theUtil.filter(objs, mgr.v1.getType(), mgr.v1.getFilter()));
	}

	public void removeDisplays(Collection<? extends Object> objs) {
		for(Pair<IMerlinDispMgr, Predicate> mgr : d_managers)
			mgr.v1.removeDisplays(theUtil.filter(objs, mgr.v1.getType(), mgr.v1.getFilter()));
	}

	public void removeFromScene(Collection<? extends Object> objs) {
		for(Pair<IMerlinDispMgr, Predicate> mgr : d_managers)
			mgr.v1.removeFromScene(theUtil.filter(objs, mgr.v1.getType(), mgr.v1.getFilter()));
	}

	public void addToScene(Collection<? extends Object> objs) {
		for(Pair<IMerlinDispMgr, Predicate> mgr : d_managers)
			mgr.v1.addToScene(theUtil.filter(objs, mgr.v1.getType(), mgr.v1.getFilter()));
	}

	/**
	 * The same matrix is handed to every child.
	 */
	public void setTransform(Matrix4d xform) {
		for(Pair<IMerlinDispMgr, Predicate> mgr : d_managers)
			mgr.v1.setTransform(xform);
	}

	public void update(Events events) {
		for(Pair<IMerlinDispMgr, Predicate> mgr : d_managers)
			mgr.v1.update(events);
	}

	public void updateAll() {
		for(Pair<IMerlinDispMgr, Predicate> mgr : d_managers)
			mgr.v1.updateAll();
	}
}
