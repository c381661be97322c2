package merlin.gui.stat;

import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.data.stat.LogNormCurve;
import merlin.data.stat.StdNormCurve;
import merlin.data.stat.UniformCurve;
import merlin.gui.guiUtil;

import thunderheadeng.gui.guiPanel;

/**
 * The base class for panels used to edit a curve, such as
 * {@link CompactCurvePnl}.
 */
abstract public class ACurvePnl extends guiPanel
{
   public interface Listener
   {
      public void curveChanged();
   }

   /**
    * @param unit the unit type of the curve
    * @param mgr the layout manager for the panel
    */
   public ACurvePnl(int unit, LayoutManager mgr)
   {
      super(mgr);
      d_unit = unit;
      d_listeners = new ArrayList<Listener>();
   }

   /**
    * Initialize the panel with the specified curve.
    * @param curve
    */
   public abstract void init(ICurve curve);

   /**
    * @return the curve contained within the panel. 
    */
   public abstract ICurve getCurve();

   /**
    * @param listener a listener to receive events when the curve changes
    */
   public void addListener(Listener listener)
   {
      d_listeners.add(listener);
   }
   
   /**
    * @param listener a listener previously added via {@link #addListener}
    */
   public void removeListener(Listener listener)
   {
      d_listeners.remove(listener);
   }

   /**
    * @return the unit type of the curve
    */
   protected int getUnit()
   {
      return d_unit;
   }

   /**
    * Notify the listeners that the curve value was changed.
    */
   protected void fireEvt()
   {
      for(Listener listener: d_listeners)
         listener.curveChanged();
   }

   /**
    * @return string representation of curve
    */
   protected static String format(ICurve curve)
   {
      if(curve instanceof StdNormCurve)
      {
         StdNormCurve c = (StdNormCurve)curve;
         return String.format(
            "u=%s s=%s [%s, %s]",
            guiUtil.format(c.getAvg()), guiUtil.format(c.getStdDev()),
            guiUtil.format(c.getMin()), guiUtil.format(c.getMax()));
      }
      else if(curve instanceof UniformCurve)
      {
         UniformCurve c = (UniformCurve)curve;
         return String.format(
            "[%s, %s]",
            guiUtil.format(c.getMin()), guiUtil.format(c.getMax()));
      }
      else if(curve instanceof ConstantCurve)
      {
         ConstantCurve c = (ConstantCurve)curve;
         return guiUtil.format(c.getMax());
      }
      else if(curve instanceof LogNormCurve)
      {
         LogNormCurve c = (LogNormCurve)curve;
         return String.format(
            "u=%s s=%s [%s, %s]",
            guiUtil.format(c.getAvg()), guiUtil.format(c.getStDev()),
            guiUtil.format(c.getMin()), guiUtil.format(c.getMax()));
      }
      else
         return "";
   }

   private int d_unit;
   private List<Listener> d_listeners;
}
