/* Stand-in for the vendor's thunderheadeng.util library (not available): java.util.Observable with pause/resume batching and weakly held observers. */
package thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("deprecation")
public class theObservable extends Observable {
    private int d_pause;
    private boolean d_pending;
    private Object d_pendingArg;

    public theObservable() {
    }

    /** Adds an observer held weakly: it stops being notified (and is dropped) once collected. */
    public void addWeakObserver(Observer o) {
        addObserver(new WeakObserver(this, o));
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        super.deleteObserver(o);
        super.deleteObserver(new WeakObserver(this, o));
    }

    public synchronized void pause() {
        d_pause++;
    }

    /** Ends one pause(); when the last ends with a notification pending, fires it. Returns whether it fired. */
    public boolean resume() {
        Object arg;
        synchronized (this) {
            if (d_pause > 0) {
                d_pause--;
            }
            if (d_pause > 0 || !d_pending) {
                return false;
            }
            d_pending = false;
            arg = d_pendingArg;
            d_pendingArg = null;
        }
        return tryFireNotification(arg);
    }

    public synchronized boolean isPaused() {
        return d_pause > 0;
    }

    protected boolean tryFireNotification() {
        return tryFireNotification(null);
    }

    /** Notifies the observers with arg unless paused (then the notification waits for resume). Returns whether it fired. */
    protected boolean tryFireNotification(Object arg) {
        synchronized (this) {
            if (d_pause > 0) {
                d_pending = true;
                d_pendingArg = arg;
                return false;
            }
            setChanged();
        }
        notifyObservers(arg);
        return true;
    }

    private static final class WeakObserver implements Observer {
        private final WeakReference<Observer> d_ref;
        private final theObservable d_owner;

        WeakObserver(theObservable owner, Observer o) {
            d_owner = owner;
            d_ref = new WeakReference<>(o);
        }

        @Override
        public void update(Observable src, Object arg) {
            Observer o = d_ref.get();
            if (o == null) {
                d_owner.deleteObserver(this);
            } else {
                o.update(src, arg);
            }
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof WeakObserver && ((WeakObserver) obj).d_ref.get() == d_ref.get();
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(d_ref.get());
        }
    }
}
