/* Stand-in for the vendor's thunderheadeng.util library (not available): receiver of batched change notifications. */
package thunderheadeng.util;

public interface IEventObserver {
    void update(Events events);
}
