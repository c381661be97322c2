/*
 * Two shared instances select the cause objects of critical errors and of moderate warnings. They
 * look in the selection, or in the model root when nothing is selected. update enables the command
 * when any selected object (or the root) has an error at the instance's level. run gathers the
 * causeObjs of each matching error and, if any are found, replaces the selection with them under
 * the write lock. A null level means errors of any level match.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Selects all objects causing error conditions in the current selection, or in
 * the whole model when nothing is selected.
 * 
 * @see SelectReferencing
 */
public class SelectInvalidObjs extends AMerlinOp implements IEventObserver
{
    public static final UIHook CRITICAL_HOOK =
        new UIHook(new SelectInvalidObjs(SimError.Level.CRITICAL), Intl.intl("Select Errors"));
    public static final UIHook MODERATE_HOOK =
        new UIHook(new SelectInvalidObjs(SimError.Level.MODERATE), Intl.intl("Select Warnings"));

    /**
     * Exact level to match; null matches every level in both isValid and collectInvalidLeaves.
     */
    private final SimError.Level d_level;

    public SelectInvalidObjs(final SimError.Level level)
    {
        d_level = level;
        // Registered for Object so any selection change re-evaluates the command.
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    /**
     * Objects that are not IMerlinObj always count as valid. With a null level, valid means no
     * errors at all. Otherwise an object is invalid only if some error has exactly this level.
     * Example: with level MODERATE and only a CRITICAL error, the object is valid, so "Select
     * Warnings" stays disabled.
     */
    private static boolean isValid(
        final MerlinData data,
        final Object obj,
        final SimError.Level level)
    {
        if (!(obj instanceof IMerlinObj))
            return true;
        final Collection<? extends SimError> errors =
            EntryPointFactory.get((IMerlinObj)obj).tvEntryPoint.getErrors(
                data, (IMerlinObj)obj);
        if (level == null)
            return errors.isEmpty();
        for (final SimError error : errors)
        {
            if (error.level == level)
                return false;
        }
        return true;
    }

    @Override
    public void update(final Events events)
    {
        // If any of the selected items has an error...
        final MerlinData data = MerlinApp.getApp().getData();
        if (!data.selection.isEmpty())
        {
            boolean enabled = false;
            for (final Object obj : data.selection.getSelected(Object.class))
            {
                if (!isValid(data, obj, d_level))
                {
                    enabled = true;
                    // The first invalid object is enough to enable, so the rest are not checked.
                    break;
                }
            }
            setEnabled(enabled);
        }
        else
        {
            // No selection - Evaluate the root object
            final boolean enabled = !isValid(data, data, d_level);
            setEnabled(enabled);
        }
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data)
    {
        // A list, so a cause named by several errors appears more than once.
        final List<Object> set = new ArrayList<Object>();
        data.beginRead();
        try
        {
            final Set<? extends Object> sel =
                data.selection.getSelected(Object.class);
            if (sel.isEmpty())
                collectInvalidLeaves(data, Arrays.asList(data), set, d_level);
            else
                collectInvalidLeaves(data, sel, set, d_level);
        }
        finally
        {
            data.endRead();
        }

        // When nothing is found, the selection is left as it was and no write lock is taken.
        if (!set.isEmpty())
        {
            data.beginWrite();
            try
            {
                // Replace the current selection with everything in set.
                data.selection.set(set);
            }
            finally
            {
                data.endWrite();
            }
        }
    }

    private static void collectInvalidLeaves(
        final MerlinData data,
        final Collection<? extends Object> objs,
        final List<Object> inv,
        final SimError.Level level)
    {
        for (final Object obj : objs)
        {
            final Collection<? extends SimError> errors =
                EntryPointFactory.get(obj).tvEntryPoint.getErrors(data, obj);
            for (final SimError error : errors)
            {
                if (level != null && error.level != level)
                    continue;
                // Every cause object of a matching error is added, not the object being checked.
                inv.addAll(error.causeObjs);
            }
        }
    }
}
