/*
 * Keeps a GotoDisplay for each GotoWaypoint and redraws a behavior's waypoints whenever that
 * behavior's actions change. The constructor configures one TextRenderer, which every display it
 * creates shares. The renderer's font colour is re-read from the model view's colour scheme on
 * each full update.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneFinder;

import thunderheadeng.scene3d.nativebuffered.TextRenderer;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;

public class BehaviorActionDispMgr extends AMerlinDispMgr<GotoWaypoint, GotoDisplay> {

	private final ModelView d_mv;
	/**
	 * Shared by all GotoDisplays, so a colour change here reaches them all at once.
	 */
	private final TextRenderer d_textRenderer;

	public BehaviorActionDispMgr(MerlinData data, ModelView mv, ISceneFinder fs) {

		super(data, GotoWaypoint.class, fs);
		d_mv = mv;

		// create text renderer
		d_textRenderer = new TextRenderer();
		d_textRenderer.setFontSize(12.0f);
		d_textRenderer.setLeaderEnabled(true);
		d_textRenderer.setMode(0);
		d_textRenderer.setRenderType(0);
		d_textRenderer.setPadding(new int[] { 4, 4, 4, 4 });

		// Needs d_mv and d_textRenderer set first, which is why it runs last.
		updateColors();

	}

	private void updateColors() {

		d_textRenderer.setFontColor(d_mv.getColors().getColor(MerlinColors.AXIS_TEXT_COLOR));

	}

	@Override
	public void updateAll() {

		// The colour is refreshed before the base class rebuilds the displays.
		updateColors();
		super.updateAll();

	}

	@Override
	protected GotoDisplay createDisplay(GotoWaypoint gw, boolean visible, boolean selected) {

		GotoDisplay disp = new GotoDisplay(d_mv.getDisplayProps(), gw, d_textRenderer);
		disp.setVisible(visible);
		disp.setSelected(selected);
		return disp;

	}

	@Override
	public void update(Events events) {

		super.update(events);

		// action changes
		IEventRecord actions = events.getEvents(IBehaviorAction.class);

		// totally reset when removing entries
		if (actions.hasRemovedObjs()) {
			// Removed actions trigger a full rebuild rather than a targeted one.
			updateAll();
			return;
		}

		// all added and changed behaviors
		IEventRecord behaviors = events.getEvents(Behavior.class);

		// all affected behaviors
		Set<Behavior> changedBhvs = new LinkedIdentityHashSet();
		// The identity set merges behaviors gaining actions with those flagged CHILDREN_CHANGED,
		// so a behavior named by both is refreshed only once.
		getParents(actions.getAddedObjs(), changedBhvs);
		changedBhvs.addAll(behaviors.getChangedObjs(MerlinData.CHILDREN_CHANGED));

		// update displays belonging to affected behaviors
		for (Behavior behavior : changedBhvs) {
			updateDisplays(behavior.getMembers(GotoWaypoint.class));
		}

	}

	/**
	 * Adds the hierarchy parent of each action when it is a Behavior; actions with any other
	 * parent, or none, are ignored.
	 */
	private void getParents(Collection<IBehaviorAction> actions, Collection<Behavior> parents) {

		for (IBehaviorAction action : actions) {
			Object parent = getData().hierarchy.getParent(action);
			if (parent instanceof Behavior)
				parents.add((Behavior) parent);
		}

	}

}
