/*
 * Modal dialog that holds one ACurveParamPnl in the centre of its pane and passes init and
 * getCurve straight through to it, so the dialog itself keeps no curve state.
 */
package merlin.gui.stat;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;

import merlin.data.stat.ICurve;

import thunderheadeng.gui.guiDialog;

class EditCurveDlg extends guiDialog
{
   public EditCurveDlg(Window parent, String title, ACurveParamPnl content)
   {
      super(parent, title, 9);
      d_panel = content;

      Container c = getDialogPane();
      c.setLayout(new BorderLayout());
      c.add(d_panel, BorderLayout.CENTER);
   }

   public ICurve getCurve()
   {
      return d_panel.getCurve();
   }

   public void init(ICurve curve)
   {
      d_panel.init(curve);
   }
   
   private final ACurveParamPnl d_panel;
}
