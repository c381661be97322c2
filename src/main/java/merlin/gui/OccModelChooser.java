/*
 * Dialog showing one toggle button per 3D model name, with preview images loaded on a background
 * thread when it is shown. The selection is read straight from the button states. In SINGLE mode
 * the buttons join a ButtonGroup so at most one is pressed, while MULTIPLE mode lets any set be
 * toggled and shows a Clear All button. The selector panel's preferred size is recomputed from the
 * window width on each resize, so the flow layout wraps into a grid inside a scroll pane. OK is
 * refused while no model is selected.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.FilteredImageSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import merlin.Intl;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class OccModelChooser extends guiDialog implements ComponentListener {
	
	public enum SelectionMode {
		SINGLE, MULTIPLE
	}

	/**
	 * Toggle button with its name under the icon; it shows the default image until loadImages
	 * gives it per-model icons.
	 */
	private static class ModelImageButton extends JToggleButton {
		public ModelImageButton(String name) {
			super(name, new ImageIcon(MerlinUtil.DEFAULT_OCCMODEL_IMAGE));
			setVerticalTextPosition(JButton.BOTTOM);
			setHorizontalTextPosition(JButton.CENTER);
			Insets m = getMargin();
			// The top margin is copied from the left margin.
			m.top = m.left;
			setMargin(m);
		}

		public void setIcons(Icon on, Icon off) {
			// The unselected state shows the off icon and the selected state the on icon, so a
			// pressed button shows the full-colour preview.
			setIcon(off);
			setSelectedIcon(on);
		}
	}
	
	/**
	 * Null until the constructor sets MULTIPLE, so that first call passes the change check and
	 * sets up the label and the Clear All visibility.
	 */
	private SelectionMode d_selMode = null;
	private final ButtonGroup d_btnGroup = new ButtonGroup();
	private guiPanel d_selectorPanel;
	private JButton d_btnClearAll;
	private guiLabel d_info;
	/**
	 * Preferred size of the first button, used as the cell size for every button when sizing the
	 * grid.
	 */
	private Dimension d_szBtn;
	private int d_vgap, d_hgap;
	private Map<String, ModelImageButton> d_buttonMap;
	private boolean d_loaded;

	
	public OccModelChooser(Window w, Collection<String> occModels) {
		super(w, Intl.intl("3D Model"), 9);
		init(occModels);
		setSelectionMode(SelectionMode.MULTIPLE);
	}

	public void setSelectionMode(SelectionMode selReq) {
		if (d_selMode != selReq) {
			d_selMode = selReq;
			if (d_selMode == SelectionMode.SINGLE) {
				// The selection is trimmed to its first model, in map order, before the buttons
				// join the group, so they join with at most one of them selected.
				Collection<String> sel = getSelectedModels();
				if (sel.size() > 1) {
					selectModels(Collections.singleton(sel.iterator().next()), false);
				}
			}
			
			String instr = d_selMode == SelectionMode.SINGLE
					? Intl.intl("Select the 3D model for this profile.") 
					: Intl.intl("Click to enable or disable 3D models for this profile.");
			d_info.setText(instr);
			d_btnClearAll.setVisible(d_selMode == SelectionMode.MULTIPLE);
			
			for (ModelImageButton b : d_buttonMap.values()) {
				if (d_selMode == SelectionMode.SINGLE) {
					d_btnGroup.add(b);
				} else {
					d_btnGroup.remove(b);
				}
			}
		}
	}

	public SelectionMode getSelectionMode() {
		return d_selMode;
	}
	
	private void init(Collection<String> occModels) {
		setResizable(true);
		
		d_loaded = false;
		d_szBtn = null;
		d_hgap = 6;
		d_vgap = 4;
		d_buttonMap = new LinkedHashMap<String, ModelImageButton>();
		d_selectorPanel = new guiPanel(new FlowLayout(FlowLayout.LEFT, d_hgap, d_vgap));
		
		for (String occModelName : occModels) {
			ModelImageButton btn = new ModelImageButton(occModelName);
			d_buttonMap.put(occModelName, btn);
			
			d_selectorPanel.add(btn);
			
			if (d_szBtn == null) {
				d_szBtn = btn.getPreferredSize();
			}
		}

		// With no models, a throwaway button still supplies a cell size, so calcPreferredSize has
		// a size to divide by.
		if (occModels.isEmpty()) {
			d_szBtn = new ModelImageButton("foo").getPreferredSize();
		}
		
		// info
		d_info = new guiLabel();
		
		// clear-all action
		d_btnClearAll = new JButton(new ClearAllAction());
		
		// calculate prefered size
		d_selectorPanel.setPreferredSize(calcPreferredSize(640));
		setSize(640, 480);
		
		JScrollPane scpane = new JScrollPane(d_selectorPanel);
		
		guiPanel dpane = getDialogPane();
		dpane.setLayout(new GridBagLayout());
		
		GridBagUtil.add(dpane, d_info, 0, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(dpane, d_btnClearAll, 1, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 13);
		GridBagUtil.add(dpane, scpane, 0, 1, 2, 1, 0, 0, 0, 0, 1, 1.0, 1.0, 17);
		
		addComponentListener(this);
	}

	private Dimension calcPreferredSize(int width) {
		// Columns that fit after a leading gap, with at least one. Example: width 640, button
		// width 100, gap 6 gives (640-6)/106 = 5 columns; 12 buttons need ceil(12/5) = 3 rows, and
		// the width becomes 5*106+6 = 536.
		int colCount = Math.max(1, (width - d_hgap) / (d_szBtn.width + d_hgap));
		int rowCount = Math.max(1, (int) Math.ceil((double) d_buttonMap.size() / colCount));
		width = colCount * (d_szBtn.width + d_hgap) + d_hgap;
		int height = rowCount * (d_szBtn.height + d_vgap) + d_vgap;
		return new Dimension(width, height);
	}
	
	@Override
	public boolean validateData(boolean okPressed, boolean topLevel) {
		if (!super.validateData(okPressed, topLevel)) {
			return false;
		}
		
		if (getSelectedModels().isEmpty()) {
			showMessageBox(Intl.intl("Please select at least one 3D model."));
			return false;
		}
		
		return true;
	}
	
	public void selectModel(String model, boolean appendSelection) {
		selectModels(Collections.singleton(model), appendSelection);
	}
	
	public void selectModels(Collection<String> models, boolean appendSelection) {
		if (d_selMode == SelectionMode.SINGLE) {
			// In SINGLE mode, appending while something is already selected does nothing;
			// otherwise only the first requested model is kept.
			if (appendSelection && !getSelectedModels().isEmpty()) {
				return;
			} else if (models.size() > 1) {
				models = Collections.singleton(models.iterator().next());
			}
		}

		for (String model : d_buttonMap.keySet()) {
			ModelImageButton btn = d_buttonMap.get(model);
			boolean selected = btn.isSelected();
			// Every button is set, so without appending, any model not in the collection is
			// deselected; names that have no button are ignored.
			btn.setSelected(models.contains(model) || (appendSelection && selected));
		}
	}
	
	public String getSelectedModel() {
		Collection<String> sel = getSelectedModels();
		// The first selected model in the order the names were given to the constructor.
		return sel.isEmpty() ? null : sel.iterator().next(); 
	}
	
	public Collection<String> getSelectedModels() {
		Collection<String> selectedModels = new ArrayList<String>();
		for (String model : d_buttonMap.keySet()) {
			if (d_buttonMap.get(model).isSelected()) {
				selectedModels.add(model);
			}
		}
		return selectedModels;
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// The grid is sized from the dialog's outer width, and invalidate lets the scroll pane
		// pick up the new preferred size.
		Dimension prefSize = calcPreferredSize(getSize().width);
		d_selectorPanel.setPreferredSize(prefSize);
		d_selectorPanel.invalidate();
	}

	private void loadImages() {
		for (String occModelName : d_buttonMap.keySet()) {
			ModelImageButton btn = d_buttonMap.get(occModelName);
			Image img = MerlinUtil.get3dModelPreviewImage(occModelName);
			ImageIcon on = new ImageIcon(img);
			// A brightened grey copy at 50 percent serves as the unselected icon, set against the
			// coloured selected one.
			GrayFilter grayfilter = new GrayFilter(true, 50);
			Image dis = btn.createImage(new FilteredImageSource(img.getSource(), grayfilter));
			btn.setIcons(on, new ImageIcon(dis));
		}
	}

	@Override
	public void componentShown(ComponentEvent e) {
		if (!d_loaded) {
			// Images load off the event thread, and the button icons are replaced from that
			// thread.
			new Thread(new Runnable() {
				public void run() {
					loadImages();
				}
			}).start();
		}		
	}
	
	private class ClearAllAction extends AbstractAction {
		public ClearAllAction() {
			super(Intl.intl("Clear All"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// An empty set without appending deselects every button; this button is visible only
			// in MULTIPLE mode.
			selectModels(Collections.<String>emptySet(), false);
		}
	}
}
