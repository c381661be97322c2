/*
 * Subtracts each given room from every other room whose bounding box meets it within a 1e-6
 * tolerance, recorded as one undo step. The main subtract first asks findNearComponents, which
 * queries the model's spatial locator, for the rooms near each input room, and builds a map from
 * each affected room to the input rooms that overlap it. Then, with model updates paused, each
 * affected room that allows modifications subtracts those rooms, records an undo restore entry if
 * it changed, and can have its geometry split. The overloads without a flag pass true for
 * separateGeometry.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;

public class SubtractAction {

	public static void subtract(final MerlinApp app, final MerlinData data, final EgressRoom... objs) {
		subtract(app, data, true, objs);
	}
	
	public static void subtract(final MerlinApp app, final MerlinData data, boolean separateGeometry, final EgressRoom... objs) {
		subtract(app, data, separateGeometry, Arrays.asList(objs));
	}

	public static void subtract(final MerlinApp app, final MerlinData data, final Collection<EgressRoom> objs) {
		subtract(app, data, true, objs);
	}

	public static void subtract(final MerlinApp app, final MerlinData data, boolean separateGeometry, final Collection<EgressRoom> objs) {
		// Rooms being subtracted are excluded as targets, so rooms passed in one call never cut
		// each other; a non-Set input is wrapped in an identity set so distinct rooms stay
		// distinct.
		final Set<EgressRoom> set = objs instanceof Set
			? (Set<EgressRoom>)objs
			: new IdentityHashSet<>(objs);
		// Keyed by the room being cut, in discovery order; for example, if A and B both overlap C,
		// the entry is C -> [A, B].
		final Map<EgressRoom, List<EgressRoom>> map = new LinkedIdentityHashMap<>();
		for (EgressRoom obj: objs) {
			final List<EgressRoom> near = findNearComponents(data, obj, set);
			for (EgressRoom room: near) {
				List<EgressRoom> list = map.get(room);
				if (list == null) {
					list = new ArrayList<>();
					map.put(room, list);
				}
				list.add(obj);
			}
		}
		// When nothing is near, no undo group is opened and updates are never paused.
		if (map.isEmpty()) return;

		data.pauseUpdates();
		Undo.begin(Intl.intl("Subtract"));
		for (Map.Entry<EgressRoom, List<EgressRoom>> e: map.entrySet()) {
			final EgressRoom cmp = e.getKey();
			if (!cmp.getModificationsAllowed()) continue;
			// Taken before any sub call so the undo entry restores the room's state from before
			// this subtraction.
			final Object restoreObj = cmp.getRestoreObj();
			boolean modified = false;
			for (EgressRoom o: e.getValue()) {
				// Uses |= rather than || so every overlapping room is subtracted even after an
				// earlier one has already reported a change.
				modified |= cmp.sub(o);
			}
			if (modified) {
				Undo.insertUndoEntry_restore(data, cmp, restoreObj, false);
				if (separateGeometry)
					SeparateGeom.separate(data, Arrays.asList(cmp));
			}
		}
		Undo.end(data);
		data.resumeUpdates();
	}
	
	private static List<EgressRoom> findNearComponents(final MerlinData data, final IEgressComp component, final Set<EgressRoom> exclude) {
		final AABoxTest test = new AABoxTest(component.getBounds(), 1e-6);
		final List<EgressRoom> nearComps = new ArrayList<>();
		IResult<IDisplayableGeomSrc> results = new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment containment) {
				// Only rooms count, and never the query room itself.
				if (!(obj instanceof EgressRoom) || obj == component) return;
				if (exclude.contains(obj)) return;
				nearComps.add((EgressRoom)obj);
			}
		};
		data.geomLocation.getLocator().find(test, results, true);
		return nearComps;
	}
}
