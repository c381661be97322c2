/*
 * Previews a goto action while it is being built, turning the builder's settings into waypoint
 * geometry that is rebuilt when the destination, arrive radius or validity changes.
 */
package merlin.mv.displays;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

/**
 * For displaying a goto action to a waypoint
 */
public class GotoBuilderDisplay extends APropsDisplay<GotoActionBuilder> {
	public GotoBuilderDisplay(ModelView modelView) { super(modelView); }

	protected Object[] getInterestingChanges() {
		return new Object[] { GotoActionBuilder.DEST_CHANGED, GotoActionBuilder.ARRIVE_RADIUS_CHANGED,
				GotoActionBuilder.VALIDITY
		};
	}

	/**
	 * Only a valid waypoint-type builder yields geometry; other types or an invalid builder give
	 * null, and the waypoint gets an empty name with its destination converted to the geometry
	 * length unit.
	 */
	protected IMerlinGeomSrc constructGeom(GotoActionBuilder builder) {
		return
				(builder.getType() == GotoActionBuilder.Type.WAYPOINT && builder.isValid()) ?
				new GotoWaypoint(
						"",
						builder.getDestLoc().getPoint3dValue(Geometry.LENGTH_UNIT),
						builder.getRoom(),
						builder.getRoomNormal(),
						builder.getArriveRadius()) :
				null;
	}
}
