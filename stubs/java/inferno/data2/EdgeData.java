/* Stand-in for the vendor's inferno simulator library (not available): marks of a navigation mesh edge. */
package inferno.data2;

import java.io.Serializable;

public class EdgeData implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int NONE = 0, DOOR = 1, EXIT = 2, EXIT_DOOR = 3, BOUNDARY = 4;

    /** 0 none, 1 door, 3 exit door, 4 boundary. */
    public int type;
    /** The door node for door edges, else null. */
    public ANode node;

    public EdgeData(int type, ANode node) {
        this.type = type;
        this.node = node;
    }
}
