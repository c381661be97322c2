/*
 * Decides whether objects are hidden from display, using "accept" predicates registered per class.
 * filter returns true when an object must be hidden, that is, when its resolved predicate rejects
 * it. A class with no predicate of its own inherits the first one found on its superclass chain or
 * interfaces. Resolved results are cached per class, and every registration change clears the
 * cache and fires a change event for that class. Several predicates on one class are combined so
 * that an object is shown only if all of them accept it.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class DisplayFilter extends ADomainObject<MerlinData> {

  /**
   * Rejects everything, so registering it hides every instance of the class.
   */
  public static final Predicate FILTER_ALL = Filters.alwaysFalse();

  private final Map<Class,Predicate> d_filters = new HashMap();

  /**
   * Also caches null results, so classes with no filter are not searched again. It is cleared on
   * every change.
   */
  private final Map<Class,Predicate> d_cachedFilters = new HashMap();

  public DisplayFilter(MerlinData data){
    setDomain(data);
  }

  protected void changed(Class cls){
    d_cachedFilters.clear();
    changedEvt(cls);
  }

  public <T> void registerFilter(Class<T> cls, Predicate<? extends T> filter){
    assert filter != null : "Filter must not be null. To remove a filter, use the method, removeFilter.";
    // FILTER_ALL replaces whatever was registered, even a composite, instead of being combined
    // with it. The put only runs when filter equals FILTER_ALL, because && stops early otherwise.
    if (filter.equals(FILTER_ALL) && !filter.equals(d_filters.put(cls, filter))){
      changed(cls);
    } else {
      Predicate oldFilter = d_filters.get(cls);
      if (oldFilter instanceof CompositeFilter){
        if (((CompositeFilter)oldFilter).add(filter)){
          changed(cls);
        }
      } else if (oldFilter != null && !filter.equals(oldFilter)){
        // A second, different predicate on the same class wraps both into an AND-combination.
        CompositeFilter newFilter = new CompositeFilter(oldFilter, filter);
        d_filters.put(cls, newFilter);
        changed(cls);
      } else {
        d_filters.put(cls, filter);
        changed(cls);
      }
    }
  }

  public <T> void filterAllOfType(Class<T> cls){
    registerFilter(cls, Filters.alwaysFalse());
  }

  public <T> void removeFilter(Class<T> cls, Predicate<T> filter){
    Predicate oldFilter = d_filters.get(cls);
    if (oldFilter instanceof CompositeFilter){
      CompositeFilter compFilter = (CompositeFilter)oldFilter;
      if (compFilter.remove(filter)) {
        // A composite left with one member is unwrapped back to that plain predicate.
        if (compFilter.d_filters.size() == 1){
          d_filters.put(cls, (Predicate)compFilter.d_filters.get(0));
        }
        changed(cls);
      }
    } else if (filter.equals(oldFilter)){
      d_filters.remove(cls);
      changed(cls);
    }
  }

  public boolean isFilteringAllOf(Class cls){
    // The filter checked may be inherited from a supertype, not only registered on cls itself.
    return Predicates.alwaysFalse(getFilter(cls));
  }
  
  public boolean filter(Object object){
    final Predicate filter = getFilter(object.getClass());
    // Objects with no filter anywhere in their type hierarchy are shown.
    if (filter == null){
      return false;
    } else {
      return !filter.test(object);
    }
  }

  private Predicate getFilter(final Class cls){
    // containsKey, not a null check, so cached null entries count as hits.
    if (d_cachedFilters.containsKey(cls)){
      return d_cachedFilters.get(cls);
    } else {
      Predicate filter = calculateFilter(cls);
      d_cachedFilters.put(cls, filter);
      return filter;
    }
  }

  private Predicate calculateFilter(Class cls){
    Predicate filter = d_filters.get(cls);
    if (filter != null) return filter;

    // Search is depth-first and the superclass chain comes first. For C extends B implements I,
    // with filters on both B and I, B's filter wins.
    Class sup = cls.getSuperclass();
    if (sup != null) {
      filter = calculateFilter(sup);
       if (filter != null) return filter;
    }

    Class[] ifaces = cls.getInterfaces();
    for(Class iface : ifaces){
      filter = calculateFilter(iface);
      if (filter != null) return filter;
    }

    return null;
  }

  public void reset(){
    d_filters.clear();
    d_cachedFilters.clear();
    // Fired without a class argument because every class is affected.
    changedEvt();
  }

  private static class CompositeFilter<T> implements Predicate<T> {
    private final List<Predicate<T>> d_filters;

    public CompositeFilter(Predicate<T>... filters){
      d_filters = new ArrayList(Arrays.asList(filters));
    }

    public boolean add(Predicate<T> filter){
      // Duplicates are detected with equals and ignored, and false tells the caller nothing
      // changed.
      if (d_filters.indexOf(filter) < 0){
        d_filters.add(filter);
        return true;
      } else {
        return false;
      }
    }

    public boolean remove(Predicate<T> filter){
      return d_filters.remove(filter);
    }

    @Override
    public boolean test(T object) {
      // Stops at the first rejecting predicate. An empty composite accepts everything.
      for(Predicate<T> filter : d_filters){
        if (!filter.test(object)) return false;
      }
      return true;
    }


  }
}
