/*
 * Bundles the callbacks used to delete objects of one class and to show or hide them, together
 * with that class and its tree-view entry. Each public method forwards to its stored callback with
 * the model data and the object, then adapts the result: a returned Exception becomes a throw and
 * a Boolean becomes a primitive.
 */
package merlin;

import java.util.Collection;
import java.util.Set;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.treeview.TVEntryPoint;

public class EntryPoint<T> {
  public final Class<T> clazz;
  public final TVEntryPoint<T> tvEntryPoint;
  private final Getter<T,Collection<? extends IMerlinObj>> getOtherDeleteObjs;
  private final Action<T,Boolean,Object> delete;
  private final Action<T,Exception,Set<? extends IMerlinObj>> checkDelete;
  private final Getter<T,Boolean> isAutoDeleteGroup;
  private final Getter<T,Boolean> isVisible;
  private final Setter<T,Boolean> setVisible;

  public EntryPoint(final Class<T> clazz, final TVEntryPoint<T> tvEntryPoint,
      final Action<T,Exception,Set<? extends IMerlinObj>> checkDelete,
      final Getter<T,Collection<? extends IMerlinObj>> getOtherDeleteObjs,
      final Action<T,Boolean,Object> delete, final Getter<T,Boolean> isAutoDeleteGroup,
      final Getter<T,Boolean> isVisible, final Setter<T,Boolean> setVisible) {
    this.clazz = clazz;
    this.tvEntryPoint = tvEntryPoint;
    this.checkDelete = checkDelete;
    this.getOtherDeleteObjs = getOtherDeleteObjs;
    this.delete = delete;
    this.isAutoDeleteGroup = isAutoDeleteGroup;
    this.isVisible = isVisible;
    this.setVisible = setVisible;
  }

  public void checkDelete(final MerlinData data, final T t, final Set<? extends IMerlinObj> deleting)
      throws Exception {
    // The callback reports a veto by returning an exception rather than throwing it; null means
    // deletion may go ahead.
    final Exception e = this.checkDelete.perform(data, t, deleting);
    if (e != null) throw e;
  }

  public void getOtherDeleteObjs(final MerlinData data, final Set<IMerlinObj> otherDeleteObjs,
      final T t) {
    // Results are merged into the caller's set, so objects returned by several calls appear once;
    // the getter must not return null, since addAll would then throw NullPointerException.
    otherDeleteObjs.addAll(this.getOtherDeleteObjs.get(data, t));
  }

  public boolean delete(final MerlinData data, final T t) {
    // The delete action takes no argument here, so null is passed; a null Boolean result would
    // throw on unboxing.
    return this.delete.perform(data, t, null).booleanValue();
  }

  public boolean isAutoDeleteGroup(final MerlinData data, final T t) {
    return this.isAutoDeleteGroup.get(data, t).booleanValue();
  }

  public boolean isVisible(final MerlinData data, final T t) {
    return this.isVisible.get(data, t).booleanValue();
  }

  public void setVisible(final MerlinData data, final T t, final boolean visible) {
    this.setVisible.set(data, t, Boolean.valueOf(visible));
  }

  public static interface Action<T,ReturnT,ArgT> extends Func<T> {
    public ReturnT perform(MerlinData data, T t, ArgT arg);
  }

  /**
   * Empty marker shared by the three callback shapes.
   */
  public static interface Func<T> {}

  public static interface Getter<T,ReturnT> extends Func<T> {
    public ReturnT get(MerlinData data, T t);
  }

  public static interface Setter<T,ArgT> extends Func<T> {
    public void set(MerlinData data, T t, ArgT arg);
  }
}
