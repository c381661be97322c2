/*
 * Holds a camera's settings in a PropertySet keyed by Prop constants, with the current view kept
 * as one CameraRecord under PROP_CAMDATA. When a serialized camera is read, readObject folds the
 * older separate location, reference, up, clip, zoom, type and FOV props into that record and then
 * removes them. Reads and writes go through get and set, and set fires a change event only when
 * the value actually differs. getRestoreObj hands out a clone as a snapshot, and restoreFrom
 * copies a snapshot's name and props back with updates paused. setProperty and getProperty route
 * local props, NAME and VISIBILITY.
 */
package merlin.data.camera;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class Camera extends NamedMerlinObj implements IPropertySet, ICameraObj, IRestorable, IMerlinGeomSrc, IViewObj
{
	static final long serialVersionUID = 1L;

	/**
	 * Props with keys 1 to 8 are read in this class only by readObject, which converts them into
	 * PROP_CAMDATA; they are not in LOCAL_PROPS, so initDefaults never seeds them.
	 */
	public static final Prop<Type> PROP_TYPE = new Prop<>(1, Type.PERSPECTIVE);

	public static final Prop<Point3d> PROP_LOC = new Prop<>(2, new Point3d(0, 0, 1));

	public static final Prop<Point3d> PROP_REF = new Prop<>(3, new Point3d(0, 0, 0));

	public static final Prop<Vector3d> PROP_UP = new Prop<>(4, new Vector3d(0, 1, 0));

	public static final Prop<double[]> PROP_CLIP = new Prop<>(5, new double[]{0.1, Double.POSITIVE_INFINITY});

	public static final Prop<Double> PROP_ZOOM = new Prop<>(6, 1.0);

	public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<>(7, new Point2d(0,0));

	/**
	 * The 65 degree default is converted into Geometry.ANGLE_UNIT, and readObject passes it
	 * straight into the frustum record.
	 */
	public static final Prop<Double> PROP_FOV = new Prop<>(8,
		UnitDouble.convert(65, NonSI.DEGREE_ANGLE, Geometry.ANGLE_UNIT));

	public static final Prop<Boolean> PROP_SECURITY = new Prop<>(9, Boolean.FALSE);

	/**
	 * The third PTZSpec argument is the axis's maximum speed; readObject reuses it when upgrading
	 * entries stored as plain double[] ranges.
	 */
	public static final Prop<PTZSpec> PROP_PAN_INFO = new Prop<>(10,
		new PTZSpec(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI/4));
	public static final Prop<PTZSpec> PROP_TILT_INFO = new Prop<>(11,
		new PTZSpec(-Math.PI/2, 0, Math.PI/4));
	public static final Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<>(12,
		new PTZSpec(1, Double.POSITIVE_INFINITY, 4/2.0));
	public static final Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<>(13, GeomConstants.VEC3D_ZPOS);


	/**
	 * Matches the defaults of the props with keys 1 to 8: location (0,0,1), looking at the origin,
	 * up +Y, zoom 1, zoom location (0,0), clip 0.1 to infinity, and a perspective frustum of 65
	 * degrees in radians.
	 */
	public static final Prop<CameraRecord> PROP_CAMDATA = new Prop<>(14,
		new CameraRecord(
			new Point3d(0, 0, 1),
			new Point3d(0, 0, 0),
			new Vector3d(0, 1, 0),
			1.0,
			new Point2d(0, 0),
			0.1,
			Double.POSITIVE_INFINITY,
			new PerspectiveCamera.FrustumRecord(Math.toRadians(65))));

	public enum Type {ORTHO, PERSPECTIVE}

	/**
	 * initDefaults seeds these props, and setProperty and getProperty send only these to set and
	 * get.
	 */
	public static final Set<Prop<? extends Serializable>> LOCAL_PROPS =
		Sets.fromArrayLHS(PROP_CAMDATA, PROP_SECURITY, PROP_PAN_INFO, PROP_TILT_INFO, PROP_ZOOM_INFO, PROP_PTZ_ORIENT);


	/**
	 * getPropTypes returns this for every mode, so property sheets also list NAME and VISIBILITY.
	 */
	public static final Set<Object> ALL_PROPS =
		Sets.appendLHS(LOCAL_PROPS, NAME, MerlinData.VISIBILITY);

	private PropertySet d_props = new PropertySet();
	/**
	 * Kept outside d_props; setVisible fires VISIBILITY only on an actual change.
	 */
	private boolean d_visible = true;

	/** Constructs a camera with default values */
	public Camera(String name)
	{
		super(name);
		initDefaults();
	}

	/**
	 * Fills only props that are still undefined, so after deserialization stored values stay and
	 * only props missing from the stream receive defaults.
	 */
	private void initDefaults()
	{
		for(Prop prop : LOCAL_PROPS)
			if(!d_props.isDefined(prop))
				d_props.set(prop, prop.defVal);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		// Convert any PTZ fields stored as double[] into PTZSpec
		Map map = d_props.getMap();
		for(Prop<PTZSpec> specprop : new Prop[]{PROP_PAN_INFO, PROP_TILT_INFO, PROP_ZOOM_INFO})
		{
			Object val = map.get(specprop.key);
			if(val instanceof double[])
			{
				double[] finfo = (double[])val;
				PTZSpec nval = new PTZSpec(finfo[0], finfo[1], specprop.defVal.maxSpeed);
				map.put(specprop.key, nval);
			}
		}
		
		// A defined PROP_LOC marks the older layout; the record is built from the older props,
		// with the frustum type chosen by PROP_TYPE and clip[0] and clip[1] used as the near and
		// far distances.
		if(d_props.isDefined(PROP_LOC))
		{
			CameraRecord.IFrustumRecord fr;
			if(get(PROP_TYPE) == Type.PERSPECTIVE)
				fr = new PerspectiveCamera.FrustumRecord(get(PROP_FOV));
			else
				fr = new OrthoCamera.FrustumRecord(get(PROP_FOV));

			CameraRecord rec = new CameraRecord(
				get(PROP_LOC),
				get(PROP_REF),
				get(PROP_UP),
				get(PROP_ZOOM),
				get(PROP_ZOOM_LOC),
				get(PROP_CLIP)[0],
				get(PROP_CLIP)[1],
				fr);
			set(PROP_CAMDATA, rec);
	
			// Remove old props
			for(Prop<?> prop : new Prop<?>[]{
				PROP_LOC,
				PROP_REF,
				PROP_UP,
				PROP_CLIP,
				PROP_ZOOM,
				PROP_ZOOM_LOC,
				PROP_TYPE,
				PROP_FOV})
			{
				// Removes the prop from d_props directly rather than through remove(), so no
				// per-prop change events fire.
				d_props.remove(prop);
			}
		}

		// Runs last so that props absent from the stream get their defaults; PROP_CAMDATA is
		// seeded only when no conversion set it.
		initDefaults();
	}

	@Override
	@SneakyThrows
	public Camera clone()
	{
		Camera that = (Camera)super.clone();
		// super.clone() shares field references, so the copy is given the PropertySet from
		// d_props.clone() instead of this camera's.
		that.d_props = this.d_props.clone();
		return that;
	}

	@Override
	public Object getRestoreObj()
	{
		return clone();
	}

	@Override
	public void restoreFrom(Object obj)
	{
		// Anything other than a Camera is ignored without error.
		if(!(obj instanceof Camera)) return;

		// Updates are paused around the name and prop replacement, and one changedEvt with no
		// specific prop announces the swap.
		pauseUpdates();
		Camera dummy = (Camera)obj;
		this.setName(dummy.getName());
		this.d_props = dummy.d_props.clone();
		changedEvt();
		resumeUpdates();
	}


	@Override
	public <T> T get(Prop<T> prop)
	{
		return (T)d_props.get(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		// Values that theUtil.equal considers equal to the current one are neither stored nor
		// announced.
		if(!theUtil.equal(val, get(prop)))
		{
			d_props.set(prop, val);
			changedEvt(prop);
		}
	}

	public <T> void remove(Prop<T> prop)
	{
		// Fires a change event only if the prop was actually defined.
		if(d_props.isDefined(prop))
		{
			d_props.remove(prop);
			changedEvt(prop);
		}
	}

	@Override
	public void setCameraState(CameraRecord rec)
	{
		set(PROP_CAMDATA, rec);
	}

	@Override
	public CameraRecord getCameraState()
	{
		return get(PROP_CAMDATA);
	}


	//<editor-fold defaultstate="collapsed" desc="IPropertySet implementation">
	@Override
	public Set<Object> getPropTypes(int mode/*ignored*/)
	{
		return ALL_PROPS;
	}

	@Override
	public <T> void setProperty(Object prop, T val)
	{
		// Keys outside LOCAL_PROPS, NAME and VISIBILITY are ignored; val is cast unchecked to the
		// target type.
		if(LOCAL_PROPS.contains(prop))
			set((Prop)prop, val);
		else if(prop == NAME)
			setName((String)val);
		else if(prop == MerlinData.VISIBILITY)
			setVisible((Boolean)val);
	}

	@Override
	public Object getProperty(Object prop)
	{
		if(LOCAL_PROPS.contains(prop))
			return get((Prop<?>)prop);
		else if(prop == NAME)
			return getName();
		else if(prop == MerlinData.VISIBILITY)
			return isVisible();
		else return ICompElement.NOT_SUPPORTED;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="IDisplayable implementation">
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		IGeom geom = getGeom();
		
		// The camera is drawn as pink vertices of size 10 on the geometry from getGeom.
		IPrimProps.Vertex vprop = new IPrimProps.Vertex(Color.PINK, 10);

		return new DisplayGeom(geom, vprop);
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if(d_visible == visible) return;

		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}
	//</editor-fold>

	public static class PTZSpec implements Serializable
	{
		static final long serialVersionUID = 1L;
		/**
		 * Immutable range bounds and maximum speed for one pan, tilt or zoom axis; the defaults
		 * use infinities for open ends.
		 */
		public final double rangeMin;
		public final double rangeMax;
		public final double maxSpeed;

		public PTZSpec(double min, double max, double speed)
		{
			rangeMin = min;
			rangeMax = max;
			maxSpeed = speed;
		}

		@Override
		public boolean equals(Object obj)
		{return obj == this || (obj instanceof PTZSpec &&
				((PTZSpec)obj).rangeMin == this.rangeMin &&
				((PTZSpec)obj).rangeMax == this.rangeMax &&
				((PTZSpec)obj).maxSpeed == this.maxSpeed);
		}
		@Override
		public int hashCode()
		{return 0xfe2323a9 ^ (theUtil.hashCode(rangeMin) + theUtil.hashCode(rangeMax) + theUtil.hashCode(maxSpeed));}
	}
}
