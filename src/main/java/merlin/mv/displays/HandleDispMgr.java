/*
 * Displays manipulation handles in one scene, wrapping each IHandle in a DisplayableHandle so the
 * generic geometry display can draw it in blue. The manager creates the displays and toggles
 * selection on them when asked.
 */
package merlin.mv.displays;

import java.awt.Color;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;

/**
 * A Display Manager for IHandles
 */
public class HandleDispMgr extends AMerlinDispMgr<IHandle, GeomDispMgr.Display> {
	public HandleDispMgr(MerlinData data, ModelScene scene) {
		super(data, IHandle.class, new DefSceneFinder(scene));
	}

	/**
	 * Display properties come from the application's current model view at creation time, not from
	 * anything passed to the constructor.
	 */
	protected GeomDispMgr.Display createDisplay(IHandle obj, boolean visible, boolean selected) {
		MerlinApp app = MerlinApp.getApp();
		ModelView mv = app.getModelView();
		MerlinDispProps dispProps = mv.getDisplayProps();
		DisplayableHandle handle = new DisplayableHandle(obj);
		GeomDispMgr.Display display = new GeomDispMgr.Display(dispProps, handle);

		display.setVisible(visible);
		display.setSelected(selected);

		return display;
	}

	/**
	 * Does nothing when the handle has no display yet.
	 */
	public void updateSelected(IHandle obj, boolean selected) {
		GeomDispMgr.Display handle = getDisplay(obj);
		if(handle != null) handle.setSelected(selected);
	}

	static public class DisplayableHandle implements IDisplayableGeomSrc {
		private final IHandle d_handle;
		/**
		 * Starts true and is only a stored flag that this class does not consult when drawing.
		 */
		private boolean d_visible;

		public DisplayableHandle(IHandle handle) {
			d_handle = handle;
			d_visible = true;
		}

		public IHandle getHandle() { return d_handle; }

		/**
		 * Bounds are recomputed from the handle's current geometry into a fresh box on each call.
		 */
		public AABox getBounds() { return d_handle.getGeom().getBoundingBox(new AABox()); }

		public DisplayGeom getDisplayGeom(IDisplayProps props) {
			IGeom geom = d_handle.getGeom();
			// Geometry reporting any primitives for argument 1 is drawn nearly transparent at
			// alpha 50 of 255; all other geometry is fully opaque.
			int alpha = (geom.getNumPrims(1) > 0) ? 50 : 255;
			IPrimProps.GenericProps geomProps = new IPrimProps.GenericProps(new Color(0, 0, 255, alpha), null, 3.0, IPrimProps.DEF_STIPPLE, 7.0, 0);

			return new DisplayGeom(geom, geomProps);
		}

		public boolean isVisible() { return d_visible; }
		public void setVisible(boolean visible) { d_visible = visible; }
	}
}
