/*
 * Replaces two or more deep-selected occupiable egress objects with newly built components. The
 * constructor subscribes to selection changes, so update keeps the command enabled only while at
 * least two such objects are selected. run checks the selection again and asks for confirmation
 * when corridors are included. It then lets the subclass's performOp fill the new and old
 * collections, and swaps them under one write lock and one undo step.
 */
package merlin.actions.geomops;

import java.util.Collection;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public abstract class ANewGeomBoolOp extends AMerlinOp implements IEventObserver {
	public ANewGeomBoolOp() {
		super();

		SelectionObserver.add(this, IEgressOccupiable.class);
		update(null);
	}

	@Override
	public void update(Events e) {
		final int count = MerlinApp.getApp().getData().selection.getDeepSelected(IEgressOccupiable.class).size();
		// At least two operands are needed, so a single selected room leaves the command disabled.
		setEnabled(count >= 2);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Set<? extends IEgressOccupiable> selected = data.selection.getDeepSelected(IEgressOccupiable.class);
		// The selection may have changed since update last ran, so the count is checked again.
		if(selected.size() < 2)
			return;

		// Declining here returns before performOp, so nothing is built or changed.
		if(!data.selection.isDeepEmpty(EgressCorridor.class)) {
			String msg = Intl.intl("Merged stairs and ramps will be converted to rooms.\nWould you like to continue?");
			if(JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Convert Stairs and Ramps?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;
		}

		Collection<IEgressComp> newComps = new LinkedIdentityHashSet<IEgressComp>();
		Collection<IEgressOccupiable> oldObjs = new LinkedIdentityHashSet<IEgressOccupiable>();
		// performOp runs outside the write lock and the undo step; a false result ends the command
		// without touching the model.
		if(!performOp(selected, newComps, oldObjs))
			return;

		data.beginWrite();
		try {
			Undo.begin(getOpName());

			// The undo entry that re-adds the old objects is recorded before they are detached
			// from their parents.
			Undo.insertUndoEntry_add(data, oldObjs);
			for(IEgressOccupiable gi : oldObjs)
				((Composite)data.hierarchy.getParent(gi)).remove(gi);

			NewCompUtil.addEgressComps(data, newComps);

			Undo.end(data);
		} finally {
			// Runs even if an edit throws, so the write lock is always released.
			data.endWrite();
		}
	}

	/**
	 * Label used for the undo step that run opens.
	 */
	protected abstract String getOpName();

	/**
	 * @param oldObjs
	 *            Old objects that were used to create newComps and should no longer exist.
	 * @return True to apply the operation, false to skip.
	 */
	protected abstract boolean performOp(Set<? extends IEgressOccupiable> selected, Collection<IEgressComp> newComps, Collection<IEgressOccupiable> oldObjs);
}
