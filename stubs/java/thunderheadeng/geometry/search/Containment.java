/* Stand-in for the vendor's thunderheadeng.geometry library (not available): result of a spatial containment test. */
package thunderheadeng.geometry.search;

public enum Containment {
    INSIDE, INTERSECTS, OUTSIDE
}
