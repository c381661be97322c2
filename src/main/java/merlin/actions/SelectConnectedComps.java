/*
 * Asks whether to add the immediate neighbours or the whole reachable graph of the deep-selected
 * egress components, following getConnections. The chosen set is added to the current selection
 * without clearing it. The last option chosen is remembered on this instance and offered as the
 * default next time. The two static helpers compute the one-hop set and the full transitive
 * closure.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/** Selects all components adjacent to or reachable from the selected ones. */
public class SelectConnectedComps extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK =
        new UIHook(new SelectConnectedComps(), Intl.intl("Select Connected Components"));
    /**
     * Compared by identity in run: showInputDialog returns the chosen element of the options
     * array, or null on cancel.
     */
    private static final String ADJACENT = Intl.intl("Immediately adjacent");
    private static final String ALL = Intl.intl("Entire graph");
    /**
     * Pre-selected in the dialog and overwritten after each non-cancelled choice, so it lasts as
     * long as this instance.
     */
    private String d_defOption = ADJACENT;

    public SelectConnectedComps()
    {
        SelectionObserver.add(this, IEgressComp.class);
        update(null);
    }

    @Override
    public void update(final Events events)
    {
        // If anything changed it was probably the selection
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(IEgressComp.class));
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data)
    {
        final String[] options = {ADJACENT, ALL};
        final Object opt =
            JOptionPane.showInputDialog(app.getActiveFrame(),
                Intl.intl("Which connected components should be selected?"),
                Intl.intl("Select Connected Components"), JOptionPane.QUESTION_MESSAGE, null, options,
                d_defOption);

        final Set<IEgressComp> newSel;
        final Set<IEgressComp> sel = data.selection.getDeepSelected(IEgressComp.class);
        // Cancel yields null, which falls to the final else and returns without changes.
        if (opt == ADJACENT)
            newSel = getAdjacentComps(data, sel);
        else if (opt == ALL)
            newSel = getConnectedComps(data, sel);
        else
            return;

        // Remember.
        d_defOption = (String)opt;

        // selectAll adds to the existing selection, so the original components remain selected
        // alongside the new ones.
        data.selection.selectAll(newSel);
    }

    /**
     * One hop only: the result holds the direct connections that are components, and non-component
     * connections are dropped. An input component appears only if another input connects to it.
     */
    public static Set<IEgressComp> getAdjacentComps(final MerlinData data,
        final Collection<? extends IEgressComp> comps)
    {
        final Set<IEgressComp> adjs = new LinkedIdentityHashSet<IEgressComp>();
        for (final IEgressComp comp : comps)
        {
            for (final IEgressObj dest : comp.getConnections())
            {
                if (dest instanceof IEgressComp)
                    adjs.add((IEgressComp)dest);
            }
        }
        return adjs;
    }

    /**
     * Depth-first walk with an explicit stack, seeded with the inputs so they are part of the
     * result. all.add returns false for components already seen, so each is pushed at most once
     * and cycles terminate. Example: A→B, B→A, B→C starting from {A}: pop A, add and push B; pop
     * B, skip A, add and push C; pop C; the result is A, B, C.
     */
    public static Set<IEgressComp> getConnectedComps(final MerlinData data,
        final Collection<? extends IEgressComp> comps)
    {
        final Set<IEgressComp> all = new LinkedIdentityHashSet<IEgressComp>(comps);
        final Deque<IEgressComp> stack = new ArrayDeque<IEgressComp>(comps);
        while (!stack.isEmpty())
        {
            for (final IEgressObj dest : stack.pop().getConnections())
            {
                if (dest instanceof IEgressComp && all.add((IEgressComp)dest))
                    stack.push((IEgressComp)dest);
            }
        }
        return all;
    }
}
