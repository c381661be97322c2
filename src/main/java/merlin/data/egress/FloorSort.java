/*
 * Stores floor-sorting options as a map from property keys to values, where each Prop constant
 * supplies its key and a default that is returned while no value is stored. set and reset call
 * changedEvt only when the map actually changes, while restoreFrom always calls it. getRestoreObj
 * and restoreFrom exchange snapshots as copied maps, and deserialization repairs a non-positive
 * minimum auto-floor distance.
 */
package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import merlin.data.AMerlinObj;
import merlin.data.IRestorable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class FloorSort extends AMerlinObj implements Serializable, IRestorable {
  static final long serialVersionUID = 1L;
  
  public static final Prop<Boolean> AUTO_SELECT_FLOOR  = new Prop<Boolean>(0, true);
  public static final Prop<Boolean> AUTO_CREATE_FLOOR  = new Prop<Boolean>(3, true);
  public static final Prop<UnitDouble> MIN_AUTO_FLOOR_DIST  = new Prop<UnitDouble>(4, new UnitDouble(3, SI.METER));
    
  private final Map<Object, Object>  d_props;
  
  public FloorSort(){
    d_props = new HashMap<Object, Object>();
  }
  public FloorSort(Map<Object, Object> props){
    d_props = new HashMap<Object, Object>(props);
  }
  
  private void readObject(ObjectInputStream is)throws IOException,
      ClassNotFoundException{
    is.defaultReadObject();
    // A negative distance is replaced by its absolute value (for example, -2 m becomes 2 m) and
    // zero by the 3 m default, so loaded data never keeps a non-positive minimum.
    final UnitDouble minDist = get(MIN_AUTO_FLOOR_DIST);
    if(minDist.getValueNoUnit() < 0)
      set(MIN_AUTO_FLOOR_DIST, minDist.abs());
    else if(minDist.getValueNoUnit() == 0)
      set(MIN_AUTO_FLOOR_DIST, MIN_AUTO_FLOOR_DIST.defVal);
  }
  
  public <T> void set(Prop<T> p, T val){
    // put returns the previous value, or null for a new key, so storing a value equal to the
    // current one fires no change event.
    if(!theUtil.equal(d_props.put(p.key, val), val))
      changedEvt();
  }
  public <T> T get(Prop<T> p){
    // Testing for the key rather than the value means an explicitly stored null is returned as
    // null instead of the default.
    if(!d_props.containsKey(p.key))
      return p.defVal;
    return (T)d_props.get(p.key);
  }
  
  public void reset(){
    if(!d_props.isEmpty()){
      d_props.clear();
      changedEvt();
    }
  }
  
  // IRestorable
  public Object getRestoreObj(){
    return new FloorSort(d_props);
  }
  public void restoreFrom(Object obj){
    // Objects of any other type are ignored and leave the map unchanged.
    if(!(obj instanceof FloorSort)) return;
    FloorSort fs = (FloorSort)obj;
    d_props.clear();
    d_props.putAll(fs.d_props);
    changedEvt();
  }
  
  //**************************************************************************
  //
  //  P R O P   C L A S S
  //
  //**************************************************************************
  public static final class Prop<DataT>{
    public final Serializable key;
    public final DataT defVal;
    public Prop(Serializable key, DataT defVal){
      this.key = key;
      this.defVal = defVal;
    }
    /**
     * Equality and hash use only the key, so two Props with the same key but different defaults
     * address the same map entry.
     */
    @Override
    public boolean equals(Object o){
      if(o == this) return true;
      if(!(o instanceof Prop)) return false;
      Prop<?> that = (Prop<?>)o;
      return key.equals(that.key);
    }
    @Override
    public int hashCode(){
      return key.hashCode();
    }
  }// end of Prop class
  
}// end of FloorSort class
