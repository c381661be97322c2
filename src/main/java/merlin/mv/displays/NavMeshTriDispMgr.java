/*
 * Keeps one navmesh triangulation display in the model scene and rebuilds it lazily. A dirty flag
 * is set by mesh-change events on the data, by egress-component events that are more than pure
 * selection changes, and by updateAll. update() then regenerates only while the display is
 * visible; while hidden it clears the display's data and leaves the flag set, so the mesh is
 * rebuilt on the next show. The per-object methods of the manager interface do nothing, because
 * the display is built from the whole data model rather than from individual objects.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Sets;

/**
 * Render the navmesh triangulation.
 */
public class NavMeshTriDispMgr implements IMerlinDispMgr<Object>
{

    private final MerlinData d_data;
    private final NavMeshTriDisplay d_display;
    
    /**
     * Starts hidden, so the constructor adds a display that has no geometry yet.
     */
    private boolean d_visible = false;
    /**
     * Starts dirty so that the first time the display is shown it builds its geometry.
     */
    private boolean d_dirty = true;


    public NavMeshTriDispMgr(MerlinData data, ModelScene scene)
    {
        d_data = data;
        
        d_display = new NavMeshTriDisplay();
        
        d_display.setVisible(d_visible);
        
        scene.addRenderableObjects(new IRenderable[] { d_display });
    }


    /**
     * Set global visibility state.
     */
    public void setVisible(boolean visible)
    {
        // Returning early on an unchanged state avoids a needless rebuild or reset.
        if (visible == d_visible)
            return;
        
        d_visible = visible;
        // When showing, a pending rebuild runs before the display is switched on. When hiding, the
        // data is reset only if a rebuild was pending.
        update();

        d_display.setVisible(d_visible);
    }

    
    /**
     * Ignored.
     */
    public void setSelected(boolean selected)
    {
        
    }


    @Override
    public Predicate<Object> getFilter()
    {
        // Every object is rejected, which matches the no-op per-object methods below.
        return Filters.rejectAll();
    }


    @Override
    public Class<Object> getType()
    {
        return Object.class;
    }



    @Override
    public void update(Events events)
    {
        // One mesh-change event is enough, so the scan stops at the first match.
        for (EventChannel chan : events.getAffectedChannels(MerlinData.class))
        {
            if (chan.containsChange(MerlinData.MESH_CHANGED))
            {
                d_dirty = true;
                break;
            }
        }
        
        for (EventChannel chan : events.getAffectedChannels(IEgressComp.class))
        {
            // if child changes or adds/removes are anything except MerlinData.SELECTION_CHANGED, mark the manager as dirty
            Set<Object> ignore = Sets.fromArrayIHS(MerlinData.SELECTION_CHANGED);  
            // A channel is ignored only when it has no adds, no removes, and selection changes
            // only. For example, toggling a component's selection leaves the flag alone, while
            // adding a component sets it.
            if (chan.getAddedObjs().isEmpty() && chan.getRemovedObjs().isEmpty() && chan.areChangesExclusiveTo(ignore))
                continue;
            
            d_dirty = true;
        }
        
        // Runs after both scans so that several triggering channels cause at most one rebuild.
        update();
    }


    @Override
    public void updateAll()
    {
        d_dirty = true;
        update();
    }


    @Override
    public void removeAll()
    {
        // ignored
    }


    @Override
    public void addDisplays(Collection<? extends Object> merlinObjs)
    {
        // ignored
    }


    @Override
    public void updateDisplays(Collection<? extends Object> objs)
    {
        // ignored
    }


    @Override
    public void removeDisplays(Collection<? extends Object> objs)
    {
        // ignored
    }


    @Override
    public void removeFromScene(Collection<? extends Object> objs)
    {
        // ignored
    }


    @Override
    public void addToScene(Collection<? extends Object> objs)
    {
        // ignored
    }

    
    @Override
    public void setTransform(Matrix4d m)
    {
        // ignored
    }

    public void update()
    {
        // With nothing pending, nothing happens here, even if visibility changed.
        if (!d_dirty)
            return;
        
        // resetData does not clear d_dirty, so a hidden display stays pending and is regenerated
        // when it is shown again.
        if (d_visible)
            regenerateDisplay();
        else
            d_display.resetData();

    }
    
    private void regenerateDisplay()
    {
        d_display.regenerateDisplay(d_data);
        
        // The flag is cleared only after regeneration returns. If regeneration throws, the next
        // update tries again.
        d_dirty = false;
    }


    public Object getSelectionObj()
    {
        return null;
    }
}
