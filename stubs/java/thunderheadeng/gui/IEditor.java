/* Stand-in for the vendor's thunderheadeng.gui library (not available): interface of an editor panel for one object. */
package thunderheadeng.gui;

import java.util.Observer;

public interface IEditor<T> {
    guiPanel getEditorPanel();

    void init(T obj);

    T commit(T obj);

    T preview(T obj);

    boolean isModified();

    void addObserver(Observer o);

    void removeObserver(Observer o);
}
