package merlin.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Stack;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * An accumulator for inverse actions (for undo/redo ops). The recognized
 * actions are:
 * <ol>
 * <li>Deleting elements via {@link #insertUndoEntry_delete(MerlinData, Composite, Collection)}
 * or {@link #insertUndoEntry_delete(MerlinData, Composite, Object...)}</li>
 * <li>Adding elements via {@link #insertUndoEntry_add(MerlinData, Object...)} or
 * {@link #insertUndoEntry_add(MerlinData, Collection)}</li>
 * <li>Inserting elements via {@link #insertUndoEntry_insert(MerlinData, Object)}</li>
 * <li>Restoring objects from a state momento via
 * {@link #insertUndoEntry_restore(MerlinData, IRestorable)},
 * {@link #insertUndoEntry_restore(MerlinData, IRestorable, boolean)},
 * {@link #insertUndoEntry_restore(MerlinData, IRestorable, Object, boolean)},
 * and {@link #insertUndoEntry_restore(MerlinData, Collection)}
 * <li>Restoring a collection of objects to a saved "property set" via
 * {@link #insertUndoEntry_propRestore(MerlinData, Collection, Object)}</li>
 * </ol>
 *
 */
public class Undo {

    private static final int STACK_SIZE = 10;
    /**
     * These stacks are static, so one undo history is shared by every MerlinData passed in.
     */
    private static final BoundedStack<CompositeUndo> STACK_UNDO = new BoundedStack<CompositeUndo>(STACK_SIZE);
    private static final BoundedStack<CompositeUndo> STACK_REDO = new BoundedStack<CompositeUndo>(STACK_SIZE);
    private static CompositeUndo CURRENT_OP = null;
    private static final Stack<Integer> CURRENT_OP_MARKERS = new Stack<Integer>();
    private static boolean ACCEPTING = true;

    public static final Object UNDO_REDO = "Undo.UNDO_REDO";
    public static final UndoStatus UNDO_STATUS = new UndoStatus();
    public static final Icon ICON_UNDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif");
    public static final UIHook UI_HOOK_UNDO = new UIHook(
        new UndoAction(),
        Intl.intl("&Undo,Z,Undo last action,Undo last action"),
        ICON_UNDO,
        UIHook.SKIP_PROP_COMMIT);
    public static final Icon ICON_REDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif");
    public static final UIHook UI_HOOK_REDO = new UIHook(
        new RedoAction(),
        Intl.intl("&Redo,Y,Redo last action,Redo last action"),
        ICON_REDO,
        UIHook.SKIP_PROP_COMMIT);

    public static boolean canUndo() { return STACK_UNDO.size() > 0; }

    public static String getUndoName() {
        return !canUndo() ? Intl.intl("Undo")
                          : String.format(Intl.intl("Undo %s"), STACK_UNDO.peek().getName());
    }

    public static boolean canRedo() { return STACK_REDO.size() > 0; }

    public static String getRedoName() {
        return !canRedo() ? Intl.intl("Redo")
                          : String.format(Intl.intl("Redo %s"), STACK_REDO.peek().getName());
    }

    private static void fireChangeEvt(MerlinData d) {
        d.getEvents().changed(UNDO_STATUS, UNDO_REDO);
    }

    public static void undo(MerlinData d) {
        d.beginWrite();
        try {
            // The check happens after beginWrite so the emptiness test and the pop happen under
            // the same write lock. The finally block still releases the lock on this early return.
            if (!canUndo()) return;
            UndoOp redoOp = STACK_UNDO.pop();
            // perform applies the stored inverse and returns its own inverse, which becomes the
            // redo entry. The cast requires that a CompositeUndo's perform returns a
            // CompositeUndo.
            UndoOp undoOp = redoOp.perform(d.selection);
            STACK_REDO.push((CompositeUndo)undoOp);
            fireChangeEvt(d);
        } finally {
            d.endWrite();
        }
    }

    public static void redo(MerlinData d) {
        d.beginWrite();
        try {
            if (!canRedo()) return;
            UndoOp undoOp = STACK_REDO.pop();
            UndoOp redoOp = undoOp.perform(d.selection);
            STACK_UNDO.push((CompositeUndo)redoOp);
            fireChangeEvt(d);
        } finally {
            d.endWrite();
        }
    }

    private static void pushNewOp(CompositeUndo op) {
        STACK_UNDO.push(op);
        // A new action makes any redo chain stale, so redo history is dropped whenever a fresh op
        // is recorded.
        STACK_REDO.clear();
    }

    /**
     *Dangerous. Breaks the stack's undo/redo chain.
     *
     * <p><strong>Warning: </strong> This does not do any data modification.
     *  It only modifies the underlying undo/redo accumulator!</p>
     *
     * @param data the merlin data from which this event will fire
     */
    public static void insertEntry_breakChain(MerlinData data) {
        // not accumulating after this point
        if (accepting()) ACCEPTING = false;
        STACK_UNDO.clear();
        STACK_REDO.clear();
        CURRENT_OP = null;
        fireChangeEvt(data);
    }

    private static void print(String s) { }

    public static boolean accepting() {
        // Recording requires both the flag and an open composite from begin(). Inserts made
        // outside a begin/end pair are silently ignored.
        return ACCEPTING && CURRENT_OP != null;
    }

    /**
     * Adds an undo entry (if {@link #accepting()} yields <code>true</code>).
     *
     * <p>Note: virtually all non-movement actions should only call this
     * method with a single UndoOp per batch of calls to {@link #begin(String)}
     * and {@link #end(MerlinData)}.</p>
     *
     * @param d the merlin data from which this event will fire
     * @param op the undo object to add to the stack
     * @see #insertEntry_breakChain(MerlinData)
     * @see #insertUndoEntry_add(MerlinData, Collection)
     * @see #insertUndoEntry_delete(MerlinData, Composite, Collection)
     * @see #insertUndoEntry_insert(MerlinData, Object)
     * @see #insertUndoEntry_propRestore(MerlinData, Collection, Object)
     * @see #insertUndoEntry_restore(MerlinData, IRestorable)
     * @see #insertUndoEntry_restore(MerlinData, Collection)
     */
    public static void insertEntry(MerlinData d, UndoOp op) {
        if (!accepting()) return;
        print("insertEntry: " + op.toString());
        CURRENT_OP.insertEntry(op);
    }

    /**
     * Necessary accumulation environment for any undo/redo operations. Every
     * envocation of this function must be matched by an envocation of
     * {@link #end(MerlinData)}.
     *
     * <p>Behavior depends on the following possibilities:</p>
     * <ul>
     * <li>If <code>{@link #CURRENT_OP} != null</code>, then this does nothing
     * but mark the start of a sub-composite of the current op chain.</li>
     * <li>Otherwise, a new CompositeUndo will be created, and operations
     * will be accumulated in that CompositeUndo.</li>
     * </ul>
     *
     * @param opName the name of the operation being accumulated
     */
    public static void begin(String opName) {
        // A new composite is created only at the outermost begin and only while accepting. Nested
        // begins reuse CURRENT_OP, and after a chain break no composite is made, so every insert
        // is ignored.
        if (CURRENT_OP == null && ACCEPTING)
            CURRENT_OP = new CompositeUndo(opName);
        // The marker records how many entries the composite held when this level began, so a
        // non-commit end can cancel back to it. When nothing is being recorded it is 0, which
        // keeps the marker stack balanced for end.
        int marker = CURRENT_OP == null ? 0 : CURRENT_OP.marker();
        CURRENT_OP_MARKERS.push(marker);
        if (accepting())
            print("begin()");
    }

    /**
     * Attempts forwards the call to {@link #end(MerlinData, boolean)} with
     * <code>commit = true</code>.
     *
     * @param d the merlin data from which this event will fire
     * @see #end(MerlinData, boolean)
     */
    public static void end(MerlinData d) {
        end(d, true);
    }

    /**
     * Completes the current undo accumulation environment. If the composite
     * this finishes is non-empty, it will be added to the undo stack.
     *
     * @param d the merlin data from which this event will fire
     * @param commit if <code>true</code>, this functions as its
     * non-commit overload; otherwise, any accumulated entries during the most
     * recent call to {@link #begin(String)} are removed without penalty
     * (with no change events fired!)
     * @see #end(MerlinData)
     */
    public static void end(MerlinData d, boolean commit) {
        // Each begin pushed one marker, so popping here pairs this end with the most recent begin.
        // Once the outermost end is reached, ACCEPTING is reset to true, so a chain break only
        // silences recording until the enclosing begin/end nesting closes.
        int marker = CURRENT_OP_MARKERS.pop();
        if (CURRENT_OP_MARKERS.isEmpty())
            ACCEPTING = true;
        if (!accepting()) return;
        print("end()");
        // Cancelling undoes data changes, so it runs under the write lock. No change event is
        // fired for it.
        if (!commit) {
            d.beginWrite();
            try {
                CURRENT_OP.cancel(marker, null);
            } finally {
                d.endWrite();
            }
        }
        // Only the outermost end finishes the composite. An empty composite, such as one that was
        // fully cancelled, is discarded rather than pushed as a no-op undo step.
        if (CURRENT_OP_MARKERS.isEmpty()) {
            CompositeUndo comp = CURRENT_OP;
            CURRENT_OP = null;
            if (!comp.isEmpty()) {
                comp.complete();
                pushNewOp(comp);
                fireChangeEvt(d);
            }
        }
    }

    public static void insertUndoEntry_delete(MerlinData d, Composite<?> delFrom, Collection<?> objs) {
        if (!accepting()) return;
        insertEntry(d, new DelOp(delFrom, objs));
    }

    public static void insertUndoEntry_delete(MerlinData d, Composite<?> delFrom, Object... objs) {
        if (!accepting()) return;
        insertUndoEntry_delete(d, delFrom, Arrays.asList(objs));
    }

    public static void insertUndoEntry_add(MerlinData d, Object... objs) {
        if (!accepting()) return;
        insertUndoEntry_add(d, Arrays.asList(objs));
    }

    public static void insertUndoEntry_add(MerlinData d, Collection<?> objs) {
        if (!accepting()) return;
        for (Object o : objs) {
            // Each object gets its own AddOp against its own parent, so objects from different
            // composites are handled. Objects whose parent is not a Composite are skipped without
            // an entry.
            Object parent = d.hierarchy.getParent(o);
            if (parent instanceof Composite) {
                Composite<?> c = (Composite<?>)parent;
                insertEntry(d, new AddOp(c, Arrays.asList(o)));
            }
        }
    }

    public static void insertUndoEntry_insert(MerlinData d, Object obj) {
        if (!accepting()) return;
        // The current index is captured now, so this must be called after the object is in place.
        // obj must be an ICompElement, otherwise the cast throws.
        Object parent = d.hierarchy.getParent(obj);
        if (parent instanceof Composite) {
            Composite c = (Composite)parent;
            @SuppressWarnings({ "rawtypes", "unchecked" })
            UndoOp op = new InsertOp(c, Arrays.asList(obj), c.indexOf((ICompElement)obj));
            insertEntry(d, op);
        }
    }

    public static void insertUndoEntry_restore(MerlinData d, Collection<? extends IRestorable> objs) {
        if (!accepting()) return;
        for (IRestorable obj : objs)
            insertUndoEntry_restore(d, obj);
    }

    public static void insertUndoEntry_restore(MerlinData d, IRestorable obj) {
        if (!accepting()) return;
        // The momento is taken at call time, so this must run before the object is modified for
        // undo to return to the prior state.
        UndoOp op = new RestoreOp(obj, obj.getRestoreObj(), d.selection.isSelected(obj));
        insertEntry(d, op);
    }

    public static void insertUndoEntry_restore(MerlinData d, IRestorable obj, boolean select) {
        if (!accepting()) return;
        UndoOp op = new RestoreOp(obj, obj.getRestoreObj(), select);
        insertEntry(d, op);
    }

    public static void insertUndoEntry_restore(MerlinData d, IRestorable obj, Object momento, boolean select) {
        if (!accepting()) return;
        UndoOp op = new RestoreOp(obj, momento, select);
        insertEntry(d, op);
    }

    public static void insertUndoEntry_propRestore(MerlinData d, Collection<? extends ICompElement> objs, Object prop) {
        if (!accepting()) return;
        UndoOp op = new PropRestoreOp(prop, objs);
        insertEntry(d, op);
    }

    public static class UndoStatus {

    }

    /**
     * On IOException the stack trace is printed and whatever bytes were already written are
     * returned.
     */
    private static byte[] getBytesForObject(Serializable obj) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new java.io.ObjectOutputStream(baos);
            oos.writeObject(obj);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    public static Serializable getObjectFromBytes(byte[] bytes) {
        Serializable obj = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = null;
        try {
            ois = new java.io.ObjectInputStream(bais);
            // Returns null if reading fails or the class cannot be found.
            obj = (Serializable)ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static interface UndoOp {
        public UndoOp perform(MerlinSelectionModel selection);
    }

    /**
     * An Undo/Redo operation which restores a collection of
     * {@link ICompElement} objects to a particular property value.
     */
    public static class PropRestoreOp implements UndoOp {
        private Object d_prop;
        private Collection<? extends ICompElement> d_objs;
        private Map<ICompElement, Object> d_vals;

        public PropRestoreOp(Object prop, Collection<? extends ICompElement> objs) {
            d_prop = prop;
            d_objs = objs;
            // Values are keyed by identity, so distinct elements that compare equal each keep
            // their own saved value, in the iteration order of objs.
            d_vals = new LinkedIdentityHashMap<ICompElement, Object>();
            for (ICompElement obj : d_objs)
                d_vals.put(obj, obj.getProperty(d_prop));
        }

        public UndoOp perform(MerlinSelectionModel selection) {
            // The reverse op is built before any setProperty call, so it captures the current
            // values and can re-apply them on redo.
            UndoOp reverseOp = new PropRestoreOp(d_prop, d_objs);
            for (ICompElement obj : d_objs)
                obj.setProperty(d_prop, d_vals.get(obj));
            return reverseOp;
        }
    }

    /**
     * An Undo/Redo operation which allows an {@link IRestorable} object to go
     * back to an inverse state momento.
     */
    public static class RestoreOp implements UndoOp {
        private IRestorable d_obj;
        private Object d_momento; // class of this is state dependnet
        private boolean d_select;

        public RestoreOp(IRestorable obj, Object momento, boolean select) {
            d_obj = obj;
            d_momento = momento;
            d_select = select;
        }

        public IRestorable getObj() { return d_obj; }
        public Object getMomento() { return d_momento; }
        public boolean getSelect() { return d_select; }

        public RestoreOp perform(MerlinSelectionModel selection) {
            // The current state is captured before restoreFrom overwrites it, giving the inverse
            // for the opposite direction. A null selection skips reselection.
            RestoreOp reverseOp = new RestoreOp(d_obj, d_obj.getRestoreObj(), d_select);
            d_obj.restoreFrom(d_momento);
            if (selection != null && d_select) {
                selection.clear();
                selection.select(d_obj);
            }
            return reverseOp;
        }

        @Override public String toString() {
            return this.getClass().getName()
                   + '['
                   + "obj="
                   + d_obj.getClass().getName()
                   + ','
                   + "momento="
                   + d_momento.getClass().getName()
                   + ']';
        }
    }

    /**
     * An Undo/Redo operation which allows an {@link Composite} object to have
     * a collection of objects be removed.
     */
    public static class DelOp implements UndoOp {
        private Composite<?> d_delFrom;
        @SuppressWarnings("rawtypes")
        private Collection d_objs;

        public DelOp(Composite<?> delFrom, Collection<?> objs) {
            d_delFrom = delFrom;
            d_objs = objs;
        }

        @SuppressWarnings("SuspiciousMethodCalls")
        public UndoOp perform(MerlinSelectionModel selection) {
            // The selection is cleared before removal so no removed element stays selected.
            selection.clear();
            d_delFrom.removeAll(d_objs);
            // The inverse reuses the same collection instance, so later changes to it affect both
            // directions.
            return new AddOp(d_delFrom, d_objs);
        }

        @Override public String toString() {
            return this.getClass().getName() + '[' + "delFrom=" + d_delFrom.getName() + ','
                   + "|objs|=" + d_objs.size() + ']';
        }
    }

    private static class RedoAction extends AMerlinOp implements IEventObserver {

        public RedoAction() {
            // Registration happens at construction, so the app and its data must exist before the
            // UI hooks are created.
            MerlinApp.getApp().getData().getEvents().addObserver(this);
            setEnabled(Undo.canRedo());
        }

        public void run(MerlinApp app, MerlinData d) {
            Undo.redo(d);
        }

        public void update(Events evt) {
            // Only events raised through fireChangeEvt with UNDO_STATUS refresh the enabled state
            // and label.
            if (!evt.isAffected(UndoStatus.class)) return;
            setEnabled(Undo.canRedo());
            String redoName = Undo.getRedoName();
            Undo.UI_HOOK_REDO.setName(redoName);
            Undo.UI_HOOK_REDO.setShortDesc(redoName);
            Undo.UI_HOOK_REDO.setLongDesc(redoName);
        }

    }

    private static class UndoAction extends AMerlinOp implements IEventObserver {

        public UndoAction() {
            MerlinApp.getApp().getData().getEvents().addObserver(this);
            setEnabled(Undo.canUndo());
        }

        public void run(MerlinApp app, MerlinData d) {
            Undo.undo(d);
        }

        public void update(Events evt) {
            if (!evt.isAffected(UndoStatus.class)) return;
            setEnabled(Undo.canUndo());
            String undoName = Undo.getUndoName();
            Undo.UI_HOOK_UNDO.setName(undoName);
            Undo.UI_HOOK_UNDO.setShortDesc(undoName);
            Undo.UI_HOOK_UNDO.setLongDesc(undoName);
        }

    }

    /**
     * An Undo/Redo operation which allows an {@link Composite} object to have
     * a collection of objects be added.
     */
    public static class AddOp implements UndoOp {
        private Composite<?> d_addTo;
        @SuppressWarnings("rawtypes")
        private Collection d_objs;

        public AddOp(Composite<?> addTo, Collection<?> objs) {
            d_addTo = addTo;
            d_objs = objs;
        }

        public UndoOp perform(MerlinSelectionModel selection) {
            // The inverse deletes exactly the objects added here, sharing the same collection.
            DelOp reverseOp = new DelOp(d_addTo, d_objs);
            d_addTo.addAll(d_objs);
            if (selection != null) {
                selection.clear();
                selection.selectAll(d_objs);
            }
            return reverseOp;
        }

        @Override public String toString() {
            return this.getClass().getName() + '[' + "addTo=" + d_addTo.getName() + ','
                   + "|objs|=" + d_objs.size() + ']';
        }
    }

    /**
     * An Undo/Redo operation which inserts a collection of objects into a
     * {@link Composite} at an index, or removes them if already present.
     */
    public static class InsertOp<T extends ICompElement> implements UndoOp {
        private final Composite<? super T> d_parent;
        private final Object d_objects;
        private final int d_ix;

        public InsertOp(Composite<? super T> parent, Collection<T> objs, int ix) {
            d_parent = parent;
            // A single element is stored unwrapped, and getObjs wraps it again on each call.
            d_objects = objs.size() == 1 ? objs.iterator().next() : objs;
            d_ix = ix;
        }

        @SuppressWarnings("unchecked")
        protected Collection<T> getObjs() {
            return d_objects instanceof Collection ? (Collection<T>)d_objects : Arrays.asList((T)d_objects);
        }

        /**
         * This op toggles rather than having a separate inverse. If the first object is already in
         * the parent, all objects are removed; otherwise they are inserted at d_ix. The reverse op
         * is therefore identical. For example, with d_ix = 2, undo removes the objects and redo
         * re-inserts them at index 2.
         */
        public UndoOp perform(MerlinSelectionModel selection) {
            UndoOp reverseOp = new InsertOp<T>(d_parent, getObjs(), d_ix);
            Collection<T> objs = getObjs();
            // An empty collection changes nothing.
            if (objs.isEmpty()) return reverseOp;
            ICompElement firstObj = objs.iterator().next();
            if (d_parent.contains(firstObj)) {
                selection.clear();
                d_parent.removeAll(objs);
            } else {
                d_parent.insert(objs, d_ix);
                selection.set(objs);
            }
            return reverseOp;
        }
    }


}
