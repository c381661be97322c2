/*
 * Adds an occupant profile, and is enabled only when the selection is exclusively OccProfileComp
 * items. run prompts for a name and an optional template under a read lock. It creates the profile
 * under a write lock via addProfile, then opens the profile editor once that lock is released.
 * addProfile wraps its own work in one undo step but takes no lock; run calls it with the write
 * lock held.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.gui.ProfilesDlg;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

public class NewProfile
extends AMerlinOp
implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(
        new NewProfile(), Intl.intl("Add a Profile..."));

    public NewProfile()
    {
        SelectionObserver.add(this, OccProfileComp.class);
        update(null);
    }

    @Override
    public void update(Events e)
    {
        final MerlinData md = MerlinApp.getApp().getData();
        setEnabled(md.selection.isExclusive(OccProfileComp.class));
    }

    @Override
    public void run(final MerlinApp ma, MerlinData md)
    {
        Pair<String,OccProfile> result;
        md.beginRead();
        try
        {
            // The generator's current name is offered as the default; a null result means cancel,
            // and finally still releases the read lock.
            result = ProfilesDlg.promptForNewProf(ma.getActiveFrame(), md,
                    md.profNameGen.getCurrentName());
            if (result == null)
            {
                return;
            }
        }
        finally
        {
            md.endRead();
        }

        md.beginWrite();
        OccProfile prof;
        try
        {
            prof = NewProfile.addProfile(md, result.v2, result.v1);
        }
        finally
        {
            md.endWrite();
        }
        // Runs only after endWrite, so the editor opens with no write lock held.
        EditProfiles.editProfile(ma, md, prof);
    }

    public static OccProfile addProfile(
        MerlinData md, OccProfile prof, String name)
    {
        OccProfile newProf;
        Undo.begin(Intl.intl("New Profile"));
        try
        {
            // With no template a fresh profile is made; otherwise the given one is cloned.
            newProf = prof != null ? prof.clone() : new OccProfile();
            newProf.setName(name);
            // The generator advances only when the suggested name was kept. For example, accepting
            // the current name moves it on, while typing another name leaves it for next time.
            if (name.equals(md.profNameGen.getCurrentName()))
            {
                md.profNameGen.nextName();
            }
            // Inserting at index size() appends the profile after all existing members.
            AddObject.add(
                md, md.profiles, md.profiles.getMembers().size(), newProf);
        }
        finally
        {
            // In finally, so the undo step closes even if cloning or adding throws.
            Undo.end(md);
        }
        return newProf;
    }
}
