/*
 * Picks a set of exit doors: the shared set chooser is given the floor composite and a filter, and
 * getExits and setExits just pass through to it.
 */
package merlin.gui;

import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;

/**
 * Button that displays a "chooser" dialog for choosing exits
 */
public class ExitChooser extends SetChooser<EgressDoor>
{
   public ExitChooser(final MerlinData data)
   {
      // Only doors whose isExit returns true are offered as choices.
      super(data, Intl.intl("Exits"), Intl.intl("any"), data
         .floors, EgressDoor.class, new Predicate<EgressDoor>()
         {
            public boolean test(EgressDoor object)
            {
               return object.isExit();
            }
         });
   }

   public Set<EgressDoor> getExits()
   {
      return super.getObjs();
   }

   public void setExits(Set<EgressDoor> exits)
   {
      super.setObjs(exits);
   }
}
