/*
 * Display manager for any IMerlinGeomSrc type, drawing each object as native geometry through
 * Display, a GeomDisplay tagged as IMerlinDisplay. Besides the base class's handling of its own
 * objects, update also refreshes managed geometry whose materials changed.
 */
package merlin.mv.displays;

import java.util.Set;

import merlin.actions.SelectReferencing;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneFinder;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class GeomDispMgr<T extends IMerlinGeomSrc> extends AMerlinDispMgr<T, GeomDispMgr.Display> {

	public static class Display extends GeomDisplay implements IMerlinDisplay {

		public Display(INativeDisplayProps props, IDisplayableGeomSrc geom) {

			super(props, geom);

		}

	};

	private final ModelView d_mv;

	public GeomDispMgr(MerlinData data, ModelView mv, Class<T> type, ISceneFinder<T> fs) {

		super(data, type, fs);
		d_mv = mv;

	}

	public ModelView getMV() { return d_mv; }

	@Override
	protected GeomDispMgr.Display createDisplay(T addObj, boolean visible, boolean selected) {

		// Visibility and selection are applied right after construction, using the display props
		// from the model view.
		GeomDispMgr.Display disp = new GeomDispMgr.Display(d_mv.getDisplayProps(), addObj);
		disp.setVisible(visible);
		disp.setSelected(selected);
		return disp;

	}

	@Override
	public void update(Events events) {

		super.update(events);

		// update any geom using changed materials
		Set<Material> changedMtls = events.getEvents(Material.class).getChangedObjs();
		if (!changedMtls.isEmpty()) {
			Set<IMerlinObj> affectedGeom = new LinkedIdentityHashSet<IMerlinObj>();
			// Searches only the managed objects that are IMerlinObj for references to the changed
			// materials, collecting matches into affectedGeom.
			SelectReferencing.getObjReferences(changedMtls, theUtil.filter(getObjs(), IMerlinObj.class), 32, affectedGeom, null);
			// Matches are narrowed to this manager's type and filter before their displays are
			// refreshed.
			updateDisplays(theUtil.filter(affectedGeom, getType(), getFilter()));
		}

	}

}
