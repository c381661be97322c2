/*
 * Inserts objects into a parent composite at a given index as one undoable step: an InsertOp is
 * performed against the current selection and its result is recorded with Undo.insertEntry. The
 * varargs form wraps the array as a list and delegates.
 */
package merlin.actions;

import java.util.Arrays;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

public class AddObject {
    public static <T extends ICompElement> void add(MerlinData data, Composite<? super T> parent, int index, T... objs) {
        add(data, parent, index, Arrays.asList(objs));
    }

    public static <T extends ICompElement> void add(MerlinData data, Composite<? super T> parent, int index, Collection<T> objs) {
        Undo.insertEntry(data, new Undo.InsertOp<>(parent, objs, index).perform(data.selection));
    }
}
