/*
 * Keeps one AgentDisplay per EgressAgent found deep inside a composite and hands the displays to a
 * shared AgentRenderer instead of the scene, so agents draw as overlays. Geometry, visibility and
 * selection changes are each gathered over a whole collection and sent to the renderer in one
 * batch call, with an integer code telling which kind of change happened. Bounding boxes and
 * picking go through the renderer too, while getAll walks the managed agents itself. The
 * single-object update hooks of the base class are not meant to run here.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * Visual for top-level agents draw as overlays
 * 
 * 
 */
public class AgentDispMgr extends AMerlinDispMgr<EgressAgent, AgentDisplay>
      implements IPickable
{
   /**
    * Shared renderer that does the drawing, bounds and picking for the displays this manager
    * creates.
    */
   private final AgentRenderer d_renderer;

   public AgentDispMgr(MerlinData md, ModelScene dsp,
         AgentRenderer renderer)
   {
      super(md, EgressAgent.class, new DefSceneFinder(dsp));
      d_renderer = renderer;
   }

   /**
    * @param objs
    * @return Bounding box for given agents
    */
   public AABox getBoundingBox(Collection<EgressAgent> objs)
   {
      // Empty input returns a fresh AABox at once, so the renderer is never asked about an empty
      // list.
      if (objs.isEmpty()) return new AABox();
      List<AgentDisplay> disps = new ArrayList(objs.size());
      for (EgressAgent ea : objs)
      {
         // Looks up each agent's existing display; the list keeps the collection's iteration
         // order.
         disps.add(getDisplay(ea));
      }
      return d_renderer.getBoundingBox(disps);
   }

   protected Collection<? extends EgressAgent> getAllObjs(Composite c)
   {
      return c.getDeepMembers(EgressAgent.class);
   }

   /**
    * Add our agent displays to the renderer rather than the scene
    * 
    * @param dsp
    * @param objs
    * @param disps
    */
   protected void addDisplays(ModelScene dsp, Collection<? extends EgressAgent> objs,
         Collection<AgentDisplay> disps)
   {
      // Displays go to the renderer rather than to dsp; updateSelection then pushes their current
      // selection state, since createDisplay sets only visibility.
      d_renderer.addDisplays(disps);
      updateSelection(objs);
   }

   /**
    * Remove our agent displays from the renderer rather than the scene
    * 
    * @param dsp
    * @param disps
    */
   protected void removeDisplays(ModelScene dsp, Collection<AgentDisplay> disps)
   {
      d_renderer.removeDisplays(disps);
   }

   protected AgentDisplay createDisplay(EgressAgent ea, boolean visible,
         boolean selected)
   {
      // The selected flag is not applied here; selection reaches the renderer through
      // updateSelection when displays are added.
      AgentDisplay out =
            new AgentDisplay(ea);
      out.setVisible(visible);
      return out;
   }

   public Object getSelectionObj()
   {
      return null;
   }

   protected List<AgentDisplay> getAgentDisplays(Collection<? extends EgressAgent> objs)
   {
      List<AgentDisplay> disps = new ArrayList<AgentDisplay>(objs.size());
      for (EgressAgent o : objs)
      {
         AgentDisplay disp = getDisplay(o);
         // Should be true, because addDisplay is called first
         assert (disp != null);
         disps.add(disp);
      }
      return disps;
   }

   @Override
   public void updateDisplays(Collection<? extends EgressAgent> toUpdate)
   {
      for (EgressAgent o : toUpdate)
      {
         AgentDisplay disp = getDisplay(o);
         // Each display refreshes from its agent before visibility is re-read; the whole batch
         // then goes to the renderer in one call, followed by a selection refresh.
         disp.update();
         disp.setVisible(isVisible(o));
      }
      // 1: geometry changed
      d_renderer.agentsUpdated(getAgentDisplays(toUpdate), 1);
      updateSelection(toUpdate);
   }

   protected void updateVisibility(Collection<? extends EgressAgent> toUpdate)
   {
      List<AgentDisplay> disps = new ArrayList<AgentDisplay>(toUpdate.size());
      for (EgressAgent o : toUpdate)
      {
         AgentDisplay disp = getDisplay(o);
         assert disp != null;
         disp.setVisible(isVisible(o));
         disps.add(disp);
      }
      // 2: visibility changed
      d_renderer.agentsUpdated(disps, 2);
   }

   protected void updateSelection(Collection<? extends EgressAgent> toUpdate)
   {
      List<AgentDisplay> disps = new ArrayList<AgentDisplay>(toUpdate.size());
      // selMap runs parallel to disps: entry i is the selection of the i-th agent in iteration
      // order, e.g. agents A, B, C with only B selected give disps [A, B, C] and selMap [false,
      // true, false].
      boolean[] selMap = new boolean[toUpdate.size()];
      int i = 0;
      for (EgressAgent o : toUpdate)
      {
         AgentDisplay disp = getDisplay(o);
         assert disp != null;
         disps.add(disp);
         selMap[i++] = isSelected(o);
      }
      d_renderer.updateAgentSelection(disps, selMap);
   }

   /**
    * The per-object hooks below are bypassed; the collection methods above batch displays into one
    * renderer call instead.
    */
   @Override
   protected void updateDisplay(EgressAgent val, AgentDisplay disp)
   {
      assert (false); // Should not be called
   }

   @Override
   protected void updateSelection(EgressAgent val, AgentDisplay disp)
   {
      assert (false); // Should not be called
   }

   @Override
   protected void updateVisibility(EgressAgent val, AgentDisplay disp)
   {
      assert false; // Should not be called
   }

   /**
    * Get tight bounding box of all agent displays
    */
   public AABox getBounds()
   {
      // Covers every display this manager holds, unlike getBoundingBox, which covers only the
      // given agents.
      return d_renderer.getBoundingBox(getDisplays());
   }

   /**
    * @see IPickable
    */
   public void getAll(IBoxCollector collector, IIsectFilter f)
   {
      for (EgressAgent a : getObjs())
      {
         // Collects the agents themselves, not their displays, keeping only those the filter
         // accepts.
         if (f.acceptPickObject(a)) collector.add(a);
      }
   }

   public void pickBox(IBoxCollector collector, IIsectFilter f,
         ConvexHull hull)
   {
      d_renderer.pickBox(collector, f, hull);
   }

   public void pickPoints(IIsectCollector coll, IIsectFilter f,
         Point3d orig, Point3d target, Vector3d targetDist,
         ITest<AABox> boxContains)
   {
      d_renderer.pickPoints(coll, f, orig, target, targetDist, boxContains);
   }
}
