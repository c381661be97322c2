/*
 * Holds the whole egress model (imported geometry, floors, occupant profiles, agents, behaviors,
 * elevators, views, occupancy areas and materials) and serves as the event mediator and domain
 * root of the child composites. Writers bracket changes with beginWrite and endWrite, which pause
 * event delivery and take the write lock. When a batch is released, MerlinEvents runs fireNotice
 * on the event dispatch thread: it refreshes the spatial searches and topology under the write
 * lock, drops removed objects from the selection, settles the modified flag, and only then
 * notifies listeners under a read lock. Placement queries cast a vertical segment through the
 * located geometry, order the hits by distance and test each one against agents, walls and a
 * filter. Deserialization restores the unit system from a stored integer, and an optional backup
 * listener keeps autosave settings in step with reset, load, save and preference events.
 */
package merlin.data;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.BackupHandler;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.SelectReferencing;
import merlin.data.camera.CameraList;
import merlin.data.egress.EgressTopology;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomLocation;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.guiUtil;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

/**
 * Implements IMerlinObj so it can sit at the top of the object tree; its own domain is itself, and
 * its children are the fixed list built by getChildren.
 */
public class MerlinData extends Mediator implements Serializable, IMerlinObj {
	public static final long serialVersionUID = 1L;

	public static final boolean PROFILE_EVENTS = false;
	public static final double EDGE_ERROR_DISPLAY = 0.01;
	public static final double TRIANGULATE_TOL_DISPLAY = 0.1;
	public static final double EDGE_ERROR_SIMULATOR = 0.1;

	/**
	 * Change keys passed to getEvents().changed with this model as the source; ModifiedListener
	 * and BackupEvtListener compare incoming changes against them.
	 */
	public static final Object MODEL_RESET = "MODEL_RESET";
	public static final Object MODEL_LOADED = "MODEL_LOADED";
	public static final Object MODEL_BACKUP_RESTORED = "MODEL_BACKUP_RESTORED";
	public static final Object MODEL_SAVED = "MODEL_SAVED";
	
	/**
	 * Among these keys, a batch made only of SELECTION_CHANGED, UNITSYSTEM_CHANGED and
	 * PREFS_CHANGED does not mark the model modified.
	 */
	public static final Object SELECTION_CHANGED = "SELECTION_CHANGED";
	public static final Object MESH_CHANGED = "MESH_CHANGED";
	public static final Object VISIBILITY = "VISIBILITY";
	public static final Object CHILD_REMOVED = "CHILD_REMOVED";
	public static final Object CHILDREN_CHANGED = "CHILDREN_CHANGED";
	public static final Object CHILD_ADDED = "CHILD_ADDED";
	public static final Object PARENT_CHANGED = "PARENT_CHANGED";
	public static final Object UNITSYSTEM_CHANGED = "UNITSYSTEM_CHANGED";
	public static final Object SIM_PARAMS_CHANGED = "SIM_PARAMS_CHANGED";
	public static final Object PREFS_CHANGED = "PREFS_CHANGED";
	public static final Object COLOR = "MerlinData.COLOR";
	public static final Object OPACITY = "MerlinData.OPACITY";
	public static final Object TOPOLOGY = "TOPOLOGY";
	public static final Object ENABLED = "ENABLED";

	/**
	 * Both are transient, so they are not written when the model is saved; reset and loadFrom
	 * clear both.
	 */
	public transient String filename = null;
	public transient boolean modified = false;
	/**
	 * This listener is not registered as an observer; fireNotice calls it directly on each batch
	 * so the flag is settled before other listeners run.
	 */
	private final transient IEventObserver d_modifiedListener = new ModifiedListener();

	public GeomComposite<ICompElement> sceneGeom = new GeomComposite<ICompElement>(
			Intl.intl("Imported Geometry"));
	public FloorComposite floors = new FloorComposite();
	public OccProfileComp profiles = new OccProfileComp();
	public EgressAgentComp agents = new EgressAgentComp(
			Intl.intl("Occupants"));
	public BehaviorRoot behaviors = new BehaviorRoot();
	public ElevatorRoot elevators = new ElevatorRoot();
	public CameraList cameras = new CameraList(Intl.intl("Views"));
	public OccAreaMgr occAreas = new OccAreaMgr();
	
	/**
	 * getDefaultOccupancySpec uses these defaults; the count is a constant of zero.
	 */
	public final int defaultOccSpacing = 1;
	public final IOccCount defaultOccCount = new ConstOccCount(0);
	public final FloorSort floorSortOptions;
	
	public INameGenerator roomNameGen;
	public INameGenerator doorNameGen;
	public INameGenerator stairNameGen;
	public INameGenerator rampNameGen;
	public INameGenerator blockageNameGen;
	public IOccNameGen occNameGen;
	public INameGenerator profNameGen;
	public INameGenerator cameraNameGen;
	public INameGenerator cameraTourNameGen;

	public MerlinSelectionModel selection = new MerlinSelectionModel();
	public transient MerlinHierarchy hierarchy = new MerlinHierarchy();

	public SimParams simParams = new SimParams();
	public MaterialDB materials;
	
	/**
	 * These derived search and topology helpers are built in the constructor from this model and
	 * are not serialized; updateSearches and fireNotice keep them current.
	 */
	public final transient GeomLocation geomLocation;
	public final transient AgentOverlapDetector agentOverlapDetector;
	public final transient EgressTopology topology;
	public final transient DisplayFilter displayFilter;
	public final transient ModelBackup backup = new ModelBackup("Pathfinder", "pth", new BackupHandler());

	/**
	 * Set only when the model is constructed with withBackup true.
	 */
	private transient BackupEvtListener d_backupListener;
	private transient UnitSystem d_unitSystem;
	/**
	 * Serialized form of the unit system, needed because d_unitSystem is transient: 0 means SI and
	 * any other value means English (see readObject).
	 */
	private int d_unitSystemInt = 0; // default is SI
	
	/**
	 * Guards model reads and writes across threads; fireNotice takes it too, so listeners and
	 * index updates see a consistent model.
	 */
	private final transient ReadWriteLock d_lock = new ReentrantReadWriteLock();

	/**
	 * Order matters here: the event system must exist before setDomain pauses updates, and the
	 * helpers receive this model before the children get their domain. The materials library
	 * folder is the install directory's lib only when an application is running; otherwise null is
	 * passed. With withBackup, the backup listener is registered and the current preferences are
	 * applied at once.
	 */
	public MerlinData(boolean withBackup) {
		super();
		
		setEvents(new MerlinEvents());
		initNameGenerators();
		
		floorSortOptions = new FloorSort();
		floorSortOptions.setDomain(this);
		
		geomLocation = new GeomLocation(this);
		agentOverlapDetector = new AgentOverlapDetector(this);
		topology = new EgressTopology(this);
		displayFilter = new DisplayFilter(this);

		File lib = null;
		if (MerlinApp.getApp() != null) {
			lib = new File(MerlinApp.getApp().getInstallDir(), "lib");
		}
		materials = new MaterialDB(lib, Intl.intl("Materials"));
		
		setDomain();
		
		if (withBackup) {
			d_backupListener = new BackupEvtListener();
			getEvents().addObserver(d_backupListener);
			updateBackup();
		}
	}
	
	@Override
	public Object clone() {
		return null;
	}
	
	/**
	 * Each call must be paired with endRead, normally in a finally block; several readers may hold
	 * the lock at the same time.
	 */
	public void beginRead() {
		d_lock.readLock().lock();
	}
	
	public void endRead() {
		d_lock.readLock().unlock();
	}
	
	/**
	 * Must not run on the dispatch thread, because fireNotice runs there and takes this same write
	 * lock. Updates are paused before locking, so events raised while writing are held back until
	 * endWrite has released the lock.
	 */
	public void beginWrite() {
		assert !EventQueue.isDispatchThread() : "Workers should not be run from "
				+ "the event queue thread except at program termination.";
		
		pauseUpdates();
		d_lock.writeLock().lock();
	}
	
	public void endWrite() {
		// The lock is released before updates resume, so a notification released by resumeUpdates
		// can take the lock inside fireNotice.
		d_lock.writeLock().unlock();
		resumeUpdates();
	}
	
	/**
	 * The read lock is taken before the write lock is given up, so no other writer can get in
	 * between; ReentrantReadWriteLock allows this downgrade. Updates paused by beginWrite are not
	 * resumed here.
	 */
	public void downgradeWriteLock() {
		d_lock.readLock().lock();
		d_lock.writeLock().unlock();
	}
	
	/**
	 * The read lock is released before the write lock is taken because ReentrantReadWriteLock
	 * cannot upgrade in place. Another writer may get in between, so anything read earlier should
	 * be checked again.
	 */
	public void upgradeReadLock() {
		d_lock.readLock().unlock();
		d_lock.writeLock().lock();
	}

	/**
	 * Gathers the connectors of every egress component at any depth under the floors, then keeps
	 * those whose isExit is true; the list is empty when no floor has an exit.
	 */
	public List<IEgressConnector> getAllExits() {
		List<IEgressConnector> doors = new ArrayList();
		for (IEgressComp space : floors.getDeepMembers(IEgressComp.class)) {
			space.getConnectors(doors);
		}
		List<IEgressConnector> exits = new ArrayList();
		for (IEgressConnector door : doors) {
			if (door.isExit()) {
				exits.add(door);
			}
		}
		return exits;
	}
	
	/** Runs the callable on the event dispatch thread and waits for its result.
	 * @throws CancellationException if the call was cancelled */
	public <T> T ui(Callable<T> callable) throws CancellationException {
		// On the dispatch thread the callable runs directly, because invokeAndWait throws when
		// called from that thread. Otherwise the result comes back through a one-element array,
		// since a lambda cannot assign a local. Failures other than cancellation go to
		// MerlinApp.crash and the method returns null.
		try {
			if (EventQueue.isDispatchThread()) {
				return callable.call();
			} else {
				@SuppressWarnings("unchecked")
						Object[] obj = new Object[1];
				// The call helper wraps the callable so that a checked exception thrown inside it
				// is handled on the dispatch thread.
				EventQueue.invokeAndWait(() -> obj[0] = this.call(callable));
				return (T) obj[0];
			}
		} catch (CancellationException e ) {
			throw e;
		} catch (Throwable e) {
			MerlinApp.crash(e);
			return null;
		}
	}
	
	/** Runs the runnable on the event dispatch thread and waits for it.
	 * @throws CancellationException if the run was cancelled */
	public void ui(Runnable runnable) throws CancellationException {
		// Same pattern without a result. A failure in the runnable on another thread arrives
		// wrapped by invokeAndWait and is passed to MerlinApp.crash.
		try {
			if (EventQueue.isDispatchThread()) {
				runnable.run();
			} else {
				EventQueue.invokeAndWait(runnable);
			}
		} catch (CancellationException e ) {
			throw e;
		} catch (Throwable e) {
			MerlinApp.crash(e);
		}
	}
	
	/**
	 * Queues the runnable without waiting; the assertion expects callers to be off the dispatch
	 * thread.
	 */
	public void uiLater(Runnable runnable) {
		assert !EventQueue.isDispatchThread();
		EventQueue.invokeLater(runnable);
	}
	
	/**
	 * Used on the invokeAndWait path of ui, so a throwable from the callable is reported through
	 * MerlinApp.crash and turned into null.
	 */
	private <T> T call(Callable<T> callable) {
		try {
			return callable.call();
		} catch (Throwable e) {
			MerlinApp.crash(e);
			return null;
		}
	}

	/**
	 * Gives every child composite this model as its domain. Events are paused, so the resulting
	 * changes are delivered as one batch. The selection and the floor sort options are set
	 * separately because getChildren does not include them.
	 */
	public void setDomain() {
		pauseUpdates();

		for (IMerlinObj comp : getChildren()) {
			comp.setDomain(this, this);
		}

		selection.setDomain(this);
		floorSortOptions.setDomain(this);

		resumeUpdates();
	}

	/**
	 * Fills only the generators that are still null, so generators restored with a saved model
	 * keep their state.
	 */
	public void initNameGenerators() {
		if (roomNameGen == null) {
			roomNameGen = new SequentialNameGen(Intl.intl("Room"), 2);
		}
		if (doorNameGen == null) {
			doorNameGen = new SequentialNameGen(Intl.intl("Door"), 2);
		}
		if (stairNameGen == null) {
			stairNameGen = new SequentialNameGen(Intl.intl("Stair"), 2);
		}
		if (rampNameGen == null) {
			rampNameGen = new SequentialNameGen(Intl.intl("Ramp"), 2);
		}
		if (blockageNameGen == null) {
			blockageNameGen = new SequentialNameGen(Intl.intl("Blockage"), 2);
		}
		if (occNameGen == null) {
			occNameGen = new SeqOccNameGen("", 5);
		}
		if (profNameGen == null) {
			profNameGen = new SequentialNameGen(Intl.intl("Profile"), 2);
		}
		if (cameraNameGen == null) {
			cameraNameGen = new SequentialNameGen(Intl.intl("View"), 2);
		}
		if (cameraTourNameGen == null) {
			cameraTourNameGen = new SequentialNameGen(Intl.intl("Tour"), 2);
		}
	}

	/**
	 * Clears each part of the model and fires MODEL_RESET while events are paused, so listeners
	 * receive a single batch. The modified flag and filename are cleared after that batch is
	 * delivered.
	 */
	public void reset() {
		pauseUpdates();

		floors.reset();
		profiles.reset();
		agents.clear();
		behaviors.reset();
		elevators.clear();
		sceneGeom.clear();
		selection.clear();

		occNameGen.reset();
		roomNameGen.reset();
		doorNameGen.reset();
		stairNameGen.reset();
		rampNameGen.reset();
		blockageNameGen.reset();

		simParams.reset();
		displayFilter.reset();

		floorSortOptions.reset();

		materials.reset();

		cameras.clear();
		cameraNameGen.reset();

		getEvents().changed(this, MODEL_RESET);

		resumeUpdates();

		modified = false;
		filename = null;

		System.gc();
	}

	/**
	 * Swaps a selected source container for this model's matching container, since the restored
	 * selection would otherwise point at src's objects.
	 */
	private void replaceInSel(Object toFind, Object toReplace) {
		if (selection.isSelected(toFind)) {
			selection.deselect(toFind);
			selection.select(toReplace);
		}
	}

	/**
	 * Copies each part from src into this model's existing containers instead of replacing them.
	 * The name generators are taken by reference, so src and this model share them afterwards. The
	 * selection is restored, then each top-level container of src in it is swapped for this
	 * model's own. The unit system change and MODEL_LOADED go out in the same paused batch.
	 */
	public void loadFrom(MerlinData src) {
		pauseUpdates();

		sceneGeom.restoreFrom(src.sceneGeom);
		floors.restoreFrom(src.floors);
		profiles.restoreFrom(src.profiles);
		agents.restoreFrom(src.agents);
		behaviors.restoreFrom(src.behaviors);
		elevators.restoreFrom(src.elevators);
		cameras.restoreFrom(src.cameras);

		selection.restoreFrom(src.selection);
		replaceInSel(src.agents, agents);
		replaceInSel(src.behaviors, behaviors);
		replaceInSel(src.elevators, elevators);
		replaceInSel(src.sceneGeom, sceneGeom);
		replaceInSel(src.floors, floors);
		replaceInSel(src.profiles, profiles);
		replaceInSel(src.cameras, cameras);

		simParams.restoreFrom(src.simParams);

		this.occNameGen = src.occNameGen;
		this.roomNameGen = src.roomNameGen;
		this.doorNameGen = src.doorNameGen;
		this.stairNameGen = src.stairNameGen;
		this.rampNameGen = src.rampNameGen;
		this.blockageNameGen = src.blockageNameGen;
		this.cameraNameGen = src.cameraNameGen;

		floorSortOptions.restoreFrom(src.floorSortOptions);

		materials.loadFrom(src.materials);

		setUnitSystem(src.getUnitSystem());

		getEvents().changed(this, MODEL_LOADED);
		resumeUpdates();

		modified = false;
		filename = null;
		System.gc();
	}

	/**
	 * Without a file, ext "txt" gives the localized untitled word followed by ".txt"; with a file,
	 * its name without extension is kept and ext is appended. The read lock covers filename.
	 */
	public String getNewFilename(String ext) {
		beginRead();
		try {
			return filename == null ? Intl.intl("untitled") + '.' + ext
					: guiUtil.getFileNameNoExt(filename) + '.' + ext;
		} finally {
			endRead();
		}
	}

	/**
	 * Builds a fresh spec on each call, so a caller can change it without affecting other callers.
	 */
	public OccupancySpec getDefaultOccupancySpec() {
		OccupancySpec spec = new OccupancySpec();
		spec.setSpacing(defaultOccSpacing);
		spec.setOccCount(defaultOccCount);
		return spec;
	}

	/**
	 * Refreshes only the dirty parts of the two spatial indexes; fireNotice calls this under the
	 * write lock before listeners run.
	 */
	public void updateSearches() {
		agentOverlapDetector.updateDirty();
		geomLocation.updateDirty();
	}
	
	private static void printStackTrace(Thread t) {
		StackTraceElement[] stackTrace = t.getStackTrace();
		for (int i=3; i<stackTrace.length; ++i) {
			System.err.println("\t" + stackTrace[i]);
		}
	}

	public Floor activeFloor(){
		return floors.getActive();
	}

	/**
	 * Builds a new fixed-size list on each call; this order is the order in which setDomain visits
	 * the children.
	 */
	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return Arrays.asList(new Composite[] {
				materials,
				cameras,
				sceneGeom,
				profiles,
				behaviors,
				agents,
				elevators,
				floors
		});
	}

	@Override
	public MerlinData getDomain() {
		return this;
	}

	@Override
	public void setDomain(MerlinData newDomain, IMerlinObj oldDomain) {
		// NO OP
		// domain is always this
	}

	@Override
	public void setDomain(MerlinData newDomain) {
		// NO OP
		// domain is always this
	}
	
	@Override
	public boolean changedEvt(Object... changedObjs) {
		return false;
	}

	@Override
	public void pauseUpdates() {
		getEvents().pause();
	}

	@Override
	public boolean resumeUpdates() {
		return getEvents().resume();
	}

	public AgentOverlapDetector getOverlapDetector() {
		return agentOverlapDetector;
	}
	
	/**
	 * Casts a segment from 0.000001 above p, so a surface lying exactly at p is hit, down by one
	 * occupant spacing. For example, spacing 0.5 at z = 3 searches from 3.000001 down to 2.5. If
	 * that search returns null, the fallback is a location with no space, which records only
	 * overlapping agents.
	 */
	public OccLocation findValidOccLocation(Point3d p, UnitDouble occupantSpacing, boolean strictOccupancy,
			boolean avoidImpassable, boolean avoidBlockages, Predicate<IEgressOccupiable> filter, EgressAgent... agentsToIgnore) {
		double diam = occupantSpacing.getValue(Geometry.LENGTH_UNIT);
		Point3d above = new Point3d(p.x, p.y, p.z + 0.000001);
		Point3d below = new Point3d(above.x, above.y, p.z - diam);

		OccLocation occLoc = findValidOccLocation(above, below, occupantSpacing, strictOccupancy,
				avoidImpassable, avoidBlockages, filter, agentsToIgnore);
		
		if (occLoc != null) {
			return occLoc;
		}

		return getValidOccLoc(null, p, diam * 0.5, strictOccupancy, false, filter, agentsToIgnore);
	}

	/**
	 * Hits are visited nearest-first from the start point. A hit whose space forbids occupants
	 * ends the search with null. The first hit that has a room, clears the walls, passes the
	 * filter and overlaps no agent is returned. If none qualifies, the nearest hit's location is
	 * returned so the caller can see why placement failed. No hits at all gives null.
	 */
	public OccLocation findValidOccLocation(Point3d lineSegStartPt, Point3d lineSegEndPt,
			UnitDouble occupantSpacing, boolean strictOccupancy, boolean avoidImpassable, boolean avoidFeatures,
			Predicate<IEgressOccupiable> filter, EgressAgent... agentsToIgnore) {
		double radius = occupantSpacing.getValue(Geometry.LENGTH_UNIT) * 0.5;

		beginRead();
		try {

			Collection<Pair<IEgressOccupiable, Point3d>> isects = 
					findLineSegIsects(lineSegStartPt, lineSegEndPt, IEgressOccupiable.class, avoidFeatures);

			if (!isects.isEmpty()) {
				OccLocation firstLoc = null;
				for (Pair<IEgressOccupiable, Point3d> isect : isects) {
					if (!isect.v1.getOccupantsAllowed()) {
						return null;
					}
					
					// getDomain() is this model, so this is a plain call on itself.
					OccLocation validLoc = getDomain().getValidOccLoc(isect.v1, isect.v2, radius, strictOccupancy, avoidImpassable, filter, agentsToIgnore);

					if (validLoc.room != null && !validLoc.overlapsWalls && !validLoc.failsFilter
							&& validLoc.getOverlappingAgents().isEmpty()) {
						return validLoc;
					}

					if (firstLoc == null) {
						firstLoc = validLoc;
					}
				}
				
				assert firstLoc != null;
				return firstLoc; // can't place anything
			}
			
		} finally {
			endRead();
		}

		return null;
	}
	
	/**
	 * Asks the geometry locator for objects near the segment. For each object of the requested
	 * class, its picked face points go into a TreeMap keyed by squared distance from p, so
	 * values() comes out nearest-first. Two hits at exactly the same distance share a key, and the
	 * later one replaces the earlier one.
	 */
	private <T extends IMerlinGeomSrc> Collection<Pair<T, Point3d>> findLineSegIsects(Point3d p, Point3d p2, 
			Class<T> clazz, boolean avoidFeatures) {
		Collection<Pair<T, Point3d>> ret;

		Vector3d lineSegOrient = Util3D.vectorN(p, p2);
		// intersections sorted by squared distance from the start point
		Map<Double, Pair<T, Point3d>> isects = new TreeMap<>();
		
		// The same segment test drives both the spatial search and each object's point picking.
		LineSegRTreeTest selCurve = new LineSegRTreeTest(p, p2);
		IResult<IDisplayableGeomSrc> res = new IResult<IDisplayableGeomSrc>() {
			IIsectCollector d_isects = new IIsectCollector() {
				private final TaskProgress d_progress = new TaskProgress();

				public TaskProgress getProgress() {
					return d_progress;
				}
				
				@Override
				public void addInfinite(Object info, Point3d isect, GeomType geom, IPrimitive boundary) {
					add(info, isect, geom, boundary);
				}
				
				@Override
				public void add(Object info, Point3d isect, GeomType geom, IPrimitive boundary) {
					// Finite and infinite hits both land in d_points; mark clears the list before
					// each object, so every point is credited to the object that produced it.
					d_points.add(isect);
				}
			};
			// Only face hits are collected.
			DefaultFilter dispObjFilter = new DefaultFilter(GeomType.FACE);
			List<Point3d> d_points = new ArrayList<>();

			@Override
			public void mark(IDisplayableGeomSrc res, Containment containment) {
				if (!clazz.isInstance(res)) {
					return;
				}
				
				d_points.clear();
				
				T eep = clazz.cast(res);
				eep.pickPoints(
						d_isects,
						dispObjFilter,
						p,
						p2,
						lineSegOrient,
						selCurve);

				for (Point3d isect : d_points) {
					double distSq = p.distanceSquared(isect);
					
					// The object is cast again for the pair because eep and res refer to the same
					// object.
					isects.put(distSq, new Pair<>(clazz.cast(res), isect));
				}
			}
		};

		geomLocation.getLocator().find(selCurve, res, avoidFeatures);
		ret = isects.values();

		return ret;
	}

	/**
	 * Checks a disc of the given radius around occLoc for agents (minus agentsToIgnore), for a
	 * space that fails the filter, and, only when avoidImpassable is set, for a nearby boundary
	 * curve closer than the radius. With radius 0.25, a wall projected 0.2 away sets overlapsWalls
	 * and one 0.3 away does not. A null space skips the filter and wall checks.
	 */
	private OccLocation getValidOccLoc(IEgressOccupiable space, Point3d occLoc, double radius,
			boolean strictOccupancy, boolean avoidImpassable, Predicate<IEgressOccupiable> filter, EgressAgent... agentsToIgnore) {
		Collection<EgressAgent> overlaps = agentOverlapDetector
				.detectOverlap(occLoc, radius, agentsToIgnore);

		boolean failsFilter = space != null && !filter.test(space);
		
		boolean overlapsWalls = false;
		if (space != null) {
			if (avoidImpassable) {
				@SuppressWarnings("unchecked")
						List<? extends ICurve> curves = RoomUtil.findBoundaries(space, new BoundingSphere(occLoc, radius));

				for (ICurve curve : curves) {
					double distToCrv = occLoc.distance(curve.project(occLoc, 1e-06));
					if (distToCrv < radius) {
						overlapsWalls = true;
						break;
					}
				}
			}
		}

		return new OccLocation(space, overlaps, overlapsWalls, failsFilter, occLoc);
	}

	/**
	 * Model objects defer to their entry point and other displayable sources to their own flag;
	 * anything else counts as visible.
	 */
	public boolean isVisible(Object userData) {
		if (userData instanceof IMerlinObj) {
			return isVisible((IMerlinObj) userData);
		} else if (userData instanceof IDisplayableGeomSrc) {
			return ((IDisplayableGeomSrc) userData).isVisible();
		}

		return true;
	}

	public boolean isVisible(IMerlinObj obj) {
		return EntryPointFactory.get(obj).isVisible(this, obj);
	}
	
	/**
	 * Records the same two fields as setUnitSystem but fires no UNITSYSTEM_CHANGED event.
	 */
	public void setInitialUnitSystem(UnitSystem us) {
		d_unitSystem = us;
		d_unitSystemInt = us == SIUS.getInstance() ? 0 : 1;
	}

	/**
	 * Also records the integer form so the choice survives serialization; the UNITSYSTEM_CHANGED
	 * event alone does not mark the model modified.
	 */
	public void setUnitSystem(UnitSystem us) {
		d_unitSystem = us;
		d_unitSystemInt = us == SIUS.getInstance() ? 0 : 1;
		
		getEvents().changed(this, UNITSYSTEM_CHANGED);
	}
	
	public UnitSystem getUnitSystem() {
		return d_unitSystem;
	}
	
	/**
	 * Collects the textures used directly by blockages on the floors, then adds every library
	 * material that SelectReferencing finds referenced from this model. The identity-based sets
	 * keep each material object once.
	 */
	public Set<Material> getMaterialsInUse() {
		Set<Material> materialsInUse = new LinkedIdentityHashSet<>();

		for (EgressBlockage b : MerlinUtil.flatten(floors.getMembers(), EgressBlockage.class)) {
			Material t = b.getTexture();
			
			if (t != null) {
				materialsInUse.add(t);
			}
		}

		Set<IMerlinObj> peeps = new LinkedIdentityHashSet<>(materials.flatten(Material.class));
		
		Set<IMerlinObj> out = new LinkedIdentityHashSet<>();
		SelectReferencing.getObjReferences(this, peeps, 32, null, out);
		materialsInUse.addAll(theUtil.filter(out, Material.class));
		
		return materialsInUse;
	}
	
	/**
	 * Rebuilds the transient unit system after default deserialization: 0 gives SI and any other
	 * value gives English.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		if (d_unitSystemInt == 0) {
			d_unitSystem = SIUS.getInstance();
		} else {
			d_unitSystem = EnglishUS.getInstance();
		}
	}
	
	// backup stuff below
	
	private void updateBackup() {
		UnitDouble period = MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, 
				NonSI.MINUTE);
		backup.setAutosavePeriod(period);
		
		beginRead();
		backup.setFilename(filename);
		endRead();
		
		boolean autosave = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE);
		backup.setAutosaveEnabled(autosave);
		
		boolean backupall = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN);
		backup.setBackupEnabled(backupall);
	}
	
	/**
	 * Reapplies the backup settings when the model is reset, loaded or saved, or when preferences
	 * change, so the backup follows the current file name and options.
	 */
	private class BackupEvtListener implements IEventObserver {
		@Override
		public void update(Events evt) {
			IEventRecord changed = evt.getEvents(MerlinData.class);

			if (changed.hasChangedObjs(MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED, MODEL_SAVED, PREFS_CHANGED)) {
				updateBackup();
			}
		}
	}
	
	private static class ElevatorFilter<T> implements Predicate<T> {
		@Override
		public boolean test(T t) {
			return ! (t instanceof IElevatorComp);
		}
	}
	
	/**
	 * A reset, load or save clears the flag unless the same batch contains a backup restore. In
	 * that case, or for any batch with changes beyond selection, unit system or preferences, the
	 * model is marked modified. The field and the backup are kept in step.
	 */
	private class ModifiedListener implements IEventObserver {
		
		private boolean isModifiedEvt(Events evt) {
			IEventRecord changed = evt.getEvents(Object.class);
			return !changed.areChangesExclusiveTo(
					SELECTION_CHANGED, MerlinData.UNITSYSTEM_CHANGED, PREFS_CHANGED);
		}

		private boolean isResetEvt(Events evt) {
			IEventRecord changed = evt.getEvents(MerlinData.class);
			
			return changed.hasChangedObjs(MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED, MerlinData.MODEL_SAVED) &&
					! changed.containsChange(MerlinData.MODEL_BACKUP_RESTORED);
		}

		@Override
		public void update(Events evt) {
			if (isResetEvt(evt)) {
				modified = false;
				backup.setModified(false);
			} else if (isModifiedEvt(evt)) {
				modified = true;
				backup.setModified(true);
			}
		}
	}
	
	/**
	 * Updates the searches and the topology before firing the notifications
	 * to the listeners on the event dispatch thread.
	 */
	private class MerlinEvents extends Events {
		/**
		 * Runs on the dispatch thread. First, the searches and topology are updated under the
		 * write lock with events paused, so any events they raise follow as their own batch. Next,
		 * removed objects are deselected. Then the modified flag is settled, and listeners are
		 * finally notified while only a read lock is held, so they can read the model but no
		 * writer can change it meanwhile.
		 */
		private void fireNotice() {
			Application app = Application.getApp();
			if (app != null) {
				app.beginWaitCursor();
			}

			MerlinData.this.pauseUpdates();
			d_lock.writeLock().lock();
			try {
				
				updateSearches();
				topology.update(this);

			} finally {
				d_lock.writeLock().unlock();
			}
			MerlinData.this.resumeUpdates();
			
			MerlinData.this.pauseUpdates(false);

			d_lock.writeLock().lock();
			try {
				// deselect everything that was removed
				for (EventChannel ch : (Set<EventChannel>) (Set) getAffectedChannels(Object.class)) {
					selection.deselectAll(ch.getRemovedObjs());
				}
			} finally {
				d_lock.writeLock().unlock();
			}
			MerlinData.this.resumeUpdates();

			// Called directly instead of as a registered observer, so the flag is correct before
			// other listeners run.
			d_modifiedListener.update(this);
			
			MerlinData.this.beginRead();
			try {
				fireNotification2();
			} finally {
				MerlinData.this.endRead();
			}

			if (app != null) {
				app.endWaitCursor();
			}
		}
		
		protected void fireNotification2() {
			super.fireNotification();
		}

		@Override
		protected void fireNotification() {
			// Each notification goes through ui, so fireNotice runs on the dispatch thread and the
			// firing thread waits until all listeners have run.
			Runnable evtP = () -> fireNotice();
			
			// run on the event dispatch thread and wait for it
			ui(evtP);
		}
	}
}
