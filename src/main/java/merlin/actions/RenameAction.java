/*
 * Renames the selected named objects as one undoable step. run proposes the shared name, or a
 * multiple-selection placeholder when the names differ, and asks the user for a new name. It then
 * calls rename inside a write bracket and warns if some objects were skipped. rename enforces the
 * rule that occupant profiles may not share a name, applies a RenameOp, and records that op's
 * reverse in the undo history. The single shared instance listens to selection changes so that it
 * is enabled only while something named is selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Action class which renames object(s).
 */
public class RenameAction extends AMerlinOp implements IEventObserver {
    /**
     * Building this shared instance registers it as a selection observer and sets its initial
     * enabled state.
     */
    public static final UIHook UI_HOOK = new UIHook(new RenameAction(), Intl.intl("&Rename...,-,Rename selected objects"));

    public RenameAction() {
        // register for selection changes of named objects
        SelectionObserver.add(this, INamed.class);

        // set the initial enablement
        update(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run(MerlinApp app, MerlinData dataApp) {
        MerlinSelectionModel sm = dataApp.selection;
        assert !sm.isEmpty();
        assert sm.isExclusive(INamed.class);

        // get the selected named objects
        Set<INamed> setObjs = sm.getSelected(INamed.class);

        // convert the Set into an array
        INamed[] objs = new INamed[setObjs.size()];
        // The array is sized exactly, so toArray fills it in place rather than allocating a new
        // one.
        setObjs.toArray(objs);

        // get the first object's name
        String sName = objs[0].getName();

        // get the string representing multiple selection.  Assumes
        // that a name will never get this value
        final String sMULTI = Intl.intl("<multiple>");

        // compare each selected object's name to the first selected object
        for (int i = 1; i < objs.length; ++i) {
            // For selected names A, A, B the proposed name becomes the placeholder.
            if (!sName.equals(objs[i].getName())) {
                // the names were unequal, so multiple is a better default name
                sName = sMULTI;
                break;
            }
        }

        // wait for user to enter a new name
        String sNewName = (String) JOptionPane.showInputDialog(app.getActiveFrame(),
                                                               Intl.intl("Enter the new name:"),
                                                               Intl.intl("Rename"),
                                                               JOptionPane.QUESTION_MESSAGE,
                                                               null,                    // no custom icon
                                                               null,                    // free text entry
                                                               sName                    // default value
                                                              );

        // check whether user canceled
        if (sNewName == null || sNewName.length() <= 0 || sNewName.equals(sMULTI)) {
            return;           // yes; abort rename process
        }

        dataApp.beginWrite();

        // The warning dialog is shown only after endWrite, so the user is not prompted while the
        // write bracket is open.
        boolean b = rename(dataApp, setObjs, sNewName);
        dataApp.endWrite();
        if(!b) {
            JOptionPane.showMessageDialog(null, Intl.intl("Not all objects could be renamed."),
                                          Intl.intl("Warning"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Returns true when every object was renamed, which includes an empty collection, and false
     * when any were excluded. Profiles in the collection are checked against the name rule before
     * any renaming happens.
     */
    public static boolean rename(MerlinData dataApp, Collection<? extends INamed> setObjs, String sNewName) {
        if(setObjs.isEmpty()) {
            return true;
        }

        // Exclusion is by object identity, so distinct objects that compare equal are still
        // treated separately.
        Set<INamed> excludes = new IdentityHashSet<INamed>();

        Collection<OccProfile> cj
                = theUtil.<INamed,OccProfile>filter(setObjs,OccProfile.class);

        // profiles may not share a name, so several profiles or a clashing name are excluded
        if(cj.size() > 1) {
            excludes.addAll(cj);
        } else if(cj.size() == 1) {
            OccProfile pj = cj.iterator().next();
            // Keeping a profile's current name cannot clash with another profile, so the search is
            // skipped.
            if(!sNewName.equals(pj.getName())) {
                // Searches every profile in the data set; the identity check keeps pj from
                // matching its own name.
                for(OccProfile prof2: dataApp.profiles.getDeepMembers(OccProfile.class)) {
                    if((prof2 != pj)
                       && prof2.getName().equals(sNewName)) {
                        excludes.add(pj);
                        break;
                    }
                }
            }
        }
        ArrayList<INamed> all = new ArrayList<INamed>(setObjs.size());
        for(INamed oInamed : setObjs) {
            if(excludes.contains(oInamed)) {
                continue;
            }
            all.add(oInamed);
        }
        // If everything was excluded, no undo entry is created.
        if(all.isEmpty()) {
            return false;
        }
        all.trimToSize();

        Undo.begin( Intl.intl("Rename") );

        RenameOp op = new RenameOp(all, sNewName, true);
        op.perform(dataApp.selection);
        Undo.insertEntry(dataApp, op.getReverseOp());
        Undo.end(dataApp);
        // Three objects, two of them profiles, give all size 1 against 3, so the result is false
        // and only the non-profile object is renamed.
        return all.size() == setObjs.size();
    }

    //----------  IEventObserver  ----------
    @Override
    public void update(Events events) {
        MerlinData appmd = MerlinApp.getApp().getData();
        // Enabled only while the selection, searched deeply, holds at least one named object.
        setEnabled(!appmd.selection.isDeepEmpty(INamed.class));
    }

    /**
     * Undoable rename whose d_ascend flag picks the direction: true sets the new name on each
     * object in list order, false restores the captured old names in reverse order.
     */
    private static class RenameOp implements Undo.UndoOp, Cloneable {
        private final List<INamed> d_objs;
        private final List<String> d_oldNames;
        private final String d_newName;
        private boolean d_ascend;

        public RenameOp(List<INamed> objs, String sNewName, boolean ascend) {
            d_objs = objs;
            d_oldNames = new ArrayList<String>(objs.size());
            for(INamed obj : objs) {
                 if(obj instanceof Floor) {
                    Floor fl = (Floor)obj;
                    // For floors the base name is captured as the old name, and that is what is
                    // restored on undo.
                    d_oldNames.add(fl.getBaseName());
                } else {
                    d_oldNames.add(obj.getName());
                }
            }
            d_newName = sNewName;
            d_ascend = ascend;
        }

        private Undo.UndoOp getReverseOp() {
            try {
                // The shallow clone shares the object and name lists, so only the direction flag
                // differs between an op and its reverse.
                RenameOp op = (RenameOp)clone();
                op.d_ascend = !op.d_ascend;
                return op;
            } catch(CloneNotSupportedException cse) {
            }
            return null;
        }

        @Override
        public Undo.UndoOp perform(MerlinSelectionModel dSM) {
            // The reverse op is built before any name changes and returned, so each perform yields
            // the step that undoes it.
            Undo.UndoOp reverseOp = getReverseOp();
            if(d_ascend) {
                for(int i = 0; i < d_objs.size(); i++) {
                     INamed obj = d_objs.get(i);
                    obj.setName(d_newName);
                }
            } else {
                for(int i = d_objs.size()-1; i >= 0; --i) {
                    INamed obj = d_objs.get(i);
                    obj.setName(d_oldNames.get(i));
                }
            }
            return reverseOp;
        }
    }
}
