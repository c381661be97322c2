/*
 * Edits a uniform curve with two unit-aware fields for min and max. init copies a UniformCurve's
 * bounds into the fields, and getCurve builds a new UniformCurve from them. validateData adds a
 * min ≤ max check after the base validation.
 */
package merlin.gui.stat;

import java.awt.Component;
import java.awt.GridBagLayout;

import merlin.Intl;
import merlin.data.stat.ICurve;
import merlin.data.stat.UniformCurve;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class UniformPnl extends ACurveParamPnl
{
   public UniformPnl(int unit)
   {
      super(new GridBagLayout());

      // Initialize controls.
      d_min = new MerlinUDF(0.0, DoubleVR.above(0.0, true), unit);
      d_max = new MerlinUDF(0.0, DoubleVR.above(0.0, true), unit);

      // Arrange components.
      GridBagHelper gbc = new GridBagHelper(this, false);
      gbc.addRow(new Object[] { Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max });
      gbc.finalizeRows();
   }
   
   @Override
   public Component[] getParamEditors()
   {
      return new Component[] { d_min, d_max };
   }

   @Override
   public ICurve getCurve()
   {
      return new UniformCurve(
         (UnitDouble)d_min.getValue(),
         (UnitDouble)d_max.getValue());
   }

   @Override
   public void init(ICurve curve)
   {
      // Any curve other than a UniformCurve makes this cast throw.
      UniformCurve unicurve = (UniformCurve)curve;
      d_min.setValue(unicurve.getMin());
      d_max.setValue(unicurve.getMax());
   }

   @Override
   public boolean validateData(boolean showmsgs, boolean propogate)
   {
      if(!super.validateData(showmsgs, propogate))
         return false;

      // Min <= Max
      UnitDouble min = (UnitDouble)d_min.getValue();
      UnitDouble max = (UnitDouble)d_max.getValue();
      // Both values are read in min's unit, so they are compared like for like: min 4 and max 4
      // pass, while min 5 and max 4 fail.
      Unit u = min.getUnit();
      if(min.getValue(u) > max.getValue(u))
      {
         // The message helper is reached through EditCurveDlg, which inherits it from guiDialog.
         EditCurveDlg.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
         return false;
      }

      return true;
   }

   public guiUnitDoubleField d_min;
   public guiUnitDoubleField d_max;
}
