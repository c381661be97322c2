/*
 * Finds model elements whose names contain the typed text and selects them one by one or all at
 * once. Both buttons call perform, which inside a UIHook operation refreshes the query and result
 * count, then advances the shared iterator or selects every result. Results and iterator persist
 * between clicks, so the query reruns only after an edit or when the last search found nothing.
 * Recent queries sit in a static history shared by all dialog instances.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * A dialog for searching.
 */
public class FindDlg extends guiDialog
{
   private enum ActionAfterQuery
   {
      FINDNEXT, SELECTALL
   };

   /**
    * Newest query first, capped at five entries; static, so every open or later dialog starts from
    * the same list.
    */
   private static Deque<String> QUERY_HISTORY = new ArrayDeque<String>();

   /**
    * Empty until the first search; an empty value also forces the next click to run a new query.
    */
   private Collection<ICompElement> d_results = Collections.emptyList();

   /**
    * Cursor for Find/Next; replaced whenever a query runs or the end of the results is reached.
    */
   private Iterator<ICompElement>   d_iterator = d_results.iterator();

   public FindDlg(Window owner, final MerlinData md)
   {
      super(owner, Intl.intl("Find"), 16);

      final guiComboBox<String> fldFind = new guiComboBox<String>();
      Dimension size = fldFind.getPreferredSize();
      fldFind.setPreferredSize(new Dimension(230, size.height));
      fldFind.setEditable(true);

      fldFind.setItems(QUERY_HISTORY);
      fldFind.getEditor().selectAll();

      fldFind.requestFocusInWindow();

      guiPanel pnlInfo = new guiPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      // The placeholder only measures a width for the panel to keep, reserving room for status
      // messages; the label is then cleared.
      final guiLabel labInfo = new guiLabel("MMMMMMMMMMMMMMMMMMMM");
      pnlInfo.setPreferredSize(labInfo.getPreferredSize());
      pnlInfo.add(labInfo);
      labInfo.setText("");

      JButton btnFindNext = new JButton(Intl.intl("Find/Next")); //$NON-NLS-1$
      btnFindNext.addActionListener(new ActionListener()
      {

         public void actionPerformed(ActionEvent e)
         {
            perform(md, fldFind, labInfo, ActionAfterQuery.FINDNEXT);
         }
      });

      JButton btnSelectAll = new JButton(Intl.intl("Select All")); //$NON-NLS-1$
      btnSelectAll.addActionListener(new ActionListener()
      {

         public void actionPerformed(ActionEvent e)
         {
            perform(md, fldFind, labInfo, ActionAfterQuery.SELECTALL);
         }
      });

      GridBagHelper gbh = new GridBagHelper(getDialogPane());
      gbh.addRow(new Object[]
                            {
                    Intl.intl("Find:"), //$NON-NLS-1$
                    fldFind
                   });
      guiPanel pnlButtons = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      pnlButtons.add(btnFindNext);
      pnlButtons.add(Box.createHorizontalStrut(12));
      pnlButtons.add(btnSelectAll);
      gbh.addRow(new Object[]
                            {
         pnlButtons, 0, GridBagHelper.Anchor.RIGHT
      });
      gbh.addRow(new Object[]
                            {
         pnlInfo, 0
      });
      getRootPane().setDefaultButton(btnFindNext);
   }

   public void perform(final MerlinData md, final guiComboBox<String> fldFind, final guiLabel labInfo, final ActionAfterQuery action)
   {
      UIHook.run(this, "Find", new AMerlinOp()
      {
         public void run(MerlinApp app, MerlinData data)
         {
            updateQueryAndWrapSearch(data, fldFind, labInfo);
            if (action == ActionAfterQuery.FINDNEXT)
               FindDlg.selectNext(data, d_iterator);
            else if (action == ActionAfterQuery.SELECTALL)
               FindDlg.selectAll(data, d_results);
         }
      },
         0);
   }

   private void updateQueryAndWrapSearch(MerlinData md, guiComboBox<String> fldFind, guiLabel labInfo)
   {
      labInfo.setText("");
      // Running the query only on an edit or when results are empty is what lets repeated clicks
      // step through the same results instead of restarting.
      if (fldFind.isModified() || d_results.isEmpty())
      {
         String queryString = (String) fldFind.getSelectedItem();
         // An empty combo box yields null, treated as an empty query, which find turns into an
         // empty result.
         if (null == queryString)
            queryString = ""; //$NON-NLS-1$
         String sanitized = sanitizeString(queryString);

         labInfo.setText(Intl.intl("Searching for \"" + sanitized + "\""));
         // The untrimmed text is what is matched; only the history and the status text use the
         // trimmed form.
         performQuery(md, fldFind, queryString);
         fldFind.setModified(false);
      }

      String co = String.format(Intl.intl("%d Results"), d_results.size());
      // For exactly one match the plural word is swapped, so "1 Results" becomes "1 Result".
      if (d_results.size() == 1)
         co = co.replace("Results", "Result"); //$NON-NLS-1$ //$NON-NLS-2$
      labInfo.setText(co);

      // Wrap happens before selecting: with three results, the fourth Find/Next finds the iterator
      // spent, restarts it and selects the first result again.
      if (!d_results.isEmpty() && !d_iterator.hasNext())
      {
         d_iterator = d_results.iterator(); // "wrap" to beginning of array
         labInfo.setText(Intl.intl("Search Wrapped"));
      }
   }

   private static String sanitizeString(String queryString)
   {
      queryString = queryString.trim();
      return queryString;
   }

   private void performQuery(MerlinData md, guiComboBox<String> fldFind, final String queryString)
   {
      d_results = find(md, queryString);
      d_iterator = d_results.iterator();
      addToQueryHistory(md, fldFind, queryString);
   }

   private static void addToQueryHistory(MerlinData md, guiComboBox<String> fldFind, final String queryString)
   {
      // Blank queries are never recorded; a repeated query is added again at the front rather than
      // moved.
      if (null == queryString || queryString.trim().isEmpty())
         return;
      String sanitized = sanitizeString(queryString);
      QUERY_HISTORY.addFirst(sanitized);
      while (5 < QUERY_HISTORY.size())
         QUERY_HISTORY.removeLast();

      fldFind.setItems(QUERY_HISTORY);
   }

   private static void selectNext(MerlinData md, Iterator<ICompElement> iterator)
   {
      // Nothing to select when the results are empty or the iterator is spent.
      if (!iterator.hasNext())
         return;
      // Selection changes under the data write lock, released in finally.
      md.beginWrite();
      try
      {
         md.selection.set(iterator.next());
      }
      finally
      {
         md.endWrite();
      }
      // Tree reveal runs after the lock is released, deferred to the event thread.
      showSelectionInTree();
   }

   private static void selectAll(MerlinData md, Collection<ICompElement> results)
   {
      md.beginWrite();
      try
      {
         md.selection.set(results);
      }
      finally
      {
         md.endWrite();
      }
      showSelectionInTree();
   }

   public static Collection<ICompElement> find(MerlinData md, final String queryString)
   {
      if (queryString.trim().isEmpty())
         return Collections.emptySet();
      // Results keep the order of the searches below, so Find/Next visits scene geometry first and
      // floors last.
      Collection<ICompElement> results = new ArrayDeque<ICompElement>();
      results.addAll(find(queryString, md.sceneGeom));
      results.addAll(find(queryString, md.profiles));
      results.addAll(find(queryString, md.behaviors));
      results.addAll(find(queryString, md.agents));
      results.addAll(find(queryString, md.elevators));
      results.addAll(find(queryString, md.floors));
      return results;
   }

   public static Collection<ICompElement> find(final String queryString,
            Composite<? extends ICompElement> startComp)
   {
      Collection<ICompElement> result = new ArrayDeque<ICompElement>();
      // Walks every nested member and keeps those whose name contains the query, ignoring case via
      // toLowerCase in the default locale.
      for (ICompElement co : startComp.getDeepMembers())
         if (co.getName().toLowerCase().contains(queryString.toLowerCase()))
            result.add(co);
      return result;
   }

   private static void showSelectionInTree()
   {
      EventQueue.invokeLater(new Runnable()
      {
         public void run()
         {
            MerlinApp app = MerlinApp.getApp();
            if (app != null)
               app.getTreeView().showCurrentSelection();
         }
      });
   }
}
