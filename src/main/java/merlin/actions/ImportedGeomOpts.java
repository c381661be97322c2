/*
 * Turns a flag in the options of every selected imported geometry on or off, with the flag value
 * and target state fixed by the constructor. Each instance registers itself as a selection
 * observer for ImportedGeom, so its enabled state tracks whether any such geometry is selected,
 * even one nested deep in the selection. run records the old options for undo before changing
 * them, all under one write lock and undo step.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Sets the selected imported geometry to be included or excluded in room extraction. (as configured
 * by the constructor)
 * 
 */
public class ImportedGeomOpts extends AMerlinOp implements IEventObserver
{

    /**
     * Both hooks pass the same option value 1 and differ only in the state flag and label.
     */
    public static final UIHook INCLUDE_IN_ROOM_EXTRACTION_HOOK = new UIHook(new ImportedGeomOpts(
            Intl.intl("Include in room extraction"), false,
            1),
            Intl.intl("Include in room extraction"));

    public static final UIHook EXCLUDE_FROM_ROOM_EXTRACTION_HOOK = new UIHook(new ImportedGeomOpts(
            Intl.intl("Exclude from room extraction"), true,
            1),
            Intl.intl("Exclude from room extraction"));

    private final String d_name;

    private final int d_options;

    private final boolean d_state;

    public ImportedGeomOpts(String name, boolean state, int options)
    {
        d_name = name;
        d_options = options;
        d_state = state;

        // Registration keeps the enabled state in step with later selection changes, and the
        // direct update(null) call sets it for the selection that exists at construction.
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }

    public void update(Events data)
    {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(ImportedGeom.class));
    }

    public void run(MerlinApp app, MerlinData data)
    {
        data.beginWrite();
        Undo.begin(d_name);
        try
        {
            Collection<ImportedGeom> igeoms = data.selection.getDeepSelected(ImportedGeom.class);
            // The old option values are captured before the loop changes them, so undoing restores
            // each geometry's options.
            Undo.insertUndoEntry_propRestore(data, igeoms, ImportedGeom.PROP_OPTIONS);

            for (ImportedGeom ig : igeoms)
            {
                ig.setOptions(d_state, d_options);
            }
        }
        finally
        {
            // Closing the undo step and releasing the lock in finally keeps both balanced even if
            // setOptions throws.
            Undo.end(data);
            data.endWrite();
        }
    }

}
