/*
 * Edits a plane stored as the coefficients of ax + by + cz + w = 0, in one of two modes:
 * axis-aligned (an axis plus a distance along it) or custom (all four coefficients typed in). Two
 * radio buttons pick the mode, and LinkStatus.link ties each mode's widgets to its button.
 * setValue loads a Plane3d into the widgets and picks the mode, and getValue rebuilds a Plane3d
 * from whichever mode is selected. A third button that is never laid out shares the button group,
 * so selecting it leaves neither visible mode chosen; this is how "no plane" round-trips as null.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class PlanePanel<T extends MerlinProps> extends APropEditPanel<T> {
   private final guiRadioButton d_aaBtn;
   private final guiRadioButton d_customBtn;
   /**
    * Never added to the layout; selecting it deselects both visible buttons through the shared
    * group, which getValue reads as "no value".
    */
   private final guiRadioButton d_dummyBtn = new guiRadioButton();

   private final guiComboBox<String> d_axisCB;
   private final MerlinUDF d_axisValFld;
   private final MerlinUDF d_x;
   private final MerlinUDF d_y;
   private final MerlinUDF d_z;
   private final MerlinUDF d_w;

   /**
    * getValue compares the combo selection against these exact instances with ==, so the combo box
    * must be filled with these constants rather than fresh Intl.intl results.
    */
   private static final String X = Intl.intl("X");
   private static final String Y = Intl.intl("Y");
   private static final String Z = Intl.intl("Z");

   public PlanePanel(String title, Object... args) {
      this(title, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), Intl.intl("W"), args);
   }

   /**
    * The four names only label the custom coefficient fields; the axis combo always shows the X, Y
    * and Z constants.
    */
   public PlanePanel(String title, String xName, String yName, String zName, String wName, Object... args) {
      super(args);

      d_aaBtn = initButton(new guiRadioButton(Intl.intl("Axis-aligned")));
      d_axisCB = initComboBox(new guiComboBox(new Object[] { X, Y, Z }));
      guiLabel eqLabel = new guiLabel("=");
      d_axisValFld = initValueField(new MerlinUDF(0));

      LinkStatus.link(d_aaBtn, new Component[] { d_axisCB, eqLabel, d_axisValFld });

      d_customBtn = initButton(new guiRadioButton(Intl.intl("Custom")));
      guiLabel xLabel = new guiLabel(xName + ":");
      guiLabel yLabel = new guiLabel(yName + ":");
      guiLabel zLabel = new guiLabel(zName + ":");
      guiLabel wLabel = new guiLabel(wName + ":");
      d_x = initValueField(new MerlinUDF(0));
      d_y = initValueField(new MerlinUDF(0));
      d_z = initValueField(new MerlinUDF(0));
      d_w = initValueField(new MerlinUDF(0));

      LinkStatus.link(d_customBtn, new Component[] { xLabel, d_x, yLabel, d_y, zLabel, d_z, wLabel, d_w });

      // Puts all three buttons in one group, so at most one of them is selected at a time.
      new guiButtonGroup(new AbstractButton[] { d_dummyBtn, d_aaBtn, d_customBtn });

      int inset = 6;

      guiPanel axisPanel = new guiPanel(new GridBagLayout());
      GridBagUtil.add(axisPanel, d_axisCB, 0, 0, 1, 1, 0, 0, 0, inset, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      GridBagUtil.add(axisPanel, eqLabel, 1, 0, 1, 1, 0, 0, 0, inset, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      GridBagUtil.add(axisPanel, d_axisValFld, 2, 0, 1, 1, 0, 0, 0, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);

      guiPanel customPanel = new guiPanel(new GridBagLayout());
      GridBagUtil.add(customPanel, xLabel, 0, 1, 1, 1, 0, 0, 0, inset, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      GridBagUtil.add(customPanel, d_x, 1, 1, 1, 1, 0, 0, 0, inset, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      GridBagUtil.add(customPanel, yLabel, 2, 1, 1, 1, 0, 0, 0, inset, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      GridBagUtil.add(customPanel, d_y, 3, 1, 1, 1, 0, 0, 0, inset, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      GridBagUtil.add(customPanel, zLabel, 4, 1, 1, 1, 0, 0, 0, inset, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      GridBagUtil.add(customPanel, d_z, 5, 1, 1, 1, 0, 0, 0, inset, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      GridBagUtil.add(customPanel, wLabel, 6, 1, 1, 1, 0, 0, 0, inset, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      GridBagUtil.add(customPanel, d_w, 7, 1, 1, 1, 0, 0, 0, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);

      // With a null title, row 0 is left empty and the mode rows still sit at rows 1 and 2.
      int row = 0;

      if (title != null) {
         guiLabel titleLabel = new guiLabel(title);
         GridBagUtil.add(this, titleLabel, 0, row, 2, 1, 0, 0, 0, inset, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      }

      GridBagUtil.add(this, d_aaBtn, 0, ++row, 1, 1, 3, 12, 0, inset, 0, 0.0d, 0.0d,
            GridBagConstraints.WEST);
      GridBagUtil.add(this, axisPanel, 1, row, 1, 1, 3, 0, 0, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);

      GridBagUtil.add(this, d_customBtn, 0, ++row, 1, 1, 3, 12, 0, inset, 0, 0.0d, 0.0d,
            GridBagConstraints.WEST);
      GridBagUtil.add(this, customPanel, 1, row, 1, 1, 3, 0, 0, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
   }

   /**
    * Returns null when the hidden button or no button is selected, or when validation fails. In
    * axis-aligned mode, axis Y with a distance of 2.5 gives Plane3d(0, 1, 0, -2.5), the plane y =
    * 2.5. In custom mode all four fields are converted to LENGTH_UNIT, the normal components
    * included.
    */
   public Plane3d getValue() {
      if (!(d_aaBtn.isSelected() || d_customBtn.isSelected()) || !validateData(false, false))
         return null;

      if (d_aaBtn.isSelected()) {
         // The fourth value is the offset, negated since 0 = ax + by + cz + w gives x = -w for example.
         final double distance = ((UnitDouble) d_axisValFld.getValue()).getValue(Geometry.LENGTH_UNIT);
         final String selectedItem = (String) d_axisCB.getSelectedItem();

         // Any selection other than the X or Y constant falls through to the Z plane.
         if (selectedItem == X)
            return new Plane3d(1.0d, 0.0d, 0.0d, -distance);
         else if (selectedItem == Y)
            return new Plane3d(0.0d, 1.0d, 0.0d, -distance);

         return new Plane3d(0.0d, 0.0d, 1.0d, -distance);
      }

      final double x = ((UnitDouble) d_x.getValue()).getValue(Geometry.LENGTH_UNIT);
      final double y = ((UnitDouble) d_y.getValue()).getValue(Geometry.LENGTH_UNIT);
      final double z = ((UnitDouble) d_z.getValue()).getValue(Geometry.LENGTH_UNIT);
      final double w = ((UnitDouble) d_w.getValue()).getValue(Geometry.LENGTH_UNIT);

      return new Plane3d(x, y, z, w);
   }

   /**
    * True when the first argument is ±1 and the other two are 0, each within 1e-6; callers permute
    * the arguments to test each axis. A normal that is not unit length, such as (2, 0, 0, w), does
    * not match and is shown in custom mode.
    */
   private static boolean isConformingPlane(final double x, final double y, final double z) {
      return theUtil.eq(Math.abs(x), 1.0d, 1e-6d) && theUtil.eq0(y, 1e-6d) && theUtil.eq0(z, 1e-6d);
   }

   public void setValue(final Plane3d plane3d) {
      if (plane3d == null) {
         d_dummyBtn.setSelected(true);
         return;
      }

      // NaN stays only when no axis matched, and that selects custom mode below.
      double offset = Double.NaN;

      if (isConformingPlane(plane3d.x, plane3d.y, plane3d.z)) {
         d_axisCB.setSelectedItem(X);
         // For (1, 0, 0, -3) the offset is 3 (x = 3); for (-1, 0, 0, -3) the plane is -x - 3 = 0,
         // so x = -3 and the offset is w itself. getValue then returns (1, 0, 0, 3), the same
         // plane with its normal flipped.
         offset = (plane3d.x < 0.0d) ? plane3d.w : -plane3d.w;
      } else if (isConformingPlane(plane3d.y, plane3d.x, plane3d.z)) {
         d_axisCB.setSelectedItem(Y);
         offset = (plane3d.y < 0.0d) ? plane3d.w : -plane3d.w;
      } else if (isConformingPlane(plane3d.z, plane3d.x, plane3d.y)) {
         d_axisCB.setSelectedItem(Z);
         offset = (plane3d.z < 0.0d) ? plane3d.w : -plane3d.w;
      }

      if (!Double.isNaN(offset)) {
         d_axisValFld.setValue(new UnitDouble(offset, Geometry.LENGTH_UNIT));
         d_aaBtn.setSelected(true);
      } else
         d_customBtn.setSelected(true);

      // The custom fields are filled even in axis-aligned mode, so switching to Custom shows the
      // loaded coefficients.
      d_x.setValue(new UnitDouble(plane3d.x, Geometry.LENGTH_UNIT));
      d_y.setValue(new UnitDouble(plane3d.y, Geometry.LENGTH_UNIT));
      d_z.setValue(new UnitDouble(plane3d.z, Geometry.LENGTH_UNIT));
      d_w.setValue(new UnitDouble(plane3d.w, Geometry.LENGTH_UNIT));
   }
}
