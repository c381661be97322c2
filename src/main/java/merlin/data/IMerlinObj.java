/*
 * Declares a serializable, cloneable MerlinData domain object with children. It also has a
 * domain-and-parent setter and pause/resume calls around change events.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collection;

import thunderheadeng.gui.IDomainObject;

public interface IMerlinObj extends IDomainObject<MerlinData>, Serializable, Cloneable {

  public Collection<? extends IMerlinObj> getChildren();

  public void setDomain(MerlinData domain, IMerlinObj parent);

  public Object clone();

  public void pauseUpdates();

  public boolean changedEvt(Object... args);

  public boolean resumeUpdates();
}
