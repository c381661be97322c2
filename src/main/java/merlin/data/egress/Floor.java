package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.Set;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Sets;

/**
 * The floor object contains floor definitions and has an associated working Z (elevation)
 * value. It will contain other composites including geometry and egress elements.
 */

public class Floor extends GeomComposite<ICompElement> implements ICompElement,IRestorable {
	static final long serialVersionUID = 1; 
	/** Event identifier fired when the working geometry group of a floor changes. */
	public static final Object WORKING_GROUP_CHANGED="Floor.WORKING_GROUP_CHANGED";
	/** Constant that references the current layer (effectively, no cutoff). */
	public static final UnitDouble CURR_FLOOR=new UnitDouble(Double.NaN,SI.METER);
	/** Constant that references the level of the next floor up (the current layer elevation plus the layer height. */
	public static final UnitDouble NEXT_FLOOR=new UnitDouble(Double.NaN,SI.METER);

	// Property IDs associated with floors
	
	/** Property of floors indicating working z (elevation) */
	public static final Object WORKING_Z="Floor.WORKING_Z";
	/** Property of floor indicating whether floor manitain cutoff at the bottom for displays */
	public static final Object ZMIN_FILTER="Floor.ZMIN_FILTER";	
	/** Property of floor indicating whether floor manitain cutoff at the top for displays */
	public static final Object ZMAX_FILTER="Floor.ZMAX_FILTER";
	
	/** Default set of properties for a floor */
	public static final Set<Object> PROP_TYPES=Sets.appendLHS(GeomComposite.PROP_TYPES,new Object[] {
		MerlinData.VISIBILITY,
		WORKING_Z,ZMIN_FILTER,ZMAX_FILTER});
	
	// Working elevation, lower z cutoff and upper z cutoff
	private UnitDouble d_defWorkingZ,d_zminFilter,d_zmaxFilter;
	// working navigator group
	private GeomComposite<ICompElement> d_workingNavGroup;
	
	/** Creates a floor with a specified elevation (working z). */
	public Floor(UnitDouble z) { this(null,z); }
	/**
	 * Creates a floor with a specified name and default elevation
	 * @param name name of floor.
	 * @param defWorkingZ default elevation (working z).
	 */
	public Floor(String name,UnitDouble defWorkingZ) {
		super(name); d_defWorkingZ=defWorkingZ; d_workingNavGroup=this;
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream ois) throws IOException,ClassNotFoundException {
		ois.defaultReadObject();
		if (!(ois instanceof MerlinOIS)) return;

		if (MerlinOIS.isBetween(ois,MerlinIO.Version.VER_0009,MerlinIO.Version.VER_0012)) {
			// Old style: look in working navigator group for egress topology objects
			for (IEgressObj obj : d_workingNavGroup.getDeepMembers(IEgressObj.class))
				obj.readTopology(ois);
		} else if (MerlinOIS.isSameOrLater(ois,MerlinIO.Version.VER_0012)) {
			// Ongoing style: search throughout the floor for egress topology objects
			for (IEgressObj obj : this.getDeepMembers(IEgressObj.class))
				obj.readTopology(ois);
		}
	}
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Persist topologies only among contents of the floor, not of the workspace as a whole
		oos.defaultWriteObject();
		for (IEgressObj obj : this.getDeepMembers(IEgressObj.class))
			obj.writeTopology(oos);
	}

	/** Gets the name of this object. */
	@Override public String getName() {
		String name=super.getName();
		if (name==null) {
			MerlinData d=(MerlinData)getDomain();
			Unit unit=(d!=null) ? d.getUnitSystem().getLength() : SI.METER;
			name=String.format(Intl.intl("Floor %s"),Global.format(d_defWorkingZ.convert(unit)));
		}
		return name;
	}
	/** Internal version of {@link #getName} that gets the floor's name assigned by the user. */
	public String getBaseName() { return super.getName(); }
	
	// Working geom group ops
	
	/** Sets the working geomety group for this floor (may be this object or a sub-group). */
	public void setWorkingGeomGroup(GeomComposite<ICompElement> grp) {
		if (d_workingNavGroup==grp) return;
		this.pauseUpdates();
		if (d_workingNavGroup!=null) d_workingNavGroup.changedEvt(WORKING_GROUP_CHANGED);
		d_workingNavGroup=grp;
		changedEvt(WORKING_GROUP_CHANGED);
		if (d_workingNavGroup!=null) d_workingNavGroup.changedEvt(WORKING_GROUP_CHANGED);
		this.resumeUpdates();
	}
	/** Gets the working geomety group for this floor (may be this object or a sub-group). */
	public GeomComposite<ICompElement> getWorkingGeomGroup() { return d_workingNavGroup; }

	// Working elevation ops
	
	/** Retrieve the working elevation (z offset) for this floor. */
	public UnitDouble getWorkingZ() { return d_defWorkingZ; }
	/** Sets the working elevation (z offset) and invalidates geometry clipping for this floor. */
	public void setWorkingZ(UnitDouble z) { d_defWorkingZ=z; invalidateClippingRegion(); changedEvt(); }

	// Z-Filter ops
	
	/** Get the range of z offsets visible in this floor as an array of two unit-valued elevations. */
	public UnitDouble[] getZFilter() {
		return new UnitDouble[] { (d_zminFilter==null) ? CURR_FLOOR : d_zminFilter,
								  (d_zmaxFilter==null) ? NEXT_FLOOR : d_zmaxFilter };
	}
	/** Sets the range of z offset values visible in this floor: zmin may be null or {@link #CURR_FLOOR} corresponds to no filter at the
	 * bottom end and zmax may be null or {@link #NEXT_FLOOR} if there is no filter at the top end. 
	 * @param zmin bottom cutoff (null or {@link #CURR_FLOOR} for none).
	 * @param zmax top cutoff (null or {@link #NEXT_FLOOR} for none).
	 */
	public void setZFilter(UnitDouble zmin,UnitDouble zmax) {
		d_zminFilter=(zmin==CURR_FLOOR) ? null : zmin; d_zmaxFilter=(zmax==NEXT_FLOOR) ? null : zmax;
		invalidateClippingRegion(); changedEvt();
	}
	private void invalidateClippingRegion() {
		// Invalidate clipping regions of all floors
		if (getDomain()!=null) {
			MerlinData d=(MerlinData)getDomain(); d.floors.invalidateClippingRegions();
		}
	}
	
	@Override public void restoreFrom(Object restoreObj) {
		this.pauseUpdates();
		super.restoreFrom(restoreObj);
		Floor o=(Floor) restoreObj;
		
		// Restore all properties to correct values
		setWorkingGeomGroup(o.getWorkingGeomGroup());
		setWorkingZ(o.d_defWorkingZ);
		UnitDouble[] zFilter=o.getZFilter();
		setZFilter(zFilter[0],zFilter[1]);
		
		this.resumeUpdates();
	}
	@Override public Set<Object> getPropTypes(int stateMask) {
		if(MerlinUtil.test(stateMask,1)) return PROP_TYPES;
		else return super.getPropTypes(stateMask);
	}	
	@Override public Object getProperty(Object id) {
		if (id==WORKING_Z) return getWorkingZ();
		else if (id==ZMIN_FILTER) return getZFilter()[0];
		else if (id==ZMAX_FILTER) return getZFilter()[1];
		else return super.getProperty(id);
	}
	@SuppressWarnings("unchecked")
	@Override public <T> void setProperty(Object id,T val) {
		if (id==WORKING_Z) setWorkingZ((UnitDouble)val);
		else if (id==ZMIN_FILTER) setZFilter((UnitDouble)val,getZFilter()[1]);
		else if (id==ZMAX_FILTER) setZFilter(getZFilter()[0],(UnitDouble)val);
		else super.setProperty(id,val);
	}
	
    public void repairBrokenFloors(FloorComposite floors) {
        // Move floors nested below other geometry to the floors node
        for (final Floor f : new ArrayDeque<Floor>(getDeepMembers(Floor.class))) {
            System.out.println("Moving floor to Floors node: " + f.toString());
            Composite<? super Floor> parent = Composite.findParent(this, f);
            if (parent != null) {
                parent.remove(f);
                floors.add(f);
            } else {
                throw new RuntimeException("Unable to repair floor grouping error.");
            }
        }
    }
	
    @Override public String toString() {
    	return String.format("Floor[name=\"%s\", z=%s]", getName(), d_defWorkingZ.toString());
    }
}
