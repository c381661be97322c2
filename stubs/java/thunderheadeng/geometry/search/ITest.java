/* Stand-in for the vendor's thunderheadeng.geometry library (not available): spatial test applied to bounding volumes. */
package thunderheadeng.geometry.search;

public interface ITest<T> {
    Containment test(T obj);
}
