/*
 * Moves the selected elements into another group picked from a dialog, as one undoable operation.
 * Candidate groups come from the selection's common parent. The first composite on that parent's
 * path and all of its deep nodes are grouped by their member filter. A group is kept only if its
 * filter accepts every selected element. Selected groups and their descendants are then removed,
 * so nothing moves into itself. The action is enabled only while candidates exist. A move records
 * each element's old parent and index, and MoveOp applies or reverses it, each perform returning
 * the inverse op.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressBlockage;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

public class ChangeGroupAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(), Intl.intl("Change &Group..."));

    public ChangeGroupAction() {
        // Listens to every selection change and recomputes the candidate groups each time.
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    @Override
    public void update(Events e) {
        MerlinData data = MerlinApp.getApp().getData();
        Set<ICompElement> sel = data.selection.getSelected(ICompElement.class);
        Set<Composite> groups = getValidChangeGroups(data, sel);
        setEnabled(!groups.isEmpty());
    }

    /**
     * Needs at least one element that is neither a Floor nor an EgressBlockage, plus a common
     * parent that exists and is not the data root. isMovable only requires one passing element, so
     * a floor mixed with other elements still qualifies.
     */
    private static boolean isValidMoveSet(MerlinData data, Collection<?> sel, Object topLevel) {
        return isMovable(sel) && topLevel != null && topLevel != data;
    }

    private static boolean isMovable(Collection<?> sel) {
        final MoveFilter f = new MoveFilter();
        return !theUtil.filter(sel, f).isEmpty();
    }

    public static Set<Composite> getValidChangeGroups(MerlinData data, Set<ICompElement> sel) {
        return getValidChangeGroups(data, sel, data.hierarchy.getCommonParent(sel));
    }

    /**
     * Returns an empty set when the selection cannot move. Otherwise the set is identity-based and
     * ordered by the first appearance of each filter while scanning the root and then its deep
     * nodes.
     */
    public static Set<Composite> getValidChangeGroups(MerlinData data, Set<ICompElement> sel, Object topLevel) {
        if (!isValidMoveSet(data, sel, topLevel))
            return Collections.emptySet();
        final Set<Composite> validGroups = new LinkedIdentityHashSet<Composite>();
        data.beginRead();
        try {
            // Holds each selected group and everything under it, since a group cannot become its
            // own parent or descendant.
            final Set<Composite> descendants = new IdentityHashSet<Composite>();
            for (Object o : sel) {
                if (o instanceof Composite) {
                    final Composite gr = (Composite) o;
                    descendants.add(gr);
                    descendants.addAll(gr.getDeepNodes());
                }
            }
            // The first entry of the path between topLevel and data is cast to Composite and used
            // as the search root.
            Object[] path = data.hierarchy.getPath(topLevel, data, false);
            assert (path.length >= 1);
            Composite c = (Composite) path[0];
            // The root is a candidate unless it is data.floors, and its descendants are always
            // considered.
            addChangeGroups(data, validGroups, sel, c, c != data.floors);
            validGroups.removeAll(descendants);
        }
        finally {
            data.endRead();
        }
        return validGroups;
    }

    private static void addChangeGroups(MerlinData data, Collection<Composite> result,
            Collection<? extends ICompElement> sel, Composite root, boolean addRoot) {
        // Keyed by filter predicate, so groups whose filters are equal are tested against the
        // selection once. The linked map keeps the scan order.
        final Map<Predicate<ICompElement>, List<Composite>> filterToGroup = new LinkedHashMap<Predicate<ICompElement>, List<Composite>>();
        // add root
        if (addRoot) {
            mapFilterToGroup(root, filterToGroup);
        }
        // add descendants of root
        for (Composite gr : (Collection<Composite>) root.getDeepNodes()) {
            mapFilterToGroup(gr, filterToGroup);
        }
        for (Map.Entry<Predicate<ICompElement>, List<Composite>> e : filterToGroup.entrySet()) {
            // For example, if groups A and B share filter f and group C has g, a selection that
            // passes f but has one element failing g adds A and B but not C.
            if (accept(data, e.getKey(), sel))
                result.addAll(e.getValue());
        }
    }

    private static void mapFilterToGroup(Composite c, Map<Predicate<ICompElement>, List<Composite>> filterToGroup) {
        final Predicate<ICompElement> f = c.getFilter();
        List<Composite> grl = filterToGroup.get(f);
        if (grl == null) {
            grl = new ArrayList<Composite>();
            filterToGroup.put(f, grl);
        }
        grl.add(c);
    }

    /**
     * All elements must pass, so an empty selection is accepted. The data argument is not read.
     */
    private static boolean accept(MerlinData data, Predicate<ICompElement> f, Collection<? extends ICompElement> sel) {
        for (ICompElement o : sel) {
            if (!f.test(o))
                return false;
        }
        return true;
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        MerlinSelectionModel sel = data.selection;
        assert (!sel.isEmpty());
        Set<ICompElement> selElements;
        data.beginRead();
        try {
            selElements = sel.getSelected(ICompElement.class);
        }
        finally {
            data.endRead();
        }
        // Recomputed from the selection snapshot. getValidChangeGroups takes its own read lock.
        Set<Composite> validGroups = getValidChangeGroups(data, selElements);
        if (validGroups.isEmpty()) {
            return;
        }
        GroupChooserDlg dlg = new GroupChooserDlg(app.getMainFrame(), validGroups);
        // 1: dialog confirmed with OK
        if (dlg.doModal() == 1) {
            data.beginWrite();
            try {
                Undo.begin(Intl.intl("Change Group"));
                // The insert position is the destination's current child count, so the moved
                // elements go after its existing children.
                move(data, selElements, dlg.getGroup(), dlg.getGroup().getChildren().size());
                Undo.end(data);
            }
            finally {
                data.endWrite();
            }
        }
    }

    public class GroupChooserDlg extends guiDialog {
        private guiComboBox d_groups;

        public GroupChooserDlg(JFrame parent, Collection<Composite> groups) {
            super(parent, Intl.intl("Change Group"), 9);
            Object topLevel = getTopLevel(groups);
            d_groups = new guiComboBox(groups);
            d_groups.setRenderer(new CompositeRenderer(topLevel));
            guiPanel pane = getDialogPane();
            pane.setLayout(new GridBagLayout());
            int xp = 0;
            int yp = 0;
            GridBagUtil.add(pane, new guiLabel(Intl.intl("New Group") + ":"), xp++, yp, 1, 1, 0, 0, 0, 0,
                    GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(pane, d_groups, xp++, yp++, 1, 1, 0, 6, 0, 0, GridBagConstraints.BOTH, 1, 1,
                    GridBagConstraints.WEST);
        }

        /**
         * Finds the candidates with the shortest hierarchy path and returns their common parent,
         * which the renderer indents from. For example, with path lengths 3, 3 and 4, the common
         * parent of the two length-3 groups is used. Both passes iterate the same collection, so
         * pathLen[i] lines up with the i-th group.
         */
        private Object getTopLevel(Collection<Composite> groups) {
            MerlinApp app = MerlinApp.getApp();
            MerlinData data = app.getData();
            int[] pathLen = new int[groups.size()];
            int i = 0;
            int minLen = Integer.MAX_VALUE;
            for (Composite c : groups) {
                Object[] path = data.hierarchy.getPath(c);
                pathLen[i++] = path.length;
                if (path.length < minLen)
                    minLen = path.length;
            }
            List<Composite> topCandidates = new ArrayList<Composite>();
            i = 0;
            for (Composite c : groups) {
                if (pathLen[i++] == minLen)
                    topCandidates.add(c);
            }
            return data.hierarchy.getCommonParent(topCandidates);
        }

        public Composite getGroup() {
            return (Composite) d_groups.getSelectedItem();
        }
    }

    private static class CompositeRenderer extends DefaultListCellRenderer {
        private final Object d_topLevel;

        public CompositeRenderer(Object topLevel) {
            this.d_topLevel = topLevel;
        }

        @Override
        @SuppressWarnings("rawtypes")
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            MerlinApp app = MerlinApp.getApp();
            MerlinData data = app.getData();
            Composite c = (Composite) value;
            // One four-space indent per path step below the top level. For example, a path of
            // length 3 gives 8 spaces.
            Object[] path = app.getData().hierarchy.getPath(c, d_topLevel, false);
            String indent = "";
            for (int i = 0; i < path.length - 1; ++i)
                indent += "    ";
            String name = indent + c.getName();
            guiUtil.decorateCellRenderer(data, value, this, isSelected, cellHasFocus);
            // The text is set after decoration, so the indented name is the final label.
            this.setText(name);
            return this;
        }
    }

    /**
     * Rejects floors and egress blockages. isMovable uses it, and they are the only types it
     * excludes.
     */
    private static class MoveFilter implements Predicate<Object> {
        @Override
        public boolean test(Object t) {
            return !(t instanceof Floor) && !(t instanceof EgressBlockage);
        }
    }

    /**
     * Old parent and index within that parent's members, which undoAction uses to put the element
     * back.
     */
    private static class MoveRecord {
        public final ICompElement moveObj;
        public final Composite oldParent;
        public final int oldPos;

        public MoveRecord(ICompElement obj, Composite cmp, int pos) {
            this.moveObj = obj;
            this.oldParent = cmp;
            this.oldPos = pos;
        }
    }

    /**
     * d_ascend true applies the move, false reverses it. perform returns a copy with the flag
     * flipped, sharing the same records, so undo and redo alternate.
     */
    private static class MoveOp implements Undo.UndoOp {
        private final boolean d_ascend;
        private final List<MoveRecord> d_src;
        private final Composite d_dest;
        private final int d_insertPos;

        public MoveOp(List<MoveRecord> src, Composite dest, int insertPos, boolean ascend) {
            this.d_dest = dest;
            this.d_src = src;
            this.d_insertPos = insertPos;
            this.d_ascend = ascend;
        }

        @Override
        public Undo.UndoOp perform(MerlinSelectionModel s) {
            MoveOp result = new MoveOp(d_src, d_dest, d_insertPos, !d_ascend);
            // Updates are paused only around the structural change. The change events fire
            // afterwards, and the selection is reset to the moved objects.
            MerlinApp.getApp().getData().pauseUpdates(false);
            if (d_ascend)
                doAction();
            else
                undoAction();
            MerlinApp.getApp().getData().resumeUpdates();
            s.clear();
            d_dest.changedEvt(MerlinData.CHILDREN_CHANGED);
            for (MoveRecord rec : d_src) {
                rec.oldParent.changedEvt(MerlinData.CHILDREN_CHANGED);
                rec.moveObj.changedEvt(MerlinData.PARENT_CHANGED);
                s.select(rec.moveObj);
            }
            return result;
        }

        /**
         * d_insertPos counts destination members including any being moved. The last non-moved
         * member among the first d_insertPos becomes the anchor, and the elements are reinserted
         * just after it once removals shift indexes. Example: members [a, x, b, c], x moved,
         * d_insertPos 3: the anchor is b. After removal, [a, b, c] finds b at index 1, so the
         * insert goes at 2. With no anchor, the insert goes at 0.
         */
        public void doAction() {
            Set<ICompElement> srcObjs = new LinkedIdentityHashSet<ICompElement>();
            for (MoveRecord rec : d_src)
                srcObjs.add(rec.moveObj);
            ICompElement insertAfter = null;
            Iterator<ICompElement> i = d_dest.getMembers().iterator();
            for (int k = 0; i.hasNext() && k < d_insertPos; ++k) {
                ICompElement o = i.next();
                if (!srcObjs.contains(o))
                    insertAfter = o;
            }

            for (MoveRecord rec : d_src) {
                rec.oldParent.remove(rec.moveObj);
            }
            int insertPos = 0;
            if (insertAfter != null) {
                insertPos = 1;
                Iterator<ICompElement> i2 = d_dest.getMembers().iterator();
                while (i2.hasNext() && i2.next() != insertAfter)
                    ++insertPos;
            }
            // The linked identity set keeps selection order and drops duplicate references.
            d_dest.insert(srcObjs, insertPos);
        }

        /**
         * Removes the moved objects from the destination in reverse record order. It then groups
         * records by old parent and sorts each group by old index, so each parent gets its objects
         * back with ascending indexes in one insert call. Example: m1 at 1 and m3 at 3 return as
         * objs [m1, m3] with indexes [1, 3].
         */
        public void undoAction() {
            Map<Composite, List<MoveRecord>> parentToRecords = new LinkedIdentityHashMap<Composite, List<MoveRecord>>();
            for (int i = d_src.size() - 1; i >= 0; --i) {
                MoveRecord mr = d_src.get(i);
                d_dest.remove(mr.moveObj);
                List<MoveRecord> l = parentToRecords.get(mr.oldParent);
                if (l == null) {
                    l = new ArrayList<MoveRecord>();
                    parentToRecords.put(mr.oldParent, l);
                }
                l.add(mr);
            }
            Comparator<MoveRecord> moveRecordCmp = new Comparator<MoveRecord>() {
                @Override
                public int compare(MoveRecord o1, MoveRecord o2) {
                    return o1.oldPos - o2.oldPos;
                }
            };
            for (Map.Entry<Composite, List<MoveRecord>> mre : parentToRecords.entrySet()) {
                List<MoveRecord> mrl = mre.getValue();
                Collections.sort(mrl, moveRecordCmp);
                ICompElement[] objs = new ICompElement[mrl.size()];
                int[] indexes = new int[mrl.size()];
                for (int i = 0; i < mrl.size(); ++i) {
                    MoveRecord mr = mrl.get(i);
                    objs[i] = mr.moveObj;
                    indexes[i] = mr.oldPos;
                }
                mre.getKey().insert(objs, indexes);
            }
        }
    }

    /**
     * Elements without a parent are skipped. A SortCache is built once per parent, so several
     * elements sharing a parent reuse the same index lookup. The caller must hold the write lock
     * and an open undo group, as run does.
     */
    public static void move(MerlinData data, Collection<? extends ICompElement> selElements, Composite dest,
            int insertPos) {
        List<MoveRecord> mvl = new ArrayList<MoveRecord>(selElements.size());
        Map<Composite, SortCache> parentToIndexCache = new IdentityHashMap<Composite, SortCache>();
        for (ICompElement o : selElements) {
            Composite p = (Composite) data.hierarchy.getParent(o);
            if (p == null)
                continue;
            SortCache<Object> m = parentToIndexCache.get(p);
            if (m == null) {
                m = new SortCache<Object>(p.getMembers());
                parentToIndexCache.put(p, m);
            }
            int index = m.indexOf(o);
            mvl.add(new MoveRecord(o, p, index));
        }
        MoveOp mo = new MoveOp(mvl, dest, insertPos, true);
        // perform carries out the move now, and the inverse op it returns is what goes into the
        // undo history.
        Undo.insertEntry(data, mo.perform(data.selection));
    }
}
