/* Stand-in for the vendor's thunderheadeng.gui library (not available): interface of components and panels that can check their entries. */
package thunderheadeng.gui;

public interface Validateable {
    /** @return false if an entry is invalid; shows a message if showMessages, focuses the entry if focusOrFix. */
    boolean validateData(boolean showMessages, boolean focusOrFix);
}
