/*
 * Shows an error dialog that can be resized, with a multi-line message area of preferred size 480
 * by 180 above a separator; setMsg replaces the default internal-error text.
 */
package merlin.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;

import merlin.Intl;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiSeparator;

public class ActionErrorDialog extends guiDialog
{
   private MultiLineLabel d_labMsg;

   public ActionErrorDialog(JFrame frame)
   {
      super(frame, Intl.intl("Pathfinder Error"), 1);
      setResizable(true);

      Container root = getDialogPane();
      root.setLayout(new GridBagLayout());
      String msg = Intl.intl("Pathfinder has encountered an internal error.");
      d_labMsg = new MultiLineLabel(msg);
      d_labMsg.setPreferredSize(new Dimension(480, 180));
      GridBagUtil.add(root, d_labMsg, 0, 0, 1, 1, 0, 0, 12, 0, 3, 0, 1);
      // The HORIZONTAL fill stretches the separator across the full width of the dialog, in the
      // row below the message.
      GridBagUtil.add(root, new guiSeparator(), 0, 1, 1, 1, 0, 0, 0, 0,
         GridBagConstraints.HORIZONTAL, 1, 0);
   }

   public void setMsg(String msg)
   {
      d_labMsg.setText(msg);
   }
}
