/*
 * Builds the Rotate transform form from three stacked sections (base point, rotation axis and
 * angle), with separators between them and a completion panel at the end. Each section is bound to
 * a RotateManip and passes the same three RotateManip constants to its superclass. updateToProps
 * writes a section's value into the manip, and updateFromProps reads it back into the widgets.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.manip.RotateManip;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;

public class RotatePanel extends ATransformPanel<RotateManip> {
   private final BasePanel d_locPanel = new BasePanel();
   private final AxisPnl d_axisPanel = new AxisPnl();
   private final AnglePanel d_anglePanel = new AnglePanel();

   public RotatePanel(MerlinData data) {
      super(data, Integer.MAX_VALUE);

      // The order of the addSection calls sets the top-to-bottom order of the sections.
      addSeparator();
      addSection(d_locPanel);
      addSeparator();
      addSection(d_axisPanel);
      addSeparator();
      addSection(d_anglePanel);
      addCompletionPanel();
   }

   @Override
   protected String getXformName() {
      return Intl.intl("Rotate");
   }

   /**
    * Edits the point the rotation turns about, using one labelled field per coordinate.
    */
   private class BasePanel extends LocationPanel<RotateManip> {
      public BasePanel() {
         super(Intl.intl("Rotate Base X"), Intl.intl("Rotate Base Y"), Intl.intl("Rotate Base Z"),


         RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);
      }

      @Override
      protected void updateToProps(RotateManip manip) {
         manip.setBase(getValue());
      }

      @Override
      protected void updateFromProps(RotateManip manip) {
         setValue(manip.getBase());
      }
   }

   /**
    * Edits the rotation axis vector; it writes through setRotateAxis but reads back through
    * getAxis.
    */
   private class AxisPnl extends VectorPanel<RotateManip> {
      public AxisPnl() {
         super(Intl.intl("Rotate Axis X"), Intl.intl("Rotate Axis Y"), Intl.intl("Rotate Axis Z"),


         RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);
      }

      @Override
      protected void updateToProps(RotateManip manip) {
         manip.setRotateAxis(getValue());
      }

      @Override
      protected void updateFromProps(RotateManip manip) {
         setValue(manip.getAxis());
      }
   }

   /**
    * A single labelled field that holds the rotation angle.
    */
   private class AnglePanel extends APropEditPanel<RotateManip> {
      private final MerlinUDF d_angleFld = initValueField(new MerlinUDF(7));

      public AnglePanel() {
         super(RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);

         GridBagUtil.add(this, new guiLabel(Intl.intl("Angle:")), 0, 0, 1, 1, 0, 0, 0, 6, 0, 0.0d, 0.0d,
               GridBagConstraints.WEST);

         GridBagUtil.add(this, d_angleFld, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0.0d, 0.0d, GridBagConstraints.WEST);
      }

      @Override
      protected void updateToProps(RotateManip manip) {
         // The field's UnitDouble goes to the manip as-is, with no conversion to a fixed unit.
         manip.setAngle((UnitDouble) d_angleFld.getValue());
      }

      @Override
      protected void updateFromProps(RotateManip manip) {
         d_angleFld.setValue(manip.getAngle());
      }
   }
}
