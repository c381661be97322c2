/* Stand-in for the vendor's thunderheadeng.gui library (not available): handle that puts back listeners removed from a component. */
package thunderheadeng.gui;

public interface IListenerStripper {
    void restore();
}
