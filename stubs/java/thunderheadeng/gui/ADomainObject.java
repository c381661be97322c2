/* Stand-in for the vendor's thunderheadeng.gui library (not available): base of model objects: holds the (not serialised) domain and forwards change events to its Mediator's Events. */
package thunderheadeng.gui;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import thunderheadeng.util.Events;

public abstract class ADomainObject<D> implements IDomainObject<D>, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient D d_domain;

    @Override
    public D getDomain() {
        return d_domain;
    }

    @Override
    public void setDomain(D domain) {
        d_domain = domain;
    }

    private Events events() {
        return d_domain instanceof Mediator ? ((Mediator) d_domain).getEvents() : null;
    }

    @Override
    public boolean changedEvt(Object... changes) {
        Events ev = events();
        if (ev == null) {
            return false;
        }
        ev.changed(this, changes == null ? new Object[0] : changes);
        return true;
    }

    /** Fires {@code changedEvt(changes)} on each of the objects (e.g. the parts an object owns). */
    protected static void changedEvt(Collection<? extends IDomainObject<?>> objs, Object... changes) {
        for (IDomainObject<?> o : objs) {
            o.changedEvt(changes);
        }
    }

    protected void addedEvt(Object obj) {
        Events ev = events();
        if (ev != null) {
            ev.added(obj);
        }
    }

    protected void removedEvt(Object obj) {
        Events ev = events();
        if (ev != null) {
            ev.removed(obj);
        }
    }

    @Override
    public void pauseUpdates() {
        Events ev = events();
        if (ev != null) {
            ev.pause();
        }
    }

    @Override
    public boolean resumeUpdates() {
        Events ev = events();
        return ev != null && ev.resume();
    }

    @Override
    public Collection<?> getChildren() {
        return Collections.emptyList();
    }

    /** A shallow copy that belongs to no domain yet. */
    @Override
    public Object clone() {
        try {
            @SuppressWarnings("unchecked")
            ADomainObject<D> c = (ADomainObject<D>) super.clone();
            c.d_domain = null;
            return c;
        }
        catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
