/*
 * Finds the materials referenced by the deep-selected ImportedGeoms and then replaces the
 * selection with every object that references those materials. If several materials are found, the
 * user picks one of them or "Any" in a dialog. The searches run under the model's read lock. The
 * selection change runs under the write lock, bracketed by Undo.begin/end so it is one undoable
 * step. The enabled state is recomputed by update whenever the SelectionObserver registration for
 * ImportedGeom calls back.
 */
package merlin.actions;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.MerlinComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Selects all {@link ImportedGeom}s with a given {@link Material}.
 */
public class SelectByMaterial extends AMerlinOp implements IEventObserver
{
    /**
     * Built when the class initializes, so the constructor's update(null) call needs
     * MerlinApp.getApp() to already return an app with data.
     */
    public static final UIHook UI_HOOK =
        new UIHook(new SelectByMaterial(), Intl.intl("Select All by Material..."));

    public SelectByMaterial()
    {
        SelectionObserver.add(this, ImportedGeom.class);
        // Sets the initial enabled state; update never reads its events argument, so null is fine
        // here.
        update(null);
    }

    protected Collection<ImportedGeom> getObjs(MerlinData data)
    {
        return data.selection.getDeepSelected(ImportedGeom.class);
    }

    @Override
    public void update(final Events events)
    {
        // If anything changed it was probably the selection
        setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data)
    {
        // Get the materials "associated" with the selection
        final Set<Material> matsInSel = new LinkedIdentityHashSet<Material>();
        // Insertion-ordered and duplicate-free, so the final count shown to the user counts each
        // matching object once.
        final Set<IMerlinObj> matchingLeaves = new LinkedHashSet<IMerlinObj>();

        data.beginRead();
        Set<IMerlinObj> refd;
        try
        {
            refd = new LinkedIdentityHashSet<IMerlinObj>();
            // The candidate pool is every material in the model, flattened, and the objects
            // searched are the selected geoms. The hits go into the fifth argument (refd), while
            // the fourth is null; the second call near the end swaps these roles.
            SelectReferencing.getObjReferences(new LinkedIdentityHashSet<Material>(
                data.materials.flatten(Material.class)), getObjs(data), SelectReferencing.TYPE_MATERIAL,
                null, refd);
            // refd may hold non-material objects, so only Material instances are kept.
            matsInSel.addAll(theUtil.filter(refd, Material.class));

            // Returning here still runs the finally block, so the read lock is released.
            if (matsInSel.isEmpty())
            {
                JOptionPane.showMessageDialog(app.getActiveFrame(),
                    Intl.intl("There are no materials in the selection."),
                    Intl.intl("No Materials in Selection"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Which materials?
            final Set<? extends Material> mats;
            // A single material needs no choice, so the dialog is skipped.
            if (matsInSel.size() == 1)
            {
                mats = matsInSel;
            }
            else
            {
                final guiRadioButton any = new guiRadioButton(Intl.intl("Any"));
                // The combo box beside this button serves as its label, hence the empty text.
                final guiRadioButton one = new guiRadioButton("");
                new guiButtonGroup(new AbstractButton[]{any, one});
                final MerlinComboBox<Material> matsCombo =
                    new MerlinComboBox<Material>(data, Material.class, Filters.accept(matsInSel));
                LinkStatus.link(one, new Component[]{matsCombo});
                final guiPanel panel = new guiPanel();
                final GridBagHelper gridbag = new GridBagHelper(panel);
                gridbag.addRow(new Object[]{
                    Intl.intl("The selection contains multiple materials.  Which one should be matched?"),
                    0});
                gridbag.indent();
                gridbag.addRow(new Object[]{any, 0});
                gridbag.addRow(new Object[]{one, matsCombo, 0});
                gridbag.finalizeRows();
                // "Any" is the default, so pressing OK without changes matches all found
                // materials.
                any.setSelected(true);
                // Cancel or closing the dialog returns without touching the selection; the finally
                // block still ends the read.
                if (JOptionPane.showConfirmDialog(app.getActiveFrame(), panel,
                    Intl.intl("Which Material?"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                    return;
                // With "One", the combo's current item is wrapped into a one-element identity set.
                mats = any.isSelected() ? matsInSel : Sets.fromArrayIHS((Material)matsCombo
                    .getSelectedItem());
            }

            // Find all ImportedGeoms that reference those materials
            SelectReferencing.getObjReferences(data, mats, SelectReferencing.TYPE_MATERIAL, matchingLeaves,
                null);
        }
        finally
        {
            data.endRead();
        }

        // An empty result leaves the selection untouched. With assertions enabled it throws
        // AssertionError instead.
        if (matchingLeaves.isEmpty())
        {
            assert false;
            return;
        }

        // Replace the current selection with matchingLeaves.
        data.beginWrite();
        try
        {
            Undo.begin(Intl.intl("Select All by Material"));
            // set replaces the whole selection rather than adding to it.
            data.selection.set(matchingLeaves);
            Undo.end(data);
        }
        finally
        {
            data.endWrite();
        }

        // Shown after the write lock is released; the count is the size of the duplicate-free
        // matchingLeaves set.
        JOptionPane.showMessageDialog(app.getActiveFrame(),
            String.format(Intl.intl("%d objects selected."), matchingLeaves.size()),
            Intl.intl("Selected Objects"), JOptionPane.INFORMATION_MESSAGE);
    }
}
