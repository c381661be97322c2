package merlin.data.egress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * A Composite that maintains and manages a set of {@link Floor}s and keeps
 * track of the 'Active' Floor.
 * <p>
 * The composite is never left empty: a default Floor is created (and set
 * 'Active' if it is the only Floor) whenever the last Floor is removed.
 */
public class FloorComposite extends Composite<Floor> {
  static final long serialVersionUID =   1L;
  
  public static final Object ACTIVE_FLOOR_CHANGED = "FloorComposite.ACTIVE_FLOOR_CHANGED";
  
  private Floor                 d_activeFloor;
  private transient Map<Floor, ConvexHull> d_clippingRegions;
  
  public FloorComposite(){
    super(Intl.intl("Floors"));
    addDefFloor();
  }
  
  @Override
  public void restoreFrom(Object obj){
    pauseUpdates();
    super.restoreFrom(obj);
    setActive(((FloorComposite)obj).d_activeFloor);
    resumeUpdates();
  }
  
  private void addDefFloor(){
    Floor def = new Floor(new UnitDouble(0, SI.METER));
    pauseUpdates();
    add(def);
    if(getMembers().size() == 1)
      setActive(def);
    resumeUpdates();
  }
  
  public Predicate<ICompElement> getFilter(){
    return s_filter;
  }
  private static final Predicate<ICompElement> s_filter = new TypeFilter(Floor.class);
  
  @SuppressWarnings("rawtypes")
  public Composite newGroup(String name){
    return null;
    // not needed
  }
  
  public void add(ICompElement obj){
    pauseUpdates();
    super.add(obj);
    invalidateClippingRegions();
    resumeUpdates();
  }
  public boolean remove(ICompElement obj){
    pauseUpdates();
    boolean res = super.remove(obj);
    if(res){
      // if it was Active, activate first remaining floor or reset-to-default
      // if no floors remain
      if(getMembers().isEmpty()){
        addDefFloor();
      }
      else{
        if(d_activeFloor == obj){
          setActive((Floor) getMembers().iterator().next());
        }
      }
      invalidateClippingRegions();
    }
    resumeUpdates();
    return res;
  }
  
  
  // Floor-specific Methods ==================================================
  
  /**
   * Returns the current Active Floor (if any)
   */
  public Floor getActive(){
    return d_activeFloor;
  }
  
  /**
   * Changes the current Active Floor to the supplied one.
   */
  public void setActive(Floor newActive){
    // no-op if no change
    if(newActive == d_activeFloor) return;
    
    pauseUpdates();
    if(d_activeFloor != null) d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
    d_activeFloor = newActive;
    if(d_activeFloor != null) d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
    changedEvt(ACTIVE_FLOOR_CHANGED);
    resumeUpdates();
  }
  
  
  
  /**
   * Gets the floor at the supplied Z-Height.  If no floor exists at that height,
   * null is returned.
   */
  public Floor getFloor(UnitDouble z){
    for(Floor f : getMembers(Floor.class)){
      if(f.getWorkingZ().epsilonEquals(z, 1e-06)){
        return f;
      }
    }
    return null;
  }
  
  /**
   * Gets the floors immediately above and below the spatial object with the
   * supplied floor height.  The returned array has two elements; index 0 will
   * contain the floor immediately below z, while index 1 will contain the floor
   * immediately above z.  If either of these do not exist, the corresponding array
   * element will be null.
   */
  public Floor[] getSurroundingFloors(UnitDouble z){
    return getSurroundingFloors(z, 1e-06);
  }
  /**
   * Gets the floors immediately above and below the spatial object with the
   * supplied floor height.  The returned array has two elements; index 0 will
   * contain the floor immediately below z, while index 1 will contain the floor
   * immediately above z.  If either of these do not exist, the corresponding array
   * element will be null.  If an actual floor exists within 'tol' of z, the
   * floor is 'snapped' to allow incremental movements within tolerance without
   * changing floors.
   */
  public Floor[] getSurroundingFloors(UnitDouble z, final double tol){
    List<Floor> floors = new ArrayList<Floor>(getMembers(Floor.class));
    assert !floors.isEmpty();
    // the floor list is ordered by height, so binarySearch() finds the floor
    // at or just below z
    int idx = Collections.binarySearch(floors, z, 
        new Comparator<Object>(){
          @Override
          public int compare(Object floor, Object dlb){
            Floor f =  (Floor)floor;
            UnitDouble dl = (UnitDouble)dlb;
            return theUtil.compare(f.getWorkingZ().getValue(Geometry.LENGTH_UNIT),
                dl.getValue(Geometry.LENGTH_UNIT), tol);
          }
        });
    /*
     * In the not-found case, idx is -(insertion point) - 1.
     * (insertion point) is index of element one after the element we searched
     * for... so, floor just below it is (-idx-1) - 1 = (-idx-2)
     * if that is still < 0, there's no floor below
     * if idx == list.size() - 1 there's no floor above
     * else one floor above and below exists.
     */
    if(idx < 0) idx = -idx - 2;
    if(idx < 0) return new Floor[] {null, floors.get(0)};
    if(idx == floors.size() - 1) return new Floor[] {floors.get(idx), null};
    return new Floor[] {floors.get(idx), floors.get(idx + 1)};
  }
  
  
  
  // Modifiers ===============================================================
  
  /**
   * restores the floors and the Active Floor from the other FloorComposite.
   * Does nothing if the other Composite is not a FloorComposite.
   */
  @SuppressWarnings("unchecked")
  public void restoreFrom(Composite other){
    if(!(other instanceof FloorComposite)) return;
    pauseUpdates();
    // remove dangling floor-links
    Iterator<Floor> fi = new ArrayList<Floor>((Collection<Floor>)other.getMembers(Floor.class)).iterator();
    while(fi.hasNext()){
      fi.next().repairBrokenFloors((FloorComposite)other);
    }
    super.clear();
    addAll(other.getMembers());
    setActive(((FloorComposite)other).d_activeFloor);
    resumeUpdates();
  }
  
  /**
   * Removes all floors and adds back the default floor.
   */
  public void reset(){
    pauseUpdates();
    clear();
    addDefFloor();
    resumeUpdates();
  }
  
  
  /**
   * generate clippingRegions, if necessary
   */
  private void generateClippingRegions(){
    if(d_clippingRegions!=null) return;
    d_clippingRegions = new IdentityHashMap<Floor, ConvexHull>();
    final double EPSILON = 1E-4;
    Unit unit = Geometry.LENGTH_UNIT;
    Collection<Floor> floors = getMembers(Floor.class);
    UnitDouble[] sortedZ = null;
    // cache sorted Z's if needed
    for(Floor f : floors){
      UnitDouble[] zRange = f.getZFilter();
      if((zRange[0] == Floor.CURR_FLOOR) || (zRange[1]== Floor.NEXT_FLOOR)){
        Collection<Floor> fa = getMembers(Floor.class);
        sortedZ = new UnitDouble[fa.size()];
        int i=0;
        for(Floor af : fa){
          sortedZ[i++] = af.getWorkingZ();
        }
        Arrays.sort(sortedZ);
        break;
      }
    }
    for(Floor f : floors){
      UnitDouble[] zRange = f.getZFilter();
      UnitDouble z1 = zRange[0];
      UnitDouble z2 = zRange[1];
      if((z1 == Floor.CURR_FLOOR) || (z2 == Floor.NEXT_FLOOR)){
        assert sortedZ != null;
        int idx = Arrays.binarySearch(sortedZ, f.getWorkingZ());
        assert (idx >=0) && (idx < sortedZ.length);
        if((z1 == Floor.CURR_FLOOR) && (idx > 0)){
          z1 = sortedZ[idx];
        }
        if((z2 == Floor.NEXT_FLOOR) && (idx < sortedZ.length - 1)){
          z2 = sortedZ[idx + 1];
        }
      }
      ArrayList<Plane3d> planes = new ArrayList<Plane3d>(2);
      if(z1 != Floor.CURR_FLOOR)
        planes.add(new Plane3d(0, 0, -1, z1.getValue(unit) - EPSILON));
      if(z2 != Floor.NEXT_FLOOR)
        planes.add(new Plane3d(0, 0, 1, -z2.getValue(unit) + EPSILON));
      ConvexHull chull = new ConvexHull(planes);
      d_clippingRegions.put(f, chull);
    }
  }
  
  /**
   * returns an array of ConvexHull's, each one defining a region over which
   * the corresponding Floor is visible... all other aspects (XY and other
   * Z heights) are unbounded.
   */
  public ConvexHull[] getClippingRegions(Floor... floors){
    generateClippingRegions();
    ConvexHull[] res = new ConvexHull[floors.length];
    for(int i=0; i < floors.length; i++){
      Floor f = floors[i];
      ConvexHull chull = d_clippingRegions.get(f);
      assert chull != null;
      res[i] = chull;
    }
    return res;
  }
  
  public ConvexHull getClippingRegion(Floor floor){
    generateClippingRegions();
    ConvexHull res = d_clippingRegions.get(floor);
    assert res != null;
    return res;
  }
  
  /**
   * clears the cache of all ConvexHull objects (call when removing/adding floors)
   */
  protected void invalidateClippingRegions(){
    d_clippingRegions = null;
  }
  
  
}// end of FloorComposite class
