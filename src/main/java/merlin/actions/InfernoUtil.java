/*
 * Converts a Merlin egress model into the Inferno simulator's inputs. mkInfernoParam copies run
 * settings from SimParams into a Param and sets every output file path from the scenario folder
 * and name. mkInfernoKB then builds a KB in a fixed order: collect geometry from enabled floor and
 * elevator components, make one ANode per source component, add cameras and camera scripts, build
 * the navigation mesh and its door, blockage and speed events, then add elevators and finally
 * occupants with their goal lists. The mesh must be set on the KB before occupants are added,
 * because OccAdder and waypoint lookups read kb.getMesh(). Problems found along the way are
 * appended to the caller's SimError list rather than thrown.
 */
package merlin.actions;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.DoorDir;
import inferno.data2.ElevatorLevel;
import inferno.data2.ITimeEstimate;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.MeshBuilder.ErrorLevel;
import inferno.data2.MeshBuilder.MEdge;
import inferno.data2.MeshBuilder.MObj;
import inferno.data2.MeshBuilder.MTri;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.Terrain;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.Param;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.InfernoGeomBuilder.MarkedEdge;
import merlin.actions.InfernoGeomBuilder.NavTriangle;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.Prop;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IDestination;
import merlin.data.egress.scripting.Wait;
import merlin.data.material.Material;
import merlin.data.stat.ICurve;
import merlin.data.stat.IUrn;
import merlin.data.stat.UniformCurve;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.io.inferno.IInfernoComp;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.FilteredCollection;
import thunderheadeng.util.Global;
import thunderheadeng.util.IHasher;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class InfernoUtil
{
	/**
	 * Units used when reading UnitDouble values for the engine, so lengths reach it in meters,
	 * times in seconds and speeds in meters per second.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit TIME_UNIT   = SI.SECOND;
	public static final Unit VEL_UNIT    = SI.METER.divide(SI.SECOND);
	
	/**
	 * Suffixes joined to the scenario name by the get*Fn helpers below to form output file names.
	 */
	public static final String SUFFIX_DOORS   	   = "_doors.csv";
	public static final String SUFFIX_ROOMS        = "_rooms.csv";
	public static final String SUFFIX_OCCUPANTS    = "_occupants.csv";
	public static final String SUFFIX_SUMMARY      = "_summary.txt";
	public static final String SUFFIX_PERFORMANCE  = "_performance.txt";
	public static final String SUFFIX_RESULTS      = ".pfr";
	public static final String SUFFIX_OCC_HISTORY  = ".pfd";
	public static final String SUFFIX_GEOM_HISTORY = ".pfg";
	public static final String SUFFIX_GEOM         = ".geom";
	
	/**
	 * Strips everything up to the last slash or backslash, whichever comes later, then drops a
	 * trailing ".pth". For example "runs\\a/job.pth" becomes "job", while "job.txt" is returned
	 * unchanged.
	 */
	public static String rootFn(String s)
	{
		int i = Math.max(s.lastIndexOf('\\'), s.lastIndexOf('/'));
		if (i > -1)  s = s.substring(i + 1);
		
		return s.endsWith(".pth") ? s.substring(0, s.length() - 4) : s;
	}
	
	/**
	 * Creates an Inferno base param configuration from the given scenario.
	 */
	@SuppressWarnings("deprecation")
	public static Param mkInfernoParam(MerlinApp app, MerlinData md, File scenarioPath, String scenarioName, boolean fullSim)
	{
		SimParams sp = md.simParams;
		Param p = new Param();
		// This unit is used only to read density_max below.
		Unit lu = SIUS.unit(3);
		
		// A max_time of 0 is written when the run-time limit flag is off.
		p.max_time = sp.runTimeMaxFlag ? sp.runTimeMax.getValue(TIME_UNIT) : 0d;
		
		p.show_vis = sp.showVis;
		// Reactive steering turns on inertia and turns off density-derived velocity, so the two
		// velocity modes are always exclusive.
		p.reactive_steering = sp.reactiveSteering;
		p.inertia = sp.reactiveSteering;
		p.vel_from_density = !sp.reactiveSteering;
		// Flow cap selection: without reactive steering a fixed 1.32 is used; with it, door queues
		// take the user's specific flow value, and without queues the cap is infinite.
		if (!sp.reactiveSteering)
			p.specific_flowrate_max = 1.32d;
		else
		{
			if (sp.useDoorQueues)
				p.specific_flowrate_max = sp.specificFlowSteering.getValue(SIUS.unit(12));
			else
				p.specific_flowrate_max = Double.POSITIVE_INFINITY;
		}
		p.door_flow_from_density = sp.doorFlowDensityFlag;
		p.density_max = sp.densityMax.getValue(lu);
		p.handle_collisions = sp.handleCollisions;
		// The boundary layer is copied here whatever useDoorQueues is; addNodes applies it to door
		// widths only when queues are on.
		p.boundary_layer = sp.doorBoundaryLayer.getValue(LENGTH_UNIT);
		
		// Simulation
		p.dt_csv_data = sp.dtCSV.getValue(TIME_UNIT);
		p.dt_init = sp.dtSim.getValue(TIME_UNIT);
		
		// Visualization
		p.dt_vis = sp.dtVis.getValue(TIME_UNIT);
		
		// Statistics Collection
		p.dt_wall_meta = sp.dtStatus.getValue(TIME_UNIT);
		p.dt_snapshot = sp.dtSnapshot.getValue(TIME_UNIT);
		
		// Output files
		p.out_occ_time_history = getOccHistFn(scenarioPath, scenarioName).getPath();
		p.out_geom_time_history = getGeomHistFn(scenarioPath, scenarioName).getPath();
		p.out_summary = getSummaryFn(scenarioPath, scenarioName).getPath();
		p.out_performance = getPerformanceFn(scenarioPath, scenarioName).getPath();
		p.out_room_usage = getNodesFn(scenarioPath, scenarioName).getPath();
		p.out_door_usage = getDoorsFn(scenarioPath, scenarioName).getPath();
		p.out_occ_cumulative = getOccsFn(scenarioPath, scenarioName).getPath();
		p.out_occ_individual = getOccFn(scenarioPath, scenarioName).getPath();
		p.out_snapshot_base = getSnapshotBase(scenarioPath, scenarioName).getPath();
		p.out_results = getResultsFn(scenarioPath, scenarioName).getPath();
		
		// Refinement
		p.max_trim_error = sp.maxTrimError.getValue(LENGTH_UNIT);
		
		// This second assignment overwrites the one made from sp.showVis, so fullSim alone decides
		// show_vis in the returned Param.
		p.show_vis = fullSim;
		// The threshold is read as a speed in meters per second.
		p.low_speed_threshold = sp.lowSpeedThreshold.getValue(LENGTH_UNIT.divide(TIME_UNIT));
		
		return p;
	}
	
	/**
	 * Each helper joins scenarioPath with scenarioName plus a suffix; for path "/runs" and name
	 * "s1", getNodesFn gives "/runs/s1_rooms.csv".
	 */
	public static File getInputFn(File scenarioPath, String scenarioName) { return new File(scenarioPath.getPath(), scenarioName+".txt"); }
	public static File getNodesFn(File scenarioPath, String scenarioName) { return new File(scenarioPath.getPath(), scenarioName+SUFFIX_ROOMS); }
	public static File getDoorsFn(File scenarioPath, String scenarioName) { return new File(scenarioPath.getPath(), scenarioName+SUFFIX_DOORS); }
	public static File getOccsFn(File scenarioPath, String scenarioName)  { return new File(scenarioPath.getPath(), scenarioName+SUFFIX_OCCUPANTS); }
	
	/**
	 * The "{id}" text is kept literally in the file name.
	 */
	public static File getOccFn(File scenarioPath, String scenarioName) { return new File(scenarioPath.getPath(), scenarioName+"_occupant_{id}.csv"); }
	public static File getResultsFn(File scenarioPath, String scenarioName) { return new File(scenarioPath.getPath(), scenarioName+SUFFIX_RESULTS); }
	/**
	 * The snapshot base has no suffix, so it is just the scenario name inside scenarioPath.
	 */
	public static File getSnapshotBase(File scenarioPath, String scenarioName) { return new File(scenarioPath, scenarioName); }
	public static File getOccHistFn(File scenarioPath, String scenarioName) { return new File(scenarioPath.getPath(), scenarioName+SUFFIX_OCC_HISTORY); }
	public static File getGeomHistFn(File scenarioPath, String scenarioName) { return new File(scenarioPath.getPath(), scenarioName+SUFFIX_GEOM_HISTORY); }
	public static File getSummaryFn(File scenarioPath, String scenarioName) { return new File(scenarioPath.getPath(), scenarioName+SUFFIX_SUMMARY); }
	public static File getPerformanceFn(File scenarioPath, String scenarioName) { return new File(scenarioPath.getPath(), scenarioName+SUFFIX_PERFORMANCE); }
	
	public static File getVisFn(File scenarioPath, String scenarioName) { return new File(scenarioPath.getPath(), scenarioName+SUFFIX_GEOM); }
	
	public static KBInfo mkInfernoKB(MerlinData md, Param p, boolean paths, List<SimError> errs)
	{
		// The KB keeps the Param, which later steps read back through kb.getParams().
		KB kb = new KB(p);
		
		// Geometry collection
		List<InfernoGeom> geoms = collectInfernoGeom(md);
		
		// Create the inferno nodes and mesh
		Map<IEgressComp, ANode> nodeMap = mkNodeMap(md, geoms, paths);
		// Nodes are added to the KB here, before the mesh exists; mesh-dependent event data is
		// added later inside createInfernoMesh.
		addNodes(md, kb, geoms, paths, nodeMap);
		
		// The camera-to-id map filled here is not kept after this call.
		addCameras(md, kb, paths, new HashMap<>());
		addCameraScripts(md, kb);
		
		// Materials are converted before the mesh is built because blockage events created during
		// mesh building look their material up in this map.
		Map<Material, inferno.data2.Material> matMap = mkMatMap(md, kb);
		// Only the first builder returned by constructMeshes is used for the mesh.
		Mesh mesh = createInfernoMesh(kb, geoms, nodeMap, matMap, constructMeshes(md, geoms)[0], errs);
		
		// The mesh must be on the KB before addOccs, whose OccAdder and waypoint lookups read
		// kb.getMesh().
		kb.setMesh(mesh);
		
		// Construct the elevators
		addElevators(md, kb, nodeMap);
		
		// Creating the occupants
		Collection<EgressAgent> occs = getEnabledMembers(md, md.agents, EgressAgent.class, true);
		// Occupants come last; goal construction needs the mesh, the node map and the elevators
		// built above.
		addOccs(md, kb, nodeMap, occs, errs);

		// The node map is returned with the KB so callers can go from model components to engine
		// nodes.
		return new KBInfo(kb, nodeMap);
	}

	public static List<InfernoGeom> collectInfernoGeom(final MerlinData md)
	{
		// Collect all relevant IEgrsComps, ensuring no component is added more than once, even though an
		// elevator may inhabit multiple floors.
		Set<IEgressComp> comps = new LinkedIdentityHashSet<IEgressComp>();
		// Elevator components are collected first, so in the insertion-ordered identity set they
		// precede floor components and an elevator room reached from both lists is stored once.
		// The filter drops elevator rooms with no floor, and elevator doors whose parent room
		// fails that same test.
		collectAllComponents(md, MerlinUtil.filter(md.elevators.getDeepMembers(IEgressComp.class), new Predicate<IEgressComp>() {
			public boolean test(IEgressComp ec)
			{
				return !((ec instanceof ElevatorRoom && ElevatorUtil.getFloor(md, (ElevatorRoom) ec) == null)
						|| (ec instanceof ElevatorDoor && !test((ElevatorRoom) md.hierarchy.getParent(ec))));
			}
		}), comps);
		collectAllComponents(md, md.floors.getDeepMembers(IEgressComp.class), comps);
		
		// Collect all the geometry info
		List<InfernoGeom> igcs = new ArrayList<InfernoGeom>();
		// Each component appends its own geometry entries, and one component may append several,
		// which is why mkNodeMap deduplicates by source.
		for (IEgressComp ic : comps)
			ic.getInfernoGeom(igcs, 0.1);
		
		return igcs;
	}
	
	private static void collectAllComponents(MerlinData md, Collection<? extends IEgressComp> allComps, Set<IEgressComp> comps)
	{
		// Only components reported enabled are added; duplicates are ignored by the set.
		for (IEgressComp e: getEnabledMembers(md, allComps, IEgressComp.class))
			comps.add(e);
	}
	
	/**
	 * The deep flag picks all nested members or only direct members of the composite before the
	 * enabled filter is applied.
	 */
	private static <T> Collection<T> getEnabledMembers(MerlinData md, Composite<? extends ICompElement> composite, Class<T> type, boolean deep)
	{
		return getEnabledMembers(md, deep ? composite.getDeepMembers(type) : composite.getMembers(type), type);
	}
	
	private static <T> Collection<T> getEnabledMembers(final MerlinData md, Collection<?> coll, Class<T> type)
	{
		// Keeps elements of the requested type for which the element's entry point reports
		// isEnabled for this model.
		return new FilteredCollection(coll, type, new Predicate<T>() {
			public boolean test(T x)
			{
				return EntryPointFactory.get(x).tvEntryPoint.isEnabled(md, x);
			}
		});
	}

	/**
	 * Builds one engine elevator per enabled elevator, with a level for each of its rooms that
	 * sits on a floor, then links elevators that share a group.
	 */
	private static void addElevators(MerlinData md, KB kb, Map<IEgressComp, ANode> nodeMap)
	{
		// Get floor indices
		Map<Floor, Integer> floorIndexMap = new IdentityHashMap<Floor, Integer>();
		// Floor indices follow the order of direct floor members: the first floor is 0, the next
		// 1, and so on; levels and priority floors use these indices.
		for (Floor f: md.floors.getMembers(Floor.class))
			floorIndexMap.put(f, floorIndexMap.size());
		
		// Construct the base elevators for the simulator and the evaluated levels for each floor the elevator visits
		Map<Elevator, inferno.data2.Elevator> elevMap = new IdentityHashMap<Elevator, inferno.data2.Elevator>();
		for (Elevator e: getEnabledMembers(md, md.elevators, Elevator.class, true))
		{
			// Every elevator is built around its discharge room node, whose area sets both the
			// size factor and the density.
			ANode dischargeNode = nodeMap.get(e.getDischargeRoom());
			UnitDouble area = e.getDischargeRoom().getArea();
			double nominalLoad = e.getNominalLoad().getValue(SIUS.unit(9));
			double sizeFactor = Elevator.getSizeFactorFromLoad(area, nominalLoad);
			double density = nominalLoad/area.getValue(SIUS.unit(4));

			inferno.data2.Elevator ee = new inferno.data2.Elevator(dischargeNode,
					e.getOpenDelay().getValue(SI.SECOND), e.getCloseDelay().getValue(SI.SECOND),
					sizeFactor, density);
			
			kb.getElevatorControl().addElevator(ee);
			
			// Elevator rooms with no floor are skipped, matching the filter in collectInfernoGeom
			// that left them out of the node map.
			for (ElevatorRoom eer: e.getDeepMembers(ElevatorRoom.class))
			{
				Floor f = ElevatorUtil.getFloor(md, eer);
				if (f == null)
					continue;
				
				Integer floorIndex = floorIndexMap.get(f);
				ANode node = nodeMap.get(eer);
				Elevator.LevelData ld = e.getLevelData(eer);
				ee.addLevel(new ElevatorLevel(floorIndex, node,
						ld.openTime.getValue(SI.SECOND), ld.closeTime.getValue(SI.SECOND),
						ld.pickupTime.getValue(SI.SECOND), ld.dischargeTime.getValue(SI.SECOND),
						ld.delay.getValue(SI.SECOND)));
			}
			
			// Priority floors are passed as indices; an empty list leaves the elevator's default.
			List<Floor> pfs = e.getFloorPriority();
			if (!pfs.isEmpty())
			{
				List<Integer> topFloors = new ArrayList<Integer>(pfs.size());
				for (Floor f: pfs)
					topFloors.add(floorIndexMap.get(f));
				
				ee.setTopPriorityFloors(topFloors);
			}
			
			// Kept so the group pass below can find the engine elevator for each model elevator.
			elevMap.put(e, ee);
		}
		
		// Link the elevators
		for (ElevatorGroup eg: getEnabledMembers(md, md.elevators, ElevatorGroup.class, false))
		{
			List<inferno.data2.Elevator> llevs = new ArrayList<inferno.data2.Elevator>();
			
			for (Elevator eOrig: eg.getDeepMembers(Elevator.class))
			{
				inferno.data2.Elevator eee = elevMap.get(eOrig);
				if (eee != null)
					llevs.add(eee);
			}

			if (llevs.size() > 1)
				kb.getElevatorControl().linkElevators(llevs);
		}
	}
	
	/**
	 * Makes one ANode per distinct source component in geometry order; compSet.add returns false
	 * for a source already seen, so later geometry entries from the same component reuse nothing
	 * and create no node. Sources that are not IEgressComp are skipped.
	 */
	private static Map<IEgressComp, ANode> mkNodeMap(MerlinData md, List<InfernoGeom> geoms, boolean paths)
	{
		Set<IInfernoComp> compSet = new IdentityHashSet<IInfernoComp>();
		Map<IEgressComp, ANode> nodeMap = new LinkedIdentityHashMap<IEgressComp, ANode>();
		for (InfernoGeom igc: geoms)
		{
			if (compSet.add(igc.source) && igc.source instanceof IEgressComp)
			{
				IEgressComp iec = (IEgressComp) igc.source;
				// The node name is the component's hierarchy path below the floors root, the
				// elevators root, or the model, as chosen by getStopParent.
				String pathName = getPathName(md, getStopParent(md, iec), iec, paths);
				ANode n = new ANode(pathName);
				nodeMap.put(iec, n);
			}
		}
		return nodeMap;
	}
	
	/**
	 * Picks the root from which path names start, so names do not include the floors or elevators
	 * container itself.
	 */
	private static Object getStopParent(MerlinData md, IEgressComp iec)
	{
		if (md.hierarchy.isDescendent(md.floors, iec))
			return md.floors;
		else if (md.hierarchy.isDescendent(md.elevators, iec))
			return md.elevators;
		else
			return md;
	}
	
	/**
	 * Returns null when the connector has no flowrate or one that is not Limited; an infinite
	 * maximum maps to UNLIMITED, any finite one to a Fixed rate.
	 */
	private static IDoorFlowrate getFlowrate(MerlinData md, IEgressConnector ec)
	{
		IEgressFlowrate eff = ec.getFlowrate();
		if (eff == null || !(eff instanceof IEgressFlowrate.Limited))
			return null;
		
		double mr = ((IEgressFlowrate.Limited) eff).maxVal.getValue(
				SIUS.unit(13));
		if (Double.isInfinite(mr))
			return IDoorFlowrate.UNLIMITED;
		else
			return new IDoorFlowrate.Fixed(mr);
	}
	
	/**
	 * Adds each node to the KB in node map order and attaches door, stair and animation data based
	 * on the component's type.
	 */
	private static void addNodes(MerlinData md, KB kb, List<InfernoGeom> geoms, boolean paths, Map<IEgressComp, ANode> nodeMap)
	{
		SimParams sp = md.simParams;
		Param p = kb.getParams();
		
		// Animation ids are handed out from this one counter across discharge rooms and doors, so
		// they run 0, 1, 2 in node map order with no gaps.
		int numEventNodes = 0;
		for (Map.Entry<IEgressComp, ANode> ivv: nodeMap.entrySet())
		{
			IEgressComp ec = ivv.getKey();
			ANode n = ivv.getValue();
			kb.addNode(n);
			
			if (ec instanceof IEgressConnector)
			{
				IEgressConnector ec2 = (IEgressConnector) ec;
				// The two connected components give the nodes on either side of the door queue,
				// index 0 and index 1.
				IEgressOccupiable[] connComps = ec2.getConnectedComps();
				
				// Doors
				double width = ec2.getUDWidth().getValue(LENGTH_UNIT);
				double boundaryLayer = 0.0d;
				if (sp.useDoorQueues)
					boundaryLayer = sp.doorBoundaryLayer.getValue(LENGTH_UNIT);
				// A boundary layer is removed from both sides of the door; with width 1.0 and
				// layer 0.15 the open width is 0.7, and with layer 0.6 it would be negative and is
				// clamped to 0.
				double openWidth = width-2.0d*boundaryLayer;
				if (openWidth < 0.0d)
					openWidth = 0.0d;
				
				IDoorFlowrate flowrate = getFlowrate(md, ec2);
				n.createDoorQueueData(kb, p, nodeMap.get(connComps[0]), nodeMap.get(connComps[1]),
						flowrate, openWidth);
			}
			
			if (ec instanceof EgressStair)
			{
				EgressStair es = (EgressStair) ec;
				// Stairs get tread rise and run on the node; mkTerrain puts the same pair on the
				// stair's mesh triangles.
				n.createStairData(kb, es.getTreadRise().getValue(LENGTH_UNIT),
						es.getTreadRun().getValue(LENGTH_UNIT));
			}
			
			// The discharge room of an elevator gets an animation id
			if (ec instanceof ElevatorRoom)
			{
				ElevatorRoom er = (ElevatorRoom) ec;
				Elevator e = (Elevator) md.hierarchy.getParent(er);
				// Only the room that its parent elevator names as discharge room gets an id; other
				// elevator rooms do not.
				if (e != null && e.getDischargeRoom() == er)
					n.setAnimationId(numEventNodes++);
			}
			
			// Doors that change state or open onto an elevator get an animation id
			if (ec instanceof EgressDoor)
			{
				EgressDoor ed = (EgressDoor) ec;
				IVariant dv = ed.getState();
				// A door gets an id if it starts closed, has any scheduled state changes, or
				// touches an elevator room on either side.
				if (!(Boolean) VariantUtil.getInitialValue(dv)
						|| VariantUtil.getDiscreteValues(dv, false).size() > 0
						|| ed.getRoom1() instanceof ElevatorRoom
						|| ed.getRoom2() instanceof ElevatorRoom)
					n.setAnimationId(numEventNodes++);
			}
		}
	}
	
	/**
	 * Converts each distinct blockage material that has a diffuse texture into an engine material,
	 * writing its image once into the folder that holds the results file.
	 */
	private static Map<Material, inferno.data2.Material> mkMatMap(MerlinData md, KB kb)
	{
		File editDir = (new File(kb.getParams().out_results)).getParentFile();
		
		Map<Material, inferno.data2.Material> matMap = new LinkedIdentityHashMap<Material, inferno.data2.Material>();
		
		// Get all the blockages and convert their materials into requisite form.
		for (EgressBlockage eb: MerlinUtil.flatten(md.floors.getMembers(), EgressBlockage.class))
		{
			Material mat = eb.getTexture();
			// Blockages with no material, or whose material was already converted, are skipped so
			// each image is written only once.
			if (mat == null || matMap.get(mat) != null)
				continue;
			
			Texture mtl = mat.getAttributes().getTexture(MatChannel.DIFFUSE);
			if (mtl == null)
				continue;
			
			String fn = WriteVis.writeImage(editDir, mtl.image.getFilename(), mtl.image);
			// The engine material stores the written file name and the material's tile width and
			// height in meters.
			matMap.put(mat, new inferno.data2.Material(fn,
					mat.getWidth().getValue(LENGTH_UNIT), mat.getHeight().getValue(LENGTH_UNIT)));
		}
		
		return matMap;
	}
	
	/**
	 * Feeds the builder's points, triangles and marked edges into a MeshBuilder, finishes the
	 * mesh, adds door, speed and blockage events, and maps mesh errors back to model objects.
	 */
	private static Mesh createInfernoMesh(KB kb, List<InfernoGeom> geoms, Map<IEgressComp, ANode> nodeMap,
			Map<Material, inferno.data2.Material> matMap, InfernoGeomBuilder igb, List<SimError> errs)
	{
		MeshBuilder mmb = new MeshBuilder(igb.getPoints());
		
		// These maps lead from engine mesh objects back to builder triangles and edges, and are
		// used only by the error handling below.
		Map<MTri, NavTriangle> triMap = new LinkedIdentityHashMap<MeshBuilder.MTri, NavTriangle>();
		Map<MEdge, MarkedEdge> meMap = new LinkedIdentityHashMap<MeshBuilder.MEdge, MarkedEdge>();
		
		// Collects, for each blockage, the mesh triangles that its removable geometry covers.
		Map<EgressBlockage, List<MTri>> blkgMap = new LinkedIdentityHashMap<EgressBlockage, List<MTri>>();
		
		for (NavTriangle diiwf: igb.getTriangles())
		{
			InfernoGeom igc = diiwf.getBestSource();
			// Triangles whose best source is missing or not an egress component are left out of
			// the mesh.
			if (igc == null || !(igc.source instanceof IEgressComp))
				continue;
			
			MTri tri = mmb.addTri(getNode(nodeMap, (IEgressComp) igc.source),
					mkTerrain((IEgressComp) igc.source), diiwf.i1, diiwf.i2, diiwf.i3);
			// A null from addTri means the triangle was rejected; it is skipped along with any
			// blockage membership it had.
			if (tri != null)
				triMap.put(tri, diiwf);
			else
				continue;
			
			for (InfernoGeom igc2: diiwf.igeoms)
			{
				if (igc2.type != InfernoType.REMOVABLE)
					continue;
				
				// Only blockages produce REMOVABLE geometry, so the cast relies on that pairing.
				assert igc2.source instanceof EgressBlockage;
				EgressBlockage eb = (EgressBlockage) igc2.source;
				List<MTri> tris = blkgMap.get(eb);
				if (tris == null)
				{
					tris = new ArrayList<MTri>();
					blkgMap.put(eb, tris);
				}
				tris.add(tri);
			}
		}
		
		for (MarkedEdge mge: igb.getMarkedEdges())
		{
			ANode z = getNode(nodeMap, mge.igeom.source);
			MEdge me = null;
			// Exit doors, internal doors and boundaries become mesh edges; any other type leaves
			// me null and is not recorded in meMap.
			switch (mge.igeom.type)
			{
			case EXIT_DOOR:
				me = mmb.addExitDoorEdge(z, mge.i1, mge.i2);
				break;
			case INTERNAL_DOOR:
				me = mmb.addDoorEdge(z, mge.i1, mge.i2);
				break;
			case BOUNDARY:
				me = mmb.addBoundaryEdge(mge.i1, mge.i2);
				break;
			}
			
			if (me != null)
				meMap.put(me, mge);
		}
		
		List<MeshBuilder.Error> meshErrs = new ArrayList<MeshBuilder.Error>();
		// finish fills meshErrs rather than throwing, so the returned mesh may come with errors
		// handled below.
		Mesh m = mmb.finish(meshErrs, UnitSystem.getType(0, false));
		
		// Adding door event data
		for (Map.Entry<IEgressComp, ANode> ivv: nodeMap.entrySet())
			addEvents(kb, ivv.getKey(), ivv.getValue());
		
		// Adding blockage event data
		for (Map.Entry<EgressBlockage, List<MTri>> ibv: blkgMap.entrySet())
			addBlkgEvents(kb, mmb, matMap, ibv.getKey(), ibv.getValue());
		
		// Error handling
		for (MeshBuilder.Error err: meshErrs)
		{
			// LIGHT errors are only printed to standard error and never reach the SimError list.
			if (err.level == ErrorLevel.LIGHT)
			{
				System.err.println("Error: " + err.msg);
				System.err.println("Fix:   " + err.fix);
				continue;
			}
			
			Set<IMerlinObj> offending = new LinkedIdentityHashSet<IMerlinObj>();
			
			// Offending mesh objects are walked as a work list: an edge with no marked edge behind
			// it is replaced by its adjacent triangles, pushed to the front so they are resolved
			// next.
			Deque<MObj> objs = new ArrayDeque<MObj>(err.offendingObjs);
			while (!objs.isEmpty())
			{
				MObj mo = objs.removeFirst();
				
				if (mo instanceof MEdge)
				{
					MEdge me = (MEdge) mo;
					MarkedEdge mge = meMap.get(me);
					if (mge == null)
					{
						for (MTri mt: (List<MTri>) (List) mmb.getAdjTris(me))
							objs.addFirst(mt);
						continue;
					}
					
					// Mapped edges and triangles contribute their model source object, collected
					// in insertion order without duplicates.
					if (mge.igeom.source instanceof IMerlinObj)
						offending.add((IMerlinObj) mge.igeom.source);
				}
				else if (mo instanceof MTri)
				{
					NavTriangle z = triMap.get((MTri) mo);
					InfernoGeom igc = z.getBestSource();
					if (igc.source instanceof IMerlinObj)
						offending.add((IMerlinObj) igc.source);
				}
			}
			
			// An error is reported only if at least one model object could be found; CRITICAL
			// stays CRITICAL and every other level becomes MODERATE.
			if (!offending.isEmpty())
			{
				SimError.Level errLev = SimError.Level.MODERATE;
				switch (err.level)
				{
				case CRITICAL:
					errLev = SimError.Level.CRITICAL;
					break;
				default:
					break;
				}
				
				errs.add(new SimError(errLev, err.msg, err.fix, offending));
			}
		}
		
		return m;
	}

	private static void addOccs(MerlinData md, KB kb, Map<IEgressComp, ANode> nodeMap,
			Collection<EgressAgent> occs, List<SimError> errs)
	{
		// OccAdder places occupants on the mesh that mkInfernoKB set on the KB.
		OccAdder oa = new OccAdder(kb.getMesh());
		Random rnd = new Random();

		// The scratch map is shared by all occupants, so equal goals across occupants end up as
		// one shared instance.
		Map<IGoal, IGoal> scratch = new HashMap<IGoal, IGoal>();
		for (EgressAgent ea: occs)
		{
			List<IGoal> goals = constructGoals(md, kb, rnd, ea, scratch, nodeMap, errs);
			addOcc(md.simParams, oa, ea, rnd, goals, errs);
		}

		// finish is called once, after every occupant has been added.
		oa.finish(kb);
	}
	
	@SuppressWarnings("incomplete-switch")
	private static void addOcc(SimParams sp, OccAdder oa, EgressAgent ea, Random rnd, List<IGoal> goals, List<SimError> errs)
	{
		// A null result means the occupant could not be placed; a MODERATE error names its
		// location and the occupant is skipped.
		Occupant o = oa.add(ea.getName(), ea.getModelId(), goals, ea.getLocation());
		if (o == null)
		{
			String fmt = Intl.intl("Invalid occupant, \"%1$s\", being added to simulation at%nlocation %2$s.");
			String msg = String.format(fmt, ea.getName(), format(ea.getLocation()));
			String fix = Intl.intl("The navigation mesh may not have triangulated correctly or\nthe occupant may need to be moved.");
			errs.add(new SimError(SimError.Level.MODERATE, msg, fix, ea));
			return;
		}
		
		OccProfile p = ea.getProfile();
		
		// The occupant's seed is the profile seed, which also drives the priority draw below.
		o.rseed = ea.getProfileSeed();
		
		PropGetter g = new PropGetter(ea, rnd);
		
		// Priority
		Integer basePriorityLevel = g.getBagVal(OccProfile.PROP_PRIORITY_LEVEL);
		ICurve priorityCurve = new UniformCurve(new UnitDouble(0,Unit.ONE), new UnitDouble(1,Unit.ONE));
		// Reseeding with the occupant's seed XORed with a constant makes the priority factor
		// depend only on that seed; because g shares rnd, the draws made through g after this
		// point also come from the reseeded generator.
		rnd.setSeed(o.rseed ^ 0x245afe234e32L);
		double priorityFactor = priorityCurve.getValue(rnd).getValue(Unit.ONE);
		o.priority = OccPriority.init(basePriorityLevel, priorityFactor);
		
		// General information
		Point3f inPoint = (Point3f) p.getProperty(OccProfile.PROP_COLOR);
		// Each color component is converted to a byte channel by toCCb.
		o.visColor = new Color3b(theUtil.toCCb(inPoint.x), theUtil.toCCb(inPoint.y), theUtil.toCCb(inPoint.z));
		// The profile supplies a diameter, so the radius is half of it.
		o.radius = (float) (0.5d*g.getCurved(OccProfile.PROP_DIAMETER, LENGTH_UNIT));
		o.height = g.getCurvef(OccProfile.PROP_HEIGHT, LENGTH_UNIT);
		
		// Kinematic information
		o.maxVel = g.getCurvef(OccProfile.PROP_MAXVEL, VEL_UNIT);
		// The acceleration factor is the reciprocal of acceleration time; a time of 0.5 s gives a
		// factor of 2.
		o.accelFactor = 1f/g.getCurvef(OccProfile.PROP_ACCEL_TIME, TIME_UNIT);
		o.minSqueezeFactor = g.getCurvef(OccProfile.PROP_MIN_SQUEEZE_FACTOR, Unit.ONE);
		o.persistTime = g.getCurvef(OccProfile.PROP_PERSIST_TIME, TIME_UNIT);
		o.collisionResponseTime = g.getCurvef(OccProfile.PROP_COLLISION_RESPONSE_TIME, TIME_UNIT);
		o.comfortDist = g.getCurvef(OccProfile.PROP_COMFORT_DIST, LENGTH_UNIT);
		o.slowFactor = g.getCurvef(OccProfile.PROP_SLOW_FACTOR, Unit.ONE);

		o.reacTime = (float) sp.dtSteerUpdate.getValue(TIME_UNIT);
		
		// Pathfinding heuristics
		o.reqAssistedBy = g.getBagVal(OccProfile.PROP_ASSIST);
		o.canUseStairs = g.getBagVal(OccProfile.PROP_CAN_USE_STAIRS);
		o.obeyOnewayDoors = g.getBagVal(OccProfile.PROP_OBEY_ONEWAY_DOORS);
		o.walkOnMovingTerrain = g.getBagVal(OccProfile.PROP_WALK_ON_ESCALATORS);
		o.localQueueTimeFactor = g.getCurved(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, Unit.ONE);
		o.localTravelTimeFactor = g.getCurved(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, Unit.ONE);
		o.tailTimeFactor = g.getCurved(OccProfile.PROP_TAIL_TIME_FACTOR, Unit.ONE);
		// Preference is turned into a factor of 1 minus the value, clamped to 0..1; a preference
		// of 0.3 gives 0.7 and 1.4 gives 0.
		o.currDoorFactor = Util.clampT(1d-g.getCurved(OccProfile.PROP_CURR_DOOR_PREF, Unit.ONE), 0d, 1d);
		
		double re = g.getCurved(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, SI.METER);
		// A penalty distance of 10 m gives ln 2 / 10, about 0.0693 per meter; a distance of 0
		// gives 0 instead of dividing by zero.
		o.distTravelledFactor = re == 0d ? 0d : Math.log(2d)/re;
		
		// Misc
		o.outputTimeHistory = (Boolean) g.getBagVal(OccProfile.PROP_PRINT_EXTRA_OUTPUT) ? (byte) 0x01 : (byte) 0x00;
	}
	
	/**
	 * A null start is treated as the model root; fullPath joins the name of each element of the
	 * hierarchy path with "->", while otherwise only the last element's name is returned.
	 */
	public static String getPathName(MerlinData md, Object start, Object end, boolean fullPath)
	{
		if (start == null)
			start = md;
		
		Object[] path = md.hierarchy.getPath(end, start, false);
		
		String name = "";
		if (fullPath)
		{
			for (int i = 0; i < path.length; i++)
			{
				if (i != 0)
					name += "->";
				
				assert path[i] instanceof INamed;
				
				INamed in = (INamed) path[i];
				name += in.getName();
			}
		}
		else
		{
			int ei = path.length-1;
			assert path[ei] instanceof INamed;
			
			INamed in = (INamed) path[ei];
			name += in.getName();
		}
		
		return name;
	}
	
	/**
	 * Formats a point as "(x, y, z)" using Global.format for each coordinate.
	 */
	private static String format(Point3d v)
	{
		return String.format("(%s, %s, %s)", Global.format(v.x), Global.format(v.y), Global.format(v.z));
	}
	
	/*
	 *  Constructs goals for a single occupant.  If the occupant will take the same goal as another, they will
	 *  share the instance.  This can avoid excessive memory usage by the engine.
	 */
	private static List<IGoal> constructGoals(MerlinData md, KB kb, Random rnd, EgressAgent ea, Map<IGoal, IGoal> scratch,
			Map<IEgressComp, ANode> nodeMap, List<SimError> errs)
	{
		// Goals are appended in the order the engine will pursue them: optional initial delay,
		// behavior actions, then the exit goal.
		List<IGoal> goals = new ArrayList<IGoal>();
		
		// Behavior-wide delay
		long aseed = ea.getProfileSeed();
		// The delay is drawn from the behavior using the shared Random and the occupant's profile
		// seed; only a positive delay adds a wait goal.
		double avgDelay = ea.getBehavior().getDelayVal(rnd, aseed).getValue(TIME_UNIT);
		if (avgDelay > 0d)
			addGoal(goals, scratch, new WaitGoal(avgDelay));
		
		// Adding the goals specified by the agents behavior profile
		Behavior b = ea.getBehavior();
		// Computed once and used for any GotoElevators action that names no elevators.
		Collection<Elevator> enabledElevators = getEnabledMembers(md, md.elevators, Elevator.class, true);
		// caugRooms holds where the occupant will be when the next action starts; it begins as the
		// occupant's room and is replaced after each IDestination action by that action's exit
		// components.
		Collection<? extends IEgressOccupiable> caugRooms = Arrays.asList(ea.getRoom());
		for (IBehaviorAction ia: b.getMembers(IBehaviorAction.class))
		{
			if (ia instanceof Wait)
			{
				Wait w = (Wait) ia;
				addGoal(goals, scratch, new WaitGoal(w.getWaitTime().getValue(SI.SECOND)));
			}
			else if (ia instanceof GotoWaypoint)
			{
				GotoWaypoint gtw = (GotoWaypoint) ia;

				Tri t = kb.getMesh().getTri(gtw.getLocation());
				if (t == null)
				{
					String fmt = Intl.intl("Invalid waypoint, \"%1$s\", being added to simulation at%nlocation %2$s.");
					String msg = String.format(fmt, gtw.getName(), format(gtw.getLocation()));
					String fix = Intl.intl("The navigation mesh may not have triangulated correctly or\nthe waypoint may need to be moved.");
					errs.add(new SimError(SimError.Level.CRITICAL, msg, fix, gtw));
				}
				TriPoint tp = new TriPoint(t, gtw.getLocation());

				addGoal(goals, scratch, new PointGoal(tp, gtw.getArriveRadius().getValue(Geometry.LENGTH_UNIT)));
			}
			else if (ia instanceof GotoElevators)
			{
				GotoElevators gte = (GotoElevators) ia;
				Collection<Elevator> elevators = gte.getElevators().isEmpty()
						? enabledElevators
						: gte.getElevators();
				Collection<? extends IEgressComp> destComps = caugRooms;
				
				// Elevator travel becomes two goals: reach one of the best elevator rooms, then
				// wait until inside an elevator's discharge room.
				List<IGoal> elevatorGoals = toElevatorGoal(md, elevators, destComps, nodeMap);
				for (IGoal g: elevatorGoals)
					addGoal(goals, scratch, g);
			}
			else if (ia instanceof GotoRooms)
			{
				GotoRooms gtr = (GotoRooms) ia;
				List<ANode> nodes = new ArrayList<ANode>(gtr.getRooms().size());
				// Room nodes keep the order of the action's rooms.
				for (EgressRoom er: gtr.getRooms())
					nodes.add(nodeMap.get(er));
				
				addGoal(goals, scratch, new RoomGoal(nodes));
			}
			
			if (ia instanceof IDestination)
				caugRooms = (Collection) ((IDestination) ia).getExitComponents();
		}
		
		// Adding in door goals
		Set<EgressDoor> ds = b.getExits();
		List<ANode> door_nodes;
		if (ds.isEmpty())
			door_nodes = null;
		else
		{
			Collection<ANode> door_nodes2 = new LinkedIdentityHashSet<ANode>(ds.size());
			for (EgressDoor ed: ds)
				door_nodes2.add((nodeMap.get(ed)));
			door_nodes = new ArrayList<ANode>(door_nodes2);
		}

		// The exit goal is always the last goal in the list.
		IGoal doorGoal = new ExitGoal(door_nodes);
		addGoal(goals, scratch, doorGoal);
		
		// Clean-up
		((ArrayList<IGoal>) goals).trimToSize();
		return goals;
	}
	
	private static void addGoal(List<IGoal> to, Map<IGoal, IGoal> scratch, IGoal g)
	{
		to.add(finalizeGoal(scratch, g));
	}
	
	/**
	 * Relies on the goals' equals and hashCode: the first instance seen for a value is stored and
	 * returned for every later equal goal.
	 */
	private static IGoal finalizeGoal(Map<IGoal, IGoal> scratch, IGoal g)
	{
		IGoal og = scratch.get(g);
		if (og == null)
		{
			og = g;
			scratch.put(g, og);
		}
		return og;
	}
	
	private static List<IGoal> toElevatorGoal(MerlinData md, Collection<Elevator> elevators,
			Collection<? extends IEgressComp> dests, Map<IEgressComp, ANode> nodeMap)
	{
		// Best elevator rooms for each destination are merged without duplicates, keeping
		// first-seen order.
		Set<ElevatorRoom> ers = new LinkedIdentityHashSet<ElevatorRoom>();
		for (IEgressComp ec: dests)
			ers.addAll(getBestElevatorRooms(md, elevators, ec));
		
		List<ANode> ern = new ArrayList<ANode>(ers.size());
		List<ANode> edn = new ArrayList<ANode>(ers.size());
		// The two lists run in parallel: index i holds an elevator room and the discharge room of
		// that room's parent elevator.
		for (ElevatorRoom er: ers)
		{
			ANode n = nodeMap.get(er);
			ANode d = nodeMap.get(((Elevator) md.hierarchy.getParent(er)).getDischargeRoom());
			
			ern.add(n);
			edn.add(d);
		}
		
		RoomGoal elevArriveGoal = new RoomGoal(ern);
		WaitUntilInsideGoal elevArrivedGoal = new WaitUntilInsideGoal(edn);
		return Arrays.asList(elevArriveGoal, elevArrivedGoal);
	}
	
	private static List<ElevatorRoom> getBestElevatorRooms(MerlinData md, Collection<Elevator> elevators,
			IEgressComp currComp)
	{
		// A component with no floor has no elevator rooms to offer, so an empty list is returned.
		Floor currFloor = ElevatorUtil.getFloor(md, currComp);
		if (currFloor == null)
			return Collections.emptyList();
		
		List<Floor> floors = new ArrayList<Floor>(md.floors.getMembers(Floor.class));
		// Floor order: the current floor first, then floors at the same working Z, then floors
		// below from nearest downward, then floors above from nearest upward. With current Z 10
		// and floors at 0, 5, 20 and 30 the order is current, 5, 0, 20, 30.
		Collections.sort(floors, new Comparator<Floor>() {
			public int compare(Floor a, Floor b)
			{
				if (a == b)
					return 0;
				else if (a == currFloor)
					return -1;
				else if (b == currFloor)
					return 1;
				
				UnitDouble currFloorDist = currFloor.getWorkingZ();
				UnitDouble af = a.getWorkingZ();
				UnitDouble bf = b.getWorkingZ();
				
				int di = af.compareTo(currFloorDist);
				int dj = bf.compareTo(currFloorDist);
				
				if (di == 0 && dj == 0)
					return 0;
				else if (di == 0)
					return -1;
				else if (dj == 0)
					return 1;
				else if (di < 0 && dj < 0)
					return bf.compareTo(af);
				else
					return af.compareTo(bf);
			}
		});
		
		// Returns the elevator rooms on the first floor in that order that has at least one room
		// of the given elevators connected to currComp; an empty list if no floor has one.
		for (Floor f: floors)
		{
			List<ElevatorRoom> group = new ArrayList<ElevatorRoom>();
			
			for (Elevator e: elevators)
				for (ElevatorRoom er: e.getDeepMembers(ElevatorRoom.class))
					if (ElevatorUtil.getFloor(md, er) == f && MerlinUtil.areConnected(currComp, er))
						group.add(er);
			
			if (!group.isEmpty())
				return group;
		}
		
		return Collections.emptyList();
	}

	/**
	 * Every geometry source is expected to have a node; the assert checks this only when
	 * assertions are on, otherwise a missing node comes back as null.
	 */
	private static ANode getNode(Map<IEgressComp, ANode> nmm, IInfernoComp comp)
	{
		ANode n = nmm.get(comp);
		assert n != null;
		return n;
	}
	
	/**
	 * Stairs get terrain from tread rise and run; every other component gets open terrain.
	 */
	private static Terrain mkTerrain(IEgressComp comp)
	{
		if (comp instanceof EgressStair)
		{
			EgressStair e = (EgressStair) comp;

			return new Terrain(e.getTreadRise().getValue(LENGTH_UNIT),
					e.getTreadRun().getValue(LENGTH_UNIT));
		}
		return Terrain.OPEN;
	}
	
	/**
	 * Camera ids start at 0 and follow deep member order; camMap records each camera's id.
	 */
	private static void addCameras(MerlinData md, KB kb, boolean paths, Map<Camera, Integer> camMap)
	{
		
		int id = 0;
		for (Camera c: md.cameras.getDeepMembers(Camera.class))
		{
			inferno.data2.Camera ec = new inferno.data2.Camera(id);
			String path = getPathName(md, md.cameras, c, paths);
			
			ec.set(inferno.data2.Camera.PROP_NAME, path);
			
			CameraRecord cr = c.getCameraState();
			inferno.data2.Camera.Type t;
			double fov;
			// An orthographic camera stores its world height in the fov property; any other
			// frustum is cast as a perspective one.
			if (cr.frustum instanceof OrthoCamera.FrustumRecord)
			{
				t = inferno.data2.Camera.Type.ORTHO;
				fov = ((OrthoCamera.FrustumRecord) cr.frustum).worldHeight;
			}
			else
			{
				t = inferno.data2.Camera.Type.PERSPECTIVE;
				fov = ((PerspectiveCamera.FrustumRecord) cr.frustum).fov;
			}
			
			ec.set(inferno.data2.Camera.PROP_TYPE, t);
			ec.set(inferno.data2.Camera.PROP_LOC, cr.loc);
			ec.set(inferno.data2.Camera.PROP_REF, cr.ref);
			ec.set(inferno.data2.Camera.PROP_UP, cr.up);
			ec.set(inferno.data2.Camera.PROP_ZOOM, cr.zoom);
			ec.set(inferno.data2.Camera.PROP_ZOOM_LOC, cr.zoomLoc);
			ec.set(inferno.data2.Camera.PROP_FOV, fov);
			
			copyProps(c, ec, Camera.PROP_SECURITY, inferno.data2.Camera.PROP_SECURITY);
			// Pan, tilt and zoom ranges and orientation are copied only for security cameras.
			if (c.get(Camera.PROP_SECURITY))
			{
				copyPTZProps(c, ec, Camera.PROP_PAN_INFO, inferno.data2.Camera.PROP_PAN_INFO);
				copyPTZProps(c, ec, Camera.PROP_TILT_INFO, inferno.data2.Camera.PROP_TILT_INFO);
				copyPTZProps(c, ec, Camera.PROP_ZOOM_INFO, inferno.data2.Camera.PROP_ZOOM_INFO);
				copyProps(c, ec, Camera.PROP_PTZ_ORIENT, inferno.data2.Camera.PROP_PTZ_ORIENT);
			}
			
			kb.addCamera(ec);
			camMap.put(c, id);
			
			++id;
		}
	}

	/**
	 * Copies one property value across property sets whose properties share the value type.
	 */
	private static <T> void copyProps(IPropertySet from, IPropertySet to, IPropertySet.Prop<T> f,
			IPropertySet.Prop<T> t)
	{
		to.set(t, from.get(f));
	}

	/**
	 * The Merlin spec is rebuilt field by field as an engine spec: range minimum, range maximum
	 * and maximum speed.
	 */
	private static void copyPTZProps(IPropertySet from, IPropertySet to, IPropertySet.Prop<Camera.PTZSpec> f,
			IPropertySet.Prop<inferno.data2.Camera.PTZSpec> t)
	{
		Camera.PTZSpec fVal = from.get(f);
		inferno.data2.Camera.PTZSpec tVal = new inferno.data2.Camera.PTZSpec(
				fVal.rangeMin, fVal.rangeMax, fVal.maxSpeed);
		to.set(t,  tVal);
	}
	
	private static void addCameraScripts(MerlinData md, KB kb)
	{
		// Each camera tour becomes one JSON metadata entry on the KB.
		for (CameraTour ct: md.cameras.flatten(CameraTour.class))
		{
			kb.addMetaData(render(ct));
		}
	}
	
	/**
	 * Serializes a tuple as a JSON array [x, y, z]; the overload below gives [x, y].
	 */
	private static JSONArray toArray(Tuple3d t)
	{
		JSONArray arr = new JSONArray();
		arr.add(t.x);
		arr.add(t.y);
		arr.add(t.z);
		return arr;
	}
	
	private static JSONArray toArray(Tuple2d t)
	{
		JSONArray arr = new JSONArray();
		arr.add(t.x);
		arr.add(t.y);
		return arr;
	}
	
	/**
	 * Produces a JSON object of type "camera_script" holding the tour settings and a "nodes" array
	 * with one entry per key frame in flatten order.
	 */
	public static String render(CameraTour ct)
	{
		// Render the camera script
		JSONObject jo = new JSONObject();
		jo.put("type", "camera_script");
		jo.put("name", ct.getName());
		jo.put("tstart", ct.get(CameraTour.TSTART).get(SI.SECOND));
		jo.put("loop", ct.get(CameraTour.LOOP));
		jo.put("repeat", ct.get(CameraTour.REPEAT));
		// The spline alpha is taken from the tour's Catmull-Rom type.
		jo.put("crsalpha", ((CatmullRomSpline.Type) ct.get(CameraTour.CRSTYPE)).alpha);
		
		JSONArray nodes = new JSONArray();
		for (CameraTourKeyFrame ctkf: ct.flatten(CameraTourKeyFrame.class))
		{
			JSONObject node = new JSONObject();
			
			CameraRecord cr = ctkf.get(CameraTourKeyFrame.CAMDATA);
			
			node.put("loc", toArray(cr.loc));
			node.put("ref", toArray(cr.ref));
			node.put("up", toArray(cr.up));
			node.put("zoom", cr.zoom);
			node.put("zoomloc", toArray(cr.zoomLoc));
			node.put("near", cr.near);
			node.put("far", cr.far);
			
			// Non-perspective key frames get a fixed fov of 45 degrees in radians, about 0.785.
			if (cr.frustum instanceof PerspectiveCamera.FrustumRecord)
				node.put("fov", ((PerspectiveCamera.FrustumRecord) cr.frustum).fov);
			else
				node.put("fov", Math.toRadians(45d));
			
			// Reach and wait times are written in seconds.
			node.put("treach", ctkf.get(CameraTourKeyFrame.TREACH).get(SI.SECOND));
			node.put("twait", ctkf.get(CameraTourKeyFrame.TWAIT).get(SI.SECOND));
			
			nodes.add(node);
		}
		jo.put("nodes", nodes);
		
		return jo.toJSONString();
	}

	/**
	 * Registers a blockage covering the given mesh triangles and schedules its add and remove
	 * events.
	 */
	private static void addBlkgEvents(KB kb, MeshBuilder mmb, Map<Material, inferno.data2.Material> matMap,
			EgressBlockage eb, List<MTri> tris)
	{
		int nt = tris.size();
		int[] ti = new int[nt];
		// Triangles are stored by their index in the finished mesh.
		for (int i = 0; i < nt; i++)
			ti[i] = mmb.indexOf(tris.get(i));

		// Blockage ids are the count already registered, so they run 0, 1, 2 in the order
		// blockages are added.
		int bi = kb.getBlockages().size();
		Material mat = eb.getTexture();
		// A blockage without material gets a null resource.
		inferno.data2.Material rsrc = mat != null ? matMap.get(mat) : null;
		Blockage blk = new Blockage(bi, eb.getName(), rsrc, eb.getSpeedFactor(), ti);
		kb.addBlockage(blk);
		
		IVariant dv = eb.getState();
		// A blockage that is initially on is added at time 0.
		if ((Boolean) VariantUtil.getInitialValue(dv))
			kb.addEvent(0d, new EngineOp.AddBlockage(blk));
		
		for (DiscreteVariant.Entry e: (List<DiscreteVariant.Entry>) VariantUtil.getDiscreteValues(dv, false))
		{
			Object z;
			// Each scheduled state entry adds the blockage when true and removes it when false, at
			// the entry's time in seconds.
			if ((Boolean) e.val)
				z = new EngineOp.AddBlockage(blk);
			else
				z = new EngineOp.RemoveBlockage(blk);
				
			kb.addEvent(e.t.getValue(TIME_UNIT), (EngineOp) z);
		}
	}
	
	/**
	 * A component may get speed modifier events, door state events, or neither, depending on its
	 * type.
	 */
	private static void addEvents(KB kb, IEgressComp comp, ANode node)
	{
		if (comp instanceof IEgressOccupiable)
			addSpeedModifierEvents(kb, (IEgressOccupiable) comp, node);
		
		if (comp instanceof EgressDoor)
			addDoorStateEvents(kb, (EgressDoor) comp, node);
	}

	@SuppressWarnings("incomplete-switch")
	private static void addDoorStateEvents(KB kb, EgressDoor door, ANode node)
	{
		IVariant dv = (IVariant) door.getProperty(IEgressConnector.STATE);
		// A door that starts closed is closed at time 0 with a FOREVER estimate.
		if (!(Boolean) VariantUtil.getInitialValue(dv))
			kb.addEvent(0d, new EngineOp.SetDoorClosed(node, ITimeEstimate.FOREVER));
		
		for (DiscreteVariant.Entry e: (List<DiscreteVariant.Entry>) VariantUtil.getDiscreteValues(dv, false))
		{
			Object z;
			// Later entries follow the same pattern as the initial state: a true entry schedules
			// SetDoorClosed with a null estimate, a false entry with FOREVER.
			if ((Boolean) e.val)
				z = new EngineOp.SetDoorClosed(node, null);
			else
				z = new EngineOp.SetDoorClosed(node, ITimeEstimate.FOREVER);
			
			kb.addEvent(e.t.getValue(SI.SECOND), (EngineOp) z);
		}
		
		// A one-way direction is set only when the door has a direction vector, has door edges,
		// and none of them is an exit; in every other case null is set.
		DoorDir doorDir = null;
		Vector2d flowDir = door.getDirectionVec();
		if (flowDir != null)
		{
			boolean f = false;
			List<WingedEdge> exits = node.getDoorEdges();
			for (WingedEdge we: exits)
			{
				if (we.isExit())
				{
					f = true;
					break;
				}
			}
			
			if (!exits.isEmpty() && !f)
			{
				WingedEdge we = exits.get(0);
				// The 2D flow direction is lifted to z = 0 and resolved against the first door
				// edge.
				Vector3d v3 = new Vector3d(flowDir.x, flowDir.y, 0d);
				doorDir = we.getDir(v3);
			}
		}
		node.setDoorDir(doorDir);
	}

	@SuppressWarnings("incomplete-switch")
	private static void addSpeedModifierEvents(KB kb, IEgressOccupiable eo, ANode node)
	{
		// Nodes with no mesh triangles get no speed events.
		List<Tri> tris = node.getMesh();
		if (tris.isEmpty())
			return;
		
		Object mxObj = eo.getProperty(IEgressOccupiable.SPEED_MODIFIER);
		if (!(mxObj instanceof SpeedModifier))
			return;
		
		SpeedModifier mx = (SpeedModifier) mxObj;
		
		inferno.data2.SpeedModifier.Type t = null;
		Unit speedUnit = null;
		// CONSTANT values are read as speeds and FACTOR values as plain numbers; the type and unit
		// chosen here apply to every entry below.
		switch (mx.type)
		{
		case CONSTANT:
			t = inferno.data2.SpeedModifier.Type.CONSTANT;
			speedUnit = SIUS.unit(5);
			break;
		case FACTOR:
			t = inferno.data2.SpeedModifier.Type.FACTOR;
			speedUnit = Unit.ONE;
			break;
		}
		
		List<DiscreteVariant.Entry> vals = (List) VariantUtil.getDiscreteValues(mx.value, true);
		for (int i = 0; i < vals.size(); i++)
		{
			DiscreteVariant.Entry e = vals.get(i);
			double t2 = e.t.getValue(SI.SECOND);
			double val = ((UnitDouble) e.val).getValue(speedUnit);
			
			inferno.data2.SpeedModifier em = new inferno.data2.SpeedModifier(t, val);
			// The first entry is skipped when it equals the identity modifier, but later entries
			// are always scheduled so that a return to identity still takes effect.
			if (i != 0 || !em.equals(inferno.data2.SpeedModifier.IDENTITY))
				kb.addEvent(t2, new EngineOp.SetSpeedModifier(tris, em));
		}
	}
	
	/**
	 * Returns the geometry builders for the given geometry, using the user's mesh limits and the
	 * largest occupant size.
	 */
	public static InfernoGeomBuilder[] constructMeshes(final MerlinData md, List<InfernoGeom> geom)
	{
		double alphaMax = 0;
		UnitDouble edgeMax;
		// Without the edge length flag the edge limit is Double.MAX_VALUE meters and the angle
		// limit stays 0.
		if (md.simParams.maxEdgeLengthFlag)
		{
			edgeMax = md.simParams.maxEdgeLength;
			alphaMax = md.simParams.minAngle;
		}
		else
			edgeMax = new UnitDouble(Double.MAX_VALUE, SI.METER);
		
		// TODO: Proper determination
		Random rnd = new Random();
		UnitDouble maxDiameter = new UnitDouble(0, SI.METER);
		// Each enabled agent's diameter is sampled once with a fresh Random and the largest is
		// kept; with no agents it stays 0.
		for (EgressAgent ea: getEnabledMembers(md, md.agents, EgressAgent.class, true))
		{
			UnitDouble radius = ea.calcDistributedProfileVal(OccProfile.PROP_DIAMETER, rnd);
			if (radius.compareTo(maxDiameter) > 0)
				maxDiameter = radius;
		}
		
		return constructMeshes(geom, edgeMax, alphaMax, maxDiameter);
	}
	
	private static InfernoGeomBuilder[] constructMeshes(List<InfernoGeom> geom, UnitDouble maxEdge, double minAngle,
			UnitDouble maxDiameter)
	{
		// Half the largest diameter is passed to the builder, and the minimum angle is given in
		// degrees.
		return InfernoGeomBuilder.constructMeshes(geom, 0.5d*maxDiameter.getValue(SI.METER),
				0.1, new InfernoGeomBuilder.Param(maxEdge, new UnitDouble(minAngle, NonSI.DEGREE_ANGLE)));
	}
	
	/**
	 * Treats two marked edges as equal when they join the same two point indices in either
	 * direction.
	 */
	private static class BoundaryEdgeHasher implements IHasher<MarkedEdge>
	{
		@Override
		public boolean equal(MarkedEdge owner, Object o)
		{
			if (!(o instanceof MarkedEdge))
				return false;
			
			MarkedEdge oMe = (MarkedEdge) o;
			return (owner.i1 == oMe.i1 && owner.i2 == oMe.i2) || (owner.i1 == oMe.i2 && owner.i2 == oMe.i1);
		}

		@Override
		public int hash(Object o)
		{
			if (!(o instanceof MarkedEdge))
				return o.hashCode();
			
			MarkedEdge oMe = (MarkedEdge) o;
			// The sum is the same for both directions, so edges (3, 7) and (7, 3) both hash to 10,
			// consistent with equal.
			return oMe.i1+oMe.i2;
		}
	}
	
	/**
	 * Draws profile values for one agent from the shared Random; each call draws again, so two
	 * calls for one property may differ.
	 */
	private static class PropGetter
	{
		public final EgressAgent ea;
		public final Random rnd;
		
		public PropGetter(EgressAgent ea, Random rnd)
		{
			this.ea = ea;
			this.rnd = rnd;
		}
		
		/**
		 * Converts the drawn UnitDouble to the requested unit and narrows it to float; getCurved
		 * keeps the double.
		 */
		public float getCurvef(Prop<ICurve> prop, Unit unit)
		{
			return (float) ((UnitDouble) ea.calcDistributedProfileVal(prop, rnd)).getValue(unit);
		}
		
		public double getCurved(Prop<ICurve> prop, Unit unit)
		{
			return ((UnitDouble) ea.calcDistributedProfileVal(prop, rnd)).getValue(unit);
		}
		
		public <T> T getBagVal(Prop<? extends IUrn<T>> prop)
		{
			return ea.calcDistributedProfileVal(prop, rnd);
		}
	}
	
	/**
	 * Pairs the built KB with the component-to-node map produced while building it.
	 */
	public static class KBInfo
	{
		public final KB kb;
		public final Map<IEgressComp, ANode> nodeMap;
		
		public KBInfo(KB kb, Map<IEgressComp, ANode> nodeMap)
		{
			this.kb = kb;
			this.nodeMap = nodeMap;
		}
	}
}
