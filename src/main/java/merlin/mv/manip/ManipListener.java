/*
 * Links the current selection to the 3D manipulation manager and turns finished manipulations into
 * undoable edits. update handles domain events: after a model reset or load, an added or removed
 * object, or a selection change, it gives ManipMgr the single manipulable selected object or null.
 * It also refreshes the manager when that object itself changes. manipChanged handles manager
 * events: a start swaps the tool-properties editor for a handle panel, an end restores it and, if
 * committed, runs a CommitTask. Handle changes rebuild a HandleSearcher, which registers the
 * handles for picking while HandleDispMgr draws them.
 */
package merlin.mv.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.FloorSortActions;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.gui.IPropEditor;
import merlin.gui.PropPanel;
import merlin.mv.ModelView;
import merlin.mv.displays.HandleDispMgr;
import merlin.mv.gui.HandleManipPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.manip.IManipListener;
import thunderheadeng.scene3d.manip.ManipEvent;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class ManipListener implements IManipListener, IEventObserver
{
    private final MerlinData    d_domain;
    private final ModelView           d_mv;
    private final ManipMgr      d_manipMgr;
    private final HandleDispMgr d_dispMgr;
    /**
     * Searcher currently registered in geomLocation; null while there are no handles, and replaced
     * on each updateHandles call.
     */
    private HandleSearcher      d_handleSearcher;
    /**
     * Editor that was in the tool-properties panel when begin ran; end puts it back, so begin must
     * come before end.
     */
    private IPropEditor         d_nullPanel;
    private final HandleManipPanel    d_handleManipPanel;

    public ManipListener(MerlinData domain, ModelView mv, ManipMgr manipMgr, ModelScene scene)
    {
        d_domain = domain;
        d_mv = mv;
        d_manipMgr = manipMgr;
        d_handleManipPanel = new HandleManipPanel(d_manipMgr, d_mv.getRenderComp());
        d_dispMgr = new HandleDispMgr(domain, scene);
        d_handleSearcher = null;

        // Registers for domain events, which arrive batched in update.
        domain.getEvents().addObserver(this);
    }

    @Override
    public void update(Events events)
    {
        IEventRecord mainEvents = events.getEvents(MerlinData.class);
        IEventRecord geomEvents = events.getEvents(IMutableGeomSrc.class);

        IMutableGeomSrc newEditObj = null;

        if ( mainEvents.containsChange(MerlinData.MODEL_RESET) ||
             mainEvents.containsChange(MerlinData.MODEL_LOADED) ||
             geomEvents.hasAddedObjs() ||
             geomEvents.hasRemovedObjs() ||
             geomEvents.containsChange(MerlinData.SELECTION_CHANGED) )
        {
            Set<IMutableGeomSrc> sgSrcs = d_domain.selection.getSelected(IMutableGeomSrc.class);
            // Only a selection of exactly one object is used; with zero or several selected,
            // newEditObj stays null and setSource(null) clears any manipulation.
            if (sgSrcs.size() == 1)
            {
                IMutableGeomSrc candidate = sgSrcs.iterator().next();
                if ( ManipMgr.canManipulate(candidate) )
                {
                    newEditObj = candidate;
                }
            }

            d_manipMgr.setSource(newEditObj);
        }

        // if the manipulated object has changed, update the manip manager.
        if ( d_manipMgr.getCurrentManipObj() != null )
        {
            IMutableGeomSrc manipObj = d_manipMgr.getCurrentManipObj();
            // Events are looked up by the object's runtime class, so changes recorded under that
            // class are the ones seen here.
            IEventRecord events2 = events.getEvents( manipObj.getClass() );
            if ( events2.isChanged(manipObj) )
            {
                d_manipMgr.updateSource(manipObj);
            }
        }
    }

    public void manipChanged(ManipEvent event)
    {
        ManipEvent.Type type = event.getType();
        switch( type )
        {
            case MANIP_STARTED:
                begin();
                break;
            case MANIP_ENDED:
                // The editor is restored before commit runs, whether or not the manipulation was
                // committed.
                end();
                if ( event.isCommitted() )
                {
                    commit( d_manipMgr.getCurrentManipObj(), event.getNewGeom() );
                }
                break;
            case HANDLES_MODIFIED:
                updateHandles();
                break;
            case ACTIVE_HANDLE_CHANGED:
                updateActiveHandle( event.getOldHandle() );
                break;
            default:
                break;
        }
    }

    protected void updateHandles()
    {
        // remove old handles
        if ( d_handleSearcher != null )
        {
            // The old searcher is taken out of both display and location search before new handles
            // go in, so stale handles stop being drawn and picked.
            d_dispMgr.removeDisplays(d_handleSearcher.d_handles);
            d_domain.geomLocation.remove(d_handleSearcher);
            d_handleSearcher = null;
        }

        // add new ones.
        Collection<IHandle> currentHandles = d_manipMgr.getCurrentHandles();
        if ( !currentHandles.isEmpty() )
        {
            d_handleSearcher = new HandleSearcher(currentHandles);
            d_domain.geomLocation.add(d_handleSearcher);
            d_dispMgr.addDisplays(currentHandles);

            // null is passed because the handles are new and no earlier highlight needs clearing;
            // this just marks the manager's selected handle.
            updateActiveHandle(null); // show the currently selected handle as active.
        }

        if ( d_manipMgr.isManipulating() )
            d_handleManipPanel.update();
    }

    protected void updateActiveHandle(IHandle oldHandle)
    {
        IHandle newHandle = d_manipMgr.getSelectedHandle();
        // The old handle is unmarked before the new one is marked, so if both are the same handle
        // it ends up marked as selected.
        if ( oldHandle != null )
        {
            d_dispMgr.updateSelected(oldHandle, false);
        }

        if ( newHandle != null )
        {
            d_dispMgr.updateSelected(newHandle, true);
        }
    }

    protected void begin()
    {
        // We place a custom toolPropsPnl to allow the user to make manual adjustments to the object manipulated.
        PropPanel propPanel = d_mv.getToolPropsPanel();
        // Saved so that end can put this editor back.
        d_nullPanel = propPanel.getEditor();

        d_handleManipPanel.update();
        propPanel.setEditor(d_handleManipPanel);
    }

    protected void end()
    {
        d_mv.getToolPropsPanel().setEditor(d_nullPanel);
    }

    protected void commit(IMutableGeomSrc obj, IGeom newGeom)
    {
        // Runs the edit through UIHook with no parent component, using WAIT_FOR_OP.
        UIHook.run((Component) null, "ManipListener.commit", new CommitTask(obj,newGeom), UIHook.WAIT_FOR_OP);
    }

    /**
     * Invisible geometry source that exposes the current handles to picking. Its bounds are
     * computed once from the handles' geometry at construction and are not refreshed later;
     * HANDLES_MODIFIED builds a new searcher instead.
     */
    protected static class HandleSearcher implements IDisplayableGeomSrc, IPickable
    {
        private final List<IHandle> d_handles;
        private final AABox             d_bounds;

        public HandleSearcher(Collection<? extends IHandle> handels)
        {
            // Copies the collection, so later changes to the manager's collection do not affect
            // this searcher.
            d_handles = new ArrayList<IHandle>(handels);
            d_bounds = new AABox();
            for (IHandle h : d_handles)
            {
                h.getGeom().getBoundingBox(d_bounds);
            }
        }

        @Override
        public AABox getBounds()
        {
            return d_bounds;
        }

        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps props)
        {
            // Draws nothing; the visible handles are displayed by HandleDispMgr.
            return DisplayGeom.EMPTY;
        }

        @Override
        public boolean isVisible()
        {
            return true;
        }

        @Override
        public void setVisible(boolean visible)
        {
        }

        @Override
        public void pickPoints(IIsectCollector isectCol, IIsectFilter filter,
                               Point3d origin,
                               Point3d termPt,
                               Vector3d unitVec,
                               ITest<AABox> vetoArea)
        {
            // Returns at once if the filter rejects handles as a type, before any per-handle test.
            if ( !filter.acceptPickObjType(IHandle.class) )
                return;

            for (IHandle h : d_handles)
            {
                if ( filter.acceptPickObject(h) )
                    h.getGeom().pickPoints(isectCol,filter, h, origin, termPt, unitVec, vetoArea);
            }
        }

        @Override
        public void pickBox(IBoxCollector boxCol, IIsectFilter filter, ConvexHull box)
        {
            if ( !filter.acceptPickObjType(IHandle.class) )
                return;

            for (IHandle h : d_handles)
            {
                // The per-handle filter check runs before the geometric box test.
                if ( filter.acceptPickObject(h) &&
                        h.getGeom().intersectsBox(h,filter,box))
                {
                    boxCol.add(h);
                }
            }
        }

        /**
         * Adds every handle the filter accepts, with no geometric test.
         */
        public void getAll(IBoxCollector boxCol, IIsectFilter filter)
        {
            if ( !filter.acceptPickObjType(IHandle.class) )
                return;

            for (IHandle h : d_handles)
            {
                if ( filter.acceptPickObject(h))
                {
                    boxCol.add(h);
                }
            }
        }
    }

    private static class CommitTask extends AMerlinOp
    {
        private final IMutableGeomSrc     d_src;
        private final IGeom         d_newGeom;

        public CommitTask(IMutableGeomSrc src, IGeom newGeom)
        {
            d_src = src;
            d_newGeom = newGeom;
        }

        @Override
        public void run(MerlinApp app, MerlinData domain)
        {
            // The write lock covers the whole edit, and the finally block releases it even if a
            // step throws.
            domain.beginWrite();
            try
            {
                Undo.begin(Intl.intl("Edit"));
                // Restorable sources record an undo entry that restores their state; other sources
                // get an entry that breaks the undo chain instead.
                if ( d_src instanceof IRestorable )
                {
                    Undo.insertUndoEntry_restore( domain, (IRestorable)d_src );
                }
                else
                {
                    Undo.insertEntry_breakChain(domain);
                }

                // The geometry is replaced only after the undo entry is recorded, so that entry is
                // taken before the change.
                d_src.setGeom(d_newGeom);

                // A room's new geometry is passed to the subtraction only after it has been set.
                if ( d_src instanceof EgressRoom )
                {
                    SubtractAction.subtract( MerlinApp.getApp(), domain, new EgressRoom[]{(EgressRoom)d_src} );
                }

                if ( d_src instanceof IEgressComp )
                {
                    // The edited component is passed as a one-element list so its floor assignment
                    // is updated for the new geometry.
                    FloorSortActions.updateComponentFloors(
                        domain, Arrays.asList((IEgressComp)d_src));
                }

                // Undo.end runs only if every step before it succeeded.
                Undo.end(domain);
            }
            finally
            {
                domain.endWrite();
            }
        }
    }
}
