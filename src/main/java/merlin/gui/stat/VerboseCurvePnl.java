/*
 * Shows a combo box of curve types beside a CardLayout of matching parameter editors, and turns
 * the selection and its editor back into an ICurve. init stores the given curve, selects its type
 * with action listeners detached, and calls initParams, which converts the stored curve to the
 * selected type and loads that editor. getCurve builds the result from whichever editor matches
 * the current selection. Without inline editors, the uniform, normal and log-normal cards share a
 * read-only summary field and an Edit button that opens a modal dialog around the type's panel.
 * Choosing one of those types in the combo box opens the same dialog.
 */
package merlin.gui.stat;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.CurveUtil;
import merlin.data.stat.ICurve;
import merlin.data.stat.LogNormCurve;
import merlin.data.stat.StdNormCurve;
import merlin.data.stat.UniformCurve;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

public class VerboseCurvePnl extends ACurvePnl implements
      ItemListener
{
   /**
    * Not among OPTS, so it can never be chosen; it names the first card added, which CardLayout
    * shows until a type is selected.
    */
   private static final String TYPE_MIXED = Intl.intl("[mixed]");
   private static final String TYPE_CONSTANT = Intl.intl("Constant");
   private static final String TYPE_UNIFORM = Intl.intl("Uniform");
   private static final String TYPE_STDNORM = Intl.intl("Std Normal");
   private static final String TYPE_LOGNORM = Intl.intl("Log Normal");
   private static final String[] OPTS = {
         TYPE_CONSTANT,
         TYPE_UNIFORM,
         TYPE_STDNORM,
         TYPE_LOGNORM };

   private final CardLayout d_cards;
   private final guiComboBox<String> d_cbType = new guiComboBox<>(OPTS);
   private final guiPanel d_editorPanel;
   private final guiTextField d_fldText;
   /**
    * Selection recorded by init and restored when the edit dialog is cancelled.
    */
   private String d_lastOpt;

   private final MerlinUDF d_fldConst;

   private final StdNormPnl d_stdNormPnl;
   private final UniformPnl d_uniformPnl;
   private final LogNormPnl d_logNormPnl;

   /**
    * Null until init runs, which makes initParams do nothing.
    */
   private ICurve d_curve;

   public VerboseCurvePnl(final int precision,
         boolean inlineEditors)
   {
      super(precision, new GridBagLayout());
      d_cbType.addItemListener(this);
      // Clearing the selection can fire itemStateChanged. initParams then returns at once because
      // d_curve is still null, so it never reaches the editor fields, which are not assigned yet.
      d_cbType.setSelectedItem(null);

      d_cards = new CardLayout();
      d_editorPanel = new guiPanel(d_cards);

      // Create type-specific editor panels
      d_fldConst = new MerlinUDF(precision);
      d_stdNormPnl = new StdNormPnl(precision);
      d_uniformPnl = new UniformPnl(precision);
      d_logNormPnl = new LogNormPnl(precision);

      guiPanel p0, p1, p2, p3, p4;

      p1 = new guiPanel(new GridBagLayout());
      {
         GridBagHelper h = new GridBagHelper(p1, false);
         h.addRow(new Object[]{d_fldConst});
         h.finalizeRows();
      }

      if (!inlineEditors) {
         d_fldText = new guiTextField();
         d_fldText.setEditable(false);

         {
            final Dimension def = d_fldText.getPreferredSize();
            // Widens the summary field to 2.5 times its default preferred width, keeping the
            // default height.
            double width = def.width * 2.5;
            d_fldText.setPreferredSize(new Dimension((int) width, def.height));
         }

         final JButton editButton = new JButton(Intl.intl("Edit..."));

         {
            final SeparateParamWindowAction a =
                  new SeparateParamWindowAction();
            editButton.addActionListener(a);
            // On the combo box as well, so picking a distribution type opens its dialog straight
            // away.
            d_cbType.addActionListener(a);
         }

         // One panel serves all three non-constant cards; the type-specific panels are only shown
         // inside the dialog.
         p2 = p3 = p4 = new guiPanel(new GridBagLayout());
         GridBagUtil.add(p2, d_fldText, 0, 0, 1, 1,
               0, 0, 0, 12,
               0, 0, 0, GridBagConstraints.WEST);
         GridBagUtil.add(p2, editButton, 1, 0, 1, 1,
               0, 0, 0, 0, 0, 1, 1, GridBagConstraints.WEST);
      }
      else {
         // A null field marks inline mode, and initParams then skips writing the summary text.
         d_fldText = null;
         p2 = d_uniformPnl;
         p3 = d_stdNormPnl;
         p4 = d_logNormPnl;
      }

      d_editorPanel.add(p0 = new guiPanel(), TYPE_MIXED);
      d_editorPanel.add(p1, TYPE_CONSTANT);
      d_editorPanel.add(p2, TYPE_UNIFORM);
      d_editorPanel.add(p3, TYPE_STDNORM);
      d_editorPanel.add(p4, TYPE_LOGNORM);
      d_cards.addLayoutComponent(p0, TYPE_MIXED);
      d_cards.addLayoutComponent(p1, TYPE_CONSTANT);
      d_cards.addLayoutComponent(p2, TYPE_UNIFORM);
      d_cards.addLayoutComponent(p3, TYPE_STDNORM);
      d_cards.addLayoutComponent(p4, TYPE_LOGNORM);

      d_fldConst.addFocusListener(
         new FocusAdapter()
         {
            @Override
            public void focusLost(FocusEvent e)
            {
               // Ignores temporary focus loss, such as switching windows, and only notifies when
               // focus truly moves away.
               if (!e.isTemporary()) {
                  fireEvt();
               }
            }
         });

      {
         final GridBagHelper h = new GridBagHelper(this, false);
         h.addRow(new Object[]{d_cbType, d_editorPanel, new int[]{1, 2}});
         h.finalizeRows();
      }
   }

   @Override
   public void itemStateChanged(ItemEvent e)
   {
      // Only SELECTED switches cards. initParams runs on every event, so a type change calls it
      // twice: once for the deselect and once for the select.
      if (e.getStateChange() == ItemEvent.SELECTED) {
         d_cards.show(d_editorPanel, (String) d_cbType.getSelectedItem());
      }

      initParams();
   }

   @Override
   public void init(ICurve curve)
   {
      this.d_curve = curve;

      // Suspend action listeners while selecting the curve type
      final ActionListener[] listeners = d_cbType.getActionListeners();
      for (ActionListener l : listeners) {
         d_cbType.removeActionListener(l);
      }

      if (curve instanceof ConstantCurve) {
         d_cbType.setSelectedItem(TYPE_CONSTANT);
      }
      else if (curve instanceof UniformCurve) {
         d_cbType.setSelectedItem(TYPE_UNIFORM);
      }
      else if (curve instanceof StdNormCurve) {
         d_cbType.setSelectedItem(TYPE_STDNORM);
      }
      else if (curve instanceof LogNormCurve) {
         d_cbType.setSelectedItem(TYPE_LOGNORM);
      }
      else {
         // An unrecognised curve type clears the selection, and getCurve then returns null.
         d_cbType.setSelectedItem(null);
      }

      d_lastOpt = (String) d_cbType.getSelectedItem();

      for (ActionListener l : listeners) {
         d_cbType.addActionListener(l);
      }

      initParams();
      setModified(true);
      fireEvt();
   }

   private void initParams()
   {
      if (d_curve == null) {
         return;
      }

      final String t = (String) d_cbType.getSelectedItem();
      // Identity comparison works because every selectable item is one of the OPTS constants.
      if (t == TYPE_CONSTANT) {
         // A constant editor takes the maximum of the converted curve.
         d_fldConst.setValue(CurveUtil.
            toConstantCurve(d_curve).getMax());
      }
      else if (t == TYPE_UNIFORM) {
         d_uniformPnl.init(CurveUtil.toUniformCurve(d_curve));
      }
      else if (t == TYPE_STDNORM) {
         d_stdNormPnl.init(CurveUtil.toStdNormCurve(d_curve));
      }
      else if (t == TYPE_LOGNORM) {
         d_logNormPnl.init(CurveUtil.toLogNormCurve(d_curve));
      }

      if (d_fldText != null) {
         // Summarises the stored curve, not values edited since init.
         d_fldText.setText(format(d_curve));
      }
   }

   @Override
   public ICurve getCurve()
   {
      final String t = (String) d_cbType.getSelectedItem();
      if (t == TYPE_CONSTANT) {
         return new ConstantCurve((UnitDouble) d_fldConst.getValue());
      }
      else if (t == TYPE_UNIFORM) {
         return d_uniformPnl.getCurve();
      }
      else if (t == TYPE_STDNORM) {
         return d_stdNormPnl.getCurve();
      }
      else if (t == TYPE_LOGNORM) {
         return d_logNormPnl.getCurve();
      }
      else {
         return null;
      }
   }

   private class SeparateParamWindowAction implements ActionListener
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         // Deferred so the dialog opens after the current combo-box event has finished.
         EventQueue.invokeLater(
            new Runnable()
            {
               @Override
               public void run()
               {
                  final Window owner = SwingUtilities.getWindowAncestor(
                        VerboseCurvePnl.this);
                  final String t = (String)
                     d_cbType.getSelectedItem();
                  final EditCurveDlg dlg;

                  if (t == TYPE_UNIFORM) {
                     dlg = new EditCurveDlg(owner,
                           Intl.intl("Uniform Distribution"), d_uniformPnl);
                  }
                  else if (t == TYPE_STDNORM) {
                     dlg = new EditCurveDlg(owner,
                           Intl.intl("Standard Normal Distribution"), d_stdNormPnl);
                  }
                  else if (t == TYPE_LOGNORM) {
                     dlg = new EditCurveDlg(owner,
                           Intl.intl("Log Normal Distribution"), d_logNormPnl);
                  }
                  else {
                     // A constant or empty selection has no dialog; its editor sits directly on
                     // the card.
                     return;
                  }

                  // Detached while the dialog is open, so that restoring d_lastOpt on cancel does
                  // not reopen the dialog.
                  d_cbType.removeActionListener(SeparateParamWindowAction.this);
                  // A result of 1 passes the dialog's curve through init, which reselects its type
                  // and notifies listeners. Any other result reverts the combo box to the type
                  // that was selected before.
                  if (dlg.doModal() == 1) {
                     init(dlg.getCurve());
                  }
                  else {
                     d_cbType.setSelectedItem(d_lastOpt);
                     initParams();
                  }
                  d_cbType.addActionListener(SeparateParamWindowAction.this);
               }
            });
      }
   }
}
