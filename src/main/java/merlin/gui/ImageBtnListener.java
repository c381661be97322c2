/*
 * Lets the user replace the image on an image button: a click from an ImageBtn opens an open-file
 * dialog, and the chosen file is loaded and put on that button. The listener holds no per-button
 * state, so the shared INSTANCE can serve any number of buttons. chooseNewImage can also be called
 * directly and returns true only when a file was chosen and loaded.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.data.material.MaterialDB;

import thunderheadeng.gui.ImageBtn;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.image.Image;

public class ImageBtnListener implements ActionListener
{
	public static final ImageBtnListener INSTANCE = new ImageBtnListener();

	public ImageBtnListener()
	{}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		if (o instanceof ImageBtn)
			chooseNewImage((ImageBtn)o);
	}

	public boolean chooseNewImage(ImageBtn btn)
	{
		MerlinApp app = MerlinApp.getApp();
		
		// Let the user pick an image file and put the loaded image on the button
		
		guiFileChooser jfc = guiUtil.getChooser("LastDir.Open", null, app.getData().materials.getFileFilters());
		// The dialog is parented to the window that holds the button, and its file filters come
		// from the material data.
		if (jfc.showOpenDialog(SwingUtilities.getWindowAncestor(btn)) == JFileChooser.APPROVE_OPTION)
		{ 
			File f = jfc.getSelectedFile();
			String abspath = f.getAbsolutePath();
			Image i = MaterialDB.loadImage(abspath);
			if (i == null)
				return false;

			// Compared by reference, so the modified flag is set only when a different image
			// object is returned.
			if (i != btn.getImage())
			{
				btn.setImage(i);
				btn.setModified(true);
			}
			return true;
		}
		return false;
	}
	
}
