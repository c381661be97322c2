/*
 * Wraps one visibility change on the given objects in a write lock and a single undo step named
 * Hide; run supplies every selected object and Visibility.setVisibility receives an empty set plus
 * those objects.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class Hide extends AVisibilityAction
{

    public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.intl("Hide"));

    public void run(MerlinApp app, MerlinData data)
    {
        hide(app, data, data.selection.getSelected(Object.class));
    }

    public static void hide(MerlinApp app, MerlinData data, Collection<?> selected)
    {
        data.beginWrite();
        try
        {
            Undo.begin(Intl.intl("Hide"));
            Visibility.setVisibility(data, Collections.EMPTY_SET, selected, true);
            Undo.end(data);
        }
        finally
        {
            // Released in finally so the lock is freed even if the undo step or the visibility
            // change throws.
            data.endWrite();
        }
    }

}
