/*
 * Shows a three-component vector as labelled X, Y and Z number fields laid out in a two-column
 * grid, and converts between those fields and a Vector3d. Callers read the vector with getValue,
 * which yields null unless the fields validate, and fill it with setValue.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;

public class VectorPanel<T extends MerlinProps> extends APropEditPanel<T> {
   private final guiDoubleField d_x = initValueField(new guiDoubleField());
   private final guiDoubleField d_y = initValueField(new guiDoubleField());
   private final guiDoubleField d_z = initValueField(new guiDoubleField());

   /**
    * The axis labels default to the localized "X", "Y" and "Z"; the remaining arguments go
    * unchanged to the superclass.
    */
   public VectorPanel(Object... args) {
      this(Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), args);
   }

   public VectorPanel(String xName, String yName, String zName, Object... args) {
      super(args);

      // The X and Y rows pass this value to GridBagUtil where the Z row passes 0.
      final int inset = 6;

      GridBagUtil.add(this, new guiLabel(xName + ":"), 0, 0, 1, 1, 0, 0, inset, 6, 0, 0.0d, 0.0d,
            GridBagConstraints.WEST);
      GridBagUtil.add(this, d_x, 1, 0, 1, 1, 0, 0, inset, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);

      GridBagUtil.add(this, new guiLabel(yName + ":"), 0, 1, 1, 1, 0, 0, inset, 6, 0, 0.0d, 0.0d,
            GridBagConstraints.WEST);
      GridBagUtil.add(this, d_y, 1, 1, 1, 1, 0, 0, inset, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);

      GridBagUtil.add(this, new guiLabel(zName + ":"), 0, 2, 1, 1, 0, 0, 0, 6, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      GridBagUtil.add(this, d_z, 1, 2, 1, 1, 0, 0, 0, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
   }

   public Vector3d getValue() {
      // A failed validateData(false, false) gives null rather than a partial vector.
      if (!validateData(false, false))
         return null;

      // Each field value is cast to Double and then unboxed by the Vector3d constructor.
      final Double xVal = (Double) d_x.getValue();
      final Double yVal = (Double) d_y.getValue();
      final Double zVal = (Double) d_z.getValue();

      return new Vector3d(xVal, yVal, zVal);
   }

   public void setValue(Vector3d vector) {
      // Null becomes the unit Z vector (0, 0, 1), so the fields never stay empty after this call.
      if (vector == null)
         vector = new Vector3d(0.0d, 0.0d, 1.0d);

      d_x.setValue(vector.x);
      d_y.setValue(vector.y);
      d_z.setValue(vector.z);
   }
}
