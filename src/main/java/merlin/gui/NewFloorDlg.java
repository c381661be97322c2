package merlin.gui;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

public class NewFloorDlg extends guiDialog {

	private final MerlinUDF d_zlocFld;
	private final guiCheckBox d_setActiveCB, d_sortCompsCB;
	
	public NewFloorDlg(JFrame parent){
		super(parent, Intl.intl("New Floor"), 9);
		
		//create z position fld
		d_zlocFld=new MerlinUDF(0);
		d_zlocFld.setValue(predictNextFloorLoc());
		
		//create a checkbox to set the floor as active
		d_setActiveCB=new guiCheckBox(Intl.intl("Set as active floor."));
		
		//create the auto-resort checkbox
		d_sortCompsCB = new guiCheckBox(Intl.intl("Resort existing egress components into new floor."));
		
		//build the layout
		GridBagHelper helper=new GridBagHelper(this.getDialogPane());
		helper.addRow(Intl.intl("Enter Floor Location:"),d_zlocFld);
		helper.addRow(d_setActiveCB,2);
		helper.addRow(d_sortCompsCB,2);
		
		helper.finalizeRows();
	}
	
	/**
	 * This function predicts where the next floor loc should be placed
	 */
	private UnitDouble predictNextFloorLoc(){
		MerlinData d=MerlinApp.getApp().getData();
		
		//get the minimum floor distance
		UnitDouble mindist=d.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST);
		
		//one item, return location at min distance away
		if(d.floors.getMembers().size()==1){
			Floor f=(Floor)d.floors.getMembers().iterator().next();
			return f.getWorkingZ().add(mindist);
		}
		//multiple items, use the spacing of the top two floors to predict the next
		else{
			assert(d.floors.getMembers().size() > 1);
			//sort the floors by location
			Floor[] floors=d.floors.getMembers().toArray(new Floor[d.floors.getMembers().size()]);
			Arrays.sort(floors,new Comparator<Floor>(){

				@Override
				public int compare(Floor f1, Floor f2) {
					return f1.getWorkingZ().compareTo(f2.getWorkingZ());
				}
				
			});
			//get the distance to the top of the split (offset z)
			UnitDouble separation=floors[floors.length-1].getWorkingZ().sub(floors[floors.length-2].getWorkingZ());

			//get the proposed location & return if valid
			UnitDouble proplocn=floors[floors.length-1].getWorkingZ().add(separation);
			if(!proplocn.equals(floors[floors.length-1].getWorkingZ())) return proplocn;
			
			//return a distance above the top
			return floors[floors.length-1].getWorkingZ().add(mindist);
		}
	}
	
	@Override
	public boolean validateData(boolean auto, boolean onClose){
		if(!super.validateData(auto, onClose)) return false;
		MerlinData data = MerlinApp.getApp().getData();
		UnitDouble z = (UnitDouble)d_zlocFld.getValue();
		//ensure no other floor exists at the given location
		for(Floor f: data.floors.getDeepMembers(Floor.class)){
			if(f.getWorkingZ().equals(z)){
				if(auto){
					JOptionPane.showMessageDialog(
							this, 
							String.format(Intl.intl("A floor already exists at Z=%s."), MerlinUtil.format(z, 0)), 
							Intl.intl("Invalid Location"), 
							JOptionPane.ERROR_MESSAGE);
				}
				return false;
			}
		}
		return true;
	}

	public void setFloorLoc(UnitDouble z){d_zlocFld.setValue(z);}
	public void setAutoResort(boolean autoResort){d_sortCompsCB.setSelected(autoResort);}
	
	//these values should be read AFTER the dialog is closed
	public boolean setActive(){return d_setActiveCB.isSelected();}
	public UnitDouble getFloorLoc(){return (UnitDouble)d_zlocFld.getValue();}
	public boolean getAutoResort(){return d_sortCompsCB.isSelected();}

}
