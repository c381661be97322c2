/*
 * Combo box model listing three fixed entries, add new, show all and a separator, ahead of the
 * floors. Picking a fixed entry runs its action and leaves the selection unchanged; picking a
 * floor stores it weakly, refreshes that row and by default makes it the active floor. When the
 * data reports an active floor change, update reselects that floor without setting it active
 * again. A one-permit semaphore makes a selection call that arrives while another is running
 * return without effect.
 */
package merlin.gui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;

import merlin.Intl;
import merlin.actions.NewFloor;
import merlin.actions.SetActiveFloor;
import merlin.actions.ShowAllFloors;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

/**
 * Floor data source for a floor combo box.
 */
public class FloorComboModel extends FloorListModel implements ComboBoxModel
{
   /**
    * Held weakly, so getSelectedItem can return null once the floor is no longer referenced
    * elsewhere.
    */
   private WeakReference<Floor> d_selectedFloor;
   private Semaphore            d_lock     = new Semaphore(1);

   public static final Object   NEW_FLOOR_ITEM = Intl.intl("<Add New...>");
   public static final Object   SHOW_ALL_ITEM = Intl.intl("<Show All>"); //$NON-NLS-1$
   public static final Object   SEPARATOR     = new JSeparator(JSeparator.HORIZONTAL);

   public FloorComboModel(MerlinData data)
   {
      super(data);
      updateSelectedFloor();
   }

   /**
    * Returns the contents of the list: the "add new" item, the "show all"
    * item and a separator, followed by the floors.
    * 
    * @param data
    *           merlin data manager.
    * @return the special items followed by the top-level members of
    *         <code>data.floors</code>.
    */
   protected Collection<?> getFloors(MerlinData data)
   {
      Collection<?> coll = super.getFloors(data);
      ArrayList<Object> dest = new ArrayList<Object>(coll.size() + 2);
      dest.add(NEW_FLOOR_ITEM);
      dest.add(SHOW_ALL_ITEM);
      dest.add(SEPARATOR);
      dest.addAll(coll);
      return dest;
   }
   
   /** {@inheritDoc} */
   public Object getSelectedItem()
   {
      return d_selectedFloor.get();
   }

   public void setSelectedItem(Object anItem)
   {
      setSelectedItem(anItem, true);
   }

   public void setSelectedItem(Object anItem, final boolean setActive)
   {
      // Special entries are matched by identity and never become the selection.
      if (anItem == NEW_FLOOR_ITEM)
      {
         NewFloor.UI_HOOK.run(null);
         return;
      }
      else if (anItem == SHOW_ALL_ITEM)
      {
         ShowAllFloors.UI_HOOK.run(null);
         return;
      }
      else if (anItem == SEPARATOR)
      {
         return;
      }
      // A call arriving while another holds the permit returns at once rather than blocking.
      if(!d_lock.tryAcquire())
         return;
      d_selectedFloor = new WeakReference<Floor>((Floor)anItem);

      // fire event if present name is changed ...
      int newIX = indexOf(d_selectedFloor.get());
      fireContentsChanged(this, newIX, newIX);
      // Skipped for updates coming from the data, whose active floor is already this one.
      if (setActive)
         SetActiveFloor.setActiveFloor(null, (Floor)anItem);
      d_lock.release();
   }

   private void updateSelectedFloor()
   {
      setSelectedItem(getData().activeFloor(), false);
   }

   /** {@inheritDoc} */
   @Override
   public void update(Events e)
   {
      super.update(e);
      // Only floor composite channels matter; one active floor change is enough to resync.
      for (EventChannel c : e.getAffectedChannels(FloorComposite.class))
      {
         if (c.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED))
         {
            updateSelectedFloor();
            break;
         }
      }
   }
}
