/* Stand-in for the vendor's thunderheadeng.util library (not available): observer list that an IObservable delegates to. */
package thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ObservableProxy {
    private final IObservable d_owner;
    /** Entries are IObserver (strong) or WeakReference<IObserver>. */
    private final List<Object> d_observers = new ArrayList<>();

    public ObservableProxy(IObservable owner) {
        d_owner = owner;
    }

    public synchronized void addObserver(IObserver observer, boolean strongRef) {
        deleteObserver(observer);
        d_observers.add(strongRef ? observer : new WeakReference<>(observer));
    }

    public synchronized void deleteObserver(IObserver observer) {
        d_observers.removeIf(e -> e == observer || (e instanceof WeakReference && ((WeakReference<?>) e).get() == observer));
    }

    /** With notify, calls update(owner, null) on every live observer. */
    public void setChanged(boolean notify) {
        List<IObserver> obs = new ArrayList<>();
        synchronized (this) {
            if (!notify) {
                return;
            }
            d_observers.removeIf(e -> e instanceof WeakReference && ((WeakReference<?>) e).get() == null);
            for (Object e : d_observers) {
                obs.add(e instanceof WeakReference ? (IObserver) ((WeakReference<?>) e).get() : (IObserver) e);
            }
        }
        for (IObserver o : obs) {
            if (o != null) {
                o.update(d_owner, null);
            }
        }
    }
}
