/*
 * Offers the project's floors sorted by ascending working Z. When a display name for null is
 * given, an empty entry is placed at the front of the list under that name.
 */
package merlin.gui;

import java.util.Comparator;
import java.util.List;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

public class BasicFloorComboBox extends MerlinComboBox<Floor>
{
   private final boolean d_includeNull;

   public BasicFloorComboBox(MerlinData data)
   { this(data, null); }

   public BasicFloorComboBox(MerlinData data, String nullComboName)
   {
      super(data, Floor.class);
      setNullName(nullComboName);
      d_includeNull = nullComboName != null;
      // Floors are ordered by their working Z values, lowest first, through compareTo.
      setSorter(new Comparator<Floor>() {
         public int compare(final Floor obj1, final Floor obj2)
         { return obj1.getWorkingZ().compareTo(obj2.getWorkingZ()); }
      });
   }

   @Override
   protected List<Floor> getItems(MerlinData data)
   {
      List<Floor> items = super.getItems(data);
      // The null entry goes at index 0 of the list returned by the superclass, ahead of every
      // floor.
      if (d_includeNull)
         items.add(0, null);
      return items;
   }
}
