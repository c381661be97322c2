/* Stand-in for the vendor's thunderheadeng.util library (not available): observer of an IObservable. */
package thunderheadeng.util;

public interface IObserver {
    void update(IObservable source, Object arg);
}
