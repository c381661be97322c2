/*
 * A 2D polyline that adds nothing to GeneralShape except its own serialVersionUID.
 */
package merlin.legacy.v0013.data.geom;

public class PolyLine2d extends GeneralShape {

    private static final long serialVersionUID = 1L;
}
