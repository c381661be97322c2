/*
 * Edits a log-normal curve through four unit-aware fields: min, max, average and standard
 * deviation. init copies a LogNormCurve's values into the fields, and getCurve builds a fresh
 * LogNormCurve from the current field values. validateData checks how the fields relate to each
 * other before a caller relies on getCurve. The constructor lays the fields out in two rows of
 * label and field pairs.
 */
package merlin.gui.stat;

import java.awt.Component;
import java.awt.GridBagLayout;

import merlin.Intl;
import merlin.data.stat.ICurve;
import merlin.data.stat.LogNormCurve;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * LogNormal Panel.
 */
public class LogNormPnl extends ACurveParamPnl
{
   public LogNormPnl(int unit)
   {
      super(new GridBagLayout());

      // Initialize controls.
      d_min = new MerlinUDF(0.0, DoubleVR.above(0.0, true), unit);
      d_max = new MerlinUDF(0.0, DoubleVR.above(0.0, true), unit);
      d_avg = new MerlinUDF(0.0, DoubleVR.above(0.0, true), unit);
      d_stdev = new MerlinUDF(0.0, DoubleVR.above(0.0, true), unit);

      // Arrange components.
      GridBagHelper curveGBC = new GridBagHelper(this, false);
      curveGBC.addRow(new Object[] { Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max });
      curveGBC.addRow(new Object[] { Intl.intl("Avg:"), d_avg, Intl.intl("Std. Dev:"), d_stdev });
      curveGBC.finalizeRows();
   }

   @Override
   public void init(ICurve custcurve)
   {
      // The cast assumes the caller passes a LogNormCurve; any other ICurve type throws
      // ClassCastException.
      LogNormCurve curve = (LogNormCurve)custcurve;
      d_min.setValue(curve.getMin());
      d_max.setValue(curve.getMax());
      d_avg.setValue(curve.getAvg());
      d_stdev.setValue(curve.getStDev());
   }

   @Override
   public ICurve getCurve()
   {
      return new LogNormCurve(
         (UnitDouble)d_min.getValue(),
         (UnitDouble)d_max.getValue(),
         (UnitDouble)d_avg.getValue(),
         (UnitDouble)d_stdev.getValue());
   }

   @Override
   public Component[] getParamEditors()
   {
      return new Component[] { d_min, d_max, d_avg, d_stdev };
   }

   @Override
   public boolean validateData(boolean showmsgs, boolean propogate)
   {
      // The base check runs first, and the cross-field rules are tested only if it passes; each
      // rule stops at the first failure and shows a message.
      if(!super.validateData(showmsgs, propogate))
         return false;

      // Check Min & Max
      UnitDouble min = (UnitDouble)d_min.getValue();
      UnitDouble max = (UnitDouble)d_max.getValue();
      // Subtracting keeps both values in matching units before the comparison: for min 5 and max 3
      // the difference is 2, which is rejected, while equal values pass.
      if(min.sub(max).getValueNoUnit() > 0.0)
      {
         guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
         return false;
      }

      // Check Avg
      UnitDouble avg = (UnitDouble)d_avg.getValue();
      if(min.sub(avg).getValueNoUnit() > 0.0 || avg.sub(max).getValueNoUnit() > 0.0)
      {
         guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Avg <= Max"));
         return false;
      }

      // Check Std Dev
      UnitDouble stdev = (UnitDouble)d_stdev.getValue();
      // Zero is allowed; only a negative deviation fails.
      if(stdev.getValueNoUnit() < 0.0)
      {
         guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: StdDev >= 0"));
         return false;
      }

      return true;
   }

   private MerlinUDF d_min;
   private MerlinUDF d_max;
   private MerlinUDF d_avg;
   private MerlinUDF d_stdev;
}
