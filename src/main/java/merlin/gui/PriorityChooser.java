/*
 * Shows an ordered choice of objects of one class, found anywhere below a composite root, as a
 * clickable HTML label, and lets the user reorder them in a modal table dialog. The available
 * objects are the root's deep members of that class that pass the filter, sorted by the sorter.
 * They are recomputed when either of these changes and whenever a data event affects the class,
 * and the chosen list is then pruned to what is still available. A null chosen list is shown as
 * mixed and an empty one as the empty description.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;

/**
 * Chooses an ordered (prioritized) list of <tt>IMerlinObj</tt>s.
 *
 * @param <T>
 */
public class PriorityChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver
{
    private final MerlinData d_data;
    /**
     * Set by a completed edit or setModified; setPriority clears it, so lists loaded from outside
     * do not count as changes.
     */
    private boolean d_modified = false;
    private final JEditorPane d_editor;
    private final String d_desc;
    private final String d_emptyDesc;
    private final Composite<? extends ICompElement> d_root;
    private final Class<T> d_clazz;
    
    private Predicate<T> d_filter;
    private Comparator<T> d_sorter;
    
    /** Available objects. */
    private List<T> d_availObjs;
    /** Chosen objects. */
    private List<T> d_objs;
    
    
    /**
     * Constructor.
     * @param data the Merlin data set.
     * @param desc description to be used in dialogs.
     * @param emptyDesc description of an empty selection.
     * @param root The end of the tree, see {@link Composite#getDeepMembers(Class)}.
     * @param clazz The class to search for, see {@link Composite#getDeepMembers(Class...)}. 
     */
    public PriorityChooser(MerlinData data, String desc, String emptyDesc, 
            Composite<? extends ICompElement> root, Class<T> clazz, Predicate<T> filter)
    {
        d_data = data;
        d_desc = desc;
        d_emptyDesc = emptyDesc;
        d_root = root;
        d_clazz = clazz;
        d_sorter = ObjSorter.INSTANCE;
        // An immutable empty list; updateAvailable copies and prunes only non-empty lists, so this
        // one is never modified.
        d_objs = Collections.emptyList();
        d_filter = filter != null ? filter : Filters.acceptAll(clazz);
        
        d_editor = guiUtil.newHTMLLabel();
        d_editor.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate(HyperlinkEvent e)
            {
                // Opens the dialog only on a click, and not while the label is disabled.
                if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED && d_editor.isEnabled())
                    edit();
            }
        });
        
        GridBagHelper hlpr = new GridBagHelper(this);
        hlpr.addRow(new Object[]{d_editor, 1.0});
        hlpr.finalizeRows();
        
        // The first updateAvailable fills d_availObjs, which updateDesc and edit read, so it has
        // to run here.
        d_data.getEvents().addObserver(this);
        updateAvailable();
    }
    
    public void setSorter(Comparator<T> sorter)
    {
        d_sorter = sorter;
        updateAvailable();
    }
    
    /**
     * Puts the chosen objects first, in their order, then every other available object, so the
     * dialog always holds all available objects and whatever order is confirmed becomes the whole
     * chosen list. With A, B and C available and only B chosen, the dialog starts as B, A, C;
     * moving C to the top gives the priority C, B, A.
     */
    private void edit()
    {
        List<T> avail = new ArrayList<>(d_availObjs.size());
        if(d_objs != null)
            avail.addAll(d_objs);  // chosen ones first, in their current order
        for(T n : d_availObjs)
        {
            if(d_objs == null || !d_objs.contains(n))
                avail.add(n);  // append available but not chosen
        }
        
        Window wnd = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
        EditDlg<T> dlg = new EditDlg<>(wnd, d_desc, d_root, d_clazz, d_sorter, avail);
        // Any dialog result other than 1 discards the edit.
        if(dlg.doModal() != 1)
            return;
        
        List<T> nodes = dlg.get();
        // An unchanged order leaves the chosen list and the modified flag alone.
        if(nodes.equals(avail))
            return;  // no changes 
        
        // setPriority clears the modified flag, so it is set afterwards; the change is then
        // reported through getComm().
        setPriority(nodes); 
        d_modified = true;
        getComm().touch(this);
    }

    public void update(Events events)
    {
        if(events.isAffected(d_clazz))
            updateAvailable();
    }
    
    public void updateAvailable()
    {
        d_availObjs = getAllAvailableObjs();
        if(d_objs != null && !d_objs.isEmpty())
        {
            // Copied first because d_objs may be the list handed to setPriority; retainAll then
            // drops chosen objects that are no longer available and keeps the order of the rest.
            d_objs = new ArrayList<>(d_objs);  // make copy before modifying
            d_objs.retainAll(d_availObjs);  // remove anything that is not available anymore
        }
        updateDesc();
    }
    
    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
        super.setModified(modified);
    }
    
    public boolean isModified()
    {
        return d_modified;
    }
    
    public void setFilter(Predicate<T> filter)
    {
        if(filter == null)
            filter = Filters.acceptAll();
        // Compared by reference, so a different but equivalent predicate still triggers a
        // recompute.
        if(d_filter == filter)
            return;  // no change
        
        d_filter = filter;
        updateAvailable();
    }
    
    /**
     * Keeps each deep member of the class that the filter accepts, then sorts by name ignoring
     * case unless setSorter installed another comparator.
     */
    private List<T> getAllAvailableObjs() 
    {
        List<T> avail = new ArrayList<>();
        for(T t : d_root.getDeepMembers(d_clazz))
        {
            if(d_filter.test(t))
                avail.add(t);
        }
        Collections.sort(avail, d_sorter);
        return avail;
    }
    
    /**
     * Stores the given list itself, null meaning mixed, then rebuilds the label and clears the
     * modified flag.
     */
    public void setPriority(List<T> nodes)
    {
        d_objs = nodes;
        updateDesc();
        d_modified = false;
    }
    
    public List<T> getPriority()
    {
        return d_objs;
    }
    
    /**
     * Joins the chosen names with semicolons and shortens the text with guiUtil.shorten at a limit
     * of 100 for the label's font; if that changed the text, the full text becomes the tooltip.
     * The link markup is added only when something is available, so with nothing to choose the
     * label cannot open the dialog.
     */
    protected void updateDesc()
    {
        String desc = null;

        if(d_objs == null)
            desc = Intl.intl("[mixed]");
        else if(d_objs.isEmpty())
            desc = "[" + d_emptyDesc + "]";
        else
        {
            desc = "";
            for(T n : d_objs)
            {
                if(!desc.isEmpty())
                    desc += "; ";
                desc += MerlinUtil.getName(n);
            }
        }

        String shortDesc = guiUtil.shorten(desc, 100, d_editor.getFontMetrics(d_editor.getFont()));
        boolean truncated = !shortDesc.equals(desc);

        if(!d_availObjs.isEmpty())
            shortDesc = "<html><a href=\"blank\">" + shortDesc + "</a></html>";
        d_editor.setText(shortDesc);

        if(truncated)
            d_editor.setToolTipText(desc);
        else
            d_editor.setToolTipText(null);
    }

    // ======================================================================================
    // static nested classes
    // ======================================================================================
    private static class EditDlg<T extends IMerlinObj> extends guiDialog
    {
        private Composite<? extends ICompElement> d_root;
        private final guiTable d_table;
        
        /**
         * The table has one row per entry of avail and keeps that count; the sort and move actions
         * read the rows with get and write them back with set.
         */
        public EditDlg(Window owner, String desc, Composite<? extends ICompElement> root, Class<T> clazz, 
            final Comparator<T> sorter, final List<T> avail)
        {
            super(owner, desc, 9);
            setResizable(true);
            
            d_root = root;
            
            JButton upBtn = new JButton(Intl.intl("Move Up"));
            upBtn.addActionListener(new PriorityButtonListener(-1));
            JButton downBtn = new JButton(Intl.intl("Move Down"));
            downBtn.addActionListener(new PriorityButtonListener(+1));
            JButton sortBtn = new JButton(Intl.intl("Sort top-down"));
            sortBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    List<T> nodes = get();
                    Collections.sort(nodes, sorter);
                    set(nodes);
                }
            });
            
            guiDefaultTableModel model = new guiDefaultTableModel(avail.size(), 1, false, avail.size(), false, 1);
            model.setColumnClass(clazz);
            d_table = new guiTable(model, 16);
            d_table.getColumnModel().getColumn(0).setHeaderValue(desc);
            
            d_table.setDefaultRenderer(clazz, new DefaultTableCellRenderer()
            {
                public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus, int row, int col)
                {
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                    // Shows each object by its MerlinUtil name.
                    setText(MerlinUtil.getName((IMerlinObj) value));
                    return this;
                }
            });
            d_table.setColumnEditable(0, false);
            
            JScrollPane scp = new JScrollPane(d_table);
            
            GridBagHelper helper = new GridBagHelper(getDialogPane());
            helper.addFilledRow(scp);
            helper.addRow(new Object[]{upBtn, GridBagHelper.Anchor.CENTER, downBtn, GridBagHelper.Anchor.CENTER});
            helper.addRow(new Object[]{sortBtn, 0, GridBagHelper.Anchor.CENTER});
            helper.finalizeRows();
            
            set(avail);

            d_table.autoSizeColumns();
            // Keeps the computed width but fixes the preferred height at 200.
            scp.setPreferredSize(new Dimension(scp.getPreferredSize().width, 200));

            d_table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    updateButtonStates(upBtn, downBtn);
                }
            });
            updateButtonStates(upBtn, downBtn);
        }
        
        /**
         * The move listener reads the first and last selected index, so both buttons need at least
         * one selected row.
         */
        private void updateButtonStates(JButton upBtn, JButton downBtn)
        {
            boolean enable = d_table.getSelectedRowCount() > 0;
            upBtn.setEnabled(enable);
            downBtn.setEnabled(enable);
        }

        /**
         * Writes the list into rows 0 to size-1, so it needs as many entries as the table has
         * rows.
         */
        public void set(List<T> nodes)
        {
            guiDefaultTableModel model = ((guiDefaultTableModel) d_table.getModel());
            for(int i = 0; i < nodes.size(); ++i)
                model.setValueAt(nodes.get(i), i, 0);
        }
        
        public List<T> get()
        {
            List<T> valuesCopy = new ArrayList<>(d_table.getModel().getRowCount());
            for(int i = 0; i < d_table.getModel().getRowCount(); ++i)
                valuesCopy.add((T) d_table.getModel().getValueAt(i, 0));
            return valuesCopy;
        }
        
        private class PriorityButtonListener implements ActionListener 
        {
            private final int d_dir;
            
            public PriorityButtonListener(int dir)  {d_dir = dir;}
            
            public void actionPerformed(ActionEvent e)
            {
                List<T> nodes = EditDlg.this.get();
                int[] inds = d_table.getSelectedRows();
                Arrays.sort(inds);
                // Target index of the first moved row once the selected rows are taken out and
                // reinserted as one block. Up puts it one above the topmost selected row; down
                // makes the block end one below the bottommost one. With five rows and rows 1 and
                // 3 selected, down gives 3 - 2 + 2 = 3.
                int move = (d_dir == -1) ? (inds[0] - 1) : (inds[inds.length - 1] - inds.length + 2);
                
                // Clamped to 0..size-count so the block fits; in the example the limit 5 - 2 = 3
                // keeps 3, and a, b, c, d, e becomes a, c, e, b, d.
                if(move < 0)
                    move = 0;
                else if(move >= (nodes.size() - inds.length))
                    move = nodes.size() - inds.length;
                
                List<T> toMove = new ArrayList<>(inds.length);
                for(int i : inds)
                    toMove.add(nodes.get(i));
                
                // removeAll drops every element equal to a selected one, so the length is kept
                // only while entries are distinct, as edit builds them.
                nodes.removeAll(toMove);
                nodes.addAll(move, toMove);
                
                set(nodes);
                // Reselects the moved block, rows 3 and 4 in the example, so repeated clicks keep
                // moving the same rows.
                d_table.setRowSelectionInterval(move, move + toMove.size() - 1);
            }
        }
    }
        
    private static class ObjSorter<T extends IMerlinObj> implements Comparator<T>
    {
        /**
         * A shared raw-typed instance, used as the default sorter.
         */
        public static final ObjSorter INSTANCE = new ObjSorter();
        public int compare(T o1, T o2)
        {
            return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
        }
    }
}//end PriorityChooser
