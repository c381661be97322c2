/*
 * Orders egress doors by name, ignoring case, and places null doors first.
 */
package merlin.util;

import java.util.Comparator;

import merlin.data.egress.geom.EgressDoor;

public class EgressDoorNameComparator implements Comparator<EgressDoor> {
    public EgressDoorNameComparator() {}

    @Override
    public int compare(EgressDoor door1, EgressDoor door2) {
        // The same reference, including two nulls, compares equal.
        if (door1 == door2) {
            return 0;
        } else if (door1 == null) {
            return -1;
        } else if (door2 == null) {
            return 1;
        }
        // Example: "door A" sorts before "Door b".
        return door1.getName().compareToIgnoreCase(door2.getName());
    }

}
