/*
 * Draws a goto waypoint as its geometry plus a text label giving its 1-based position among the
 * waypoints of its parent behavior.
 */
package merlin.mv.displays;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.StringRenderer;
import thunderheadeng.scene3d.nativebuffered.TextRenderer;

public class GotoDisplay implements IMerlinDisplay {
	private final GotoWaypoint d_waypoint;
	private final GeomDispMgr.Display d_geom;
	private final StringRenderer d_number;

	public GotoDisplay(MerlinDispProps props, GotoWaypoint waypoint, TextRenderer nodeTextRenderer) {
		d_waypoint = waypoint;

		d_geom = new GeomDispMgr.Display(props, waypoint);
		d_number = new StringRenderer();
		d_number.setRenderer(nodeTextRenderer);

		// Runs once here so the label's location and number are set before the first render.
		update();
	}

	public IDisplayable[] getDisplayObjs() { return new IDisplayable[] { d_geom, d_number }; }

	public void setSelected(boolean selected) { d_geom.setSelected(selected); }

	public void setVisible(boolean visible) {
		d_geom.setVisible(visible);
		d_number.setVisible(visible);
	}

	public void update() {
		d_geom.update();
		d_number.setLocation(d_waypoint.getLocation(), null);

		int index = getIndex();
		// The second waypoint of a behavior has index 1 and shows "2"; a waypoint with no behavior
		// parent gets -1 and an empty label.
		String indexStr = (index >= 0) ? Integer.toString(index + 1) : "";
		d_number.setString(indexStr);
	}

	/** Position of this waypoint among the waypoints of its parent behavior, or -1 if it has none */
	private int getIndex() {
		// The parent is looked up through the global app data on every update, so the number
		// reflects reordering only when update is called again.
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app.getData();
		Object parent = data.hierarchy.getParent(d_waypoint);
		if(parent instanceof Behavior) {
			int index = 0;
			for(GotoWaypoint waypoint : ((Behavior) parent).getMembers(GotoWaypoint.class)) {
				if(waypoint == d_waypoint) return index;
				index++;
			}
		}
		return -1;
	}
}
