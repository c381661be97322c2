/* Stand-in for the vendor's inferno simulator library (not available): an object with an integer id. */
package inferno.data2;

public interface IIdentifiable {
    int getId();
}
