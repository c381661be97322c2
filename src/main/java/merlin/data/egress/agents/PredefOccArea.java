/*
 * Wraps one of a fixed set of enum tokens as an IOccArea, where each token pairs a localized label
 * with a per-occupant floor area. Equality and hashing go by the wrapped token alone, so instances
 * built from the same token are interchangeable. toString shows the area only when it is finite.
 */
package merlin.data.egress.agents;

import merlin.Intl;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/**Pre-defined occupant areas*/
public class PredefOccArea implements IOccArea {
   public static final long serialVersionUID = 1L;

   /**
    * The token must not be null, because hashCode, toString, getName and getArea all dereference
    * it.
    */
   public PredefOccArea(Token t) {
      d_token = t;
   }

   public boolean equals(Object o) {
      // Tokens are enum constants, so comparing them with == is enough.
      return o == this || (o instanceof PredefOccArea) && 
         ((PredefOccArea)o).d_token == d_token;
   }

   public int hashCode() {
      return d_token.hashCode();
   }

   public String toString() {
      // Only EMPTY has an infinite area, so it prints just its label; RESTAURANT, for example,
      // prints its label followed by its 2160 square-inch area per occupant.
      if (d_token.area.isInfinite())
         return getName();
      else
         return String.format(Intl.intl("%s -- %s/occupant"), getName(), getArea().toString());
   }
   public String getName() {
      return d_token.desc;
   }
   public UnitDouble getArea() {
      return d_token.area;
   }

   private final Token d_token;

   /** predefined area tokens */
   public enum Token {
      EMPTY(Intl.intl("Empty"), Double.POSITIVE_INFINITY),
      ASSEMBLY_CONCENTRATED(Intl.intl("Assembly (Concentrated)"), 1008.),
      ASSEMBLY_UNCONCENTRATED(Intl.intl("Assembly (Unconcentrated)"), 2160.),
      BUSINESS_GROSS(Intl.intl("Business (gross)"), 14400.),
      COURTROOMS(Intl.intl("Courtrooms"), 5760.),
      INDUSTRIAL_GROSS(Intl.intl("Industrial (gross)"), 14400.),
      INSTITUTIONAL_INPATIENT(Intl.intl("Institutional (Inpatient)"), 34560.),
      INSTITUTIONAL_OUTPATIENT(Intl.intl("Institutional (OutPatient)"), 14400.),
      INSTITUTIONAL_SLEEPING(Intl.intl("Institutional (Sleeping)"), 17280.),
      LIBRARY_READING_ROOM(Intl.intl("Library (Reading Room)"), 7200.),
      LIBRARY_STACKS(Intl.intl("Library (Stacks)"), 14400.),
      MERCANTILE_GRADE(Intl.intl("Mercantile (grade)"), 4320.),
      MERCANTILE_PUBLIC(Intl.intl("Mercantile (public/other)"), 8640.),
      MERCANTILE_STORAGE(Intl.intl("Mercantile (Storage)"), 43200.),
      PARKING_GARAGE(Intl.intl("Parking Garage"), 28800.),
      RESIDENTIAL(Intl.intl("Residential"), 28800.),
      RESTAURANT(Intl.intl("Restaurant"), 2160.),
      MECHANICAL_STORAGE(Intl.intl("Mechanical/Storage"), 43200.),
      WAITING_SPACES(Intl.intl("Waiting Spaces"), 432.);

      public final String desc;
      public final UnitDouble area; // typically in inch^2

      /**
       * A plain double is taken as square inches by pairing it with NonSI.INCH squared.
       */
      Token(String s, double area) {
         this(s, new UnitDouble(area, NonSI.INCH.pow(2)));
      }
      Token(String s, UnitDouble area) {
         desc = s;
         this.area = area;
      }
   }
}
