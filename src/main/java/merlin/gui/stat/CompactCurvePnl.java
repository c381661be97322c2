/*
 * Shows a curve as one hyperlink line inside a list and opens a modal editor when the link is
 * clicked. Clicking calls editCurve, which loads the current curve into a VerboseCurvePnl inside a
 * guiDialog. When that dialog returns 1, the edited curve is fed back through init. init stores
 * the curve, redraws the link text, marks the panel modified and fires an event, so a first load
 * and each accepted edit follow the same path. A null curve stands for mixed curves and is shown
 * as a placeholder.
 */
package merlin.gui.stat;

import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import merlin.Intl;
import merlin.data.stat.ICurve;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;

/**
 * An in-list view of a curve with a link for launching an edit dialog.
 */
public class CompactCurvePnl extends ACurvePnl
{

   public CompactCurvePnl(final String name, int unit)
   {
      super(unit, new BorderLayout());
      d_name = name;
      d_editor = guiUtil.newHTMLLabel();
      // Reacts only to ACTIVATED events, so hovering over the link does nothing, and it ignores
      // clicks while the label is disabled.
      d_editor.addHyperlinkListener(
         new HyperlinkListener()
         {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent evt)
            {
               if(evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED
                  && d_editor.isEnabled())
                  editCurve();
            }
         });

      GridBagHelper gbc = new GridBagHelper(this, false);
      gbc.addRow(new Object[] { d_editor });
      gbc.finalizeRows();
   }

   @Override
   public void setModified(boolean modified)
   {
      d_modified = modified;
      super.setModified(modified);
   }

   @Override
   public boolean isModified()
   {
      return d_modified || super.isModified();
   }

   /**
    * Opens the modal editor on the current curve; if the dialog returns anything other than 1, the
    * stored curve and the modified flag stay as they were.
    */
   private void editCurve()
   {
      final VerboseCurvePnl pnl = new VerboseCurvePnl(getUnit(), true);
      guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_name, 9);
      GridBagHelper gbc = new GridBagHelper(dlg.getDialogPane());
      gbc.addRow(new Object[] {pnl});
      gbc.finalizeRows();

      pnl.init(d_curve);
      if(dlg.doModal() == 1)
         init(pnl.getCurve());
   }

   /**
    * Initialize the panel with the specified curve.
    * @param curve the curve to edit or null for mixed curves
    */
   @Override
   public void init(ICurve curve)
   {
      d_curve = curve;

      FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
      String text = format(curve);
      // Long descriptions are cut by guiUtil.shorten using the label's own font metrics and a
      // limit of 100; the full text goes into the tooltip below only when the two strings differ.
      String fixed = guiUtil.shorten(text, 100, fm);
      
      StringBuffer buf = new StringBuffer();
      buf.append("<html>");
      // The whole text sits inside one anchor, so the entire line acts as the edit link; the
      // listener never reads the href value.
      buf.append("<a href=\"blank\">");
      buf.append(fixed);
      buf.append("</a>");
      buf.append("</html>");
      String html = buf.toString();

      d_editor.setText(html);
      if(!text.equals(fixed))
         d_editor.setToolTipText(text);
      else
         d_editor.setToolTipText(null);

      // The panel is marked modified before the event fires, so listeners that call isModified see
      // true.
      setModified(true);
      revalidate();
      fireEvt();
   }

   /**
    * @return the internal curve, null for mixed curves
    */
   @Override
   public ICurve getCurve()
   {
      return d_curve;
   }

   // Shows a placeholder for mixed (null) curves
   protected static String format(ICurve curve)
   {
      if(curve == null)
         return Intl.intl("[mixed]");
      else
         return ACurvePnl.format(curve);
   }

   private static class EditCurveDlg extends guiDialog
   {
      public EditCurveDlg(Window owner, String title, int hsbMode)
      {
         super(owner, title, 9);
      }
   }

   private final String d_name;
   private final JEditorPane d_editor;
   private boolean d_modified = false;
   private ICurve d_curve;
}
