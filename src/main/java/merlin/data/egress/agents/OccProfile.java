/*
 * Holds an occupant profile: a map of property values keyed by property name, which can fall back
 * to a parent profile for any name not set locally. Properties are declared as public static Prop
 * fields, found by reflection, and combined with an IsLocalProp key for each one plus the parent
 * key to form the property-type set used by the generic get/set methods. A profile without a
 * parent is filled with every default, so lookups that walk up the parent chain normally end with
 * a value. getDistVal draws a random value by reseeding the caller's Random from a salt and the
 * property's own seed. Mutators fire change events, and readObject converts older stored forms
 * into the current ones.
 */
package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3f;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.data.stat.IDistributedVal;
import merlin.data.stat.IUrn;
import merlin.data.stat.InfiniteUrn;
import merlin.data.stat.Urn;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.theUtil;

/**
 * A pool of data for an agent to use to base behavior choices.
 */
public class OccProfile extends AMerlinObj
        implements Serializable, ICompElement, IRestorable
{
  //////////
  // PROPERTIES

  static final long serialVersionUID = 1L;

  /**
   * A profile inherits values from its parent, if one is defined.
   */
  public final static Object PROP_PROF_PARENT = new Object();
  /**
   * Each public static Prop field here becomes a profile property through getAllPropTypes; its
   * name string is the key in d_data and its default fills a parentless profile.
   */
  public final static Prop<String> PROP_NAME = new Prop<>("OccProfile.NAME", "", false);
  public final static Prop<String> PROP_DESC = new Prop<>("OccProfile.DESC", "", false);
  public final static Prop<ICurve> PROP_MAXVEL = new Prop<>("OccProfile.MAXVEL", 160705858904975L,
          cc(1.190000, SI.METER.divide(SI.SECOND)), false);
  public final static Prop<ICurve> PROP_ACCEL_TIME = new Prop<>("OccProfile.ACCEL_TIME",
          3772195293760533400L, cc(1.100000, SI.SECOND), false);
  public final static Prop<ICurve> PROP_DIAMETER = new Prop<>("OccProfile.DIAMETER", 70367L,
          cc(0.455800, SI.METER), true);
  public final static Prop<ICurve> PROP_MIN_SQUEEZE_FACTOR = new Prop<>("OccProfile.MIN_SQUEEZE_FACTOR",
          9424230529087L, cc(0.700000, Unit.ONE), false);
  /**
   * Default value is a light blue.
   */
  public final static Prop<Point3f> PROP_COLOR = new Prop<Point3f>("OccProfile.COLOR", new Point3f(0.4f, 0.4f, 1.0f), false);
  public final static Prop<IUrn<String>> PROP_OCCMODEL = new Prop<>("OccProfile.OCCMODEL", 59846346733L,
          new Urn<>(MerlinUtil.getDefault3dModels()), false);
  public final static Prop<IUrn<Integer>> PROP_PRIORITY_LEVEL = new Prop<>("OccProfile.PRIORITY_LEVEL",
          691837209914168L, new Urn<>(0), false);
  public final static Prop<ICurve> PROP_PERSIST_TIME = new Prop<>("OccProfile.PERSIST_TIME",
          4501553410181778L, cc(1, SI.SECOND), false);
  public final static Prop<ICurve> PROP_COLLISION_RESPONSE_TIME = new Prop<>(
          "OccProfile.COLLISION_RESPONSE_TIME", 2872109906997839L,
          cc(1.5, SI.SECOND), false);
  public final static Prop<ICurve> PROP_COMFORT_DIST = new Prop<>("OccProfile.COMFORT_DIST",
          29593671191177727L, cc(1, NonSI.FOOT), false);
  public final static Prop<ICurve> PROP_SLOW_FACTOR = new Prop<>("OccProfile.SLOW_FACTOR",
          41361678648555699L, cc(0.100000), false);
  public final static Prop<ICurve> PROP_HEIGHT = new Prop<>("OccProfile.HEIGHT",
          4823856332702527L, cc(1.828800, SI.METER), true);
  public final static Prop<IUrn<Boolean>> PROP_ASSIST = new Prop<>("OccProfile.ASSIST",
          9435912272635L, new Urn<>(false), false);
  public final static Prop<IUrn<Boolean>> PROP_CAN_USE_STAIRS = new Prop<>(
          "OccProfile.CAN_USE_STAIRS", 339744713286479L, new Urn<>(true), true);
  public final static Prop<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = new Prop<>(
          "OccProfile.OBEY_ONEWAY_DOORS", 1527562427425878947L, new Urn<>(true), false);
  public final static Prop<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = new Prop<>(
          "OccProfile.WALK_ON_ESCALATORS", -8844344359005193422L, new Urn<>(false), false);
  public final static Prop<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = new Prop<>(
          "OccProfile.LOCAL_QUEUE_TIME_FACTOR", 725907575970042L, cc(1), false);
  public final static Prop<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = new Prop<>(
          "OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 625208248450526L, cc(1), false);
  public final static Prop<ICurve> PROP_TAIL_TIME_FACTOR = new Prop<>(
          "OccProfile.TAIL_TIME_FACTOR", 686610875145200458L, cc(1), false);
  /**
   * Preference for staying with the current door, as a percentage.
   */
  public final static Prop<ICurve> PROP_CURR_DOOR_PREF = new Prop<>(
          "OccProfile.CURR_DOOR_PREF", 9478288431L, cc(35.0, NonSI.PERCENT), false);
  /**
   * The stored key is the string "OccProfile.DIST_TRAVELLED_DOUBLE_DIST", not the field name, so
   * lookups and saved data use that string.
   */
  public final static Prop<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = new Prop<>(
          "OccProfile.DIST_TRAVELLED_DOUBLE_DIST", 18843351117539L, cc(35, SI.METER), false);

  public final static Prop<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = new Prop<>("OccProfile.PRINT_EXTRA_OUTPUT", 14614216L, new Urn<>(false), false);

  //////////
  // PROPERTY MANAGEMENT

  public final static Set<Object> PROP_TYPES = new LinkedHashSet<>(getAllPropTypes());
  /**
   * Static initializers run in textual order, so the reflective scan in getAllPropTypes only sees
   * Prop fields declared above PROP_TYPES; a field declared below would still be null when it is
   * read.
   */
  static
  {
    PROP_TYPES.addAll(getIsLocalTypes());
    PROP_TYPES.add(PROP_PROF_PARENT);
  }

  //////////
  // CONSTANTS

  private final static Random s_curveSeedGen = new Random();

  /**
   * Below this many {@link #d_data} entries, a {@link HashMap} is replaced
   * by a {@link ListMap}.
   */
  private final static int CROSSOVER_SIZE = 5;

  /**
   * Wraps a number in a ConstantCurve; the one-argument form is unitless, for example cc(1) is the
   * value 1 in Unit.ONE.
   */
  private final static ConstantCurve cc(double val)
  {
    return cc(val, Unit.ONE);
  }

  private final static ConstantCurve cc(double val, Unit unit)
  {
    return new ConstantCurve(new UnitDouble(val, unit));
  }

  /**
   * Every call draws from the single shared s_curveSeedGen.
   */
  public static long newSeed()
  {
    return theUtil.randomSeed(s_curveSeedGen);
  }

  //////////
  // FIELDS

  private OccProfile d_parent;
  /**
   * Holds only the values set on this profile, keyed by Prop.name; it is either a ListMap or a
   * HashMap, and clone and remove keep that distinction.
   */
  private Map<String, Object> d_data;

  //////////
  // PUBLIC INTERFACE

  /** No parent */
  public OccProfile()
  {
    this(null);
  }

  public OccProfile(OccProfile parent)
  {
    d_parent = parent;
    d_data = new ListMap<>();
    // A root profile gets every default so that getProperty never has to look past it for a
    // declared property.
    if (parent == null)
      initAll(d_data);
  }

  //////////
  // EQUALS

  public boolean equals(Object other)
  {
    // Parents are compared by identity, while local data is compared with Map.equals.
    return other == this || (other instanceof OccProfile
            && ((OccProfile) other).d_parent == this.d_parent
            && ((OccProfile) other).d_data.equals(this.d_data));
  }

  //////////
  // CLONING

  @SuppressWarnings("unchecked")
  public OccProfile clone()
  {
    try
    {
      // super.clone copies d_parent by reference, so the clone shares the same parent profile.
      OccProfile ret = (OccProfile) super.clone();
      // Copies the map and keeps its kind, but the property values themselves are shared with this
      // profile.
      ret.d_data = d_data instanceof HashMap
              ? new HashMap<>(d_data)
              : new ListMap<>(d_data);
      return ret;
    }
    catch (Throwable t) { throw rethrow(t); }
  }

  @Override
  public Object getRestoreObj()
  {
    return clone();
  }

  @Override
  public void restoreFrom(Object value)
  {
    if (value instanceof OccProfile)
    {
      OccProfile clone = (OccProfile) value;
      // Takes a fresh copy of the source's data, so later edits to the source do not change this
      // profile.
      d_data = clone.clone().d_data;
      d_parent = clone.d_parent;
      changedEvt();
    }
  }

  //////////
  // PROFILE MANAGEMENT

  public void setProfParent(OccProfile profParent)
  {
    if (this.d_parent != profParent)
    {
      this.d_parent = profParent;
      // Detaching from a parent fills in only the names that are missing; values already set
      // locally are kept because initAll skips keys that are present.
      if (profParent == null)
        initAll(d_data);
      changedEvt();
    }
  }

  public OccProfile getProfParent()
  {
    return d_parent;
  }

  //////////
  // HELPERS

  private static void initAll(Map<String, Object> map)
  {
    // Adds each property's default only when its name is absent, so calling it again never
    // overwrites a stored value.
    for (Prop p : getAllPropTypes())
    {
      if (!map.containsKey(p.name)) map.put(p.name, p.defVal);
    }
  }

  public static List<Prop> getAllPropTypes()
  {
    List<Prop> ret = new ArrayList<>();
    try {
      // getFields returns only public fields, including inherited ones, so a Prop must be public
      // to be picked up.
      for (Field f : OccProfile.class.getFields())
      {
        if (Prop.class.isAssignableFrom(f.getType()))
        {
          ret.add((Prop) f.get(null));
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      assert false;  // no fields accessible.
    }
    return ret;
  }

  @SuppressWarnings("unchecked")
  public static List<IsLocalProp> getIsLocalTypes()
  {
    // Builds one IsLocalProp wrapper per property, in the same order as getAllPropTypes.
    List<Prop> props = getAllPropTypes();
    List<IsLocalProp> ret = new ArrayList<>();
    for (Prop p : props)
    {
      ret.add(new IsLocalProp(p));
    }
    return ret;
  }

  /////////
  // SERIALIZATION

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    
    /* Files prior to version 28 store the door preference inverted, as a fraction. */
    if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0028))
    {
      // The conversion applies only to a value stored on this profile; inherited values are
      // converted when their own profile is read.
      if (isDefinedLocally(PROP_CURR_DOOR_PREF))
      {
        ICurve orig = getProperty(PROP_CURR_DOOR_PREF);
        if (orig instanceof ConstantCurve)
        {
          UnitDouble pref = ((ConstantCurve) orig).getMax();
          double value = pref.getValue(Unit.ONE);
          // A stored fraction of 0.65 becomes (1 - 0.65) * 100 = 35 percent; only constant curves
          // are converted, and any other curve is left as it is.
          double percent = (1f - value) * 100;
          ConstantCurve inverted = new ConstantCurve(new UnitDouble(percent, NonSI.PERCENT));
          setProperty(PROP_CURR_DOOR_PREF, inverted);
        }
      }
    }
    // Defaults are filled after the door-preference conversion, so a default added here is never
    // inverted.
    if (d_parent == null)
      initAll(d_data);
    
    /* Older files store these properties as plain booleans; convert them to urns. */
    for (String name : new String[] { PROP_CAN_USE_STAIRS.name, PROP_ASSIST.name })
    {
      // A plain Boolean stored under one of these names is replaced by an InfiniteUrn built from
      // that value and 1d; values of any other type are left unchanged.
      Object obj = d_data.get(name);
      if (obj instanceof Boolean)
      {
        Boolean val = (Boolean) obj;
        InfiniteUrn<Boolean> newProp = new InfiniteUrn<>(val, 1d);
        d_data.put(name, newProp);
      }        
    }
  }
  
  //////////
  // PROPERTY STUFF

  @Override
  public Set<Object> getPropTypes(int context)
  {
    return PROP_TYPES;
  }

  @Override
  public Object getProperty(Object type)
  {
    if (type == PROP_PROF_PARENT)
    {
      return getProfParent();
    }
    if (type instanceof Prop)
    {
      // Asserts that the property is set locally, yet the lookup below still walks the parent
      // chain.
      assert d_data.containsKey(((Prop) type).name);
      return getProperty((Prop) type);
    }
    if (type instanceof IsLocalProp)
    {
      return isDefinedLocally(((IsLocalProp) type).prop);
    }
    return NOT_SUPPORTED;
  }

  @SuppressWarnings("unchecked")
  public <T> T getProperty(Prop<T> type)
  {
    // Walks from this profile up through its parents and returns the first locally stored value;
    // it returns null when no profile in the chain has the name.
    for (OccProfile prof = this; prof != null; prof = prof.d_parent)
    {
      if (prof.d_data.containsKey(type.name))
        return (T) prof.d_data.get(type.name);
    }
    return null;
  }

  public boolean isDefinedLocally(Prop type)
  {
    return d_data.containsKey(type.name);
  }

  @SuppressWarnings("unchecked")
  public <T> T remove(Prop<T> type)
  {
    if (d_data.containsKey(type.name))
    {
      T ret = (T) d_data.remove(type.name);
      // A HashMap that shrinks below CROSSOVER_SIZE entries is swapped for a ListMap holding the
      // same entries.
      if (d_data.size() < CROSSOVER_SIZE && d_data instanceof HashMap)
        d_data = new ListMap<>(d_data);
      changedEvt();
      return ret;
    }
    return null;
  }

  public void removeAll()
  {
    if (!d_data.isEmpty())
    {
      // A HashMap is replaced by an empty ListMap rather than cleared, so an empty map is always a
      // ListMap.
      if (d_data instanceof HashMap)
        d_data = new ListMap<>();
      else
        d_data.clear();
      changedEvt();
    }
  }

  @Deprecated
  public UnitDouble getCurveVal(Prop<ICurve> type, Random rand, long salt)
  {
    return getDistVal(type, rand, salt);
  }

  @Deprecated
  public <T> T getBagVal(Prop<Urn<T>> type, Random rand, long salt)
  {
    return getDistVal(type, rand, salt);
  }

  public <T> T getDistVal(Prop<? extends IDistributedVal<T>> type, Random rand, long salt)
  {
    IDistributedVal<T> dv = getProperty(type);
    assert dv != null;
    // Reseeding makes the draw deterministic: the same salt and property always give the same
    // value. When the salt is 0, the seed is just type.seed.
    rand.setSeed(salt ^ type.seed);
    return dv.getValue(rand);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> void setProperty(Object type, T value)
  {
    // IsLocalProp keys and other key types are ignored here, because whether a property is local
    // is read-only.
    if (type == PROP_PROF_PARENT)
      setProfParent((OccProfile) value);
    else if (type instanceof Prop)
      setProperty((Prop) type, value);
  }

  public <T> void setProperty(Prop<T> type, T value)
  {
    d_data.put(type.name, value);
    // Stores the value even if it equals the inherited one, so isDefinedLocally becomes true from
    // then on.
    changedEvt(type);
  }

  /**
   * Required for ICompElement
   */
  public String getName()
  {
    return getProperty(PROP_NAME);
  }

  public void setName(String newName)
  {
    setProperty(PROP_NAME, newName);
  }
  
  @Override
  public String toString()
  {
    return "OccProfile[name=" + getName() + "]";
  }

  public int getNumLocal()
  {
    return d_data.size();
  }

  //////////
  // HELPERS

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  {
    // The unchecked cast to the type variable lets a checked Throwable be thrown without a throws
    // clause, and the RuntimeException return type lets callers write throw rethrow(t).
    throw (T) t;
  }

  //////////
  // SUBCLASSES

  /**
   * Prop template; various fields all final to ensure that Props are truly
   * constant and unchanging with respect to the program as a whole.
   */
  public static class Prop<T>
  {
    /**
     * Name of this property should be class name (if within a class) followed
     * by a period, followed by the prop name, e.g., "OccProfile.NAME"
     */
    public final String name;
    /**
     * Seed value for this property, combined with a salt when drawing a value
     * from its {@link IDistributedVal}.
     */
    public final long seed;
    public final T defVal;
    /**
     * A property is geometric if it will be used by occupants' geometry.
     */
    public final boolean geometric;

    public Prop(String name, T defVal, boolean geometric)
    {
      // With seed 0, getDistVal reseeds the Random with the caller's salt alone.
      this(name, 0L, defVal, geometric);
    }

    public Prop(String name, long seed, T defVal, boolean geometric)
    {
      this.name = name;
      this.seed = seed;
      this.defVal = defVal;
      this.geometric = geometric;

      assert defVal != null;
    }

    public boolean isDistributed()
    {
      return defVal instanceof IDistributedVal;
    }

    public <T2> IDistributedVal<T2> newDistConstant(T2 value)
    {
      IDistributedVal<T2> ret;
      // The kind of constant is chosen from the type of defVal: an urn prop gets a one-element
      // Urn, and a curve prop gets a ConstantCurve, which requires the value to be a UnitDouble.
      if (defVal instanceof IUrn)
      {
        Set<T2> urnElts = Collections.singleton(value);
        ret = new Urn<>(urnElts);
      }
      else if (defVal instanceof ICurve)
      {
        assert defVal instanceof ICurve && value instanceof UnitDouble;
        ret = (IDistributedVal) new ConstantCurve((UnitDouble) value);
      }
      else
      {
        assert false : String.format("Unknown IDistributedVal type for prop, %s", this.name); // unsupported property type
        ret = null;
      }
      return ret;
    }

    @Override
    public String toString()
    {
      return "[OccProfile.Prop:" + name + "]";
    }
  }

  /**
   * Property key reporting whether a {@link Prop} is defined locally on a profile.
   */
  public static class IsLocalProp<T>
  {
    public final Prop<T> prop;

    public IsLocalProp(Prop<T> prop)
    {
      this.prop = prop;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object obj)
    {
      // Prop does not override equals, so two wrappers are equal only when they wrap the same Prop
      // instance.
      return obj instanceof IsLocalProp && ((IsLocalProp) obj).prop.equals(this.prop);
    }

    @Override
    public int hashCode()
    {
      // The hash is derived from the wrapped Prop's hash, so it stays consistent with equals.
      return 157782591 + prop.hashCode();
    }

    @Override
    public String toString()
    {
      return "[OccProfile.IsLocalProp:" + prop.name + "]";
    }
  }
}
