package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.DisplayFilter;
import merlin.data.MerlinData;
import merlin.mv.displays.scenefinders.ISceneFinder;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Abstract implementation of displayers
 * 
 * 
 */
public abstract class AMerlinDispMgr<MerlinT, DispT extends IMerlinDisplay>
      implements IMerlinDispMgr<MerlinT>
{
   private final MerlinData d_md;
   private final Class<MerlinT> d_type;
   private final ISceneFinder<MerlinT> d_sceneFinder;

   private Map<MerlinT, DispT> d_dispMap = new LinkedIdentityHashMap();

   public AMerlinDispMgr(MerlinData md, Class<MerlinT> type,
         ISceneFinder<MerlinT> sceneFinder)
   {
      d_md = md;
      d_sceneFinder = sceneFinder;
      d_type = type;
   }

   /**
    * @return the MerlinData we are tracking
    */
   public MerlinData getData()
   {
      return d_md;
   }

   /**
    * Type we are tracking
    * 
    * 
    */
   public Class<MerlinT> getType()
   {
      return d_type;
   }

   /**
    * @return Create a new shape onto which to attach obj
    */
   protected abstract DispT createDisplay(MerlinT obj, boolean isVisible,
         boolean isSelected);

   public Predicate<MerlinT> getFilter()
   {
      ModelScene[] scenes = d_sceneFinder.getPossibleScenes();
      Predicate[] preds = new Predicate[scenes.length];
      for (int i = 0; i < scenes.length; i++)
      {
         preds[i] = d_sceneFinder.getFilter(scenes[i]);
      }
      return Filters.or(preds);
   }

   /**
    * Get IDisplayable for all given displays, including any child displays.
    * Default implementation is one-to-one
    * 
    * @param disps
    */
   protected List<IDisplayable> getDisplays(Collection<DispT> disps)
   {
      List<IDisplayable> out = new ArrayList<IDisplayable>(disps.size());
      for (IMerlinDisplay d : disps)
      {
         out.addAll(Arrays.asList(d.getDisplayObjs()));
      }
      return out;
   }

   /**
    * Actually add the display objects to the given scene. Default version
    * adds their displayables to the scene
    * 
    * @param dsp
    * @param objs
    *           The objects corresponding positionally to disps
    * @param disps
    */
   protected void addDisplays(ModelScene dsp, Collection<? extends MerlinT> objs,
         Collection<DispT> disps)
   {
      dsp.addObjects(getDisplays(disps));
   }

   /**
    * Actually remove the display objects from the given scene. Default version
    * removes their displayables from the scene. Additional "for-each-disp"
    * stuff should be removed by caller.
    * 
    * @param dsp
    * @param disps
    */
   protected void removeDisplays(ModelScene dsp, Collection<DispT> disps)
   {
      dsp.removeObjects(getDisplays(disps));
   }

   /**
    * Update everything
    * 
    */
   public void updateAll()
   {
      updateDisplays(getObjs());
   }

   public DispT getDisplay(MerlinT val)
   {
      return d_dispMap.get(val);
   }

   public Collection<DispT> getDisplays()
   {
      return d_dispMap.values();
   }

   public Collection<MerlinT> getObjs()
   {
      return d_dispMap.keySet();
   }

   @SuppressWarnings("unchecked")
   public void update(Events cl)
   {
      for (EventChannel ecl : (Set<EventChannel>) (Set)
           cl.getAffectedChannels(getType()))
      {
         Collection<MerlinT> added = ecl.getAddedObjs();
         Collection<MerlinT> removed = ecl.getRemovedObjs();
         addDisplays(added);
         removeDisplays(removed);
         updateDisplays(ecl);
      }
      // Visibility filtering changed?
      if (updateVis(cl))
      {
         updateVisibility(getObjs());
      }
   }

   private boolean updateVis(Events cl)
   {
      for (EventChannel ecl :
           (Set<EventChannel>) (Set) cl.getAffectedChannels(DisplayFilter.class))
      {
         for (Object val : ecl.getChanges())
         {
            if (val instanceof Class &&
                ((Class)val).isAssignableFrom(getType()))
            {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Add displays for all given objects
    * 
    * @param toAdd
    */
   public void addDisplays(Collection<? extends MerlinT> toAdd)
   {
      if (toAdd.isEmpty())
      {
         return;
      }

      ModelScene[] scenes = d_sceneFinder.getPossibleScenes();

      for (ModelScene sobj : scenes)
      {
         Collection<? extends MerlinT> filtered =
               theUtil.filter(toAdd, getType(), d_sceneFinder.getFilter(sobj));
         List<DispT> disps = new ArrayList<DispT>(filtered.size());
         for (MerlinT val : filtered)
         {
            assert !d_dispMap.containsKey(val);
            DispT disp = createDisplay(val, isVisible(val), isSelected(val));
            d_dispMap.put(val, disp);
            disps.add(disp);
         }
         addDisplays(sobj, filtered, disps);
      }
   }

   /**
    * Remove displays for all given objects
    * 
    * @param toRemove
    */
   public void removeDisplays(Collection<? extends MerlinT> toRemove)
   {
      if (toRemove.isEmpty()) return;

      List<DispT> disps = new ArrayList<DispT>(toRemove.size());
      for (MerlinT val : toRemove)
      {
         DispT disp = d_dispMap.remove(val);
         assert (disp != null);
         disps.add(disp);
      }

      for (ModelScene sobj : d_sceneFinder.getPossibleScenes())
      {
         removeDisplays(sobj, disps);
      }
   }

   /**
    * Dispatch the channel's visibility, selection and other changes; objects
    * with other changes get a full update only
    * 
    * @param cl
    */
   protected void updateDisplays(EventChannel<? extends MerlinT> cl)
   {
      Set<? extends MerlinT> visbObjs =
            cl.getChangedObjs(MerlinData.VISIBILITY);
      Set<? extends MerlinT> selectObjs =
            cl.getChangedObjs(MerlinData.SELECTION_CHANGED);

      Set<? extends MerlinT> nonChanged =
         cl.getChangedNotOfType(MerlinData.SELECTION_CHANGED,
                                MerlinData.VISIBILITY);
      if (!nonChanged.isEmpty())
      {
         visbObjs = new LinkedIdentityHashSet(visbObjs);
         visbObjs.removeAll(nonChanged);
         selectObjs = new LinkedIdentityHashSet(selectObjs);
         selectObjs.removeAll(nonChanged);
      }

      updateVisibility(visbObjs);
      updateSelection(selectObjs);
      updateDisplays(nonChanged);
   }

   /**
    * Update displays for the given objects
    * 
    * @param toUpdate
    */
   public void updateDisplays(Collection<? extends MerlinT> toUpdate)
   {
      for (MerlinT val : toUpdate)
      {
         DispT disp = getDisplay(val);
         if (disp != null)
         {
            updateDisplay(val, disp);
         }
      }
   }

   /**
    * Update data shown by display. Default implmentation calls disp.update(),
    * updateSelection, and updateVisiblity.
    * 
    * @param val
    * @param disp
    */
   protected void updateDisplay(MerlinT val, DispT disp)
   {
      disp.update();
      updateSelection(val, disp);
      updateVisibility(val, disp);
   }

   protected void updateVisibility(Collection<? extends MerlinT> toUpdate)
   {
      for (MerlinT val : toUpdate)
      {
         DispT disp = getDisplay(val);
         if (disp != null)
         {
            updateVisibility(val, disp);
         }
      }
   }

   /**
    * May be overridden to do nothing
    * 
    * @param val
    * @param disp
    */
   protected void updateVisibility(MerlinT val, DispT disp)
   {
      disp.setVisible(isVisible(val));
   }

   protected boolean isVisible(MerlinT val)
   {
      return d_md.isVisible(val);
   }

   protected void updateSelection(Collection<? extends MerlinT> toUpdate)
   {
      for (MerlinT val : toUpdate)
      {
         DispT disp = getDisplay(val);
         if (disp != null)
         {
            updateSelection(val, disp);
         }
      }
   }

   protected void updateSelection(MerlinT val, DispT disp)
   {
      disp.setSelected(isSelected(val));
   }

   protected boolean isSelected(MerlinT val)
   {
      return d_md.selection.isSelected(val);
   }

   /**
    * Remove all displays we manage
    * 
    * 
    */
   public void removeAll()
   {
      ModelScene[] scenes = d_sceneFinder.getPossibleScenes();
      for (ModelScene dsp : scenes)
      {
         dsp.removeAllObjects();
      }
      d_dispMap.clear();
   }

   /**
    * @param sobj
    * @param objs
    * @return Existing displays of the given objects that belong in the scene
    */
   protected List<DispT> getDisplays(ModelScene sobj,
         Collection<? extends MerlinT> objs)
   {
      Collection<? extends MerlinT> filtered = theUtil.filter(objs, getType(),
            d_sceneFinder.getFilter(sobj));
      List<DispT> out = new ArrayList<DispT>(filtered.size());
      for (MerlinT val : filtered)
      {
         DispT fd = d_dispMap.get(val);
         if (fd != null) out.add(fd);
      }
      return out;
   }

   public void removeFromScene(Collection<? extends MerlinT> toRemove)
   {
      for (ModelScene sobj : d_sceneFinder.getPossibleScenes())
      {
         removeDisplays(sobj, getDisplays(sobj, toRemove));
      }
   }

   public void addToScene(Collection<? extends MerlinT> toAdd)
   {
      for (ModelScene sobj : d_sceneFinder.getPossibleScenes())
      {
         addDisplays(sobj, toAdd, getDisplays(sobj, toAdd));
      }
   }

   public void setTransform(Matrix4d transform)
   {
      for (ModelScene s : d_sceneFinder.getPossibleScenes())
      {
         s.setTransform(transform);
      }
   }
}
