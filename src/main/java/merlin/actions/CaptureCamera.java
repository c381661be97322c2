/*
 * Copies the main perspective camera's state into each selected view object as one undoable step.
 * The action watches view-object selections and is enabled only while
 * data.selection.isExclusive(IViewObj.class, CameraList.class) holds. When run, it copies the
 * deep-selected views under a read lock and captures the camera through data.ui. Then, under the
 * write lock and inside an undo group, it sets that state on every view.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.camera.CameraList;
import merlin.data.camera.IViewObj;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

public class CaptureCamera extends AMerlinOp implements IEventObserver {
    public final static UIHook CONTEXT_HOOK = new UIHook(new CaptureCamera(),
            Intl.intl("Update View,-,Updates the selected view(s) with the current state of the perspective view"));

    public CaptureCamera() {
        SelectionObserver.add(this, IViewObj.class);
        update(null);
    }

    @Override
    public void update(Events e) {
        setEnabled(getEnabled());
    }

    private boolean getEnabled() {
        MerlinData data = MerlinApp.getApp().getData();
        return data.selection.isExclusive(IViewObj.class, CameraList.class);
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        Collection<? extends IViewObj> vo;
        data.beginRead();
        // Copied into a new list so the views to update are fixed before the read lock is
        // released.
        vo = new ArrayList<IViewObj>(data.selection.getDeepSelected(IViewObj.class));
        data.endRead();
        updateViews(app, data, vo);
    }

    /**
     * Callers pass the views explicitly. This method takes the write lock and opens its own undo
     * group, so it must not be called while holding a lock that blocks beginWrite.
     */
    public static void updateViews(MerlinApp app, MerlinData data, Collection<? extends IViewObj> vo) {
        // camera 3 is the main perspective camera
        final CameraRecord rec = data.ui(() -> app.getModelView().getCamera(3).capture());
        data.beginWrite();
        Undo.begin(Intl.intl("Update View"));
        try {
            IFilteredCollection<IRestorable> restorables = theUtil.filter(vo, IRestorable.class);
            // When the filter reports the views exclusively restorable, undo can restore their
            // earlier state. Otherwise a chain-breaking entry is inserted instead.
            if (restorables.isExclusive()) {
                Undo.insertUndoEntry_restore(data, restorables);
            }
            else {
                Undo.insertEntry_breakChain(data);
            }
            for (IViewObj v : vo) {
                v.setCameraState(rec);
            }
        }
        finally {
            // The finally block ends the undo group and then releases the write lock, even if
            // setCameraState throws.
            Undo.end(data);
            data.endWrite();
        }
    }

}
