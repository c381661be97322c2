/*
 * Callback for code that asks a tool to pick a point: it supplies snap settings, receives each
 * picked point with its geometry, and is told when picking stops.
 */
package merlin.mv.tools;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public interface IPointPickListener {
    Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool src);
    void pointPicked(IMerlinGeomSrc obj, UnitPoint3D pt);
    void stopPicking();
}
