/*
 * Composes a camera tour from CameraTourKeyFrame children, rejecting other elements in add. The
 * tour computes its duration from the key frames' reach and wait times plus a start offset. It
 * also builds a Catmull-Rom path through each key frame's camera location. Settings live in a
 * PropertySet. TLENGTH and TOTAL_TLENGTH are computed on every get and ignored by set. The path is
 * cached in the transient d_geom, changedEvt clears it for any change other than visibility alone,
 * and getGeom rebuilds it lazily.
 */
package merlin.data.camera;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.EnumProp;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class CameraTour extends GeomComposite<CameraTourKeyFrame> implements ICameraObj, IPropertySet, IRestorable, IMerlinGeomSrc
{
	/**
	 * Start offset that getTotalTLength adds to the key frame duration.
	 */
	public static final Prop<UnitDouble> TSTART = new Prop<>(0, new UnitDouble(0, SI.SECOND));
	public static final Prop<Boolean> LOOP = new Prop<>(1, false);
	public static final Prop<Boolean> REPEAT = new Prop<>(2, false);
	public static final EnumProp<CatmullRomSpline.Type> CRSTYPE = new EnumProp<>(3, CatmullRomSpline.Type.CHORDAL, new CRSTypeNameMapper(), CatmullRomSpline.Type.values());
	/**
	 * TLENGTH and TOTAL_TLENGTH are derived values never held in d_props, and they are left out of
	 * LOCAL_PROPS, so getPropTypes does not list them.
	 */
	public static final Prop<UnitDouble> TLENGTH = new Prop<>(4, new UnitDouble(0, SI.SECOND));
	public static final Prop<UnitDouble> TOTAL_TLENGTH = new Prop<>(5, new UnitDouble(0, SI.SECOND));

	public static final Set<Object> LOCAL_PROPS = Sets.appendLHS(GeomComposite.PROP_TYPES,
		TSTART, LOOP, REPEAT, CRSTYPE, MerlinData.VISIBILITY);

    static final long serialVersionUID = 1L;

	private PropertySet d_props = new PropertySet();
	/**
	 * Transient, so it is null after deserialization and rebuilt on the first getGeom.
	 */
	private transient IGeom d_geom;
	
	/**
	 * Built with CameraTourKeyFrame.class; add silently drops any element it rejects.
	 */
	private static final Predicate<ICompElement> s_filter =
		new TypeFilter(CameraTourKeyFrame.class);

	public CameraTour(String name)
	{
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter(){return s_filter;}

	@Override
	public Composite newGroup(String name)
	{
		return null;
	}

	@Override
	public void add(ICompElement elem)
	{
		if(!getFilter().test(elem)) return;
		super.add(elem);
	}

	@Override
	public Object clone()
	{
		CameraTour that = (CameraTour)super.clone();
		that.d_props = this.d_props.clone();
		return that;
	}

	@Override
	public void restoreFrom(Object obj)
	{
		if(!(obj instanceof CameraTour)) return;

		pauseUpdates();
		CameraTour tour = (CameraTour)obj;
		// The composite's children are restored first, then the name and a clone of the snapshot's
		// props.
		super.restoreFrom(obj);
		this.setName(tour.getName());
		this.d_props = tour.d_props.clone();
		changedEvt();
		resumeUpdates();
	}

	@Override
	public Set<Object> getPropTypes(int mode)//ignored
	{
		return LOCAL_PROPS;
	}

	@Override
	public <T> void setProperty(Object prop, T val)
	{
		// Any Prop goes to set, where writes to TLENGTH or TOTAL_TLENGTH are dropped; other keys
		// go to GeomComposite.
		if(prop instanceof Prop<?>)
			set((Prop)prop, val);
		else super.setProperty(prop, val);
	}

	@Override
	public Object getProperty(Object prop)
	{
		if(prop instanceof Prop<?>)
			return get((Prop<?>)prop);
		else return super.getProperty(prop);
	}

	public UnitDouble getTLength()
	{
		List<CameraTourKeyFrame> kfs = new ArrayList<>(flatten(CameraTourKeyFrame.class));
		UnitDouble tlength = new UnitDouble(0, SI.SECOND);
		boolean loop = get(LOOP);
		for(int i = 0; i < kfs.size(); i++)
		{
			CameraTourKeyFrame kf = kfs.get(i);
			// The first key frame's TREACH is counted only when LOOP is true; for example, frames
			// with (reach, wait) of (5,2), (3,1) and (4,0) give 2+3+1+4+0 = 10 without looping and
			// 15 with it.
			if(i != 0 || loop)
				tlength = tlength.add(kf.get(CameraTourKeyFrame.TREACH));
			tlength = tlength.add(kf.get(CameraTourKeyFrame.TWAIT));
		}
		return tlength;
	}

	public UnitDouble getTotalTLength()
	{
		return getTLength().add(get(TSTART));
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		// Derived values are recomputed from the key frames on each call, so they always reflect
		// the current children.
		if(prop == TLENGTH)
			return (T)getTLength();
		else if(prop == TOTAL_TLENGTH)
			return (T)getTotalTLength();
		else return (T)d_props.get(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		// Writes to derived props return silently and fire no event.
		if(prop == TLENGTH || prop == TOTAL_TLENGTH) return;
		else if(!theUtil.equal(val, get(prop)))
		{
			d_props.set(prop, val);
			changedEvt(prop);
		}
	}

	public <T> void remove(Prop<T> prop)
	{
		if(d_props.isDefined(prop))
		{
			d_props.remove(prop);
			changedEvt(prop);
		}
	}

	@Override
	public boolean changedEvt(Object... changes)
	{
		// The cached path is discarded unless changesExclusiveTo reports the changes are
		// VISIBILITY only, so key frame and setting changes force a rebuild.
		if(!changesExclusiveTo(changes, MerlinData.VISIBILITY))
			invalidateGeom();
		
		return super.changedEvt(changes);
	}

	//<editor-fold defaultstate="collapsed" desc="IMerlinGeomSrc implementation">
	@Override
	public void setGeom(IGeom geom)
	{
		// Geometry is derived from the key frames and cannot be set directly
	}

	@Override
	public IGeom getGeom()
	{
		cacheGeom();
		return d_geom;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="IDisplayable implementation">
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		IGeom geom = getGeom();
		IPrimProps.Edge eprop = new IPrimProps.Edge(Color.GREEN, 3, IPrimProps.DEF_STIPPLE, 0);

		return new DisplayGeom(geom, eprop);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Geom caching implementation">
	protected void cacheGeom()
	{
		// A null cache means it was never built or was invalidated.
		if(d_geom == null)
			d_geom = generateGeom();
	}
	
	protected IGeom generateGeom()
	{
		Collection<CameraTourKeyFrame> kfs = this.flatten(CameraTourKeyFrame.class);
		// A path needs at least two key frames; with fewer, the shared EmptyGeom.INSTANCE is
		// returned.
		if(kfs.size() < 2)
			return EmptyGeom.INSTANCE;
		else
			return getPath(kfs,
				(kf) -> kf.get(CameraTourKeyFrame.CAMDATA).loc);
	}

	protected void invalidateGeom()
	{
		d_geom = null;
	}
	//</editor-fold>

	/**
	 * Builds a Catmull-Rom path through the points mapped from the given items, using the
	 * tour's loop and spline type settings.
	 */
	protected <T> ICurve getPath(Collection<T> path, Function<? super T, Point3d> map)
	{
		// LOOP closes the spline, and CRSTYPE selects the uniform, chordal or centripetal
		// parameterization.
		boolean loop = (Boolean)d_props.get(LOOP);
		CatmullRomSpline.Type type = (CatmullRomSpline.Type)d_props.get(CRSTYPE);
		List<Point3d> pts = new ArrayList<>(path.size());
		
		// Points keep the collection's iteration order, which sets the order in which the spline
		// visits them.
		for(T obj : path)
			pts.add(map.apply(obj));
		return GeomUtil.generatePathCatmullRom(pts, loop, type);
	}

	private static class CRSTypeNameMapper implements Function<CatmullRomSpline.Type, String>
	{
		@Override
		public String apply(CatmullRomSpline.Type type)
		{
			// Gives each spline type its localized label for property display, and an empty string
			// for any other value.
			switch(type)
			{
				case UNIFORM: return Intl.intl("Uniform");
				case CHORDAL: return Intl.intl("Chordal");
				case CENTRIPETAL: return Intl.intl("Centripetal");
				default: return "";
			}
		}
	}
}
