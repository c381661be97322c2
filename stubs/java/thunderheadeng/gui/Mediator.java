/* Stand-in for the vendor's thunderheadeng.gui library (not available): owner of a model's event channel (the domain of ADomainObjects). */
package thunderheadeng.gui;

import java.io.Serializable;

import thunderheadeng.util.Events;

public class Mediator implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient Events d_events;

    public Mediator() {
        d_events = new Events();
    }

    public synchronized Events getEvents() {
        if (d_events == null) {
            d_events = new Events();
        }
        return d_events;
    }

    public synchronized void setEvents(Events events) {
        d_events = events;
    }

    public void pauseUpdates() {
        getEvents().pause();
    }

    /** Pauses the event notifications (the flag is accepted for compatibility; every pause needs a resume). */
    public void pauseUpdates(boolean flag) {
        getEvents().pause();
    }

    public boolean resumeUpdates() {
        return getEvents().resume();
    }
}
