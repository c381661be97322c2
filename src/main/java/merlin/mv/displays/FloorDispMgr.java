/*
 * Turns floors into scene culling rather than drawn objects. Each floor's clipping ConvexHull is
 * stored in d_floorCRMap and added as a cull box to every import ModelScene while the floor is
 * visible, then removed while it is hidden. The display-list methods of IMerlinDispMgr are left
 * empty. update chooses between a full rebuild through updateAll and a visibility-only pass
 * through updateClipVisibility. Hulls for the model's floors are built at construction.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;

public class FloorDispMgr implements IMerlinDispMgr<Floor> {

	private final MerlinData d_data;
	private final ModelScene[] d_importScenes;

	/**
	 * One hull per floor, keyed by identity; a floor with no entry is skipped by the visibility
	 * and removal passes.
	 */
	private final Map<Floor, ConvexHull> d_floorCRMap = new LinkedIdentityHashMap<Floor, ConvexHull>();

	public FloorDispMgr(MerlinData data, ModelScene... importScenes) {

		d_data = data;
		d_importScenes = importScenes;

		// gather all floors
		addFloorClipRegions(getAllFloors());

	}

	private Collection<Floor> getAllFloors() { return d_data.floors.getMembers(Floor.class); }

	@Override
	public Predicate<Floor> getFilter() { return Filters.acceptAll(); }

	@Override
	public Class<Floor> getType() { return Floor.class; }

	@Override
	public void update(Events events) {

		// Additions, removals, or any change other than visibility and active-floor rebuild every
		// region; a pure visibility change only adds or removes cull boxes.
		for (EventChannel floors : (Set<EventChannel>) (Set) events.getAffectedChannels(Floor.class)) {

			// reset regions & visibility on anything more than a vis change
			if (floors.hasAddedObjs() || floors.hasRemovedObjs() || !floors.getChangedNotOfType(MerlinData.VISIBILITY, FloorComposite.ACTIVE_FLOOR_CHANGED).isEmpty())
				updateAll();

			// else just update visibility of the changed items
			else updateClipVisibility(floors.getChangedObjs(MerlinData.VISIBILITY));

		}

	}

	@Override
	public void addToScene(Collection<? extends Floor> updateObjs) {}

	@Override
	public void removeFromScene(Collection<? extends Floor> updateObjs) {}

	@Override
	public void setTransform(Matrix4d rootTransform) {}

	@Override
	public void addDisplays(Collection<? extends Floor> addObjs) {}

	@Override
	public void updateDisplays(Collection<? extends Floor> updateObjs) {}

	@Override
	public void removeDisplays(Collection<? extends Floor> removeObjs) {}

	@Override
	public void removeAll() {}

	/**
	 * The key set is copied before removal because removal edits the map while the list is walked.
	 */
	@Override
	public void updateAll() {

		// remove all existing, create new
		removeFloorClipRegions(new ArrayList<Floor>(d_floorCRMap.keySet()));
		addFloorClipRegions(getAllFloors());

		// update visibility of all
		updateClipVisibility(getAllFloors());

	}

	private void addFloorClipRegions(Collection<? extends Floor> floors) {

		// add the new floors and update visibility
		Floor[] floorArr = floors.toArray(new Floor[floors.size()]);
		// getClippingRegions is read as one hull per floor in array order, which the loop relies
		// on to pair them by index.
		ConvexHull[] newHulls = d_data.floors.getClippingRegions(floorArr);
		for (int i = 0; i < floorArr.length; ++i)
			d_floorCRMap.put(floorArr[i], newHulls[i]);
		updateClipVisibility(floors);

	}

	private void removeFloorClipRegions(Collection<? extends Floor> floors) {

		// remove all floors from scene cull
		for (Floor floor : floors) {
			// Floors that were never registered return null and are skipped.
			ConvexHull crToRemove = d_floorCRMap.remove(floor);
			if (crToRemove == null) continue;
			removeCullBox(crToRemove);
		}

	}

	private void updateFloorClipRegions(Collection<? extends Floor> floors) {

		removeFloorClipRegions(floors);
		addFloorClipRegions(floors);

	}

	private void updateClipVisibility(Collection<? extends Floor> floors) {

		// only allow the clipping region of visible floors
		for (Floor floor : floors) {
			ConvexHull fClip = d_floorCRMap.get(floor);
			if (fClip == null) continue;
			// Visible floors contribute their region; hidden ones have theirs withdrawn.
			if (floor.isVisible())
				addCullBox(fClip);
			else removeCullBox(fClip);
		}

		// if all floors have been hidden, then no clipping region can possibly be accepted
		boolean anyShown = false;
		// ACCEPT_NONE is added once no floor is visible, so with two floors both hidden the scenes
		// show nothing rather than everything. It is removed as soon as one floor is shown.
		for (Floor floor : d_data.floors.getMembers(Floor.class)) {
			if (floor.isVisible()) {
				anyShown = true;
				break;
			}
		}
		if (!anyShown)
			addCullBox(ConvexHull.ACCEPT_NONE);
		else removeCullBox(ConvexHull.ACCEPT_NONE);

	}

	private void addCullBox(ConvexHull ch) {

		// Every import scene receives the same hull, so they all cull alike.
		for (ModelScene im : d_importScenes)
			im.addCullBox(ch);

	}

	private void removeCullBox(ConvexHull ch) {

		for (ModelScene im : d_importScenes)
			im.removeCullBox(ch);

	}

}
