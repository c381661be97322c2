/*
 * Adds a black rectangle covering the combined bounds of the deep-selected imported geometry,
 * placed at their lowest Z, into the composite that is their common parent. The operation is
 * enabled only while such geometry is selected, and the flag is refreshed by the selection
 * observer.
 */
package merlin.actions;

import java.awt.Color;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.importgeom.ImportCAD;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class AddBackgroundQuad extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = 
            new UIHook(new AddBackgroundQuad(), Intl.intl("Add background rectangle"));

    public AddBackgroundQuad() {
        // Registers for selection changes on ImportedGeom and runs update once so the initial
        // enabled state matches the current selection.
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }
    
    protected Collection<ImportedGeom> getObjs(MerlinData data) {
        return data.selection.getDeepSelected(ImportedGeom.class);
    }

    public void update(Events evts) {
        setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
    }
    
    public void run(MerlinApp app, MerlinData data) {
        data.beginWrite();
        try {
            Collection<ImportedGeom> geoms = getObjs(data);
            // Each selected object's bounds are merged into one box; if the box is not valid
            // afterwards the run ends, and the finally block still releases the write lock.
            AABox box = new AABox();
            for (ImportedGeom geom : geoms) {
                box.add(geom.getBounds());
            }
            if (!box.isValid()) {
                return;
            }
            // The rectangle lies at the box's minimum Z, beneath the selected geometry.
            ImportedGeom bgGeom = ImportCAD.createBackgroundQuad(box, box.getMinZ(), Color.BLACK);
            Object commonParent = data.hierarchy.getCommonParent(geoms);
            // Nothing is added unless the common parent is a Composite whose filter accepts the
            // new rectangle; every early return leaves the model unchanged.
            if (commonParent instanceof Composite) {
                if (!((Composite<?>)commonParent).getFilter().test(bgGeom)) {
                    return;
                }
                
                Undo.begin(Intl.intl("Add Background Rectangle"));
                // The undo entry is recorded before the insertion so undo deletes the rectangle,
                // which then becomes the only selection.
                Undo.insertUndoEntry_delete(data, (Composite<ImportedGeom>)commonParent, bgGeom);
                ((Composite<ImportedGeom>)commonParent).add(bgGeom);
                data.selection.set(bgGeom);
                Undo.end(data);
            }
        } finally {
            data.endWrite();
        }
    }
}
