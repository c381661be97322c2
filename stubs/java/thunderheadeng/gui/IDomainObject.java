/* Stand-in for the vendor's thunderheadeng.gui library (not available): object that belongs to a domain (the model) and reports its changes through it. */
package thunderheadeng.gui;

import java.util.Collection;

public interface IDomainObject<D> {
    D getDomain();

    void setDomain(D domain);

    /** Reports a change of this object (of the given change types) to the domain's events; @return whether it was reported. */
    boolean changedEvt(Object... changes);

    void pauseUpdates();

    boolean resumeUpdates();

    Collection<?> getChildren();
}
