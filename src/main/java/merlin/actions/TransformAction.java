/*
 * Moves or copies model objects by 4x4 matrices. getValidObjs turns the selection into
 * transformable objects: it promotes fully selected children to their parent, flattens floors and
 * top-level composites into their members, drops elevator doors and rooms, and keeps only objects
 * that have geometry. transform either changes objects in place under one undo restore entry, or
 * makes one copy per matrix: it clones recursively, inserts each copy beside its original with
 * undo, and redirects agent and behavior references to the copies. After copying it updates
 * floors, subtracts overlapping rooms and selects the copies. modifyCopyObjs decides which agent
 * behaviors are copied along and which action geometry stays untransformed.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class TransformAction extends AMerlinOp {

	@Override
	public void run(final MerlinApp app, final MerlinData data) {
	}
	
	public static Collection<IMerlinGeomSrc> getGeom(final Collection<? extends IMerlinObj> objs) {
		return MerlinUtil.flatten(objs, IMerlinGeomSrc.class);
	}

	/**
	 * Order matters: promotion runs before flattening, so a floor whose children are all selected
	 * is promoted and then flattened back into its members. A composite survives the final filter
	 * only if it holds some geometry somewhere inside it.
	 */
	public static Set<IMerlinObj> getValidObjs(final MerlinData data) {
		final Set<IMerlinObj> sel = data.selection.getSelected(IMerlinObj.class);
		
		// Promote complete roots if a potential root object was found
		promoteSelection(data, sel);
		flattenRoots(data, sel);

		modifySelElevatorComponents(data, sel);

		final Set<IMerlinObj> copyObjs = MerlinUtil.filter(sel, new Predicate<IMerlinObj>() {
			@Override
			public boolean test(final IMerlinObj t) {
				if (t instanceof Composite)
					return !((Composite<?>)t).getDeepMembers(IMerlinGeomSrc.class).isEmpty();
				if (t instanceof IMerlinGeomSrc)
					return true;
				return false;
			}
		});
		return copyObjs;
	}

	/**
	 * Repeats until a pass promotes nothing. Each pass takes the parents of selected objects and
	 * promotes a parent when neither it nor any ancestor is already selected or promoted and all
	 * of its children are selected; the children are then replaced by the parent. Example: rooms
	 * R1 and R2 are the only children of group G, and G's parent F also has child H. Pass one
	 * swaps R1 and R2 for G. Pass two rejects F because H is not selected, and the loop ends.
	 */
	private static Collection<? extends IMerlinObj> promoteSelection(final MerlinData data, final Set<IMerlinObj> sel) {
		final Set<IMerlinObj> promoted = new LinkedIdentityHashSet<>();
		final List<IMerlinObj> toRemove = new ArrayList<>();
		final Set<IMerlinObj> possibleAdditions = new LinkedIdentityHashSet<>();
		do {
			for (IMerlinObj ae: sel) {
				if (promoted.contains(ae)) continue;
				Object parent = data.hierarchy.getParent(ae);
				if (parent instanceof IMerlinObj) possibleAdditions.add((IMerlinObj)parent);
			}

			for (IMerlinObj ae: possibleAdditions)
				if (!containsAncestor(promoted, sel, data, ae))
					if (sel.containsAll(data.hierarchy.getChildren(ae))) {
						promoted.add(ae);
						toRemove.addAll((Set) data.hierarchy.getChildren(ae));
					}

			if (promoted.isEmpty() && toRemove.isEmpty()) break;
			sel.removeAll(toRemove);
			sel.addAll(promoted);
			promoted.clear();
			toRemove.clear();
			possibleAdditions.clear();
		} while (true);
		return sel;
	}

	/**
	 * Walks upward from object itself and stops at the first parent that is not an IMerlinObj,
	 * such as the top of the hierarchy.
	 */
	private static boolean containsAncestor(final Set<IMerlinObj> set, final Set<IMerlinObj> set2, final MerlinData data, Object object) {
		while (object instanceof IMerlinObj) {
			if (set.contains(object) || set2.contains(object)) return true;
			object = data.hierarchy.getParent(object);
		}
		return false;
	}

	/**
	 * Changes are gathered in lists and applied after the loop, so the set is not altered while it
	 * is being iterated.
	 */
	private static void flattenRoots(final MerlinData data, final Set<IMerlinObj> objs) {
		final ArrayList<IMerlinObj> added = new ArrayList<>();
		final ArrayList<IMerlinObj> removed = new ArrayList<>();
		for (IMerlinObj obj: objs) {
			flattenRoots(data, obj, added, removed);
		}
		objs.removeAll(removed);
		objs.addAll(added);
	}

	/**
	 * Returns true when obj was a duplicate root and was replaced by its members. Members that are
	 * themselves duplicate roots are expanded in turn rather than added, so a floor inside a
	 * top-level composite yields the floor's members.
	 */
	private static boolean flattenRoots(final MerlinData data, final IMerlinObj obj, final List<IMerlinObj> added, final List<IMerlinObj> removed) {
		if (!(obj instanceof Composite)) return false;

		final Composite<?> composite = (Composite<?>)obj;
		if (isDuplicateRoot(data, composite)) {
			removed.add(composite);
			
			for (IMerlinObj member: composite.getMembers()) {
				if (!flattenRoots(data, member, added, removed)) added.add(member);
			}
			return true;
		}
		return false;
	}

	/**
	 * A duplicate root is any Floor or any direct child of the model.
	 */
	private static boolean isDuplicateRoot(final MerlinData data, final Composite<?> node) {
		return node instanceof Floor || data.getChildren().contains(node);
	}

	/**
	 * Elevator rooms and doors are not transformed on their own; copyElevator copies an elevator's
	 * rooms and doors together with the elevator.
	 */
	private static void modifySelElevatorComponents(final MerlinData data, final Set<IMerlinObj> objs) {
		final List<IMerlinObj> removed = new ArrayList<>();
		removed.addAll(theUtil.filter(objs, ElevatorDoor.class));
		removed.addAll(theUtil.filter(objs, ElevatorRoom.class));
		objs.removeAll(removed);
	}

	/**
	 * Run the copy/transform operation on the collection in the provided data.
	 * With no copies, the objects are transformed in place by the single matrix.
	 * Otherwise, copies have "_i" appended to their names. The collection must contain items 
	 * from data, but no other items should be selected - this method is meant 
	 * to be used for programmatic copy/transform, not transform of the selection.
	 * When copying, this method will clear the current selection and select the copies added,
	 * making this suitable for operating on the same selection repetitively.
	 * @param app The running application
	 * @param data The data model to manipulate
	 * @param rawObjs The collection of objects selected for transform
	 * @param copies The number of copies to create or 0 to transform without duplication
	 * @param xforms The transforms to apply to each new object, in order
	 * @return A list of new items added for each successful copy/transform event
	 */
	public static List<List<IMerlinObj>> transform(final MerlinApp app, final MerlinData data, final Collection<? extends IMerlinObj> rawObjs, final int copies, Matrix4d... xforms) {
		// Either an in-place move with exactly one matrix or one matrix per copy; for example,
		// copies = 3 needs three matrices. This is checked only when assertions are enabled.
		assert copies == 0 && xforms.length == 1 || xforms.length == copies;

		// The restore entry is recorded before any geometry changes, so undo returns every
		// restorable object to where it was.
		if (copies == 0) {
			// Transform in-place
			Undo.insertUndoEntry_restore(data, MerlinUtil.flatten(rawObjs, IRestorable.class));
			final List<EgressRoom> modRooms = new ArrayList<>();
			for (IMerlinGeomSrc obj: getGeom(rawObjs)) {
				Geometry.transform(obj, xforms[0]);
				if (obj instanceof EgressRoom) modRooms.add((EgressRoom)obj);
			}
			// Moved rooms cut into any rooms they now overlap that were not moved themselves.
			SubtractAction.subtract(app, data, modRooms);
			FloorSortActions.updateComponentFloors(data, FloorSortActions.getSortableObjs(data, rawObjs));
			return Collections.emptyList();
		}

		// Initialize for copy method
		// Keep original objects unmodified for safety
		final Set<IMerlinObj> objs = new LinkedIdentityHashSet<>(rawObjs);
		// May replace agents' behavior members in objs with whole behaviors, so it must run on the
		// private copy, not on rawObjs.
		final Predicate<IMerlinObj> modObjs = modifyCopyObjs(data, objs);
		final List<List<IMerlinObj>> allCopies = new ArrayList<>(copies);
		for (int i=0, xi=xforms.length; i<xi; i++) {
			final Matrix4d xform = xforms[i];
			// A fresh original-to-clone map for each matrix, so references are redirected to
			// clones of this copy only; nested members and elevator rooms are included.
			final Map<IMerlinObj, IMerlinObj> origMap = new LinkedIdentityHashMap<>();
			final List<IMerlinObj> copy = new ArrayList<>(rawObjs.size());
			// Suffix appended to the names of this copy
			final String copyStr = String.format(Intl.intl("_%s"), i+1);
			allCopies.add(copy);
			for (IMerlinObj obj: objs) {
				final IMerlinObj copyObj = copy(data, origMap, xform, modObjs, obj);
				// When copy yields the original object itself, nothing is inserted or renamed.
				if (copyObj == obj) continue;
				if (copyObj instanceof INamed) {
					final String newName = ((INamed)copyObj).getName()+copyStr;
					((INamed)copyObj).setName(newName);
				}

				// Insert the copied object into the model with undo
				Composite<ICompElement> parent = (Composite<ICompElement>)data.hierarchy.getParent(obj);
				Undo.insertUndoEntry_delete(data, parent, copyObj);
				parent.add((ICompElement)copyObj);
				copy.add(copyObj);
			}

			// Fix object references for objects that may have been copied
			fixRefs(objs, origMap);

			// Set a different color for copy rooms
			for (EgressRoom room: MerlinUtil.flatten(copy, EgressRoom.class)) {
				// Each copied room gets a new random color.
				room.setColor(theUtil.newRandomColor());
			}
		}

		// Update component floors for all copies
		final List<IMerlinObj> allSortedObjs = new ArrayList<>();
		for (List<IMerlinObj> copy: allCopies) {
			allSortedObjs.addAll(FloorSortActions.getSortableObjs(data, copy));
		}
		FloorSortActions.updateComponentFloors(data, (List) allSortedObjs);

		// Subtract copies from itself and subsequent copies
		for (int i=0; i<allCopies.size(); i++) {
			List<IMerlinObj> subs = new ArrayList<>(allCopies.get(i));
			for (int j=i+1; j<allCopies.size(); j++) {
				subs.addAll(allCopies.get(j));
			}
			SubtractAction.subtract(app, data, MerlinUtil.flatten(subs, EgressRoom.class));
		}

		// Select added items from each successful copy
		data.selection.clear();
		for (List<IMerlinObj> onCopy: allCopies) {
			for (IMerlinObj item: onCopy)
				if (data.hierarchy.getParent(item) != null)
					data.selection.select(item);
		}

		return allCopies;
	}

	/**
	 * Clones obj recursively and records it in origMap. Elevators go through copyElevator.
	 * Composites are cloned, cleared and refilled with recursive copies of each member, so the
	 * copy holds only the new members. Geometry is transformed only when modObjs accepts the
	 * original. Any other object is cloned without a transform.
	 */
	private static IMerlinObj copy(final MerlinData data, final Map<IMerlinObj, IMerlinObj> origMap, final Matrix4d xform, final Predicate<IMerlinObj> modObjs, final IMerlinObj obj) {

		try {
			final IMerlinObj objCopy;
			if (obj instanceof Elevator) {
				objCopy = copyElevator((Elevator)obj, xform, origMap);
			} else if (obj instanceof Composite) {
				final Composite<ICompElement> composite = (Composite<ICompElement>)obj;
				final Composite<ICompElement> compCopy = (Composite<ICompElement>)composite.clone();
				compCopy.clear();
				for (ICompElement member: composite.getMembers())
					compCopy.add((ICompElement)copy(data, origMap, xform, modObjs, member));
				objCopy = compCopy;
			} else if (obj instanceof IMerlinGeomSrc) {
				final IMerlinGeomSrc geomObj = (IMerlinGeomSrc)((IMerlinGeomSrc)obj).clone();
				if (modObjs.test(obj)) Geometry.transform(geomObj, xform);
				objCopy = (IMerlinObj)geomObj;
			} else {
				objCopy = (IMerlinObj)obj.clone();
			}
			origMap.put(obj, objCopy);
			return objCopy;
		} catch(Throwable t) {
			// Rethrows the original exception unwrapped; the throw keyword only satisfies the
			// compiler, because sneakyThrow never returns.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Each elevator room is cloned, moved together with its elevator doors, added to the copy with
	 * the same level data, and recorded in both maps. copyMap then remaps the discharge room and
	 * level priority to the cloned rooms; a room that is not among the members maps to null.
	 */
	private static Elevator copyElevator(final Elevator elevator, final Matrix4d xform, final Map<IMerlinObj, IMerlinObj> origMap) {
		final Elevator elevatorCopy = (Elevator)elevator.clone();
		final Map<ElevatorRoom, ElevatorRoom> copyMap = new LinkedIdentityHashMap<>();

		for (ElevatorRoom room: elevator.getMembers(ElevatorRoom.class)) {
			final ElevatorRoom copyRoom = room.clone(true, true, origMap);
			Geometry.transform(copyRoom, xform);
			for (ElevatorDoor doorCopy: MerlinUtil.filter(copyRoom.getDoors(), ElevatorDoor.class))
				Geometry.transform(doorCopy, xform);
			copyMap.put(room, copyRoom);
			origMap.put(room, copyRoom);
			elevatorCopy.add(copyRoom);
			elevatorCopy.setLevelData(copyRoom, elevator.getLevelData(room));
		}
		elevatorCopy.setDischargeRoom(copyMap.get(elevator.getDischargeRoom()));
		if (!elevator.getLevelPriority().isEmpty()) {
			final List<ElevatorRoom> origPriority = elevator.getLevelPriority();
			final List<ElevatorRoom> copyPriority = new ArrayList<>(origPriority.size());
			for (ElevatorRoom room: origPriority)
				copyPriority.add(copyMap.get(room));
			elevatorCopy.setLevelPriority(copyPriority);
		}
		return elevatorCopy;
	}

	/**
	 * Collects the behaviors of selected agents. A behavior is kept only if getCopyBehavior finds
	 * it, or something it references, in the selection. Each kept behavior has its deep members
	 * removed from objs and is added whole, so it is copied once as a unit. Example: if an agent's
	 * behavior sends it to selected room R, the behavior is copied and its target becomes R_1. A
	 * behavior that references nothing selected stays shared with the original.
	 */
	private static Predicate<IMerlinObj> modifyCopyObjs(final MerlinData data, final Set<IMerlinObj> objs) {
		final Set<IMerlinObj> excluded = new IdentityHashSet<>();

		// Modify behavior references for agents
		Set<Behavior> behaviors = new LinkedIdentityHashSet<>();
		for (EgressAgent agent: MerlinUtil.flatten(objs, EgressAgent.class)) {
			behaviors.add(agent.getBehavior());
		}
		if (!behaviors.isEmpty()) {
			// Flattened, so references to objects nested inside selected composites also count.
			final Set<? extends IMerlinObj> sel = new LinkedIdentityHashSet<>(MerlinUtil.flatten(objs, IMerlinObj.class));
			for (Iterator<Behavior> iter = behaviors.iterator(); iter.hasNext();) {
				final Behavior behavior = iter.next();
				if (!getCopyBehavior(behavior, sel)) {
					iter.remove();
					continue;
				}
				// Action geometry of a copied behavior that is not itself selected is collected
				// here; copy then passes these through Filters.reject to decide whether their
				// clones are transformed.
				getExcludeCopyObjs(behavior, sel, excluded);
			}
			for (Behavior behavior: behaviors) {
				final Collection<IMerlinObj> members = behavior.getDeepMembers(IMerlinObj.class);
				objs.removeAll(members);
			}
			objs.addAll(behaviors);
		}
		
		return Filters.reject(excluded);
	}

	/**
	 * True when the behavior itself is selected, or one of its exits, an elevator or room targeted
	 * by a goto action, or an action that is geometry.
	 */
	private static boolean getCopyBehavior(final Behavior behavior, final Set<? extends IMerlinObj> objs) {
		// Behaviors that reference values explicitly copied use the copied reference
		if (objs.contains(behavior)) return true;
		for (EgressDoor xit: behavior.getExits())
			if (objs.contains(xit)) return true;
		for (IBehaviorAction action: behavior.getDeepMembers(IBehaviorAction.class)) {
			if (action instanceof GotoElevators) {
				final GotoElevators action2 = (GotoElevators)action;
				for (Elevator elevator: action2.getElevators())
					if (objs.contains(elevator)) return true;
			} else if (action instanceof GotoRooms) {
				final GotoRooms action2 = (GotoRooms)action;
				for (EgressRoom room: action2.getRooms())
					if (objs.contains(room)) return true;
			} else if (action instanceof IMerlinGeomSrc) {
				if (objs.contains(action)) return true;
			}
		}
		return false;
	}

	private static void getExcludeCopyObjs(final Behavior behavior, final Set<? extends IMerlinObj> objs, final Set<IMerlinObj> excluded) {
		for (IBehaviorAction action: behavior.getDeepMembers(IBehaviorAction.class)) {
			if (action instanceof IMerlinGeomSrc && !objs.contains(action)) excluded.add(action);
		}
	}

	/**
	 * Only originals that have a clone in this copy's map are visited; agents and behaviors among
	 * those clones have their references redirected.
	 */
	private static void fixRefs(final Collection<? extends IMerlinObj> objs, final Map<IMerlinObj, IMerlinObj> origMap) {
		for (IMerlinObj obj : MerlinUtil.flatten(objs, IMerlinObj.class)) {
			final IMerlinObj newObj = origMap.get(obj);
			if (newObj == null) continue;
			if (newObj instanceof EgressAgent)
				fixRefs(origMap, (EgressAgent)newObj);
			else if (newObj instanceof Behavior)
				fixRefs(origMap, (Behavior)newObj);
		}
	}
	
	private static void fixRefs(final Map<IMerlinObj, IMerlinObj> origMap, final EgressAgent newObj) {
		// When the agent's behavior was not copied, the lookup yields null and the clone keeps the
		// original behavior.
		final IMerlinObj newBehavior = origMap.get(newObj.getBehavior());
		if (newBehavior instanceof Behavior)
			newObj.setBehavior((Behavior)newBehavior);
	}
	
	/**
	 * Remaps the exits and the elevator and room targets inside the cloned behavior's own actions.
	 */
	private static void fixRefs(final Map<IMerlinObj, IMerlinObj> origMap, final Behavior newObj) {
		newObj.setExits(fixSetRefs(origMap, newObj.getExits(), EgressDoor.class));
		for (IBehaviorAction action: newObj.getDeepMembers(IBehaviorAction.class)) {
			if (action instanceof GotoElevators) {
				final GotoElevators action2 = (GotoElevators)action;
				action2.setElevators(fixSetRefs(origMap, action2.getElevators(), Elevator.class));
			} else if (action instanceof GotoRooms) {
				final GotoRooms action2 = (GotoRooms)action;
				action2.setRooms(fixSetRefs(origMap, action2.getRooms(), EgressRoom.class));
			}
		}
	}

	/**
	 * Returns the very same set when none of its elements was copied. Otherwise it builds a new
	 * set in which each element is replaced by its clone when the clone is of class cls. Example:
	 * exits {D1, D2} with only D1 copied become {D1_1, D2}.
	 */
	private static <T> Set<T> fixSetRefs(final Map<IMerlinObj, IMerlinObj> origMap, final Set<T> origSet, final Class<T> cls) {
		final Set<IMerlinObj> origKeys = origMap.keySet();
		if (!containsAny(origKeys, origSet))
			return origSet;
		final Set<T> newSet = new LinkedIdentityHashSet<>(origSet.size());
		for (T obj: origSet) {
			IMerlinObj mappedObj = origMap.get(obj);
			if (cls.isInstance(mappedObj)) {
				obj = cls.cast(mappedObj);
			}
			newSet.add(obj);
		}
		return newSet;
	}
	
	private static <T> boolean containsAny(final Set<T> objs, final Collection<?> check) {
		if (objs.isEmpty()) return false;
		for (Object c: check) {
			if (objs.contains(c)) return true;
		}
		return false;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
	    throw (T)t;
	}

}
