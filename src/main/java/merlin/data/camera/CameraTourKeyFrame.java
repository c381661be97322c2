/*
 * Holds one stop of a camera tour: how long to take reaching it, how long to wait there, and the
 * recorded camera view, all kept in a property set next to a visibility flag. Generic property
 * calls send name and visibility to their own accessors and any other Prop id to the typed get/set
 * pair, which fires a change event only on a real change. Clones and restore snapshots each get
 * their own clone of the property set. The display name is derived from the frame's position in
 * its enclosing CameraTour, and the geometry is the camera's eye point supplied by IViewObj's
 * default getGeom.
 */
package merlin.data.camera;

import java.awt.Color;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Property set associated with a camera view in a {@link CameraTour}.
 */

public class CameraTourKeyFrame extends AMerlinObj implements ICameraObj, IMerlinGeomSrc, IRestorable, IViewObj {
	static final long serialVersionUID = 1;	

	// Properties of a keyframe
	
	/** Unit-valued property that sets time to arrive at the given view during a tour */
	public static final IPropertySet.Prop<UnitDouble> TREACH = new IPropertySet.Prop<UnitDouble>(0,new UnitDouble(10,SI.SECOND));
	
	/** Unit-valued property that sets time to wait at a given view before moving on */
	public static final IPropertySet.Prop<UnitDouble> TWAIT = new IPropertySet.Prop<UnitDouble>(1,new UnitDouble(0,SI.SECOND));
	
	/** Camera view recorded and associated with this element */
	public static final IPropertySet.Prop<CameraRecord> CAMDATA = new IPropertySet.Prop<CameraRecord>(2,null);
		
	/** Property set of properties associated with a keyframe */
	public static final Set<IPropertySet.Prop<?>> PROPS = Sets.fromArrayLHS(new IPropertySet.Prop<?>[] {
		TREACH,
		TWAIT
	});

	// Union of all properties
	public static final Set<Object> ALL_PROPS = Sets.appendLHS(PROPS,new Object[] {
		NamedMerlinObj.NAME,
		MerlinData.VISIBILITY
	});
		
	// Fields
	private PropertySet d_props=new PropertySet();
	private boolean d_visible=true;
	
	/** Sets the geometry (view) associated with this element */
	@Override public void setCameraState(CameraRecord cr) {
		set(CAMDATA,cr);
	}
	
	/** Retrieves the geometry (view) associated with this element */
	@Override public CameraRecord getCameraState() {
		return get(CAMDATA);
	}
	
	/**
	 * CAMDATA is not in ALL_PROPS, so it is not advertised here, yet setProperty still accepts it
	 * because it is a Prop.
	 */
	@Override public Set<Object> getPropTypes(int stateMask) {
		return ALL_PROPS;
	}
	@SuppressWarnings("unchecked") 
	@Override public <T> void setProperty(Object id,T val) {
		// A NAME value reaches setName, which discards it because names are computed; ids matching
		// no branch are silently ignored.
		if (id==NamedMerlinObj.NAME) setName((String)val);
		else if (id==MerlinData.VISIBILITY) setVisible((Boolean)val);
		else if (id instanceof IPropertySet.Prop<?>) set((IPropertySet.Prop<T>)id,val);
	}
	@SuppressWarnings("unchecked")
	@Override public Object getProperty(Object id) {
		if (id==NamedMerlinObj.NAME) return getName();
		else if (id==MerlinData.VISIBILITY) return isVisible();
		else if (id instanceof IPropertySet.Prop<?>) return get((IPropertySet.Prop<?>)id);
		else return ICompElement.NOT_SUPPORTED;
	}
	public <T> T get(IPropertySet.Prop<T> pid) { return d_props.get(pid); }
	/**
	 * Skips both the store and the event when theUtil.equal reports the new value matches the
	 * current one, so setting the same camera record twice fires nothing.
	 */
	public <T> void set(IPropertySet.Prop<T> pid,T val) {
		if (!theUtil.equal(val,get(pid))) { d_props.set(pid,val); changedEvt(pid); }
	}
	public <T> void remove(IPropertySet.Prop<T> pid) {
		// Fires only if the property was defined, so removing an absent property produces no
		// event.
		if (d_props.isDefined(pid)) { d_props.remove(pid); changedEvt(pid); }
	}
	@Override public Object clone() {
		CameraTourKeyFrame o;
		try { o=(CameraTourKeyFrame)super.clone(); }
		catch(Throwable t) { throw sneakyThrow(t); }
		// super.clone leaves both objects referencing one property set; replacing it keeps later
		// edits on the clone from changing this frame.
		o.d_props=d_props.clone();
		return o;
	}
	
	// Restore ops
	
	@Override public Object getRestoreObj() { return this.clone(); }
	@Override public void restoreFrom(Object restoreObj) {
		// Snapshots of another type are ignored rather than failing with a cast exception.
		if (!(restoreObj instanceof CameraTourKeyFrame)) return;
		CameraTourKeyFrame oth=(CameraTourKeyFrame) restoreObj;
		d_props=oth.d_props.clone();
		d_visible=oth.d_visible;
		// One untyped event follows the bulk copy, since several properties may have changed at
		// once.
		changedEvt();
	}

	@Override public boolean isVisible() { return d_visible; }
	@Override public void setVisible(boolean visible) {
		if (visible==d_visible) return;
		d_visible=visible; changedEvt(MerlinData.VISIBILITY);
	}

	@Override public DisplayGeom getDisplayGeom(final IDisplayProps dispProps) {
		IGeom g=getGeom(); IPrimProps.Vertex props=new IPrimProps.Vertex(Color.GREEN,7,0);
		return new DisplayGeom(g,props);
	}
	
	@Override public String getName() {
		// A frame outside a domain or not under any CameraTour gets an empty name.
		MerlinData d=(MerlinData)getDomain(); if (d==null) return "";
		Object o=d.hierarchy.getParent(this); while(o!=null && !(o instanceof CameraTour)) o=d.hierarchy.getParent(o);
		if (o==null) return "";
		int idx=((CameraTour)o).indexOf(this);
		// For example, index 0 gives "Tour View 1"; an index of -1 from indexOf gives the
		// unnumbered "Tour View".
		if (idx>=0) return String.format(Intl.intl("Tour View %d"),idx+1); else return Intl.intl("Tour View");
	}
	@Override public void setName(String name) {}

	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The unchecked cast lets a checked exception from super.clone escape undeclared; the
		// RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) t;
	}
}
