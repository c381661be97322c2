/* Stand-in for the vendor's thunderheadeng.util library (not available): something IObservers can watch. */
package thunderheadeng.util;

public interface IObservable {
    /** strongRef false = the observer is held weakly. */
    void addObserver(IObserver observer, boolean strongRef);

    void deleteObserver(IObserver observer);
}
