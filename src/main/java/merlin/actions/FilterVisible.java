/*
 * Applies visibility to the current selection: filter calls Visibility.setVisibility with the
 * data's children and true, inside a write lock and one undo step.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class FilterVisible extends AVisibilityAction {
    public final static UIHook UI_HOOK = new UIHook(
            new FilterVisible(),
            Intl.intl("Filter"));

    @Override
     public void run(MerlinApp app, MerlinData md) {
         filter(app, md, md.selection.getSelected(Object.class));
     }

    /**
     * Accepts any collection; the finally block releases the write lock even if the undo or
     * visibility calls throw.
     */
    public static void filter(MerlinApp app, MerlinData md, Collection<?> items) {
        md.beginWrite();
        try {
            Undo.begin(Intl.intl("Filter"));

            Visibility.setVisibility(md, items, md.getChildren(), true);

            Undo.end(md);
        } finally {
            md.endWrite();
        }
    }


}
