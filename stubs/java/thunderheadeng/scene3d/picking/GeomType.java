/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): kind of primitive a pick hit lies on. */
package thunderheadeng.scene3d.picking;

public enum GeomType {
    VERTEX, EDGE, FACE, FACE_EDGE, FACE_VERTEX;

    /** Snap preference: vertices first, then edges, then faces. */
    public int rank() {
        switch (this) {
            case VERTEX: case FACE_VERTEX: return 0;
            case EDGE: case FACE_EDGE: return 1;
            default: return 2;
        }
    }
}
