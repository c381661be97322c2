package merlin.actions;

import java.util.Collection;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinSelectionModel;

/**
 * Undoable step that changes the order of a composite's members. perform applies the new order and
 * returns a new op with the two orders swapped, so every perform yields its own inverse.
 */
public class ReorderGroupOp implements Undo.UndoOp {
  private final Composite d_group;
  private final Collection<? extends ICompElement> d_oldOrder,d_newOrder;

  public ReorderGroupOp(Composite group,
                        Collection<? extends ICompElement> old, Collection<? extends ICompElement> nu) {
    d_group = group;
    d_oldOrder = old;
    d_newOrder = nu;
  }

  public Undo.UndoOp perform(MerlinSelectionModel dSM) {
    // The inverse keeps the same collection references, so the caller must not change them
    // afterwards.
    ReorderGroupOp op = new ReorderGroupOp(d_group,d_newOrder,d_oldOrder);
    d_group.reorder(d_newOrder);
    return op;
  }
}
