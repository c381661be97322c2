/*
 * Shows a material swatch on a button, or the "<multiple>" label when the button stands for
 * several differing values; clicking opens a material dialog and stores the chosen entry. The
 * material is held through a weak reference, so getMaterial can return null once it is collected.
 * Setting a value in code clears the modified flag, while a choice in the dialog sets it, which
 * marks the observable proxy as changed for its observers.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.material.Material;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.ObservableProxy;

public class MaterialBtn extends JButton implements Modifiable, IObservable, ActionListener
{
	private final boolean d_allowNull;
	private final ObservableProxy d_helper;
	private boolean d_modified;
	private WeakReference<Material> d_material;
	private boolean d_multiple;

	public MaterialBtn(boolean allowNull)
	{
		// Sizing the button while it shows the "<multiple>" label and only then clearing the text
		// keeps room for that longer label.
		super(Intl.intl("<multiple>"));
		// remove some margin so the material has a chance
		Insets i = getMargin();
		setMargin(new Insets(i.top, 3, i.bottom, 3));
		setPreferredSize(getPreferredSize());
		setText("");
		d_allowNull = allowNull;
		guiUtil.initButton(this, (Material)null);
		d_helper = new ObservableProxy(this);
		d_modified = false;
		d_material = new WeakReference<Material>(null);
		d_multiple = false;
		addActionListener(this);
	}
	public void addObserver(IObserver obs, boolean on)
	{
		d_helper.addObserver(obs, on);
	}
	public void deleteObserver(IObserver obs)
	{
		d_helper.deleteObserver(obs);
	}
	@Override
	public boolean isModified()
	{
		return d_modified;
	}
	@Override
	public void setModified(boolean b)
	{
		if (d_modified == b)
			return;
		d_modified = b;
		if (d_modified)
			d_helper.setChanged(true);
	}
	public Material getMaterial()
	{
		return d_material.get();
	}
	public void setMaterial(Material mat)
	{
		set(mat, false);
	}
	public boolean isMultiple()
	{
		return d_multiple;
	}
	public void setMultiple()
	{
		set(null, true);
	}
	private void set(Material mat, boolean mult)
	{
		if (!isDifferent(mat, mult))
			return;
		d_material = new WeakReference<Material>(mat);
		d_multiple = mult;
		updateInfo();
		setModified(false);
		repaint();
	}
	private boolean isDifferent(Material mat, boolean mult)
	{
		// In multiple mode only the flag matters; otherwise leaving multiple mode, or a material
		// that is a different object by reference, counts as a change.
		if (mult)
			return !d_multiple;
		else
			return d_multiple || getMaterial() != mat;
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		MerlinData md = MerlinApp.getApp().getData();
		Material mat = d_material.get();
		MaterialDlg dlg = new MaterialDlg(MerlinApp.getApp().getActiveFrame(), md.materials, mat, d_allowNull);
		if (dlg.doModal() == 1)
		{
			Material theMat = dlg.getSelectedEntry();
			if (!isDifferent(theMat, false))
				return;
			// setMaterial clears the modified flag, so setModified(true) has to come after it to
			// mark the change made in the dialog.
			setMaterial(theMat);
			setModified(true);
		}
	}

	protected void updateInfo()
	{
		if (isMultiple())
		{
			setText(Intl.intl("<multiple>"));
			setToolTipText(null);
		}
		else
		{
			setText("");
			guiUtil.initButton(this, d_material.get());
		}
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		// Paint the material over the button
		
		if (d_multiple)
			return;
		
		// Working on a copy keeps the clip change out of the caller's Graphics, and the copy is
		// disposed in finally.
		Graphics clip = g == null ? null : g.create();
		try
		{
			Dimension sz = this.getSize();
			Insets ins = getInsets();
			
			// Inset by the smaller of the left/bottom
			int sc = Math.min(ins.left,  ins.bottom);
			
			// With insets of 3 on the left and 5 at the bottom, sc is 3, so the swatch is drawn 3
			// pixels in from each edge.
			clip.setClip(sc, sc, sz.width-sc*2, sz.height-sc*2);
			guiUtil.paintComponent(this, clip, getMaterial());
		}
		finally
		{
			clip.dispose();
		}
	}
}
