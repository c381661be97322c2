package merlin.gui.stat;

import java.awt.Component;
import java.awt.LayoutManager;

import merlin.data.stat.ICurve;

import thunderheadeng.gui.guiPanel;

/**
 * A gui for editing the parameters of various curve distributions.
 */
public abstract class ACurveParamPnl extends guiPanel
{
   public ACurveParamPnl() { }

   public ACurveParamPnl(LayoutManager mgr)
   {
      super(mgr);
   }

   /**
    * Initialize the panel with the specified curve.
    * @param curve the curve
    */
   public abstract void init(ICurve curve);

   /**
    * @return the curve being edited by the panel
    */
   public abstract ICurve getCurve();

   /**
    * @return a list of the components which edit curve parameters
    */
   public abstract Component[] getParamEditors();
}
