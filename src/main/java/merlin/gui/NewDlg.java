package merlin.gui;

import java.awt.Window;

import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;

/**
 * This is a base class for a dialog used to create a new object. It requires a name, and also has the option to base it off of an existing type.
 *
 * @param <T> the type of object being created
 */
public class NewDlg<T extends IMerlinObj> extends guiDialog{
	private final JTextField d_nameFld;
	private final guiCheckBox d_baseObjCheckBox;
	private final MerlinComboBox<T> d_baseCB;
	
	public NewDlg(Window parent, MerlinData data, String title, String defName, Class<T> baseType){
		super(parent,title,9);
		
		//create the name fld
		d_nameFld= new JTextField(defName);
		
		//create based on object
		d_baseObjCheckBox= new guiCheckBox(Intl.intl("Based On:"));
		d_baseCB= new MerlinComboBox<>(data,baseType);
		
		//link the base obj checkbox to the base combo box	
		LinkStatus.link(d_baseObjCheckBox, d_baseCB);
		
		//put into the data pane
		GridBagHelper helper=new GridBagHelper(getDialogPane());
		helper.addRow(Intl.intl("Name:"),d_nameFld,1.0);
		helper.addRow(d_baseObjCheckBox,d_baseCB,1.0);
		helper.finalizeRows();
		
		//ensure the proper default is selected
		d_baseObjCheckBox.setSelected(false);
		
		//ensure the proper focus on the dialog is setup
		d_baseObjCheckBox.requestFocusInWindow();
		d_nameFld.selectAll();
	}
	
	@Override
	public String getName(){
		return d_nameFld.getText();
	}
	
	public T getBaseObject(){
		return d_baseObjCheckBox.isSelected()?(T)d_baseCB.getSelectedItem():null;
	}
}
