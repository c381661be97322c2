/*
 * Deletes the selected model objects after asking the user, keeping references and undo
 * consistent. The action's run reads the selection and passes it to uiDelete. Under a read lock,
 * uiDelete widens the set through each object's entry point, swaps selected root receptacles for
 * their children, drops objects whose checkDelete fails and replaces fully selected auto-delete
 * groups with the group itself. It then asks for confirmation and builds PropReplacement lists
 * that re-point surviving agents and behaviors away from deleted profiles, behaviors, doors,
 * elevators and rooms. Under a write lock, inside one Undo block, it applies those replacements,
 * then deleteAll records undo entries and deletes, then any restored elevator rooms are added
 * back.
 */
package merlin.actions;

import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.material.Material;
import merlin.gui.MerlinComboBox;
import merlin.util.EgressDoorListCellRenderer;
import merlin.util.EgressDoorNameComparator;
import merlin.util.MerlinUtil;
import merlin.util.OccProfileListCellRenderer;
import merlin.util.OccProfileNameComparator;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * One instance serves as the shared action behind UI_HOOK and listens for selection events to keep
 * its enabled state current.
 */
public class Delete extends AMerlinOp implements IEventObserver {

    /**
     * Icon shown for the action in menus and toolbars.
     */
    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Delete16.gif");
    /**
     * Static action hook that wraps a single Delete instance, built once when the class loads.
     */
    public static final UIHook UI_HOOK = new UIHook(
            new Delete(),
            Intl.intl("&Delete...,D,Delete selected objects"),
            ICON);
    static {
        // Delete is the primary shortcut and Backspace is stored under a second accelerator key,
        // so either key with no modifiers triggers the action.
        UI_HOOK.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        UI_HOOK.putValue("AcceleratorKey1", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
    }

    public Delete() {
        // Selection changes of any object type call update, so the enabled state follows the
        // selection.
        SelectionObserver.add(this, Object.class);
        // Sets the initial enabled state before any selection event has arrived.
        update(null);
    }

    /**
     * The action only needs a non-empty selection; whether the objects can actually be deleted is
     * decided later in uiDelete.
     */
    private boolean canDelete(MerlinData data) {
        return !data.selection.isEmpty();
        }

    /**
     * Called with null from the constructor and with events on selection changes; the events
     * argument is not read.
     */
    @Override
    public void update(Events events) {
        setEnabled(canDelete(MerlinApp.getApp().getData()));
        }

    /**
     * Copies the selected IMerlinObj instances while holding the read lock, then releases it
     * before uiDelete, which takes its own read and write locks and shows modal dialogs.
     */
    @Override
    public void run(MerlinApp app, MerlinData data) {
        data.beginRead();
        Set sel;
        try {
            sel = data.selection.getSelected(IMerlinObj.class);
        } finally {
            data.endRead();
            }
        // The copied set stays usable after the lock is released.
        uiDelete(app, data, sel);
        }

    /**
     * Runs in two phases: every dialog and calculation happens under a read lock, and the model
     * changes only in the later write phase. Any early return (nothing to delete, failed check,
     * user cancel) leaves the model untouched, because the finally block releases the read lock
     * and the write phase is never reached.
     */
    public static void uiDelete(MerlinApp app, MerlinData data, Collection<? extends IMerlinObj> sel) {
        // Stays false when an early return skips the check; it is only read after the check has
        // run.
        boolean delUndoable = false;
        // Stays empty unless getReplacements succeeds, so the write phase can always loop over it.
        List<PropReplacement> replacements = Collections.emptyList();
        // Rooms and doors rebuilt from elevator discharge rooms, added back after the deletion
        // when the user asks for it.
        List<IEgressComp> newObjs = new ArrayList<>();
        Set<IMerlinObj> toDelete;

        data.beginRead();
        try {
            // Identity-based and insertion-ordered, so equal-but-distinct objects stay separate
            // and deletion follows selection order.
            toDelete = new LinkedIdentityHashSet<>(sel);
            // The steps run in this order on purpose: derived objects are added first, so
            // flattening and the deletability checks also cover them.
            getOtherDeletes(data, sel, toDelete);
            // Must come before removeNonDelObjs so the children of a selected root receptacle are
            // checked one by one, not the receptacle itself.
            flattenRoots(data, toDelete);
            // removeNonDelObjs throws only when no object at all can be deleted; partial failures
            // just shrink toDelete without a message.
            try {
                removeNonDelObjs(data, toDelete);
            } catch (Exception ex) {
                guiDialog.showInvalidEntryMessage(app.getActiveFrame(), ex.getLocalizedMessage());
                return;
                }
            // Runs after the failing objects are removed, so a group replaces its children only
            // when all of them actually survived the checks.
            calcAutoDeletes(data, toDelete);


            // Nothing we can delete, so go away
            if (toDelete.size() == 0) return;

            // Calculate how many groups and objects we are going to remove
            int nObj = toDelete.size();
            // Counts each selected object plus its hierarchy children. For example, one Composite
            // with 3 children gives 1 + 3 = 4 here, and the loop below turns that into 3 objects
            // and 1 group.
            for (Object o : toDelete) {
                nObj += data.hierarchy.getNumChildren(o);
                }
            int nGroup = 0;
            for (Object o : toDelete) {
                // A Composite is reported as a group, not as an object, so it moves from the
                // object count to the group count.
                if (o instanceof Composite) {
                    nObj--;
                    nGroup++;
                    }
                }

            // This needs to be done before the next part
            delUndoable = isDelUndoable(data, toDelete);

            // The singular and plural texts are looked up separately so each can be localized on
            // its own.
            String groupPart;
            if (nGroup == 1) {
                groupPart = Intl.intl("1 group");
            } else {
                groupPart = String.format(Intl.intl("%d groups"), nGroup);
                }

            String message;
            if (nObj == 1) {
                message = String.format(Intl.intl("Are you sure you want to remove 1 object (%s)?"), groupPart);
            } else {
                message = String.format(Intl.intl("Are you sure you want to remove %1$d objects (%2$s)?"), nObj, groupPart);
                }
            // The message is HTML so the warning can start on a new line with bold text.
            if (!delUndoable) message += "<br>" + Intl.intl("<b>NOTE:</b> This operation cannot be undone.");
            String htmlMessage = "<html>" + message + "</html>";

            // Print a confirm dialog message
            int res = JOptionPane.showConfirmDialog(app.getActiveFrame(), htmlMessage, Intl.intl("Remove?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Closing the dialog or choosing No ends the operation with no change.
            if (res != JOptionPane.YES_OPTION) return;

            // Get list of PropReplacements
            try {
                // Each getter may show its own chooser dialog; a cancel in any of them aborts the
                // whole delete before anything is written.
                replacements = getReplacements(toDelete, app, data);
            } catch (CancelledException ex) {
                return;
                }

            // If there are any elevators that are going, save them if they want
            if (!MerlinUtil.filter(toDelete, Elevator.class).isEmpty()) {
                // Only asked when at least one Elevator is being deleted.
                res = JOptionPane.showConfirmDialog(app.getActiveFrame(),
                        Intl.intl("Would you like to restore the rooms used to create the elevators?"),
                        Intl.intl("Restore Original Rooms?"),
                        JOptionPane.YES_NO_CANCEL_OPTION);
                // Yes queues rebuilt rooms and doors for every deleted elevator, No deletes
                // without restoring, and Cancel or closing the dialog aborts.
                if (res == JOptionPane.YES_OPTION) {
                    for (Elevator elevator : MerlinUtil.filter(toDelete, Elevator.class)) {
                        convertElevatorDischargeComps(elevator, newObjs);
                        }
                } else if (res != JOptionPane.NO_OPTION) {
                    return;
                    }
                }
        } finally {
            data.endRead();
            }

        // The read lock is released before this point, so the write phase works on the set
        // computed above.
        data.beginWrite();
        try {
            // Everything up to Undo.end forms one undo step named Delete.
            Undo.begin(Intl.intl("Delete"));

            // With permanent materials involved the undo chain is broken here, so earlier steps
            // cannot be undone past this delete.
            if (!delUndoable) {
                Undo.insertEntry_breakChain(data);
                }


            // Update properties before deleting
            for (PropReplacement rep : replacements) {
                // Properties are re-pointed before the deletion so no surviving object still
                // refers to a deleted one, and their undo entries are recorded first.
                rep.perform(data);
                }

            // Do the actual deletion
            deleteAll(data, toDelete);

            // Add objects back in from restore elevator option (if any)
            NewCompUtil.addEgressComps(data, newObjs);

            // Closes the undo step opened above; an exception thrown earlier skips this call,
            // while the finally block still releases the write lock.
            Undo.end(data);
        } finally {
            data.endWrite();
            }

        // Runs after the write lock is released: when no agents remain, the occupant name
        // generator starts over.
        if (data.agents.getDeepMembers().isEmpty()) {
            data.occNameGen.reset();
            }
        }

    /**
     * Builds plain replacements for an elevator's discharge room: a new EgressRoom with the same
     * name and model, and one EgressDoor per elevator door with the same name, rooms and geometry.
     * They are only queued in newObjs and are added to the model after deleteAll.
     */
    private static void convertElevatorDischargeComps(Elevator elevator, List<IEgressComp> newObjs) {
        ElevatorRoom discharge = elevator.getDischargeRoom();
        newObjs.add(new EgressRoom(discharge.getName(), discharge.getModel()));
        for (ElevatorDoor door : discharge.getElevatorDoors()) {
            // The boolean argument is always false for these rebuilt doors.
            newObjs.add(new EgressDoor(door.getName(), false, door.getRoom1(), door.getRoom2(), door.getGeom()));
            }
        }

    // Collect other derived objects that need to be removed from objects
    private static void getOtherDeletes(MerlinData data, Collection<? extends IMerlinObj> sel, Set<IMerlinObj> toDelete) {
        // Each entry point may add objects to toDelete; the loop walks sel, so objects added here
        // are not themselves asked for further dependents.
        for (IMerlinObj obj : sel) {
            EntryPointFactory.get(obj).getOtherDeleteObjs(data, toDelete, obj);
            }
        }

    // Get rid of a receptacle and put the objects inside it directly into the list
    // of objects to be removed (if a receptacle is in toDelete)
    private static void flattenRoots(MerlinData data, Set<IMerlinObj> toDelete) {
        // Only the direct children of the model root are tested, so only a selected top-level
        // receptacle is replaced by its children and the receptacle itself is never deleted.
        for (IMerlinObj root : data.getChildren()) {
            if (toDelete.contains(root)) {
                toDelete.remove(root);
                toDelete.addAll(root.getChildren());
                }
            }
        }

    // Removes any Objects from toDelete that cannot be safely removed
    // Probably being used by other objects that are not going to be removed
    // To facilitate a more accurate error message we just throw the first exception that occurs
    // We remove all of the non-deletable items and then throw the exception
    private static void removeNonDelObjs(MerlinData data, Set<IMerlinObj> toDelete) throws Exception {
        // Only the first failure is kept; it becomes the error message shown by uiDelete.
        Exception firstError = null;
        List<IMerlinObj> toRemove = new ArrayList();
        for (IMerlinObj obj : toDelete) {
            try {
                // checkDelete gets the whole pending set, so a reference counts as blocking only
                // when the referencing object is not being deleted too.
                EntryPointFactory.get(obj).checkDelete(data, obj, toDelete);
            } catch (Exception e) {
                if (firstError == null) firstError = e;
                toRemove.add(obj);
                }
            }
        // Failing objects are removed after the loop, because removing them while iterating
        // toDelete would break the iteration.
        toDelete.removeAll(toRemove);

        // If there are no more objects to be deleted, throw the exception from above
        if (firstError != null && toDelete.isEmpty()) {
            // Thrown only when every candidate failed; when some objects remain, the failures are
            // dropped silently and the rest are deleted.
            throw firstError;
            }
        }

    // If all of the children of an AutoDeleteGroup are in toDelete then we need to
    // put the group in the list to be deleted in it's stead. For AutoDeleteGroups
    // that have other children they are going to exist after deletion in an empty state
    private static void calcAutoDeletes(MerlinData data, Set<IMerlinObj> toDelete) {
        // Starts with the parents of the pending objects that are auto-delete groups, then moves
        // one level up per pass.
        Set<IMerlinObj> ancestors = getAutoDeleteGroups(data, toDelete);
        // Ends when no parent in the current set is an auto-delete group.
        while (!ancestors.isEmpty()) {
            for (IMerlinObj oldGroup : ancestors) {
                // Example: group G with children a and b and toDelete {a, b} becomes {G}; with
                // only {a}, G is kept and a is deleted alone. A group already in toDelete also has
                // its children removed, so they are not deleted twice.
                if (toDelete.contains(oldGroup) || toDelete.containsAll(oldGroup.getChildren())) {
                    toDelete.removeAll(oldGroup.getChildren());
                    toDelete.add(oldGroup);
                    }
                }
            // Also looks at parents of groups that were not collapsed, so the walk up the tree
            // continues even through a partly deleted group.
            ancestors = getAutoDeleteGroups(data, ancestors);
            }
        }

    /**
     * Returns the distinct parents of objs whose entry point reports them as auto-delete groups,
     * in encounter order.
     */
    private static Set<IMerlinObj> getAutoDeleteGroups(MerlinData data, Set<IMerlinObj> objs) {
        Set<IMerlinObj> autoDeletes = new LinkedIdentityHashSet<>();
        for (IMerlinObj obj : objs) {
            // The parent is looked up in the model hierarchy and cast to IMerlinObj before its
            // entry point is asked.
            IMerlinObj parent = (IMerlinObj) data.hierarchy.getParent(obj);
            if (EntryPointFactory.get(parent).isAutoDeleteGroup(data, parent)) {
                autoDeletes.add(parent);
                }
            }
        return autoDeletes;
        }

    // Returns a set of all objects that should be removed if we were to delete sel
    public static Set<IMerlinObj> collectObjs(MerlinData data, Set<? extends IMerlinObj> sel) {

        // Output
        LinkedIdentityHashSet<IMerlinObj> delAll = new LinkedIdentityHashSet<>(sel);

        // Collect delete objects from other entryPoints
        for (IMerlinObj toRem : sel) {
            // Unlike getOtherDeletes, a missing entry point is skipped, and the result is a new
            // set that leaves sel unchanged.
            EntryPoint ep = EntryPointFactory.get(toRem);
            // No flattening, deletability check or auto-delete grouping is applied here, so the
            // result can differ from what uiDelete would delete.
            if (ep != null) ep.getOtherDeleteObjs(data, delAll, toRem);
            }

        // Return
        return delAll;
        }

    // A delete is only undoable if there are no permanent materials in it
    private static boolean isDelUndoable(final MerlinData data, Collection<? extends IMerlinObj> objs) {
        // Collects every Material reachable from the objects.
        Collection<Material> materials = MerlinUtil.flatten(objs, Material.class);
        // A single permanent material makes the whole delete not undoable; an empty material list
        // counts as undoable.
        return !materials.stream().anyMatch((t) -> {
            return data.materials.isPermanent(t);
        }
                );
        }

    /**
     * Writes undo entries and deletes every object; the caller must hold the write lock and have
     * an open Undo block.
     */
    public static void deleteAll(MerlinData data, Set<? extends IMerlinObj> toDelete) {

        // Collect the doors of deleting rooms so they can be restored together
        Set<IEgressConnector> doors = new LinkedIdentityHashSet<>();
        // Doors are gathered from every deleted EgressRoom before anything is removed, because a
        // door's link to its rooms must still exist when the restore entry is recorded.
        for (IMerlinObj delObj : toDelete) {
            if (delObj instanceof EgressRoom) {
                for (IEgressConnector door : ((EgressRoom) delObj).getDoors()) {
                    doors.add(door);
                    }
                }
            }
        // Recorded once for all gathered doors, ahead of the per-object entries.
        if (!doors.isEmpty()) Undo.insertUndoEntry_restore(data, doors);


        // Reset the working group of all Floors that lose their workingGroup.
        List<Floor> replaceWorkGroups = getDeletingWorkingGroups(data, toDelete);
        // A floor that survives but whose working group is being deleted gets the floor itself as
        // working group, before the group is removed.
        for (Floor floor : replaceWorkGroups) {
            SetWorkingGroup.setWorkingGroup(data, floor, floor);
            }


        // Insert entries into the undo stack to restore everything that's deleting
        // Also do the actual deletion
        for (IMerlinObj toRem : toDelete) {

            // Get the entryPoint
            EntryPoint ep = EntryPointFactory.get(toRem);
            // Objects without an entry point get neither an undo entry nor a deletion.
            if (ep == null) continue;

            // Push the undo onto the stack
            if (toRem instanceof EgressBlockage) {
                // A blockage is undone by restoring its whole room rather than by adding the
                // blockage back.
                Undo.insertUndoEntry_restore(data, ((EgressBlockage) toRem).getRoom());
            } else if (toRem instanceof IBehaviorAction) {
                // Behavior actions are undone with an insert entry, not an add entry.
                Undo.insertUndoEntry_insert(data, toRem);
            } else {
                // Each undo entry is written before the object is deleted, so it records the
                // object while it still sits in the model.
                Undo.insertUndoEntry_add(data, toRem);
                }

            // Do the deletion
            ep.delete(data, toRem);
            }
        }

    // Gets a list of all floors where the working group is going to be deleted.
    // Floor cannot be in toDelete and the working group not in toDelete
    private static List<Floor> getDeletingWorkingGroups(MerlinData data, Set<? extends IMerlinObj> toDelete) {
        // Checks only the direct members of the floor collection.
        List<Floor> deleteWG = new ArrayList<>();
        for (Floor floor : data.floors.getMembers(Floor.class)) {
            // A floor that is itself deleted, or lies under a deleted ancestor, is skipped, since
            // resetting it would be pointless.
            if (!selSetContains(data, toDelete, floor)
                    && selSetContains(data, toDelete, floor.getWorkingGeomGroup())) {
                deleteWG.add(floor);
                }
            }
        return deleteWG;
        }

    // Checks if a selection set contains an object or any ancestor of an object
    private static boolean selSetContains(MerlinData data, Set<? extends IMerlinObj> toDelete, Object toChk) {
        // Walks from toChk up through its parents until one is in the set or the root is passed.
        // For example, a working group whose parent Composite is being deleted counts as deleted.
        // A null toChk returns false at once.
        while (toChk != null) {
            if (toDelete.contains(toChk)) return true;

            // Recourse up the tree
            toChk = data.hierarchy.getParent(toChk);
            }
        return false;
        }




    /**
    **************************************************************************
    Get the replacements
    **************************************************************************
    */

    // Count how many objects are instances of a particular class
    private static int countTypes(Collection<?> objs, Class<?> target) {
        // Uses isInstance, so subclasses of target are counted too.
        int nType = 0;
        for (Object obj : objs) {
            if (target.isInstance(obj)) nType++;
            }
        return nType;
        }

    /**
     * Runs the five checks in a fixed order, each showing at most one dialog; a CancelledException
     * from any of them stops the rest, and nothing has been applied yet.
     */
    public static List<PropReplacement> getReplacements(Set<IMerlinObj> toDelete, MerlinApp app, MerlinData data) throws CancelledException {
        List<PropReplacement> repls = new ArrayList<>();
        getProfileRepl(toDelete, app, data, repls);
        getBehaviorRepl(toDelete, app, data, repls);
        getExitRepl(toDelete, app, data, repls);
        getElevatorRepl(toDelete, app, data, repls);
        getRoomRepl(toDelete, app, data, repls);
        return repls;
        }

    /**
     * Reduces toDelete, with nested content expanded, to the given types only, in a new identity
     * set used for fast membership tests.
     */
    private static Set<IMerlinObj> flatten(Set<IMerlinObj> toDelete, Class<? extends IMerlinObj>...filter) {
        // The varargs array of classes is cast to a raw Class array for the TypeFilter
        // constructor.
        return new LinkedIdentityHashSet<>(MerlinUtil.flatten(toDelete, IMerlinObj.class, new TypeFilter((Class[]) filter)));
        }

    /**
     * Finds surviving agents whose profile's parent profile is being deleted and offers one
     * replacement parent for all of them.
     */
    private static void getProfileRepl(Set<IMerlinObj> toDelete, MerlinApp app, MerlinData data, List<PropReplacement> ret) throws CancelledException {
        Set<OccProfile> conflicts = new LinkedIdentityHashSet<>();
        Set<OccProfile> affectedProfiles = new IdentityHashSet<>();
        // Deleted agents are included so they can be skipped below.
        Set<IMerlinObj> toDels = flatten(toDelete, EgressAgent.class, OccProfile.class);

        // Find the remaining agents whose profile derives from a deleting profile
        for (EgressAgent agent : data.agents.getDeepMembers(EgressAgent.class)) {
            // A deleted agent needs no new profile.
            if (toDels.contains(agent)) continue; // agent is being deleted

            // conflicts collects the agent's own profile, not the agent, because the replacement
            // changes the profile's parent.
            OccProfile profile = agent.getProfile();
            OccProfile child = profile.getProfParent();
            // The parent is tested here; the agent's own profile being deleted is not checked in
            // this method.
            if (toDels.contains(child)) {
                affectedProfiles.add(child);
                conflicts.add(profile);
                }
            }

        OccProfile newProf = null;
        if (!conflicts.isEmpty()) {


            // Setup the profile chooser
            Set<OccProfile> choices = new LinkedIdentityHashSet<>(data.profiles.getDeepMembers(OccProfile.class));
            // Profiles being deleted cannot be offered as the new parent.
            choices.removeAll(toDels);
            // Sorted by name so the choices appear in a stable order.
            List<OccProfile> choiceList = new ArrayList<>(choices);
            Collections.sort(choiceList, new OccProfileNameComparator());

            // Return immediately if there are no choices left
            if (choiceList.size() == 0) {
                // With nothing left to choose, the user is told to fix the profiles by hand and
                // the whole delete is cancelled.
                JOptionPane.showMessageDialog(app.getActiveFrame(),
                        Intl.intl("Some occupants are using the selected profiles and are unable to select new ones.\n"
                                + "Either change their profiles manually or create a new profile and try again."),
                        Intl.intl("Profile in Use"),
                        JOptionPane.ERROR_MESSAGE);
                throw CancelledException.INSTANCE;
                }

            // GUI
            guiDialog modal = new guiDialog(app.getActiveFrame(), Intl.intl("Profile in Use"), 9);
            modal.getDialogPane().setLayout(new GridBagLayout());
            guiLabel mesg_lb = new guiLabel(String.format(
                    Intl.intl("%1$d selected profiles are being referenced by a total of %2$d occupants."),
                    affectedProfiles.size(),
                    conflicts.size()));
            guiLabel choose_lb = new guiLabel(Intl.intl("Reassign conflicted agents to:"));
            guiComboBox newProf_cb = new guiComboBox(choiceList);
            newProf_cb.setRenderer(new OccProfileListCellRenderer());
            GridBagUtil.add(modal.getDialogPane(), mesg_lb, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(modal.getDialogPane(), choose_lb, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(modal.getDialogPane(), newProf_cb, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);
            // Any result other than 1 from doModal cancels the whole delete.
            if (modal.doModal() != 1) {
                throw CancelledException.INSTANCE;
                }
            // The combo box holds no null entry, so the chosen profile replaces the parent of
            // every conflicting profile.
            newProf = (OccProfile) newProf_cb.getSelectedItem();
            }

        // Set the replacements
        if (newProf != null) {
            // The single-value constructor repeats newProf once for each conflicting profile.
            ret.add(new PropReplacement(OccProfile.PROP_PROF_PARENT, conflicts, newProf));
            }
        }

    /**
     * Finds surviving agents whose behavior is being deleted and offers one replacement behavior
     * for all of them.
     */
    private static void getBehaviorRepl(Set<IMerlinObj> toDelete, MerlinApp app, MerlinData data, List<PropReplacement> repls) throws CancelledException {
        Set<EgressAgent> conflicts = new LinkedIdentityHashSet<>();
        Set<Behavior> affectedBehaviors = new IdentityHashSet<>();
        // Deleted agents are included only to be skipped; deleted behaviors are the references
        // being checked.
        Set<IMerlinObj> toDels = flatten(toDelete, EgressAgent.class, Behavior.class);

        // Find the remaining agents that use a deleting behavior
        for (EgressAgent agent : data.agents.getDeepMembers(EgressAgent.class)) {
            if (toDels.contains(agent)) continue; // agent is being deleted

            Behavior behavior = agent.getBehavior();
            // Here the agent itself is the conflict, because the replacement sets the agent's
            // BEHAVIOR property.
            if (toDels.contains(behavior)) {
                affectedBehaviors.add(behavior);
                conflicts.add(agent);
                }
            }

        Behavior newBehavior = null;
        if (!conflicts.isEmpty()) {

            // Create behavior chooser
            Predicate<Behavior> wFilter = Filters.reject(theUtil.filter(toDels, Behavior.class));
            // The combo box lists behaviors from the model and rejects every behavior that is
            // being deleted.
            MerlinComboBox<Behavior> choices_cb = new MerlinComboBox<>(data, Behavior.class, wFilter);
            // An empty chooser means no behavior is left to assign, so the user is told and the
            // delete is cancelled.
            if (choices_cb.getModel().getSize() <= 0) {
                JOptionPane.showMessageDialog(app.getActiveFrame(),
                        Intl.intl("Some occupants are using the selected behaviors and are unable to select new ones.\n"
                                + "Either change their profiles manually or create a new profile and try again."),
                        Intl.intl("Profile in Use"),
                        JOptionPane.ERROR_MESSAGE);
                throw CancelledException.INSTANCE;
                }

            // GUI
            guiDialog modal = new guiDialog(app.getActiveFrame(), Intl.intl("Behavior in Use"), 9);
            modal.getDialogPane().setLayout(new GridBagLayout());
            guiLabel mesg_lb = new guiLabel(String.format(
                    Intl.intl("%1$d selected behaviors are being referenced by a total of %2$d occupants."),
                    affectedBehaviors.size(),
                    conflicts.size()));
            guiLabel choose_lb = new guiLabel(Intl.intl("Reassign conflicted agents to:"));
            GridBagUtil.add(modal.getDialogPane(), mesg_lb, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(modal.getDialogPane(), choose_lb, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(modal.getDialogPane(), choices_cb, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);
            // Any result other than 1 from doModal cancels the whole delete.
            if (modal.doModal() != 1) {
                throw CancelledException.INSTANCE;
                }
            newBehavior = (Behavior) choices_cb.getSelectedItem();
            }

        // Set the replacements
        if (newBehavior != null) {
            // Every conflicting agent gets the same chosen behavior.
            repls.add(new PropReplacement(EgressAgent.BEHAVIOR, conflicts, newBehavior));
            }
        }

    /**
     * Finds behaviors that exit through a deleted door and gives each a new exit set: its exits
     * minus the deleted doors, plus the chosen door if one was chosen.
     */
    private static void getExitRepl(Set<IMerlinObj> toDelete, MerlinApp app, MerlinData data, List<PropReplacement> repls) throws CancelledException {
        Set<Behavior> conflicts = new LinkedIdentityHashSet<>();
        Set<EgressDoor> affectedDoors = new IdentityHashSet<>();
        // Deleted behaviors are included only to be skipped.
        Set<IMerlinObj> toDels = flatten(toDelete, Behavior.class, EgressDoor.class);

        // Find the remaining behaviors that exit through a deleting door
        for (Behavior behavior : data.behaviors.getMembers(Behavior.class)) {
            if (toDels.contains(behavior)) continue; // behavior is being deleted

            // A behavior is listed once even when several of its exits are being deleted.
            for (EgressDoor exit : behavior.getExits()) {
                if (toDels.contains(exit)) {
                    affectedDoors.add(exit);
                    conflicts.add(behavior);
                    }
                }
            }

        EgressDoor newExit = null;
        if (!conflicts.isEmpty()) {

            // GUI
            guiDialog modal = new guiDialog(app.getActiveFrame(), Intl.intl("Door in Use"), 9);
            modal.getDialogPane().setLayout(new GridBagLayout());
            guiLabel mesg_lb = new guiLabel(String.format(
                    Intl.intl("%1$d selected doors are being referenced by a total of %2$d behaviors."),
                    affectedDoors.size(),
                    conflicts.size()));
            guiLabel choose_lb = new guiLabel(Intl.intl("Re-route conflicted behaviors to:"));


            // Setup the door chooser
            Set<EgressDoor> choices = new LinkedIdentityHashSet<>(data.floors.getDeepMembers(EgressDoor.class));
            choices.removeAll(toDels);
            List<EgressDoor> choiceList = new ArrayList<>(choices.size() + 1);
            // A null entry lets the user pick no replacement, in which case the deleted doors are
            // only removed from the exits.
            choiceList.add(null);
            choiceList.addAll(choices);
            // The null entry is sorted with the doors by the name comparator.
            Collections.sort(choiceList, new EgressDoorNameComparator());

            // GUI
            guiComboBox newDoor_cb = new guiComboBox(choiceList);
            newDoor_cb.setRenderer(new EgressDoorListCellRenderer());
            GridBagUtil.add(modal.getDialogPane(), mesg_lb, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(modal.getDialogPane(), choose_lb, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(modal.getDialogPane(), newDoor_cb, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);
            if (modal.doModal() != 1) {
                throw CancelledException.INSTANCE;
                }
            // May be null when the empty entry was chosen.
            newExit = (EgressDoor) newDoor_cb.getSelectedItem();
            }

        // Calculate the new values
        if (!conflicts.isEmpty()) {
            // One entry per behavior, in the order conflicts is iterated, which is also the order
            // PropReplacement.perform uses.
            List<Set> newExits = new ArrayList<>(conflicts.size());
            // Keyed by set equality, so behaviors that end up with equal exit sets share one set
            // instance.
            Map<Set<EgressDoor>, Set<EgressDoor>> cache = new HashMap<>();
            for (Behavior behavior : conflicts) {
                Set<EgressDoor> newVal = new LinkedIdentityHashSet<>(behavior.getExits());
                newVal.removeAll(affectedDoors);
                // Example: B1 exits {d1, d2}, B2 exits {d2}; deleting d2 and choosing d3 gives B1
                // {d1, d3} and B2 {d3}; choosing the empty entry gives B1 {d1} and B2 an empty
                // set.
                if (newExit != null) newVal.add(newExit);

                // Cache the value
                Set<EgressDoor> val = cache.get(newVal);
                // The first set with a given content becomes the shared instance for that content.
                if (val == null) {
                    cache.put(newVal, newVal);
                    val = newVal;
                    }
                newExits.add(val);
                }
            // The list constructor is used, so each behavior gets its own entry by position.
            repls.add(new PropReplacement(Behavior.PROP_EXITS, conflicts, newExits));
            }
        }

    /**
     * Same scheme as getExitRepl for elevator behaviors: each conflicting behavior loses the
     * deleted elevators and gains the chosen one, if any.
     */
    private static void getElevatorRepl(Set<IMerlinObj> toDelete, MerlinApp app, MerlinData data, List<PropReplacement> ret) throws CancelledException {
        Set<GotoElevators> conflicts = new LinkedIdentityHashSet<>();
        Set<Elevator> affectedElevator = new IdentityHashSet<>();
        Set<IMerlinObj> toDels = flatten(toDelete, GotoElevators.class, Elevator.class);

        // Find the remaining behaviors that use a deleting elevator
        for (GotoElevators behavior : data.behaviors.getDeepMembers(GotoElevators.class)) {
            if (toDels.contains(behavior)) continue; // behavior is being deleted

            // A behavior is listed once even when several of its elevators are being deleted.
            for (Elevator elevator : behavior.getElevators()) {
                if (toDels.contains(elevator)) {
                    affectedElevator.add(elevator);
                    conflicts.add(behavior);
                    }
                }
            }

        Elevator newElevator = null;
        if (!conflicts.isEmpty()) {

            // GUI
            guiDialog modal = new guiDialog(app.getActiveFrame(), Intl.intl("Elevator in Use"), 9);
            modal.getDialogPane().setLayout(new GridBagLayout());

            // Create elevator chooser
            Predicate<Elevator> wFilter = Filters.reject(theUtil.filter(toDels, Elevator.class));
            // Elevators being deleted are rejected, and the subclass puts a null entry at the top
            // of the list.
            MerlinComboBox<Elevator> newElevator_cb = new MerlinComboBox<Elevator>(data, Elevator.class, wFilter) {
                @Override
                protected List getItems(MerlinData data) {
                    List<Elevator> items = super.getItems(data);
                    // The null entry at index 0 stands for no replacement and is shown as the
                    // [None] text below.
                    items.add(0, null);
                    return items;
                    }
                };
            // Text shown for the null entry.
            newElevator_cb.setNullName(Intl.intl("[None]"));


            // GUI
            String errMesg = String.format(
                    Intl.intl("%1$d selected elevators are being referenced by a total of %2$d behaviors."),
                    affectedElevator.size(),
                    conflicts.size());

            // Two rows: the message alone in the first, the label and chooser in the second.
            GridBagHelper gbHelper = new GridBagHelper(modal.getDialogPane());
            gbHelper.addRow(errMesg, 0);
            gbHelper.addRow(Intl.intl("Re-route conflicted behaviors to:"), newElevator_cb);
            gbHelper.finalizeRows();

            // Show modal
            if (modal.doModal() != 1) {
                throw CancelledException.INSTANCE;
                }
            newElevator = (Elevator) newElevator_cb.getSelectedItem();
            }

        // Calculate the new values
        if (!conflicts.isEmpty()) {
            // Entries follow the iteration order of conflicts, which perform uses to match values
            // to behaviors by position.
            List<Set> repls = new ArrayList<>(conflicts.size());

            // Create a cache so we don't we eat up more memory than we need to
            Map<Set<Elevator>, Set<Elevator>> cache = new HashMap<>();

            for (GotoElevators elevBehavior : conflicts) {
                Set<Elevator> newElevators = new LinkedIdentityHashSet<>(elevBehavior.getElevators());
                newElevators.removeAll(affectedElevator);
                // When [None] was picked, the deleted elevators are only removed, which can leave
                // a behavior with no elevators.
                if (newElevator != null) newElevators.add(newElevator);

                // Cache the value
                Set<Elevator> cachedItem = cache.get(newElevators);
                // Equal sets share one instance, so behaviors with the same result do not each
                // keep their own copy.
                if (cachedItem == null) {
                    cache.put(newElevators, newElevators);
                    cachedItem = newElevators;
                    }

                // Add the item to the list
                repls.add(cachedItem);
                }
            // One list entry per conflicting behavior, applied under the elevators property.
            ret.add(new PropReplacement(GotoElevators.PROP_ELEVATORS, conflicts, repls));
            }
        }

    /**
     * Same scheme for room behaviors: each conflicting behavior loses the deleted rooms and gains
     * the chosen room, if any.
     */
    private static void getRoomRepl(Set<IMerlinObj> toDelete, MerlinApp app, MerlinData data, List<PropReplacement> ret) throws CancelledException {
        Set<GotoRooms> conflicts = new LinkedIdentityHashSet<>();
        Set<EgressRoom> affectedRooms = new IdentityHashSet<>();
        Set<IMerlinObj> toDels = flatten(toDelete, GotoRooms.class, EgressRoom.class);

        // Find the remaining behaviors that use a deleting room
        for (GotoRooms behavior : data.behaviors.getDeepMembers(GotoRooms.class)) {
            if (toDels.contains(behavior)) continue; // behavior is being deleted

            // A behavior is listed once even when several of its rooms are being deleted.
            for (EgressRoom room : behavior.getRooms()) {
                if (toDels.contains(room)) {
                    affectedRooms.add(room);
                    conflicts.add(behavior);
                    }
                }
            }

        EgressRoom newRoom = null;
        if (!conflicts.isEmpty()) {

            // GUI
            guiDialog modal = new guiDialog(app.getActiveFrame(), Intl.intl("Room in Use"), 9);
            modal.getDialogPane().setLayout(new GridBagLayout());

            // Create room chooser
            Predicate<EgressRoom> wFilter = Filters.reject(theUtil.filter(toDels, EgressRoom.class));
            // Rooms being deleted are rejected, and a null entry is added at the top for no
            // replacement.
            MerlinComboBox<EgressRoom> newElevator_cb = new MerlinComboBox<EgressRoom>(data, EgressRoom.class, wFilter) {
                @Override
                protected List getItems(MerlinData data) {
                    List<EgressRoom> items = super.getItems(data);
                    // Null at index 0 is the [None] choice set below.
                    items.add(0, null);
                    return items;
                    }
                };
            newElevator_cb.setNullName(Intl.intl("[None]"));


            // GUI
            String errMesg = String.format(
                    Intl.intl("%1$d selected rooms are being referenced by a total of %2$d behaviors."),
                    affectedRooms.size(),
                    conflicts.size());

            GridBagHelper gbHelper = new GridBagHelper(modal.getDialogPane());
            gbHelper.addRow(errMesg, 0);
            gbHelper.addRow(Intl.intl("Re-route conflicted behaviors to:"), newElevator_cb);
            gbHelper.finalizeRows();

            // Show modal
            if (modal.doModal() != 1) {
                throw CancelledException.INSTANCE;
                }
            newRoom = (EgressRoom) newElevator_cb.getSelectedItem();
            }

        // Calculate the new values
        if (!conflicts.isEmpty()) {
            // One entry per conflicting behavior, in the iteration order of conflicts.
            List<Set> repls = new ArrayList<>(conflicts.size());

            // Create a cache so we don't we eat up more memory than we need to
            Map<Set<EgressRoom>, Set<EgressRoom>> cache = new HashMap<>();

            for (GotoRooms elevBehavior : conflicts) {
                Set<EgressRoom> newRooms = new LinkedIdentityHashSet<>(elevBehavior.getRooms());
                newRooms.removeAll(affectedRooms);
                // Example: a behavior with rooms {r1, r2}, deleting r2 and choosing r3 gives {r1,
                // r3}; choosing [None] gives {r1}.
                if (newRoom != null) newRooms.add(newRoom);

                // Cache the value
                Set<EgressRoom> cachedItem = cache.get(newRooms);
                if (cachedItem == null) {
                    cache.put(newRooms, newRooms);
                    cachedItem = newRooms;
                    }

                // Add the item to the list
                repls.add(cachedItem);
                }
            // Each behavior's new room set is applied by position under the rooms property.
            ret.add(new PropReplacement(GotoRooms.PROP_ROOMS, conflicts, repls));
            }
        }

    /**
     * One pending property change over several objects: value i of replacements is written to the
     * i-th object in iteration order of objs.
     */
    public static class PropReplacement {
        /**
         * Key passed to setProperty on every object.
         */
        public final Object propKey;
        /**
         * Iterated once in perform, so its order must match the order used to build replacements.
         */
        public final Collection<? extends ICompElement> objs;
        /**
         * Must hold at least as many values as objs, in the same order; a shorter list makes
         * perform fail partway.
         */
        public final List<?> replacements;

        /**
         * Gives every object the same value. A List argument selects the other constructor, so a
         * single list value meant for every object would be taken as one value per object.
         */
        public PropReplacement(Object propKey, Collection<? extends ICompElement> objs, Object replacement) {
            // Builds a list of objs.size() copies of the value; with no objects the list is empty.
            this(propKey, objs, fill(replacement, objs.size()));
            }

        /**
         * The collections are stored as given, so changing them before perform changes what is
         * applied.
         */
        public PropReplacement(Object propKey, Collection<? extends ICompElement> objs, List<?> replacements) {
            this.propKey = propKey;
            this.objs = objs;
            this.replacements = replacements;
            }

        /**
         * Returns size references to the same object, not copies.
         */
        private static List<?> fill(Object obj, int size) {
            List<Object> ret = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                ret.add(obj);
                }
            return ret;
            }

        /**
         * Must run under the write lock inside an open Undo block, like the rest of the write
         * phase in uiDelete.
         */
        public void perform(MerlinData data) {
            // The old values are saved for undo before any property is overwritten.
            Undo.insertUndoEntry_propRestore(data, objs, propKey);

            // Position counter that pairs each object with its replacement value.
            int nReplace = 0;
            for (ICompElement obj : objs) {
                // Values are read by position, which is why objs and replacements must be built in
                // the same order.
                obj.setProperty(propKey, replacements.get(nReplace++));
                }
            }
        }
    }
