/*
 * Shows or hides objects together with their dependents and records undo entries first. Each input
 * object is widened to itself, its hierarchy children and, for occupiable geometry, its occupant
 * agents and waypoints, visited recursively. Composites without a visibility property are dropped,
 * and floors are forced visible when imported scene geometry or behaviors are selected. The select
 * flag decides which set wins where the two overlap, and that set is applied last.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;

import thunderheadeng.util.LinkedIdentityHashSet;

public class Visibility {

    public static void setVisibility(MerlinData d, Collection<?> selected, Collection<?> unselected, boolean select) {

        // Identity-based sets, so distinct objects that compare equal are still tracked
        // separately.
        Set<ICompElement> selectedCan = new LinkedIdentityHashSet<ICompElement>(selected.size());
        Set<ICompElement> unselectCan = new LinkedIdentityHashSet<ICompElement>(unselected.size());
        for (Object o : selected)
            collectVisibilityHierarchy(d, selectedCan, o);
        for (Object o : unselected)
            collectVisibilityHierarchy(d, unselectCan, o);

        removeGroups(selectedCan);
        removeGroups(unselectCan);

        // Selecting anything under the scene geometry or behaviors keeps every floor member
        // visible, even one also listed as unselected.
        if (containsImports(d, selected)) {
            unselectCan.removeAll(d.floors.getMembers());
            selectedCan.addAll(d.floors.getMembers());
        }

        // With select true, objects in both sets end visible; with false they end hidden, since
        // the losing set has the overlap removed.
        if (select) {
            unselectCan.removeAll(selectedCan);
            // Undo entries are inserted before any property changes, so they restore the prior
            // visibility.
            Undo.insertUndoEntry_propRestore(d, unselectCan, MerlinData.VISIBILITY);
            Undo.insertUndoEntry_propRestore(d, selectedCan, MerlinData.VISIBILITY);
            setVisibility(unselectCan, false);
            setVisibility(selectedCan, true);
        } else {
            selectedCan.removeAll(unselectCan);
            Undo.insertUndoEntry_propRestore(d, selectedCan, MerlinData.VISIBILITY);
            Undo.insertUndoEntry_propRestore(d, unselectCan, MerlinData.VISIBILITY);
            setVisibility(selectedCan, true);
            setVisibility(unselectCan, false);
        }

    }

    private static boolean containsImports(MerlinData d, Collection<?> objs) {
        for (Object o : objs) {
            if (d.hierarchy.isDescendent(d.sceneGeom, o) || d.hierarchy.isDescendent(d.behaviors, o))
                return true;
        }
        return false;
    }

    private static void collectVisibilityHierarchy(MerlinData d, Set<ICompElement> out, Object root) {
        // Non-element objects are ignored; a failed add means the element was already visited,
        // which stops repeated or cyclic recursion.
        if (!(root instanceof ICompElement)
            || !out.add((ICompElement)root))
            return;

        if (root instanceof IEgressOccupiable) {
            IEgressOccupiable eo = (IEgressOccupiable)root;
            for (EgressAgent a : eo.getOccupants())
                collectVisibilityHierarchy(d, out, a);
            for (GotoWaypoint w : eo.getWaypoints())
                collectVisibilityHierarchy(d, out, w);
        }

        for (Object child : d.hierarchy.getChildren(root))
            collectVisibilityHierarchy(d, out, child);

    }

    private static void removeGroups(Set<ICompElement> objs) {
        Iterator<ICompElement> it = objs.iterator();
        while (it.hasNext()) {
            ICompElement obj = it.next();
            // Composites whose property types from getPropTypes(1) lack visibility are removed;
            // every other element stays.
            if (obj instanceof Composite && !obj.getPropTypes(1).contains(MerlinData.VISIBILITY))
                it.remove();
        }
    }

    private static void setVisibility(Set<ICompElement> objs, boolean visible) {
        Boolean visObj = visible ? Boolean.TRUE : Boolean.FALSE;
        // Applies one shared boxed value to the whole set in a single call.
        Composite.setProperty(MerlinData.VISIBILITY, visObj, objs);
    }
}
