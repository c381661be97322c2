/*
 * Edits a standard normal curve with the same four-field layout and checks as the log-normal
 * panel: min, max, average and standard deviation, each a unit-aware field. init fills the fields
 * from a StdNormCurve, and getCurve builds a new StdNormCurve from the field values. validateData
 * runs the base validation, then requires min ≤ avg ≤ max and a non-negative deviation.
 */
package merlin.gui.stat;

import java.awt.Component;
import java.awt.GridBagLayout;

import merlin.Intl;
import merlin.data.stat.ICurve;
import merlin.data.stat.StdNormCurve;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class StdNormPnl extends ACurveParamPnl
{
   public StdNormPnl(int unit)
   {
      super(new GridBagLayout());

      // Initialize controls.
      d_min = new MerlinUDF(0.0, DoubleVR.above(0.0, true), unit);
      d_max = new MerlinUDF(0.0, DoubleVR.above(0.0, true), unit);
      d_avg = new MerlinUDF(0.0, DoubleVR.above(0.0, true), unit);
      d_stdDev = new MerlinUDF(0.0, DoubleVR.above(0.0, true), unit);

      // Arrange components.
      GridBagHelper gbc = new GridBagHelper(this, false);
      gbc.addRow(new Object[] { Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max });
      gbc.addRow(new Object[] { Intl.intl("Avg:"), d_avg, Intl.intl("Std. Dev:"), d_stdDev });
      gbc.finalizeRows();
   }

   @Override
   public Component[] getParamEditors()
   {
      // Returns the fields in display order, the same order used when building the curve.
      return new Component[] { d_min, d_max, d_avg, d_stdDev };
   }

   @Override
   public ICurve getCurve()
   {
      return new StdNormCurve(
         (UnitDouble)d_min.getValue(),
         (UnitDouble)d_max.getValue(),
         (UnitDouble)d_avg.getValue(),
         (UnitDouble)d_stdDev.getValue());
   }

   @Override
   public void init(ICurve curve)
   {
      // The cast throws ClassCastException for any curve that is not a StdNormCurve.
      StdNormCurve c = (StdNormCurve)curve;
      d_min.setValue(c.getMin());
      d_max.setValue(c.getMax());
      d_avg.setValue(c.getAvg());
      d_stdDev.setValue(c.getStdDev());
   }

   @Override
   public boolean validateData(boolean showmsgs, boolean propogate)
   {
      if(!super.validateData(showmsgs, propogate))
         return false;

      // Check min & max
      UnitDouble min = (UnitDouble)d_min.getValue();
      UnitDouble max = (UnitDouble)d_max.getValue();
      if(min.sub(max).getValueNoUnit() > 0.0)
      {
         guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
         return false;
      }

      // Check avg
      UnitDouble avg = (UnitDouble)d_avg.getValue();
      // The average must lie within the range, bounds included: with min 2 and max 8, an average
      // of 9 gives 9 - 8 = 1 > 0 and is rejected.
      if(min.sub(avg).getValueNoUnit() > 0.0 || avg.sub(max).getValueNoUnit() > 0.0)
      {
         guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Avg <= Max"));
         return false;
      }

      // Check std dev
      UnitDouble stdDev = (UnitDouble)d_stdDev.getValue();
      // Only negative values fail; a zero deviation passes.
      if(stdDev.getValueNoUnit() < 0.0)
      {
         guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: StdDev >= 0"));
         return false;
      }

      return true;
   }

   private guiUnitDoubleField d_min;
   private guiUnitDoubleField d_max;
   private guiUnitDoubleField d_avg;
   private guiUnitDoubleField d_stdDev;
}
