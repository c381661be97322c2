/*
 * Lets the user view, create, rename and edit occupant profiles through the ManagerDlg list, a
 * ProfilesPanel editor and three actions. init must run before the actions work: it stores the
 * manager, passes the editor and actions to the base class, and refreshes which actions are
 * enabled. Before edits are saved, validateEditor can show a warning about occupants whose profile
 * is based on the selected one and has local overrides. The static prompt helpers loop until they
 * get a usable name, and return null on cancel.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.NewProfile;
import merlin.actions.UIHook;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;

/**
 * Dialog for viewing and editing occupant profiles
 */
public class ProfilesDlg extends ManagerDlg<OccProfile, ManagerDlg.IManager<OccProfile>>
{
    //
    // Fields
    //
    private final IEditor<OccProfile>                   d_editor = new ProfilesPanel();
    /**
     * updateActions finds these by position, so the order matters: index 0 is New, 1 is Rename and
     * 2 is the delete action.
     */
    private final Action[]                              d_actions = new Action[] {
        new NewAction(),
        new RenameAction(),
        new DeleteAction(),
    };
    /**
     * Stays null until init runs, and every action stays disabled while it is null.
     */
    private IManager<OccProfile>     d_mgr;

    //
    // Ctor
    //
    public ProfilesDlg(JFrame owner, UnitSystem unitsys)
    {
        super(owner, Intl.intl("Edit Profiles"));
        // d_mgr is still null here, so this call starts all three actions disabled.
        updateActions();
    }
    
    //
    // ManagerDlg interface
    //
    @Override
    protected boolean validateEditor(IEditor<OccProfile> editor, boolean saving, boolean ask)
    {
        // This is read before the base validation runs, so the warning below depends on whether
        // the editor had unsaved changes when validation began.
        boolean untouched = !d_editor.isModified();
        if (!super.validateEditor(editor, saving, ask))
            return false;
        
        // Show a warning if we're editing a properties of parents used in custom profiles
        if (!untouched)
        {
            // The null check below covers the case where no profile can be fetched for the current
            // selection.
            int i = getList().getSelectedIx();
            OccProfile prof = getList().getItem(i);
            if (prof != null)
            {
                // Warn about occupants with custom parameters based on this profile
                if (!validateProfile(prof, saving, ask))
                    return false;
            }
        }
        return true;
    }
    /**
     * Returns true on every path, so the warning is only a notice and never blocks a save. It is
     * skipped when not saving or when the preference is off.
     */
    protected boolean validateProfile(OccProfile prof, boolean saving, boolean ask)
    {
        
        if (!saving)
        {
            // Only warn when the changes are being saved
            return true;
        }
        // Warn of custom agents
        if (MerlinPrefs.getBoolean(MerlinPrefs.ShowCustomProfilesWarning))
        {
            // The read lock is held through the scan and the modal dialog, and the finally block
            // releases it even if building or showing the dialog throws.
            getMerlinData().beginRead();
            try
            {
                // Collect specific problems
                List<EgressAgent> agents = new ArrayList<>();
                // Scans the agents at every depth, not just the top-level members.
                for (EgressAgent agent : getMerlinData().agents.getDeepMembers(EgressAgent.class))
                {
                    // Compares references, so only agents whose profile's parent is this exact
                    // profile object count.
                    if (agent.getProfile().getProfParent() != prof)
                        continue;
                    // A nonzero local count means the agent overrides some profile parameters, so
                    // changing this profile might not reach it.
                    if (agent.getProfile().getNumLocal() > 0)
                    {
                        // Has overrides!
                        agents.add(agent);
                    }
                }
                if (!agents.isEmpty())
                {
                    // Set up the dialog
                    String msg = null;
                    // With one affected agent the message names it; with three it reads "3
                    // occupants have custom profile parameters...".
                    if (agents.size() == 1)
                    {
                        msg = String.format(Intl.intl("Occupant \"%s\" has custom profile parameters defined and might not be<br>affected by the profile changes."), agents.get(0).getName());
                    }
                    else
                    {
                        msg = String.format(Intl.intl("%d occupants have custom profile parameters defined and might not be<br>affected by the profile changes."), agents.size());
                    }
                    // The html wrapper lets the Swing label turn the embedded br tags into line
                    // breaks.
                    msg = "<html>" + msg + "</html>";
                    guiCheckBox chkBox = new guiCheckBox(Intl.intl("Do not show this message again."));
                    guiPanel contentPanel = new guiPanel();
                    GridBagHelper gbh = new GridBagHelper(contentPanel);
                    gbh.addFilledRow(msg);
                    gbh.addFilledRow(chkBox);
                    gbh.finalizeRows();
                    JOptionPane.showMessageDialog(this, contentPanel, Intl.intl("Custom Agents"), JOptionPane.WARNING_MESSAGE);
                    // Stores the inverse of the checkbox, so ticking it sets the preference to
                    // false and later saves skip this warning.
                    MerlinPrefs.set(MerlinPrefs.ShowCustomProfilesWarning, !chkBox.isSelected());
                }
            }
            finally
            {
                getMerlinData().endRead();
            }
        }
        return true;
    }
    public void updateActions()
    {
        // New needs only a manager. Rename also needs a selection, and delete also needs at least
        // two items, so the last profile cannot be deleted through this action.
        d_actions[0].setEnabled(d_mgr != null);
        d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
        d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1 && getList().getNumItems() > 1);
    }
    public void valueChanged(ListSelectionEvent e)
    {
        // Recomputes which actions are enabled on every selection change, because Rename and
        // delete depend on the selection.
        super.valueChanged(e);
        updateActions();
    }
    public void init(MerlinData data, IManager<OccProfile> mgr, OccProfile selectThis)
    {
        // d_mgr is set first because super.init and updateActions both rely on it.
        d_mgr = mgr;
        super.init(data, d_mgr, d_editor, d_actions);
        updateActions();
        // Selecting happens after init, once the list has been filled from the manager.
        if (selectThis != null)
            getList().select(selectThis);
    }
    
    //
    // Class methods
    //
    
    /**
     * Returns the name, or null if they didn't give one
     */
    public static String promptForName(Component parent, MerlinData data, String initName)
    {
        // No need to create a new profile
        Pair<String, OccProfile> retval = promptForNameOnEQ(data, parent, initName,
                getInUseNames(data), false);
        // Only the name is returned. The paired profile is null here because newProf is false.
        return retval != null ? retval.v1 : null;
    }
    /**
     * Returns the new profile's name and the profile it is based on, or null if cancelled
     */
    public static Pair<String, OccProfile> promptForNewProf(Component parent, MerlinData data, String initName)
    {
        // The pair carries the chosen name and the base profile picked in NewDlg.
        return promptForNameOnEQ(data, parent, initName, getInUseNames(data), true);
    }
    /**
     * Returns the names of all existing profiles.
     */
    private static Set<String> getInUseNames(MerlinData data)
    {
        // A LinkedHashSet keeps the member order and collapses duplicate names.
        Set<String> names = new LinkedHashSet<>();
        for (ICompElement ce : data.profiles.getMembers())
            names.add((String) ce.getProperty(OccProfile.PROP_NAME));
        return names;
    }
    /**
     * Returns the name, or null if they didn't give one
     */
    private static Pair<String, OccProfile> promptForNameOnEQ(MerlinData data, final Component owner,
        final String initName, final Collection<String> inUse, final boolean newProf)
    {
        // Wraps the prompt in a Callable passed to data.ui and returns whatever that call yields.
        return data.ui(new Callable<Pair<String, OccProfile>>()
        {
            public Pair<String, OccProfile> call() throws Exception
            {
                return promptForName(owner, initName, inUse, newProf);
            }
        });
    }
    private static Pair<String, OccProfile> promptForName(Component parent, String initName,
        Collection<String> inUse, boolean newProf)
    {
        String newName = null;
        OccProfile newProf_ = null;
        boolean gotValue = true;
        boolean isJustWhitespace = false;
        boolean isInUse;
        do
        {
            if (newProf)
            {
                Window w;
                // NewDlg needs a Window owner. When the parent is a plain component, its enclosing
                // window is used.
                if (parent instanceof Window)
                    w = (Window) parent;
                else
                    w = SwingUtilities.getWindowAncestor(parent);
                // The static method has no MerlinData parameter, so the dialog gets the data from
                // the running app.
                NewDlg newDlg = new NewDlg<OccProfile>(w, MerlinApp.getApp().getData(), Intl.intl(
                        "New Profile"), initName, OccProfile.class);
                // Any doModal result other than 1 is treated as a cancel.
                if (newDlg.doModal() != 1)
                    return null;
                newName = newDlg.getName();
                newProf_ = (OccProfile) newDlg.getBaseObject();
            }
            else
            {
                // showInputDialog returns null when cancelled, which ends the prompt with null.
                newName = JOptionPane.showInputDialog(parent, Intl.intl("Name"), initName);
                // They cancelled
                if (newName == null)
                    return null;
            }
            // Only a zero-length name is rejected by this check. The loop then shows an error and
            // prompts again.
            isJustWhitespace = !(newName.length() > 0);
            // Keeping the initial name is allowed even though it is in the in-use set. For
            // example, if "Default" is renamed to "Default" the loop ends, but renaming it to an
            // existing "Slow" shows an error and asks again.
            gotValue = newName.equals(initName);
            isInUse = inUse.contains(newName);
            if (isJustWhitespace)
            {
                JOptionPane.showMessageDialog(parent, Intl.intl("Please provide a name."),
                        Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
            }
            else if (!gotValue && (isInUse))
            {
                JOptionPane.showMessageDialog(parent, Intl.intl("The name \"") + newName
                        + Intl.intl("\" is already in use."), Intl.intl("Invalid Entry"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        // Repeat until the name is non-empty and either unchanged or not already in use
        while (isJustWhitespace || (!gotValue && (isInUse)));
        // For a rename the profile half of the pair stays null.
        return new Pair<String, OccProfile>(newName, newProf_);
    }
    
    //
    // Helper classes
    //
    private class RenameAction extends AbstractAction
    {
        public RenameAction()
        {
            super(Intl.intl("Rename..."));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Get the current item         
            int ix = getList().getSelectedIx();
            // Rename is enabled only when the selected index is above -1, so a profile is expected
            // here.
            OccProfile prof = getList().getItem(ix);
            
            // Get the new name
            MerlinData data = getMerlinData();
            String initName = prof.getProperty(OccProfile.PROP_NAME);
            String newName = promptForName(ProfilesDlg.this, data, initName);
            // A cancel or an unchanged name leaves the model untouched.
            if (newName == null || newName.equals(initName))
                return;
            // Delegates to the shared rename operation in the actions package, passing a
            // one-element list.
            merlin.actions.RenameAction.rename(data, Arrays.asList(new OccProfile[] {prof}), newName);
            // Refreshes the list so it shows the new name.
            getList().updateModelView(d_mgr);
            updateActions();
        }
    }
    private class NewAction extends AbstractAction
    {
        public NewAction()
        {
            super(Intl.intl("New..."));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Confirm with the current editor
            if (!preSave())
                return;
            
            // Create the profile
            MerlinData data = getMerlinData();
            // The name generator's current name is offered as the default.
            String initName = data.profNameGen.getCurrentName();
            final Pair<String, OccProfile> pair = promptForNewProf(ProfilesDlg.this, data, initName);
            // A null pair means the user cancelled the dialog.
            if (pair == null)
            {
                return;
            }
            
            // Use an operation for this update
            final OccProfile[] newProf = new OccProfile[1];
            // The one-element array lets the anonymous op hand the created profile back, because
            // the op cannot assign a local variable. The add runs under the write lock, which the
            // finally block releases.
            AMerlinOp key = new AMerlinOp()
            {
                public void run(MerlinApp myApp, MerlinData myData)
                {
                    myData.beginWrite();
                    try
                    {
                        // pair.v2 is the base profile and pair.v1 is the chosen name.
                        newProf[0] = NewProfile.addProfile(myData, pair.v2, pair.v1);
                    }
                    finally
                    {
                        myData.endWrite();
                    }
                }
            };
            
            // WAIT_FOR_OP is passed because the next lines read newProf[0], which only the op
            // sets.
            UIHook.run(UIHook.getComponent(e), "ProfilesDlg.NewAction", key, UIHook.WAIT_FOR_OP);
            assert newProf[0] != null;

            // Refresh and reselect
            getList().updateModelView(d_mgr);
            // Selects the new profile, which loads it into the editor.
            getList().select(newProf[0]);
            // Clears the modified flag after the new profile has been selected.
            d_editor.getEditorPanel().setModified(false);
            updateActions();
        }
    }
}
