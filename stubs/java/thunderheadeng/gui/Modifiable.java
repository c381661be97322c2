/* Stand-in for the vendor's thunderheadeng.gui library (not available): interface of components and panels that track whether the user changed them. */
package thunderheadeng.gui;

public interface Modifiable {
    boolean isModified();

    void setModified(boolean modified);
}
