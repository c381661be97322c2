package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.SortCache;

/**
 * List model for displaying floors.
 */
public class FloorListModel extends AbstractListModel implements IEventObserver
{
   private SortCache<Object> d_floorCache;
   private final MerlinData  d_data;

   public FloorListModel(MerlinData data)
   {
      d_data = data;
      regenFloorCache();
   }
   
   public MerlinData getData()
   {
      return d_data;
   }

   private void regenFloorCache()
   {
      d_floorCache = new SortCache<Object>(getFloors(d_data));
   }

   private SortCache<Object> getFloorCache()
   {
      return d_floorCache;
   }

   /**
    * Returns the collection of contents of the list. Items are of type
    * {@link Floor}.
    * 
    * @param data
    *           merlin data manager.
    * @return the collection of top-level members of <code>data.floors</code>.
    *         No particular order is guaranteed.
    */
   protected Collection<?> getFloors(MerlinData data)
   {
      return data.floors.getMembers(Floor.class);
   }

   /**
    * Returns the given floor at position <code>ix</code> in the list.
    */
   public Object getFloor(int ix)
   {
      return getFloorCache().get(ix);
   }

   /**
    * Returns the given floor at position <code>ix</code> in the list.
    */
   public Object getElementAt(int ix)
   {
      return getFloor(ix);
   }
   
   /**
    * Returns the number of floors in the list.
    */
   public int getSize()
   {
      return getFloorCache().size();
   }

   /**
    * Applies a change to the model.  Calls the appropriate methods to notify
    * the list and take into account any changes to floor names.
    */
   public void update(Events events)
   {
      SortedSet<Integer> ixesRemoved = new TreeSet<Integer>();
      for (EventChannel c : events.getAffectedChannels(Floor.class))
         getIxes(ixesRemoved, c.getRemovedObjs());
      List<int[]> intervalsRemoved = getIntervals(ixesRemoved);
      for (int i = intervalsRemoved.size() - 1; 0 <= i; --i)
      {
         int[] interval = intervalsRemoved.get(i);
         fireIntervalRemoved(this, interval[0], interval[1]);
      }

      for (EventChannel c : events.getAffectedChannels(FloorComposite.class))
      {
         if (c.hasChangedObjs(MerlinData.CHILD_ADDED) 
               || c.hasChangedObjs(MerlinData.CHILD_REMOVED) 
               || c.hasChangedObjs(MerlinData.CHILDREN_CHANGED) )
         {
            regenFloorCache();
            break;
         }
      }

      SortedSet<Integer> ixesAdded = new TreeSet<Integer>();
      SortedSet<Integer> ixesModified = new TreeSet<Integer>();
      for (EventChannel c : events.getAffectedChannels(Floor.class))
      {
         getIxes(ixesAdded, c.getAddedObjs());
         getIxes(ixesModified, c.getChangedObjs());
      }
      List<int[]> intervalsAdded = getIntervals(ixesAdded);
      List<int[]> intervalsModified = getIntervals(ixesModified);
      for (int[] interval : intervalsAdded)
         fireIntervalAdded(this, interval[0], interval[1]);
      for (int[] interval : intervalsModified)
         fireContentsChanged(this, interval[0], interval[1]);
   }

   /**
    * Returns the index of the given object in the list.
    */
   public int indexOf(Object obj)
   {
      return getFloorCache().indexOf(obj);
   }

   private void getIxes(Collection<Integer> dstColl, Collection<? extends Floor> objs)
   {
      SortCache<Object> fc = getFloorCache();
      for (Object obj : objs)
         dstColl.add(fc.indexOf(obj));
   }

   private List<int[]> getIntervals(final SortedSet<Integer> set)
   {
      if (set.isEmpty())
         return Collections.emptyList();
      List<int[]> result = new ArrayList<int[]>();
      Iterator<Integer> iter = set.iterator();
      int start = iter.next();
      int prev = start;
      int current;
      while (iter.hasNext())
      {
         current = iter.next();
         if (current != prev + 1)
         {
            // end of the interval
            result.add(new int[]
            { start, prev });
            start = current;
         }
         prev = current;
      }
      // add the final interval
      result.add(new int[]
      { start, prev });
      return result;
   }
}
