/*
 * Turns mouse clicks and drags in a 3D view into selection changes on model objects. Both entry
 * points wrap their work in an AMerlinOp handed to UIHook, so picking and selection happen only
 * when that op runs. The op finds hits with ISelectionLogic.find, using a filter kept to
 * IMerlinObj, and reads flags from the mouse event. It then passes those flags and the hits to one
 * shared MerlinSelectionLogic.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point2d;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinSelectionLogic;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.theUtil;

public class Merlin3DSelector implements ISelectionLogic {
	private static final double PICK_TOL_PX = 10.0;
	private final GeomPicker d_snapper;
	private final MerlinSelectionLogic d_selLogic;

	public Merlin3DSelector(GeomPicker snapper) {
		d_snapper = snapper;
		d_selLogic = new MerlinSelectionLogic();
	}

	/**
	 * The tool argument is ignored here, so every tool picks only IMerlinObj hits; a subclass can
	 * override this to filter by tool.
	 */
	protected IIsectFilter getSelectionFilter(final CursorTool tool) {
		return new DefaultFilter(IMerlinObj.class);
	}

	/* (non-Javadoc)
	 * @see thunderheadeng.scene3d.navtools.ISelectionLogic#selectSingle(thunderheadeng.scene3d.navtools.CursorTool, java.awt.event.MouseEvent, javax.vecmath.Point2d, thunderheadeng.scene3d.picking.GeomPicker)
	 */
	public void selectSingle(final CursorTool tool, final MouseEvent e, final Point2d viewPoint,
	                         final GeomPicker picker) {
		final AMerlinOp o = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData data) {
				// The hits come from a single view point, unlike the two-corner search in
				// selectMultiple.
				Collection<IsectInfo> hits = ISelectionLogic.find(tool, picker, viewPoint, getSelectionFilter(tool));
			
				// Single picks pass the hit objects themselves, mapped out of IsectInfo, while
				// selectMultiple passes the raw IsectInfo collection.
				d_selLogic.handleSelectionSingle(app, data, e.getComponent(),
			                                 e.getLocationOnScreen(),
			                                 shouldAddToSel(e), shouldSelectParent(e),
			                                 shouldEditObjs(e), shouldShowMeta(e),
			                                 getSelectedFromIsects(hits));
			}
		};
		// The label names this method for UIHook, and the event's component is the UI context the
		// op runs against.
		UIHook.run(e.getComponent(), "Merlin3DSelector.selectSingle", o, UIHook.RETAIN_MODELESS_OPS);
	}
	
	/* (non-Javadoc)
	 * @see thunderheadeng.scene3d.navtools.ISelectionLogic#selectMultiple(thunderheadeng.scene3d.navtools.CursorTool, java.awt.event.MouseEvent, javax.vecmath.Point2d, javax.vecmath.Point2d, thunderheadeng.scene3d.picking.GeomPicker)
	 */
	public void selectMultiple(final CursorTool tool, final MouseEvent e, final Point2d viewPoint1, final Point2d viewPoint2,
	                           final GeomPicker picker) {
		final AMerlinOp o = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData data) {
				// The hits come from the region spanned by the two view points of the drag.
				Collection<IsectInfo> hits = ISelectionLogic.find(tool, picker, viewPoint1, viewPoint2,
				                                               getSelectionFilter(tool));
				
				d_selLogic.handleSelectionMultiple(app, data, e.getComponent(),
			                                       e.getLocationOnScreen(),
			                                       shouldAddToSel(e), shouldSelectParent(e),
			                                       shouldEditObjs(e), shouldShowMeta(e),
			                                       hits);
			}
		};
		UIHook.run(e.getComponent(), "Merlin3DSelector.selectMultiple", o, UIHook.RETAIN_MODELESS_OPS);
	}
	
	private boolean shouldAddToSel(final MouseEvent e) {
		// The extended modifiers give the held state of Ctrl, so a Ctrl+click returns true and
		// adds to the selection; a plain click returns false.
		return (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK;
	}
		
	private boolean shouldSelectParent(final MouseEvent e) {
		return e.isAltDown();
	}
	
	private boolean shouldEditObjs(final MouseEvent e) {
		// Only a left-button double-click counts, so a click count of 3, or a right-button
		// double-click, returns false.
		return e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2;
	}
	
	private boolean shouldShowMeta(final MouseEvent e) {
		return e.isMetaDown();
	}
	
	private static Collection<Object> getSelectedFromIsects(final Collection<IsectInfo> hits) {		
		return theUtil.map(hits, i -> i.obj);
	}
}
