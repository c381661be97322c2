/*
 * Turns one selected egress room into an elevator shaft that spans a range of floors. The run
 * method shows a shared dialog under a read lock. It then calls getNewElevatorInfo, which sweeps
 * the base room and its external non-thin doors into prism models, cuts those prisms out of nearby
 * rooms and collects the objects to delete. After the user confirms, run takes the write lock and,
 * inside an undo block, calls createElevator. That method applies the cuts and deletions, finds
 * the levels where the door lines meet room edges, copies the base room to each level and assigns
 * per-level timing.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.NewElevatorDlg;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Registers itself as a selection observer in the constructor, so its enabled state follows the
 * current EgressRoom selection.
 */
public class CreateElevator extends AMerlinOp implements IEventObserver
{
/* public static members */
	
	public static final UIHook UI_HOOK = new UIHook(
		new CreateElevator(), Intl.intl("Create Elevator...,-,Create an Elevator based on the selected room.")
		);

/* class data */

	private static NewElevatorDlg s_elevatorDlg = null;

/* constructor */

	public CreateElevator()
		{
		SelectionObserver.add(this, EgressRoom.class);
		
		// The update method ignores its argument, so passing null here just sets the initial
		// enabled state.
		update(null); //init
		}

/* public methods */

	public void update(Events e)
		{
		MerlinData md = MerlinApp.getApp().getData();
		// Enabled only when the selection holds nothing but EgressRooms, is not made up solely of
		// ElevatorRooms, and contains exactly one EgressRoom.
		this.setEnabled(md.selection.isExclusive(EgressRoom.class) &&
			!md.selection.isExclusive(ElevatorRoom.class) &&
			md.selection.getSelectionCount(EgressRoom.class)==1);
		}

	/**
	 * Reads the timing model from the shared dialog, or ITimingModel.DEF_MODEL if the dialog has
	 * never been created.
	 */
	public static ITimingModel getLastTimingModel()
		{
		return s_elevatorDlg==null ? ITimingModel.DEF_MODEL :
			s_elevatorDlg.getTimingModel();
		}

	public void run(MerlinApp app, MerlinData md)
		{
		Set<?> selected = md.selection.getSelected(EgressRoom.class);

		// Repeats the guards from update: nothing happens unless exactly one room is selected and
		// it is not already an ElevatorRoom.
		if (selected.size()!=1)
			return;
		else if (selected.iterator().next() instanceof ElevatorRoom)
			return;

		/* get info about shaft to be created and display to user */

		NewElevatorInfo newElevatorInfo = null;
		// Filled by SelectReferencing with objects that reference anything in the delete set; if
		// it is non-empty, the write phase only selects these objects.
		Set<IEgressObj> exitEdges = new LinkedIdentityHashSet<IEgressObj>();
		// Set when the user answers No, so the write phase highlights the objects to delete
		// instead of creating anything.
		boolean inferSelection = false;

		// The dialog and every geometric query run under the read lock, which the finally block
		// releases on each early return before the write lock is taken.
		md.beginRead();
		try
			{
			if (s_elevatorDlg==null) s_elevatorDlg = new NewElevatorDlg(app.getActiveFrame(), md);
			s_elevatorDlg.load(md, md.elevators.getNameGen().getCurrentName(), (EgressRoom)selected.iterator().next());
			// Any dialog result other than 1 cancels; the finally block still calls endRead.
			if (s_elevatorDlg.doModal() != 1) return;

			// The floor array holds the lower and upper bounding floors, and either may be null to
			// mean no limit in that direction.
			newElevatorInfo = getNewElevatorInfo(md, s_elevatorDlg.getBaseRoom(), s_elevatorDlg.getTravelDir(), s_elevatorDlg.getFloorBounds());

			/* check if exits are contained within shaft */

			SelectReferencing.getObjReferences(md, newElevatorInfo.deletes, null, (Set) exitEdges);

			// Referenced exits block creation: OK returns here with exitEdges still filled, so the
			// write phase selects them and stops; any other answer returns with nothing changed.
			if (!exitEdges.isEmpty())
				{
				String msg = String.format(
					Intl.intl("The resulting elevator shaft passes through %d referenced exits.\n"+
						"The exits must be manually deleted before creating the elevator.\n"+
						"Click OK cancel the elevator and highlight the exits."),
					exitEdges.size()
					);

				int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Exits in Elevator Shaft"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
				if (option != JOptionPane.OK_OPTION) return;
				}

			/* check if the shaft intersects objects */

			else if (newElevatorInfo.deletes.size() > 1+s_elevatorDlg.getBaseRoom().getDoors().size())
				{
				/* ask about deleting intersected objects */

				String msg = String.format(
					Intl.intl("Creation of the elvator shaft requires %d objects to be deleted.\n"+
						"Would you like to continue (Click No to highlight the deletion objects)?"),
					newElevatorInfo.deletes.size()
					);
	
				// The base room and its doors are always in deletes, so a count above 1 plus the
				// door count means the shaft hits other objects. Yes continues, No sets
				// inferSelection so the deletions are only highlighted, and Cancel returns.
				int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Delete Objects in Elevator Shaft?"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (option == JOptionPane.NO_OPTION)
					inferSelection = true;
				else if (option != JOptionPane.YES_OPTION)
					return;
				}
			}
		finally
			{
			md.endRead();
			}

		/* do create */
	
		Exception err = null;

		md.beginWrite();
		try
			{
			if (!exitEdges.isEmpty())
				{
				// Returning inside the try still runs endWrite in the outer finally.
				md.selection.set(exitEdges);
				return;
				}
			if (inferSelection)
				{
				md.selection.set(newElevatorInfo.deletes);
				return;
				}

			// Undo.end commits only when err is null; the restore entries that createElevator
			// inserts belong to this block.
			Undo.begin(Intl.intl("Create Elevator"));
			try
				{
				createElevator(md, s_elevatorDlg.getName(), s_elevatorDlg.getNominalLoad(), newElevatorInfo, s_elevatorDlg.getBaseRoom(), s_elevatorDlg.getTimingModel());
				// The name generator advances only after a successful create, so a failed attempt
				// leaves the name available for reuse.
				md.elevators.getNameGen().nextName();
				}
			catch (Exception e)
				{
				// The exception is held rather than thrown so that the undo block and the write
				// lock close first, and the error is reported after the lock is released.
				err = e;
				}
			finally
				{
				Undo.end(md, err==null);
				}
			}
		finally
			{
			md.endWrite();
			}

		/* report error if encountered */

		if (err != null)
			{
			app.error(Intl.intl("Elevator Create Error"),
				String.format(Intl.intl("The elevator could not be created:%n%s"), err.getLocalizedMessage()));
			}
		}

/* public static methods */

	public static NewElevatorInfo getNewElevatorInfo(final MerlinData md,
		final EgressRoom baseRoom, Vector3d travelDir, Floor[] floors)
		{
		/* get bounds of shaft */

		final Vector3d[] extrudeVecs = getExtrusionVecs(md, baseRoom, travelDir, floors);
		// extrudeVecs[0] moves the base room down to the lower bound and extrudeVecs[1] moves it
		// up to the upper bound; one shaft prism is built for the room and one for each qualifying
		// door.
		Model[] elevatorShafts = getElevatorShafts(md, baseRoom, extrudeVecs[0], extrudeVecs[1]);

		// A null floor turns into an infinite bound, so the room filter accepts rooms on every
		// floor in that direction.
		final UnitDouble minz = floors[0]!=null
			? floors[0].getWorkingZ()
			: new UnitDouble(Double.NEGATIVE_INFINITY, SI.METER);
		final UnitDouble maxz = floors[1]!=null
			? floors[1].getWorkingZ()
			: new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);

		/* find objs within bounds to be deleted */

		final Set<IMerlinObj> deletes = new LinkedIdentityHashSet<IMerlinObj>();
		// Excludes existing elevator rooms, the base room itself, and rooms whose floor's working
		// Z lies outside [minz, maxz] inclusive. It is stored in NewElevatorInfo so that
		// findConnectionOffsets applies the same test later.
		final Predicate<EgressRoom> roomFilter = new Predicate<EgressRoom>() 
			{
			public boolean test(EgressRoom r)
				{
				if (r instanceof ElevatorRoom) return false;
				if (r == baseRoom) return false;

				UnitDouble nz = ElevatorUtil.getFloor(md, r).getWorkingZ();
				return nz.compareTo(minz)>=0 && nz.compareTo(maxz)<=0;
				}};
		final List<Pair<EgressRoom, IGeom>> roomChanges = new ArrayList<Pair<EgressRoom, IGeom>>();

		for (Model shaft: elevatorShafts)
			subtractShaft(md, shaft, roomFilter, roomChanges, deletes);

		/* add base room and doors to deletes */

		Set<IEgressConnector> doors = baseRoom.getDoors();

		// Delete.collectObjs runs after the base room and its doors are added, so its results are
		// computed from the full set.
		deletes.add(baseRoom);
		deletes.addAll(doors);
		deletes.addAll(Delete.collectObjs(md, deletes));

		return new NewElevatorInfo(roomChanges, deletes, extrudeVecs, roomFilter);
		}

	/**
	 * The order matters: rooms are cut and objects deleted first, so that findConnectionOffsets
	 * reads the cut room models (er.getModel) when it looks for edges shared with the door strips.
	 */
	public static void createElevator(MerlinData md, String elevatorName, UnitDouble nominalLoad,
		NewElevatorInfo newElevatorInfo, EgressRoom baseRoom, ITimingModel tm)
		throws Exception
		{
		/* do cutting of rooms in preparation for shaft delete and elevator create */

		for (Pair<EgressRoom, IGeom> ri: newElevatorInfo.roomChanges)
			{
			// The restore entry must be recorded before setGeom, so that undo brings back the
			// uncut geometry.
			Undo.insertUndoEntry_restore(md, ri.v1);
			ri.v1.setGeom(ri.v2);
			}

		/* delete objects in shaft */

		Delete.deleteAll(md, newElevatorInfo.deletes);

		/* find connection offsets for multiple-level elevators */

		List<Vector3d> connectionOffsets = findConnectionOffsets(md, baseRoom,
			newElevatorInfo.extrudeVecs[0], newElevatorInfo.extrudeVecs[1],
			newElevatorInfo.roomFilter);

		/* create rooms to fill in shaft */

		List<ElevatorRoom> elevatorRooms = createElevatorRooms(baseRoom, connectionOffsets);

		// An empty list means no room edge matched a door line at any level.
		if (elevatorRooms.isEmpty())
			throw new Exception(Intl.intl("Resulting elevator did not connect to any floor geometry."));

		assert elevatorRooms.size()==connectionOffsets.size();

		/* create elevator */

		Elevator elevator = new Elevator(elevatorName);
		elevator.addAll(elevatorRooms);

		/* find discharge room and propagate transit time between rooms */

		ElevatorRoom dischargeRoom = elevatorRooms.get(0);

		// Offsets are in ascending z order from the TreeSet. The discharge room defaults to the
		// first one, but the zero-length offset (the base room's own level, within 1e-6) replaces
		// it.
		for (int ei=0; ei<connectionOffsets.size(); ei++)
			{
			Vector3d veci = connectionOffsets.get(ei);
			ElevatorRoom room = elevatorRooms.get(ei);
			// The distance from the base level drives the timing model; for example, an offset of
			// (0,0,3.5) gives tm.getTime(3.5) seconds for both transit slots.
			double dist = veci.length();

			if (theUtil.eq0(dist, 1.e-6))
				dischargeRoom = room;
	
			room.setName(null); //zero name since elvator will give name to it
	
			double transitTime = tm.getTime(dist);
			UnitDouble tt1 = new UnitDouble(transitTime, SI.SECOND);
			// Holds the two entries of getOpenCloseTimes, the same transit time in both transit
			// slots, and a zero final value.
			Elevator.LevelData ld = new Elevator.LevelData(
				new UnitDouble(tm.getOpenCloseTimes()[0], SI.SECOND),
				new UnitDouble(tm.getOpenCloseTimes()[1], SI.SECOND),
				tt1, tt1, new UnitDouble(0., SI.SECOND));
			elevator.setLevelData(elevatorRooms.get(ei), ld);
			}

		elevator.setDischargeRoom(dischargeRoom);
		elevator.setNominalLoad(nominalLoad);

		/* finally, add elevator to md */

		AddObject.add(md, md.elevators, md.elevators.getMembers().size(), new Elevator[] {elevator});
		}

/* private methods */

	private static Vector3d[] getExtrusionVecs(MerlinData md,
		EgressRoom baseRoom, Vector3d travelDir, Floor[] floors)
		{
		// The bounds of all floors are needed only when one of the two limits is missing.
		AABox totalBounds = floors[0]==null || floors[1]==null
			? getBounds(md.floors) : null;

		AABox baseRoomBounds = baseRoom.getBounds();

		AABox lower = floors[0]!=null ? getBounds(floors[0])
			: totalBounds;
		AABox upper = floors[1]!=null ? getBounds(floors[1])
			: totalBounds;

		// Example: lower-floor geometry bottoming out at z=0 with a base room 3 high gives minZ =
		// -3.
		double minZ = lower.getMinZ()-baseRoomBounds.getHeight(); //allow for edge-doors
		double maxZ = upper.getMaxZ();

		/* if elevator top floor has doors under ceiling, truncate elevator so doors line up with ceiling and
		 * not sticking out from top of elevator */

		if (floors[1]!=null && maxZ > floors[1].getWorkingZ().getValue(Geometry.LENGTH_UNIT))
			{
			// Caps maxZ below the next floor above the chosen top floor, so the shaft does not
			// reach into it.
			Floor upperFloor = floors[1];
			Floor upperUpperFloor = getNextFloorUp(md, upperFloor);
			if (upperUpperFloor!=null)
				{
				double upperZ = upperFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
				double upperUpperZ = upperUpperFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);

				/* start with maxZ allowing a 6" gap at top. if that's above upperZ, then just split half way up */

				double tmpMaxZ = upperUpperZ - UnitDouble.convert(6., NonSI.INCH, Geometry.LENGTH_UNIT);
				// Example: with upperUpperZ 4 and a gap converting to 0.15, tmpMaxZ is 3.85; if
				// upperZ is 3.9 that falls below it, so the cap becomes (3.9+4)/2 = 3.95.
				if (tmpMaxZ < upperZ) tmpMaxZ = (upperZ+upperUpperZ)*.5;

				if (maxZ > tmpMaxZ) maxZ = tmpMaxZ;
				}
			}

		// t is where the line from the base room's min corner along travelDir meets the plane
		// z=maxZ, so travelDir·t lands on that plane. Example: min corner z 0, travelDir (0,0,1)
		// and maxZ 12 give (0,0,12).
		double upperT = Inter3D.linePlaneIntersectionT(baseRoomBounds.getMin(), travelDir, new Plane3d(0,0,1,-maxZ), 1.e-6);
		double lowerT = Inter3D.linePlaneIntersectionT(baseRoomBounds.getMin(), travelDir, new Plane3d(0,0,1,-minZ), 1.e-6);

		return new Vector3d[] { Util3D.scale(travelDir, lowerT),
			Util3D.scale(travelDir, upperT) };
		}

	/**
	 * Picks the floor whose working Z is the smallest amount more than 1e-6 above the given floor,
	 * or returns null if no floor lies above it.
	 */
	private static Floor getNextFloorUp(MerlinData md, Floor floor)
		{
		UnitDouble floorElev = floor.getWorkingZ();
		Floor nextFloorUp = null;
		UnitDouble minDelta = new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);

		for (Floor f2: md.floors.getDeepMembers(Floor.class))
			{
			if (f2==floor) continue;
			UnitDouble delta = f2.getWorkingZ().sub(floorElev);

			if (theUtil.gt0(delta.getValueNoUnit(), 1.e-6) && delta.compareTo(minDelta)<0)
				{
				nextFloorUp = f2;
				minDelta = delta;
				}
			}

		return nextFloorUp;
		}
	
	private static boolean isInternalDoor(IEgressConnector door)
		{
		IEgressOccupiable[] rooms = door.getConnectedComps();
		// A connector is internal when both connected components are the same room.
		return rooms[0] == rooms[1];
		}

	private static Model[] getElevatorShafts(MerlinData md, EgressRoom baseRoom, Vector3d extrudeVec0, Vector3d extrudeVec1)
		{
		/* shaft is union of model of base room and its external, non-thin doors */

		List<Model> models = new ArrayList<Model>();
		// Cloned because bot is this same model and gets translated in place, which would
		// otherwise move the base room's own geometry.
		models.add((Model)baseRoom.getModel().clone());

		for (IEgressConnector door: baseRoom.getDoors())
			if (!isInternalDoor(door) && door instanceof EgressDoor && !((EgressDoor)door).isThin())
				{
				Model model = ((EgressDoor)door).getGeom().asModel();

				/* mark all edges within door as group 1. this is needed to build shaft model below */

				int[] group1 = {1};
				// Every edge shares the same array. Group 1 is what the face loop below uses to
				// pick the door outline to extrude.
				for (Edge e: model.getEdges()) e.groups = group1;

				models.add(model);
				}

		List<Model> elevatorShafts = new ArrayList<Model>(models.size());

		for (Model model: models)
			{
			Model bot = model;
			Model top = (Model)model.clone();
	
			bot.transform(Util.translateMat(extrudeVec0.x, extrudeVec0.y, extrudeVec0.z));
			// bot sits at the lower bound and top is a copy at the upper bound; the loop below
			// walks bot's faces, which are already translated.
			top.transform(Util.translateMat(extrudeVec1.x, extrudeVec1.y, extrudeVec1.z));

			List<IParametric3D> crvs = new ArrayList<IParametric3D>();
	
			for (Face f: model.getFaces())
				for (FaceLoop lp: f.edgeLoops)
					for (EdgeUse eu: lp.edges)
						{
						/* group-1 edges that are not internal to the face outline a door; extrude them into side faces */
		
						if (eu.edge.partOfGroup(1) && !f.isInternalEdge(eu.edge))
							crvs.add(eu.edge.curve);
						}
		
			// A model with no group-1 boundary edges produces no shaft.
			if (crvs.isEmpty()) continue;
		
			// Each boundary curve is swept by the lower-to-upper vector into a four-sided wall
			// face between bot and top.
			Vector3d vec = Util3D.sub(extrudeVec1, extrudeVec0);
			for (IParametric3D crv: crvs)
				{
				Point3d p0 = crv.get(0);
				Point3d p1 = crv.get(1);
	
				Point3d _p0 = Util3D.add(p0, vec);
				Point3d _p1 = Util3D.add(p1, vec);
	
				 boolean added = model.addFace(0, new Plane3d(p0, p1, _p1, _p0), Arrays.asList(
					new LineSeg3D(p0, p1),
					new LineSeg3D(p1, _p1),
					new LineSeg3D(_p1, _p0),
					new LineSeg3D(_p0, p0)
					));
	
				 /* added can be false if the top/bot model is underdeveloped for the model.addFace() */

				 if (!added)
					;
				}
			// Merging the top copy closes the prism formed by the bottom cap and the swept walls.
			model.merge(top);
			elevatorShafts.add(model);
			}

		return elevatorShafts.toArray(new Model[elevatorShafts.size()]);
		}


	private static AABox getBounds(Composite<?> comp)
		{
		// An empty composite yields a freshly constructed AABox.
		AABox bounds = new AABox();
		for (IMerlinGeomSrc g: comp.getDeepMembers(IMerlinGeomSrc.class))
			bounds.add(g.getBounds());
		return bounds;
		}

	/* collects all objects intersecting the specified box. it uses the geom locator
	 * and agent detector accelerators */

	private static <T extends IEgressObj> List<T> findObjs(MerlinData md, AABox saveRegion, final Class<T> clazz, Predicate<EgressRoom> roomFilter)
		{
		// Wraps the box in an AABoxTest with a 1e-6 tolerance and delegates.
		return findObjs(md, new AABoxTest(saveRegion, 1.e-6), clazz, roomFilter);
		}

	private static <T extends IEgressObj> List<T> findObjs(MerlinData md, ITest<AABox> test, final Class<T> clazz, final Predicate<EgressRoom> roomFilter)
		{
		final List<T> found = new ArrayList<T>();

		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>()
			{
			public void mark(IDisplayableGeomSrc eo, Containment mode)
				{
				if (eo instanceof EgressRoom)
					{
					// Rooms that fail the filter are dropped before the type check, even when
					// clazz would accept them.
					if (!roomFilter.test((EgressRoom)eo)) return;
					}

				if (clazz.isInstance(eo))
					found.add((T)eo);
				}
			};

		md.geomLocation.getLocator().find(test, result, true);

		// Agents come from a separate locator, which is queried only when clazz can hold an
		// EgressAgent, such as IEgressObj.
		if (clazz.isAssignableFrom(EgressAgent.class))
			md.agentOverlapDetector.getLocator().find(test, result, true);

		return found;
		}

	/**
	 * The shaft's bounding box gives a coarse candidate list; each type then gets a finer test
	 * against the shaft model itself.
	 */
	private static void subtractShaft(MerlinData md, Model shaft, Predicate<EgressRoom> roomFilter, List<Pair<EgressRoom, IGeom>> roomChanges, Collection<? super IEgressObj> deletes)
		{
		/* collect objects that intersect the shaft */

		for (IEgressObj eo: findObjs(md, shaft.getBoundingBox(), IEgressObj.class, roomFilter))
			{
			if (eo instanceof EgressRoom)
				{
				EgressRoom room0 = (EgressRoom)eo;
				// The cut is made on a clone, so nothing changes until createElevator applies the
				// queued geometry.
				EgressRoom room1 = room0.clone();

				if (room1.subVolume(shaft))
					{
					// A cut that leaves no faces deletes the room outright; otherwise the new
					// geometry is queued in roomChanges.
					if (room1.getModel().getFaces().isEmpty())
						deletes.add(room0);
					else
						roomChanges.add(new Pair<EgressRoom, IGeom>(room0, room1.getGeom()));
					}
				}

			else if (eo instanceof EgressDoor)
				{
				EgressDoor door = (EgressDoor)eo;
				Point3d[] verts = door.getGeom().getBoundary();

				// Tests the midpoint of the first boundary edge and, for a four-vertex door, also
				// the midpoint of the opposite edge.
				if (shaft.contains(Util3D.getMidPoint(verts[0], verts[1])) ||
					(verts.length==4 && shaft.contains(Util3D.getMidPoint(verts[2], verts[3]))))
					{
					deletes.add(door);
					}
				}

			else if (eo instanceof EgressCorridor)
				{
				EgressCorridor corr = (EgressCorridor)eo;

				// A corridor is deleted when either door edge's midpoint lies inside the shaft.
				Point3d middle1 = corr.getDoor1().getEdge().evaluate(.5);
				Point3d middle2 = corr.getDoor2().getEdge().evaluate(.5);

				if (shaft.contains(middle1) || shaft.contains(middle2))
					deletes.add(corr);
				}

			else if (eo instanceof EgressAgent)
				{
				if (shaft.contains(((EgressAgent)eo).getLocation()))
					deletes.add(eo);
				}
			}
		}

	private static List<Vector3d> findConnectionOffsets(MerlinData md,
		EgressRoom baseEgressRoom, Vector3d extrudeVec0, Vector3d extrudeVec1,
		Predicate<EgressRoom> roomFilter)
		{
		// Offsets whose z values agree within 0.001 count as one level; the TreeSet keeps the
		// first one added and yields them in z order.
		TreeSet<Vector3d> set = new TreeSet<Vector3d>(new Comparator<Vector3d>()
			{
			/* only use z for compare */
			public int compare(Vector3d v0, Vector3d v1)
				{
				return theUtil.compare(v0.z, v1.z, 0.001);
				}
			});

		// Falls back to the upper vector when the lower one has zero length, so the guide
		// direction is never zero unless both are.
		Vector3d guideVec = extrudeVec0.lengthSquared()==0 ? extrudeVec1 : extrudeVec0;

		for (IEgressConnector door: baseEgressRoom.getDoors())
			{
			if (isInternalDoor(door)) continue;
			if (!(door instanceof EgressDoor)) continue;

			Point3d[] bds = ((EgressDoor)door).getGeom().getBoundary();

			LineSeg3D crv;
			// A two-point door is a line. For a four-point door, the boundary pair used depends on
			// whether the base room is its first connected component.
			if (bds.length==2)
				crv = new LineSeg3D(bds[0], bds[1]);
			else if (door.getConnectedComps()[0]==baseEgressRoom)
				crv = new LineSeg3D(bds[2], bds[3]);
			else
				crv = new LineSeg3D(bds[0], bds[1]);

			// Sweeping the door line between the two extrusions makes a vertical strip. Its face
			// uses group Integer.MAX_VALUE so findIntersectEdge can pick out the edges it shares
			// with a room.
			LineSeg3D topLine = crv.transform(Util.translateMat(extrudeVec0.x, extrudeVec0.y, extrudeVec0.z));
			LineSeg3D botLine = crv.transform(Util.translateMat(extrudeVec1.x, extrudeVec1.y, extrudeVec1.z));
	
			LineSeg3D leftLine = new LineSeg3D(topLine.p1, botLine.p1);
			LineSeg3D rightLine = new LineSeg3D(topLine.p2, botLine.p2);

			Model model = new Model();
			model.addFace(Integer.MAX_VALUE, new Plane3d(topLine.p1, topLine.p2, botLine.p2, botLine.p1),
				Arrays.asList(topLine, rightLine, botLine, leftLine));

			for (EgressRoom er: findObjs(md, model.getBoundingBox(), EgressRoom.class, roomFilter))
				{
				LineSeg3D line = findIntersectEdge(er.getModel(), model);

				// Only a single shared edge as long as the door line (squared lengths equal within
				// 1e-12) counts as a full-width match at that level.
				if (line==null || !theUtil.eq(line.lengthSq(), topLine.lengthSq(), 1.e-12))
					continue;

				double d1 = Inter3D.distSqToNearestPtOnLine(crv.p1, guideVec, line.p1);
				double d2 = Inter3D.distSqToNearestPtOnLine(crv.p1, guideVec, line.p2);

				// Example: crv.p1 at (0,0,0), a vertical guide, and edge ends (0,0,3) and (2,0,3)
				// give d1=0 and d2=4, so (0,0,3) is chosen and the offset is (0,0,3).
				Point3d pt = d1 < d2 ? line.p1 : line.p2;
				set.add(Util3D.vector(crv.p1, pt));
				}
			}

		return new ArrayList<Vector3d>(set);
		}

	/* returns the single edge shared by both models that belongs to group Integer.MAX_VALUE, or null
	 * if there is none or more than one. only used by findConnectionOffsets() */

	private static LineSeg3D findIntersectEdge(Model m1, Model m2)
		{
		// Both inputs are cloned, so the merge leaves the caller's models unchanged.
		m1 = (Model)m1.clone();
		m1.merge((Model)m2.clone());

		List<LineSeg3D> lines = new ArrayList<LineSeg3D>();
		for (Edge e: m1.getEdges())
			{
			if (e.groups.length>1 && e.partOfGroup(Integer.MAX_VALUE))
				lines.add(new LineSeg3D(e.curve.get(0), e.curve.get(1)));
			}

		return lines.size()==1 ? lines.get(0) : null;
		}

	private static List<ElevatorRoom> createElevatorRooms(EgressRoom baseRoom, List<Vector3d> connectionOffsets)
		{
		Set<IEgressConnector> doors = baseRoom.getDoors();

		List<ElevatorRoom> elevatorRooms = new ArrayList<ElevatorRoom>(connectionOffsets.size());

		// Each level gets its own door copies and room, all moved by the same translation;
		// connectors that are not EgressDoors are not carried over.
		for (Vector3d veci: connectionOffsets)
			{
			Matrix4d tsf = Util.translateMat(veci.x, veci.y, veci.z);

			List<ElevatorDoor> elevatorDoors = new ArrayList<ElevatorDoor>(doors.size());
			for (IEgressConnector door: doors)
				{
				if (!(door instanceof EgressDoor)) continue;

				ElevatorDoor eDoor = new ElevatorDoor((EgressDoor)door);
				Geometry.transform(eDoor, tsf);
				elevatorDoors.add(eDoor);
				}

			ElevatorRoom room = new ElevatorRoom(baseRoom, elevatorDoors);
			Geometry.transform(room, tsf);

			elevatorRooms.add(room);
			}

		return elevatorRooms;
		}

	public static void distributeFloorTimes(MerlinData md, Elevator elevator, ITimingModel model)
		{
		// Records the current level data first, so the whole redistribution can be undone.
		Undo.insertUndoEntry_propRestore(md, Arrays.asList(elevator), Elevator.PROP_LEVEL_DATA);

		Point3d v0 = elevator.getDischargeRoom().getBounds().getMin();

		for (ElevatorRoom room: elevator.getDeepMembers(ElevatorRoom.class))
			{
			Point3d v1 = room.getBounds().getMin();
			// Distance is measured between bounding-box min corners, so a room whose corner is 6
			// above the discharge room's corner gets model.getTime(6).
			double dist = v1.distance(v0);
			UnitDouble transitTime = new UnitDouble(model.getTime(dist), SI.SECOND);
			Elevator.LevelData oldld = elevator.getLevelData(room);
			// Open and close times and transit time are replaced, but each room keeps its existing
			// delay value.
			Elevator.LevelData newld = new Elevator.LevelData(
				new UnitDouble(model.getOpenCloseTimes()[0], SI.SECOND),
				new UnitDouble(model.getOpenCloseTimes()[1], SI.SECOND),
				transitTime, transitTime, oldld.delay
				);
			elevator.setLevelData(room, newld);
			}
		}


	/* nested classes */
	
	private static class NewElevatorInfo
		{
		/**
		 * Pairs each intersected room with its cut geometry, applied in createElevator after an
		 * undo entry is recorded.
		 */
		public final List<Pair<EgressRoom, IGeom>> roomChanges;
		/**
		 * Holds everything createElevator deletes, including the base room and its doors.
		 */
		public final Set<IMerlinObj> deletes;
		/**
		 * Holds the lower and upper offset vectors returned by getExtrusionVecs.
		 */
		public final Vector3d[] extrudeVecs;
		/**
		 * Holds the same room filter used when collecting deletions, reused when searching for
		 * connection levels.
		 */
		public final Predicate<EgressRoom> roomFilter;

		public NewElevatorInfo(List<Pair<EgressRoom, IGeom>> rch, Set<IMerlinObj> del, Vector3d[] evs, Predicate<EgressRoom> filter)
			{
			roomChanges = rch;
			deletes = del;
			extrudeVecs = evs;
			roomFilter = filter;
			}
		}
	}
