/*
 * Provides two menu actions, Enable and Disable, that set the ENABLED property on every selected
 * composite element in one undoable write. Each instance observes data events and recomputes its
 * availability when the selection, ENABLED values, or the set of elements changes.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * Utility action to enable/disable selected objects
 */
public class EnableAction extends AMerlinOp implements IEventObserver
{
   //--------------
   // STATIC data
   //--------------

   public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), Intl.intl("Enable"));
   public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false), Intl.intl("Disable"));

   //---------------
   // INSTANCE data
   //---------------

   private final boolean  d_enable;

   //------------------

   public EnableAction(boolean enable)
   {
      d_enable = enable;

      // Registers for data events and then computes the initial enabled state, so the menu item is
      // correct before any event arrives.
      MerlinApp.getApp().getData().getEvents().addObserver(this);
      updateEnabled();
   }

   public void update(Events evts)
   {
      IEventRecord er = evts.getEvents(ICompElement.class);
      // Only selection or ENABLED changes, or added or removed elements, trigger a recalculation;
      // any other event leaves the current state as it is.
      if (er.hasChangedObjs(MerlinData.SELECTION_CHANGED, MerlinData.ENABLED) ||
            er.hasRemovedObjs() || er.hasAddedObjs())
      {
         updateEnabled();
      }
   }

   private void updateEnabled()
   {
      MerlinData md = MerlinApp.getApp().getData();

      Set<ICompElement> commonAncestors = md.selection.getSelected(ICompElement.class);

      // If ENABLED is not among the selection's property types, both actions are disabled.
      if (!Composite.getPropTypes(2, commonAncestors)
            .contains(MerlinData.ENABLED))
         setEnabled(false);             // info not available in selection

      else
      {
         // Setup enabled state based on 'enabled' props of
         // selected comp elements

         Object o = Composite.getProperty(MerlinData.ENABLED, commonAncestors);
         // When the common value is not a Boolean, both actions stay enabled. Otherwise Enable is
         // offered only when the value is false and Disable only when it is true; for example, a
         // selection that is all enabled offers only Disable.
         if (d_enable)
            setEnabled((!(o instanceof Boolean)) || (!((Boolean)o).booleanValue()));
         else
            setEnabled((!(o instanceof Boolean)) || ((Boolean)o).booleanValue());
      }
   }

   @Override
   public void run(MerlinApp app, MerlinData md)
   {
      md.beginWrite();
      try
      {
         Undo.begin(d_enable ? Intl.intl("Enable") : Intl.intl("Disable"));
         // The selection is read inside the write lock and the undo group, so the elements changed
         // are the ones recorded for undo.
         Set<ICompElement> commonAncestors = md.selection.getSelected(ICompElement.class);

         CompElementActions.setProperty(MerlinData.ENABLED, commonAncestors, d_enable); 
         Undo.end(md);
      }
      finally
      {
         md.endWrite();
      }
   }
}
