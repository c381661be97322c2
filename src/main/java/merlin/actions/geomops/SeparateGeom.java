/*
 * Splits selected rooms into their disjoint pieces. The command is enabled while any EgressRoom is
 * deep-selected. run holds a wait cursor and the data write lock around separate. separate puts
 * all splits into one undo step and replaces each room that yields more than one piece with those
 * pieces, in the same parent.
 */
package merlin.actions.geomops;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

public class SeparateGeom extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(), Intl.intl("Sepa&rate,P,Separate the Selected Rooms...,Separate disjoint rooms from one another."));

	public SeparateGeom() {
		super();
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}

	@Override
	public void update(Events e) {
		final boolean enabled = !MerlinApp.getApp().getData().selection.isDeepEmpty(EgressRoom.class);
		setEnabled(enabled);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		final Set<EgressRoom> selected = data.selection.getDeepSelected(EgressRoom.class);
		// The selection is checked again because it may have changed since update ran.
		if(selected.isEmpty())
			return;

		app.beginWaitCursor();
		try {
			data.beginWrite();
			try {
				separate(data, selected);
			} finally {
				data.endWrite();
			}
		} finally {
			app.endWaitCursor();
		}
	}

	/**
	 * Returns, for each modifiable room, the list its separate produced; rooms that split into one
	 * piece or fewer stay unchanged, and locked rooms are absent from the map.
	 */
	public static Map<EgressRoom, List<EgressRoom>> separate(MerlinData data, Collection<EgressRoom> rooms) {
		Undo.begin(Intl.intl("Separate"));

		Map<EgressRoom, List<EgressRoom>> results = new LinkedIdentityHashMap<EgressRoom, List<EgressRoom>>();
		boolean madeChanges = false;
		for(EgressRoom room : rooms) {
			if(!room.getModificationsAllowed())
				continue;
			List<EgressRoom> list = room.separate();
			results.put(room, list);
			if(list.size() > 1) {
				// Properties are assigned to the pieces before they enter the hierarchy.
				RoomUtil.assignSeparatedProps(list);
				Composite parent = (Composite)data.hierarchy.getParent(room);
				// The undo entries are recorded before each change they reverse: first the
				// original's removal, then the pieces' insertion.
				Undo.insertUndoEntry_add(data, room);
				parent.remove(room);

				Undo.insertUndoEntry_delete(data, parent, list);
				parent.addAll(list);

				madeChanges = true;
			}
		}

		// madeChanges tells Undo.end whether any room was actually replaced.
		Undo.end(data, madeChanges);
		return results;
	}
}
