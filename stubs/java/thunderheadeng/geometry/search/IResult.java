/* Stand-in for the vendor's thunderheadeng.geometry library (not available): receiver of spatial query matches. */
package thunderheadeng.geometry.search;

public interface IResult<T> {
    void mark(T obj, Containment how);
}
