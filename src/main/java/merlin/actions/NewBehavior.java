/*
 * Adds a new behavior, either blank or copied from an existing one chosen in a naming dialog, then
 * makes it the only selection. There are two instances: the menu instance never changes its
 * enabled state, while the context instance is enabled only when the selection holds nothing but
 * BehaviorRoot. Choosing the name happens under a read lock and adding the behavior under a
 * separate write lock.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.gui.NewDlg;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewBehavior extends AMerlinOp implements IEventObserver
{
  public static final UIHook MENU_HOOK = new UIHook(new NewBehavior(true), Intl.intl("Add a Behavior..."));
  public static final UIHook CONTEXT_HOOK = new UIHook(new NewBehavior(false), Intl.intl("Add a Behavior..."));

  private final boolean d_mainMenu;

  public NewBehavior(final boolean isMainMenu)
  {
    d_mainMenu = isMainMenu;
    // Only the context instance follows selection changes.
    if (!d_mainMenu) {
      SelectionObserver.add(this, BehaviorRoot.class);
      update(null);
    }
  }

  @Override
  public void update(final Events events)
  {
    setEnabled(MerlinApp.getApp().getData().selection.isExclusive(BehaviorRoot.class));
  }

  @Override
  public void run(final MerlinApp app, final MerlinData data)
  {
    final Behavior newBehavior;

    Behavior copyFrom = null;

    // query user
    data.beginRead();
    try {
      final NewDlg<Behavior> dlg = new NewDlg<Behavior>(app.getActiveFrame(), data, Intl.intl("New Behavior"),
                                                        Intl.intl("Behavior"), Behavior.class);
      // Any result other than 1 cancels, and nothing is added.
      if (dlg.doModal() != 1) {
        return;
      }
      final String behaviorName = dlg.getName();
      copyFrom = dlg.getBaseObject();

      // With a base object the new behavior starts as a copy of it; otherwise it starts empty.
      if (copyFrom != null) {
        newBehavior = new Behavior(behaviorName, copyFrom);
      } else {
        newBehavior = new Behavior(behaviorName);
      }
    } finally {
      data.endRead();
    }

    data.beginWrite();
    try {
      // The undo entry is registered against data.behaviors and the new behavior before the
      // behavior is added.
      Undo.insertUndoEntry_delete(data, data.behaviors, newBehavior);
      data.behaviors.add(newBehavior);

      // Replaces the selection so that only the new behavior is selected.
      data.selection.clear();
      data.selection.select(newBehavior);
    } finally {
      data.endWrite();
    }
  }
}
