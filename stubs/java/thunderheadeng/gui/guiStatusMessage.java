/* Stand-in for the vendor's thunderheadeng.gui library (not available): observable status-bar message (the tools set it). */
package thunderheadeng.gui;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class guiStatusMessage {
    private volatile String d_message = "";
    private final List<ChangeListener> d_listeners = new CopyOnWriteArrayList<>();

    public guiStatusMessage() {
    }

    public String getMessage() {
        return d_message;
    }

    public void setMessage(String message) {
        String m = message == null ? "" : message;
        if (Objects.equals(m, d_message)) {
            return;
        }
        d_message = m;
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : d_listeners) {
            l.stateChanged(e);
        }
    }

    public void clear() {
        setMessage("");
    }

    public void addChangeListener(ChangeListener l) {
        d_listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        d_listeners.remove(l);
    }
}
