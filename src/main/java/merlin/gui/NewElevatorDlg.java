/*
 * Dialog that gathers the settings for a new elevator: name, nominal load, base room, travel
 * direction, bottom and top floors, and timing. The constructor builds and lays out the controls,
 * then init clears the floor pickers and loads the default timing model. load then fills the
 * controls from a chosen room. validateData gates acceptance, and callers read the results through
 * getName, getBaseRoom, getTravelDir, getNominalLoad, getFloorBounds and getTimingModel. The
 * nested TimingPnl converts between an ITimingModel and its three unit fields.
 */
package merlin.gui;

import java.awt.Window;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class NewElevatorDlg extends guiDialog {
	private final guiTextField d_name;
	private final MerlinComboBox<EgressRoom> d_roomCB;
	private final guiDoubleField d_x, d_y,d_z;
	private final guiUnitDoubleField d_nominalLoad;
	private final MerlinComboBox<Floor> d_topFloorCB, d_bottomFloorCB;
	
	private final TimingPnl d_timingPnl;
	
	public NewElevatorDlg(Window parent, MerlinData data){
		super(parent, Intl.intl("New Elevator"), 9);
		
		d_name=new guiTextField(Intl.intl("Elevator"));
		
		// Only non-elevator rooms are offered, so an existing elevator room cannot be picked as
		// the base geometry.
		d_roomCB = new MerlinComboBox<EgressRoom>(data,EgressRoom.class, new Predicate<EgressRoom>(){
			@Override
			public boolean test(EgressRoom room) {
				return !(room instanceof ElevatorRoom);
			}
			
		}){
			// Each room is shown with its floor's name in front, joined by "->", so rooms with the
			// same name on different floors can be told apart.
			@Override
			protected String getName(MerlinData data, Object o){
				if(o instanceof EgressRoom){
					Floor f=ElevatorUtil.getFloor(data, (EgressRoom) o);
					return f.getName() + "->" +super.getName(data, o);
				}
				else return super.getName(data, o);
			}
		};
		
		//create the x, y, z fields
		d_x=new guiDoubleField(0.0);
		d_y=new guiDoubleField(0.0);
		// The direction starts as (0, 0, 1), which already passes the non-zero check in
		// validateData.
		d_z=new guiDoubleField(1.0);
		d_x.setColumns(7);
		d_y.setColumns(7);
		d_z.setColumns(7);
		
		//create the nominal load field
		d_nominalLoad = new guiUnitDoubleField(SIUS.unit(9));

		//create the top and bottom floor pickers
		d_topFloorCB = new BasicFloorComboBox(data,Intl.intl("[highest]"));
		d_bottomFloorCB = new BasicFloorComboBox(data,Intl.intl("[lowest]"));
		
		d_timingPnl = new TimingPnl();
		
		//create the layout panel
		GridBagHelper helper = new GridBagHelper(getDialogPane());
		helper.addRow(Intl.intl("Name:"),d_name,1.0,0);
		helper.addRow(Intl.intl("Nominal Load:"),d_nominalLoad,0);
		helper.addRow(Intl.intl("Elevator Geometry:"),d_roomCB,0);
		helper.addRow(Intl.intl("Travel Direction:"),Intl.intl("X:"),d_x,Intl.intl("Y:"),d_y,Intl.intl("Z:"),d_z);
		helper.addFilledRow(new TitleSeparator(Intl.intl("Elevator Bounds")));
		helper.indent();
		helper.addRow(Intl.intl("Bottom Floor:"),d_bottomFloorCB,0);
		helper.addRow(Intl.intl("Top Floor:"),d_topFloorCB,0);
		helper.unindent();
		helper.addFilledRow(new TitleSeparator(Intl.intl("Elevator Timing")));
		helper.addIdentRow(d_timingPnl,1.0,0);
		helper.finalizeRows();
		
		//setup the default's for the contols
		init(data);
	}
	
	/**
	 * A null selection is the "[lowest]"/"[highest]" placeholder and counts as not empty, so only
	 * a real floor with no deep members fails.
	 */
	private boolean isSelFloorEmpty(MerlinComboBox<Floor> box){
		Floor f = (Floor)box.getSelectedItem();
		if(f==null) return false;
		else return f.getDeepMembers().isEmpty();
	}
	
	/**
	 * Returns the working z of the selected floor, or null when a placeholder is selected, and the
	 * callers skip their comparisons in that case.
	 */
	private UnitDouble getLoc(MerlinComboBox<Floor> box){
		Floor f=(Floor)box.getSelectedItem();
		return f==null?null:f.getWorkingZ();
	}
	
	@Override 
	public boolean validateData(boolean auto, boolean onClose){
		// The checks run in this order and the first failure returns false; the message is shown
		// only when auto is true.
		if(!super.validateData(auto, onClose)) return false;
		
		//ensure the elevator room has doors to connect with each floor
		EgressRoom baseRoom = (EgressRoom)d_roomCB.getSelectedItem();
		if(baseRoom.getDoors().isEmpty()){
			if(auto) showInvalidEntryMessage(this, Intl.intl("The base room must contain doors that will connect with each floor."));
			return false;
		}
		
		//ensure the top floor has the highest z-height		
		UnitDouble bottom = getLoc(d_bottomFloorCB), top = getLoc(d_topFloorCB);
		// Equal heights are rejected as well as reversed ones. The check applies only when both
		// pickers hold real floors.
		if(bottom!=null && top!=null && bottom.compareTo(top)>=0){
			if(auto) showInvalidEntryMessage(this, Intl.intl("The top floor must be above the bottom floor."));
			return false;
		}
		
		//check to see if the bottom or top floor is empty 
		if(isSelFloorEmpty(d_bottomFloorCB)){
			if(auto) showInvalidEntryMessage(this, Intl.intl("The bottom floor must not be empty."));
			return false;
		}
		if(isSelFloorEmpty(d_topFloorCB)){
			if(auto) showInvalidEntryMessage(this, Intl.intl("The top floor must not be empty."));
			return false;			
		}
		
		//ensure the travel direction is non-zero
		if((Double)d_x.getValue()==0 && (Double)d_y.getValue()==0 && (Double)d_z.getValue()==0){
			if(auto) showInvalidEntryMessage(this, Intl.intl("The travel direction must be non-zero."));
			return false;
		}
		
		return true;
	}
	
	private void init(MerlinData data){
		// Both pickers start on their placeholders, so a new elevator spans from the lowest to the
		// highest floor unless the user narrows it.
		d_bottomFloorCB.setSelectedItem(null);
		d_topFloorCB.setSelectedItem(null);
		d_timingPnl.load(ITimingModel.DEF_MODEL);
	}
	
	public void load(MerlinData data, String defName, EgressRoom elevatorRoom){
		//set the name
		d_name.setText(defName);
		
		//set the base elevator room
		d_roomCB.setSelectedItem(elevatorRoom);
		
		//check and update the top and bottom floor
		Floor f=ElevatorUtil.getFloor(data, elevatorRoom);
		UnitDouble z=f.getWorkingZ();
		UnitDouble top=getLoc(d_topFloorCB);
		UnitDouble bottom=getLoc(d_bottomFloorCB);
		
		//if empty, keep the [empty] values selected and not the room's floor
		if(top!=null && z.compareTo(top) > 0) d_topFloorCB.setSelectedItem(f);
		// Likewise, a real bottom floor is lowered to the room's floor only when the room lies
		// below it.
		if(bottom!=null && z.compareTo(bottom)< 0) d_bottomFloorCB.setSelectedItem(f);
		
		//get suggested nominal load for the elevator
		double nominal=Elevator.getNominalLoad(elevatorRoom.getArea(), 1);
		//round to the nearest hundredth
		nominal=Math.round(nominal*100)/100.0;
		//normalize to an integer if possible		
		if(nominal==(int)nominal) nominal=(int)nominal;
		setNominalLoad(new UnitDouble(nominal,SIUS.unit(9)));
	}
	
	public Floor[] getFloorBounds(){
		// The result always has length 2, with the bottom floor at index 0 and the top at index 1.
		// Either entry is null when its placeholder is selected.
		return new Floor[]{(Floor)d_bottomFloorCB.getSelectedItem(), (Floor)d_topFloorCB.getSelectedItem()};
	}
	
	public EgressRoom getBaseRoom(){return (EgressRoom)d_roomCB.getSelectedItem();}
	public ITimingModel getTimingModel(){return d_timingPnl.save();}

	@Override
	public String getName() {return d_name.getText();}
	
	public Vector3d getTravelDir(){
		Vector3d dir = new Vector3d(
				(Double)d_x.getValue(),
				(Double)d_y.getValue(),
				(Double)d_z.getValue());
		// Normalizing makes only the direction count: (0, 0, 2) and (0, 0, 1) both give (0, 0, 1).
		dir.normalize();	
		return dir;
	}

	public UnitDouble getNominalLoad(){return (UnitDouble)d_nominalLoad.getValue();}
	public void setNominalLoad(UnitDouble load){
		d_nominalLoad.setValue(load);
	}

	/**
	 * Holds the timing inputs. When the checkbox is on, save builds an AccelModel; otherwise it
	 * builds a VelModel. The acceleration field is enabled only while the checkbox is selected.
	 */
	public static class TimingPnl extends guiPanel{
		private final guiCheckBox d_accelCB;
		private final MerlinUDF d_accel, d_vel, d_openCloseTime;
		public TimingPnl(){
			d_accelCB = new guiCheckBox(Intl.intl("Acceleration:"));
			d_accel = new MerlinUDF(8, DoubleVR.above(0,false));
			d_vel = new MerlinUDF(5,DoubleVR.above(0, false));
			// Unlike the acceleration and velocity fields, this limit passes true, so it differs
			// in how it treats zero.
			d_openCloseTime = new MerlinUDF(1,DoubleVR.above(0, true));
			
			//setup the acceleration field only when the checkbox is selected
			LinkStatus.link(d_accelCB, d_accel);
			
			//setup the layout
			GridBagHelper helper = new GridBagHelper(this);
			helper.addRow(d_accelCB, d_accel,0);
			helper.addRow(Intl.intl("Max Velocity:"),d_vel,0);
			helper.addRow(Intl.intl("Open+Close Time:"),d_openCloseTime,0);
			helper.finalizeRows();
		}
		
		public void load(ITimingModel model){
			// Any AModel has its separate door open and close times summed into the single
			// combined field.
			if(model instanceof ITimingModel.AModel){
				ITimingModel.AModel am=(ITimingModel.AModel)model;
				//setup the open and close times
				d_openCloseTime.setValue(new UnitDouble(am.openDoorTime + am.closeDoorTime,SI.SECOND));
			}
			
			// The model's subtype sets the checkbox, so the panel reopens in the same mode. A
			// model of neither subtype leaves the checkbox and the velocity fields unchanged.
			if(model instanceof ITimingModel.AccelModel){
				ITimingModel.AccelModel am=(ITimingModel.AccelModel)model;
				//setup acceleration and max velocity
				d_accelCB.setSelected(true);
				d_accel.setValue(new UnitDouble(am.accel,Geometry.ACCEL_UNIT));
				d_vel.setValue(new UnitDouble(am.maxVel,Geometry.VEL_UNIT));
			}
			else if(model instanceof ITimingModel.VelModel){
				ITimingModel.VelModel vm=(ITimingModel.VelModel)model;
				// In velocity mode only the velocity field is loaded; the acceleration field keeps
				// its previous value but stays disabled.
				d_accelCB.setSelected(false);
				d_vel.setValue(new UnitDouble(vm.vel,Geometry.VEL_UNIT));
			}
		}
		
		public ITimingModel save(){
			// The combined time is split evenly between opening and closing: 6 s becomes 3 s open
			// and 3 s close. load reverses this by adding the two back together.
			double oct=((UnitDouble)d_openCloseTime.getValue()).getValue(SI.SECOND);
			if(d_accelCB.isSelected()){
				return new ITimingModel.AccelModel(
					((UnitDouble)d_accel.getValue()).getValue(Geometry.ACCEL_UNIT),
					((UnitDouble)d_vel.getValue()).getValue(Geometry.VEL_UNIT),
					oct*0.5,oct*0.5);
			}
			else{
				return new ITimingModel.VelModel(
						((UnitDouble)d_vel.getValue()).getValue(Geometry.VEL_UNIT),
						oct*0.5,oct*0.5);
			}
		}
	}
}
