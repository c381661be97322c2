/* Stand-in for the vendor's inferno simulator library (not available): one-way door direction relative to a door edge's normal. */
package inferno.data2;

public enum DoorDir {
    POSITIVE,
    NEGATIVE
}
