/*
 * Shows a manager's records in a list on the left, an editor for the selected record in the
 * center, an optional manager-level editor on top, and action buttons under the list. init wires
 * these parts together: it loads the manager into the RecordList, places the editor panels, turns
 * each action into key bindings and a button, and observes the record editor. Selection changes
 * reach valueChanged, which uses d_edix (the row currently loaded into the editor) to offer saving
 * unsaved edits before loading another row. Commits run between pauseUpdates and resumeUpdates on
 * the MerlinData. init must run before any selection or button handling, because the manager and
 * editors start out null.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * Class for a rather common dialog. On the left there's a list of items,
 * on the right editing area for those items and at the bottom there are
 * usually buttons for Add, Copy, Delete... (depending on the subclass)
 */

public class ManagerDlg<T extends IMerlinObj, MgrT extends ManagerDlg.IManager<T>> extends guiDialog implements ListSelectionListener,
		DlgListener, Observer, ActionListener
{
	private final JFrame d_owner;
	private final guiPanel d_mgrEdPanel;
	private final guiPanel d_actPanel, d_edPanel;
	private final ListCellRenderer d_ren;
	public static final String KEY = "KEY";

	private MgrT d_mgr;
	private ManagerDlg<T, MgrT>.RecordList d_recs;
	private IEditor<T> d_editor;
	private IEditor<MgrT> d_mgrEditor;
	private MerlinData d_md;
	/**
	 * Index of the record currently loaded into d_editor, or -1 when none. It can briefly differ
	 * from the list selection while a save prompt is pending, which is how the old record is found
	 * for saving or reselecting.
	 */
	protected int d_edix;

	protected ManagerDlg(JFrame owner, String name)
	{
		super(owner, name, 11);
		d_owner = owner;
		d_mgr = null;
		d_editor = null;
		d_mgrEditor = null;
		d_md = null;

		d_ren = new ManagedListCellRen();
		d_recs = new RecordList();
		d_recs.addListener(this);
		d_edix = -1;
		addDlgListener(this);

		CloseListener l = new CloseListener();
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Any existing Escape binding is removed first so Escape only reaches the CloseListener.
		getRootPane().unregisterKeyboardAction(ks);
		getRootPane().registerKeyboardAction(l, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Closing the window is routed through the CloseListener instead of d_cancelListener, so
		// the close box and Escape fire the same button code.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		removeWindowListener(d_cancelListener);
		addWindowListener(l);

		// setup the editor panel

		Container dialogPane = getDialogPane();
		dialogPane.setLayout(new BorderLayout());

		d_mgrEdPanel = new guiPanel(new GridBagLayout());
		guiPanel mgrContentPanel = new guiPanel(new GridBagLayout());
		d_edPanel = new guiPanel(new GridBagLayout());

		dialogPane.add(d_mgrEdPanel, BorderLayout.NORTH);
		dialogPane.add(mgrContentPanel, BorderLayout.WEST);
		dialogPane.add(d_edPanel, BorderLayout.CENTER);

		d_actPanel = new guiPanel(new GridBagLayout());
		// The glue sits at row 100 while buttons go in rows 0..n-1, so with fewer than 100 actions
		// it stays below every button and pushes them to the top.
		GridBagUtil.add(d_actPanel, Box.createGlue(), 0, 100, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0);
		GridBagUtil.add(mgrContentPanel, d_recs, 0, 0, 1, 1, 0, 0, 12, 12, 1, 1.0, 1.0);
		GridBagUtil.add(mgrContentPanel, d_actPanel, 0, 1, 1, 1, 0, 0, 0, 12, 1, 1.0, 0.0);
	}
	public MerlinData getMerlinData()
	{
		return d_md;
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// Sets the same status and fires the same button code as CloseListener.close.
		d_status = 16;
		fireButtonPressed(16);
	}

	public RecordList getList()
	{
		return d_recs;
	}

	/**
	 * Returns true when there are no unsaved edits or the user saved or discarded them; No reloads
	 * the editor from the record at d_edix to drop the edits, while Cancel or failed validation
	 * returns false.
	 */
	protected final boolean preSave()
	{
		if (d_editor.isModified())
		{
			switch (showConfirm())
			{
				case JOptionPane.YES_OPTION:
					if (!handleYes())
						return false;
					break;
					
				case JOptionPane.NO_OPTION:
					d_editor.init(getList().getItem(d_edix));
					break;
					
				default:
					return false;
			}
		}

		return true;
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Only the final event of a selection gesture is handled, and reselecting the loaded row
		// does nothing.
		if (e.getValueIsAdjusting())
			return;

		int ix = getList().getSelectedIx();
		if (d_edix == ix)
			return;

		// The size check skips the prompt when d_edix no longer points at a record, for example
		// after a deletion shrank the manager.
		if (-1 < d_edix && d_edix < d_mgr.size() && d_editor.isModified())
		{
			switch (showConfirm())
			{
				case JOptionPane.YES_OPTION:
					if (!handleYes())
					{
						// handleCancel reselects d_edix; the event that causes arrives with ix
						// equal to d_edix and returns at the early exit above, so there is no
						// second prompt.
						handleCancel();
						return;
					}
					break;

				case JOptionPane.NO_OPTION:
					break;

				default:
					handleCancel();
					return;
			}

			// Reached after Yes (saved) or No (edits dropped, because handleNo reinitialises the
			// editor with the new record).
			handleNo(ix);
			d_edix = ix;
		}
		else
		{
			if (ix > -1)
			{
				d_edix = ix;
				handleNo(ix);
			}
			else
			{
				d_edix = ix;
				// With nothing selected the editor is cleared by initialising it with null.
				d_editor.init(null);
			}
		}
	}

	/**
	 * Put validation logic for the entity associated with your editor here. The
	 * default implementation just calls the editor panel's validate method.
	 * 
	 * @param edit The editor
	 * @param showInfoBox Whether or not to display pop up messages
	 * @return True/false denoting whether the entity can be committed (is valid)
	 *         or not
	 */
	protected boolean validateEditor(IEditor<T> edit, boolean showInfoBox, boolean signalOnStatus)
	{
		return edit.getEditorPanel().validateData(showInfoBox, signalOnStatus);
	}

	/**
	 * Saves to the record at d_edix, not to the newly selected row. On failed validation the list
	 * is moved back to that record so the user sees the one with errors.
	 */
	protected boolean handleYes()
	{
		T o = getList().getItem(d_edix);
		if (!validateEditor(d_editor, true, true))
		{
			d_recs.select(d_edix);
			return false;
		}
		commit(o);
		return true;
	}

	/**
	 * Loads row ix, or null for -1, into the editor and makes it the current row; any unsaved
	 * edits are overwritten.
	 */
	protected void handleNo(int ix)
	{
		d_edix = ix;
		T o = null;
		if (d_edix > -1)
			o = getList().getItem(d_edix);
		d_editor.init(o);
	}

	protected void handleCancel()
	{
		d_recs.select(d_edix);
	}

	public int showConfirm()
	{
		T o = getList().getItem(d_edix);
		// showConfirmDialog offers Yes, No and Cancel; closing the prompt returns CLOSED_OPTION,
		// which callers treat like Cancel through their default branch.
		return JOptionPane.showConfirmDialog(this, Intl.intl("Save changes to: ") + d_mgr.describe(o) + Intl.intl("?"));
	}

	// #region overrides

	public void okPressed()
	{
		applyPressed();
	}
	public void resetPressed()
	{}
	public void helpPressed()
	{}
	public void cancelPressed()
	{}
	/**
	 * The dialog is hidden only after the edits are saved or discarded; after a save, handleNo
	 * reloads the same record into the editor.
	 */
	public void closePressed()
	{
		if (d_editor.isModified())
		{
			switch (showConfirm())
			{
				case JOptionPane.YES_OPTION:
					if (handleYes())
					{
						handleNo(d_edix);
						setVisible(false);
					}
					else
					{
						handleCancel();
					}
					break;

				case JOptionPane.NO_OPTION:
					handleNo(d_edix);
					setVisible(false);
					break;

				default:
					handleCancel();
					break;
			}
		}
		else
		{
			setVisible(false);
		}
	}
	/**
	 * The editor writes into the record between pauseUpdates and resumeUpdates on the MerlinData.
	 */
	private void commit(T o)
	{
		d_md.pauseUpdates();
		d_editor.commit(o);
		d_md.resumeUpdates();
	}
	// #endregion overrides

	public void applyPressed()
	{
		// Saves to the selected row rather than d_edix; once valueChanged has run the two are the
		// same. resumeUpdates runs even when neither editor was modified.
		d_md.pauseUpdates();

		if (d_editor.isModified())
		{
			int ix = getList().getSelectedIx();
			T o = getList().getItem(ix);
			d_editor.commit(o);
			// refresh the list so changes to the record show up
			getList().repaint();
		}

		// commit the manager-level editor too

		if (d_mgrEditor != null && d_mgrEditor.isModified())
			d_mgrEditor.commit(d_mgr);

		// Inform this merlin data the data has changed so the GUI can be updated.
		d_md.resumeUpdates();
	}

	@Override
	public boolean validateData(boolean showInfoBox, boolean signalOnStatus)
	{
		// Short-circuits, so the manager editor is validated only when the record editor passes.
		return validateEditor(d_editor, showInfoBox, signalOnStatus) && (d_mgrEditor == null || d_mgrEditor.getEditorPanel().validateData(showInfoBox, signalOnStatus));
	}

	protected void init(MerlinData md, MgrT mgr, IEditor<T> ed, Action[] acts)
	{
		// Same as the full init but without a manager-level editor, so the top panel stays empty.
		init(md, mgr, ed, null, acts);
	}

	protected void init(MerlinData md, MgrT mgr, IEditor<T> ed, IEditor<MgrT> mgrEd, Action[] acts)
	{
		d_md = md;
		// The observer is removed from the previous editor so a re-init does not leave an old
		// editor repainting this list.
		if (d_editor != null)
			d_editor.removeObserver(this);
		d_mgr = mgr;
		d_editor = ed;
		d_mgrEditor = mgrEd;

		d_recs.setModel(d_mgr, d_ren);

		if (d_mgrEditor != null)
			d_mgrEditor.init(d_mgr);

		// Resetting to -1 makes the following select(0) look like a new row, so record 0 loads
		// without a save prompt.
		d_edix = -1;
		if (d_mgr.size() > 0)
			d_recs.select(0); // for bounds checking in getItem...

		d_actPanel.removeAll();
		// For each action, key strokes stored under KEY, KEY1, KEY2 and so on are bound in the
		// list's focused input map to the action, and at the first missing key the action gets a
		// button in row i. Example: DeleteAction has KEY and KEY1, so Delete and Backspace are
		// bound, KEY2 is absent, and one button is added.
		for (int i = 0; i < acts.length; i++)
		{
			Object o;
			int j = 0;
			do
			{
				// actions carry their key strokes under KEY, KEY1, KEY2, ...
				String s = j == 0 ? KEY : KEY + j;
				j++;

				o = acts[i].getValue(s);
				if (o == null)
				{
					JButton btn = new JButton(acts[i]);
					GridBagUtil.add(d_actPanel, btn, 0, i, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0);
					break;
				}
				else
				{
					d_recs.d_list.getActionMap().put("released" + i, acts[i]);
					d_recs.d_list.getInputMap().put((KeyStroke) o, "released" + i);
				}
			}
			while (true);
		}

		d_mgrEdPanel.removeAll();
		if (d_mgrEditor != null)
			GridBagUtil.add(d_mgrEdPanel, d_mgrEditor.getEditorPanel(), 0, 0, 1, 1, 0, 0, 12, 0, 1, 1.0, 1.0,
					GridBagConstraints.NORTHWEST);

		d_edPanel.removeAll();
		GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(), 0, 0, 1, 1, 0, 0, 0, 0, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST);

		// Observing the editor lets update repaint the list, so the renderer can show the loaded
		// row in italics once it is modified.
		d_editor.addObserver(this);
		pack();
	}

	@Override
	public void update(Observable o, Object arg)
	{
		d_recs.repaint();
	}

	/**
	 * Supplies the list contents for updateModelView; subclasses can override it to filter or
	 * reorder the manager's sorted records.
	 */
	protected Collection<? extends T> getModelColl(MgrT mgr)
	{
		return mgr.getSorted();
	}

	// #region classes

	protected class DeleteAction extends guiAction
	{
		public DeleteAction()
		{
			super(Intl.intl("Delete..."));
			// The true flag binds the key on release; Backspace is bound as a second key for the
			// same action.
			putValue(KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
			putValue(KEY + 1, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, true));
		}

		@Override
		public void actionPerformed(ActionEvent evt)
		{
			// The row and record are captured before the operation runs so the UI callback still
			// knows which row was deleted.
			int ix = getList().getSelectedIx();
			T sm = getList().getItem(ix);

			AMerlinOp o = new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData md)
				{
					Delete.uiDelete(MerlinApp.getApp(), getMerlinData(), Arrays.asList(new IMerlinObj[]{sm}));

					md.ui(() -> {
						d_md.beginRead();
						try
						{
							if (d_md.hierarchy.getParent(sm) != null)
							{
								// The object still has a parent, so it wasn't deleted.
								return;
							}
							getList().updateModelView(d_mgr);
							// Clears the modified flag so the deleted record's edits never cause a
							// save prompt.
							d_editor.getEditorPanel().setModified(false);
							// Picks the row above the deleted one, or row 0 when the first row was
							// deleted and records remain. Examples: deleting row 3 selects 2;
							// deleting row 0 with rows left selects 0; deleting the only record
							// gives -1, and valueChanged then clears the editor.
							int bix = (ix - 1) < 0 && d_mgr.size() > 0 ? 0 : ix - 1;
							getList().select(bix);

							// When bix equals ix (row 0 deleted), d_edix already equals the
							// selection, so valueChanged returns early and the record that moved
							// into row 0 must be loaded here.
							if (bix == ix)
								d_editor.init(getList().getItem(bix));
						}
						finally
						{
							d_md.endRead();
						}
					});
				}
			};
			UIHook.run(ManagerDlg.this, "ManagerDlg.DeleteAction.actionPerformed", o, 0);
		}
	}

	private class CloseListener extends java.awt.event.WindowAdapter implements java.awt.event.ActionListener
	{
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			close();
		}

		@Override
		public void windowClosing(WindowEvent e)
		{
			close();
		}

		/**
		 * Escape and the window close box both end here.
		 */
		private void close()
		{
			d_status = 16;
			fireButtonPressed(16);
		}
	}

	private class ManagedListCellRen extends DefaultListCellRenderer
	{
		private Font d_italic;
		private Font d_plain;

		public ManagedListCellRen()
		{
			d_italic = new Font("SansSerif", Font.ITALIC, 11);
			d_plain = new Font("SansSerif", Font.PLAIN, 11);
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			// Rows are labelled with the manager's describe text, not the record's toString.
			Component com = super.getListCellRendererComponent(list, d_mgr.describe((T)value), index, isSelected, cellHasFocus);

			// The row loaded in the editor is drawn in italics while it has unsaved edits; every
			// other row uses the plain font.
			if (index == d_edix && d_editor.isModified())
				com.setFont(d_italic);
			else
				com.setFont(d_plain);

			return com;
		}
	}

	public class RecordList extends guiPanel implements ListSelectionListener
	{
		private final javax.swing.JList<T> d_list;
		private final JScrollPane d_jsp;
		private final java.util.List d_listeners;
		/**
		 * While true, selection events from the JList are not forwarded, so clearing and refilling
		 * the model does not reload the editor.
		 */
		private boolean d_suppressNotify;

		public RecordList()
		{
			super();
			d_list = new JList<T>();
			d_list.addListSelectionListener(this);
			d_list.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

			d_jsp = new JScrollPane(d_list);
			d_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			d_jsp.setPreferredSize(new Dimension(120, 180));

			setLayout(new BorderLayout());
			add(d_jsp, BorderLayout.CENTER);

			d_suppressNotify = false;
			d_listeners = new ArrayList();
		}

		public int getSelectedIx()
		{
			return d_list.getSelectedIndex();
		}
		public T getItem(int ix)
		{
			return d_list.getModel().getElementAt(ix);
		}

		public void select(int ix)
		{
			d_list.setSelectedIndex(ix);
			// Listeners are notified directly as well, so they hear the selection even when the
			// JList fires no event because the index did not change.
			valueChanged();
		}
		public void select(T obj)
		{
			d_list.setSelectedValue(obj, true);
			valueChanged();
		}
		public void setModel(MgrT mgr, ListCellRenderer ren)
		{
			d_list.setCellRenderer(ren);
			d_list.setModel(new DefaultListModel<T>());
			updateModelView(mgr);
		}

		public void updateModelView(MgrT mgr)
		{
			DefaultListModel<T> dlm = (DefaultListModel<T>)d_list.getModel();
			T cur = d_list.getSelectedValue();
			// Selection and scroll position are recorded before the model is rebuilt so both can
			// be restored afterwards.
			int scrollPos = d_jsp.getVerticalScrollBar().getValue();

			// We have to suppress the update calls because the list does a recycle of
			// the data first and then reselects a value *after* we scroll back. So, we
			// need to prevent the editor from recycling and then having the selection
			// move the scroll back to 0.

			d_suppressNotify = true;
			dlm.clear();
			for (T data : getModelColl(mgr))
				dlm.addElement(data);
			d_suppressNotify = false;

			// If an item is added, the scrollPos is beyond the scrollbar resize area
			// So we need to make sure the scrollPos is always min'd with the range of
			// the scroll bars maximum.

			scrollPos = Math.min(scrollPos, d_jsp.getVerticalScrollBar().getMaximum());
			// Clamped because the remembered position can exceed the maximum after the list
			// shrinks.
			d_jsp.getVerticalScrollBar().setValue(scrollPos);

			// always preserve the selection
			if (dlm.contains(cur))
				d_list.setSelectedValue(cur, false);
			else
				d_list.setSelectedIndex(0);
		}

		public void addListener(ListSelectionListener listener)
		{
			d_listeners.add(listener);
		}
		@SuppressWarnings("unused")
		public void removeListener(Object listener)
		{
			d_listeners.remove(listener);
		}

		private void valueChanged()
		{
			int ix = d_list.getSelectedIndex();
			// The event has first and last equal to ix and is marked as not adjusting, so
			// ManagerDlg.valueChanged does not skip it.
			valueChanged(new ListSelectionEvent(this, ix, ix, false));
		}
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			if (d_suppressNotify)
				return;

			Iterator it = d_listeners.iterator();
			while (it.hasNext())
			{
				((ListSelectionListener)it.next()).valueChanged(e);
			}
		}
		public int getNumItems()
		{
			return d_list.getModel().getSize();
		}
	}

	/**
	 * size bounds-checks d_edix, describe labels rows and the save prompt, and getSorted sets the
	 * list order.
	 */
	public interface IManager<T>
	{
		int size();
		String describe(T o);
		Collection<T> getSorted();
	};

	// #endregion classes
}
