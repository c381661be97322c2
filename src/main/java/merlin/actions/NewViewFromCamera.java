/*
 * Adds a saved view whose camera state is copied from predefined camera 3 of the model view. The
 * menu instance always adds to md.cameras. The context instance observes the selection, is enabled
 * only when it is exclusively CameraList items, and adds to the first selected list. The capture
 * is taken before any lock. Naming, state, undo entry, insertion and selection then happen under
 * one write lock and one undo step.
 */
package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewViewFromCamera
extends AMerlinOp
implements IEventObserver
{
    public static final UIHook MENU_HOOK = new UIHook(
        new NewViewFromCamera(true), 
        Intl.intl("New View,-,Add a view initialized to the current perspective view."), 
        EntryPointFactory.cameraIcon);

    public static final UIHook CONTEXT_HOOK = new UIHook(
        new NewViewFromCamera(false), 
        Intl.intl("New View,-,Add a view initialized to the current perspective view."), 
        EntryPointFactory.cameraIcon
    );

    /**
     * True for the menu instance, which never registers a selection observer and always targets
     * md.cameras.
     */
    private final boolean d_mainMenu;

    public NewViewFromCamera(boolean mainMenu)
    {
        d_mainMenu = mainMenu;
        if (!d_mainMenu)
        {
            SelectionObserver.add(this, CameraList.class);
            update(null);
        }
    }

    @Override
    public void update(Events e)
    {
        final MerlinData md = MerlinApp.getApp().getData();
        setEnabled(md.selection.isExclusive(CameraList.class));
    }

    @Override
    public void run(final MerlinApp ma, final MerlinData md)
    {
        // capture the perspective view camera
        final CameraRecord camera = md.ui(() ->{
            // md.ui returns the lambda's result; the capture runs before beginWrite, so no write
            // lock is held during it.
            return ma.getModelView().getPredefCamera(3).capture();
        });

        md.beginWrite();
        Undo.begin(Intl.intl("Add View"));
        try
        {
            CameraList cameras = null;
            if (!d_mainMenu)
            {
                Set<CameraList> selCameras = md.selection
                    .getSelected(CameraList.class);
                // If the selection is empty by the time run executes, cameras stays null and the
                // fallback below applies.
                if (!selCameras.isEmpty())
                {
                    cameras = selCameras.iterator().next();
                }
            }
            if (cameras == null) cameras = md.cameras;

            Camera newCamera = new Camera(md.cameraNameGen.getCurrentName());
            // The current name is taken first and then the generator advances, so the next view
            // gets a new name.
            md.cameraNameGen.nextName();
            newCamera.setCameraState(camera);
            // Recorded before the add, so undoing deletes the new camera from that list.
            Undo.insertUndoEntry_delete(md, cameras, newCamera);
            cameras.add(newCamera);
            md.selection.set(newCamera);
        }
        finally
        {
            // Both calls sit in finally and close the undo step before releasing the lock, even if
            // the body throws.
            Undo.end(md);
            md.endWrite();
        }
    }
}
