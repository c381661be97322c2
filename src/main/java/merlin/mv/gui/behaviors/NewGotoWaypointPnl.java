/*
 * Lays out the form for a go-to action aimed at a single point. It has a behavior section, a
 * location entry, an arrival-radius field and the Create/Cancel footer. The outer panel syncs only
 * the arrival radius with the GotoActionBuilder, while the nested location panel handles the
 * destination. When the location is written back, it is snapped to the room found by searching
 * down from the point through the model. If no room is found, the typed point is kept.
 */
package merlin.mv.gui.behaviors;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class NewGotoWaypointPnl extends APropEditPanel<GotoActionBuilder>
{
    private final MerlinUDF d_radiusFld;

    public NewGotoWaypointPnl()
    {
        super(GotoActionBuilder.ARRIVE_RADIUS_CHANGED);

        BehaviorPnl             behaviorPnl = new BehaviorPnl<GotoActionBuilder>();
        WaypointLocPanel        waypointLocPnl = new WaypointLocPanel();
        ActionCreatePnl<GotoActionBuilder> makeActionPnl = new ActionCreatePnl<GotoActionBuilder>();
        d_radiusFld = initValueField(new MerlinUDF(0));
        d_radiusFld.setColumns(8);

        guiPanel locPnl = new guiPanel();
        new GridBagHelper(locPnl).addRow(Intl.intl("Location:"), waypointLocPnl);

        guiPanel radiusPnl = new guiPanel();
        new GridBagHelper(radiusPnl).addRow(Intl.intl("Arrival Radius:"), d_radiusFld);

        addSection(behaviorPnl);
        addSeparator();
        addSection(locPnl);
        addSeparator();
        addSection(radiusPnl);
        addSeparator();
        addSection(makeActionPnl);
    }

    @Override
    protected void updateFromProps(GotoActionBuilder props)
    {
        d_radiusFld.setValue( props.getArriveRadius() );
    }

    @Override
    protected void updateToProps(GotoActionBuilder props)
    {
        // The cast requires the field to hold a UnitDouble when this runs.
        props.setArriveRadius( (UnitDouble)d_radiusFld.getValue() );
    }

    /**
     * Panel to allow user to specify a point location where a avatar must go to.
     */
    private class WaypointLocPanel extends LocationPanel<GotoActionBuilder>
    {
        public WaypointLocPanel()
        {
            super( 1, GotoActionBuilder.DEST_CHANGED );
        }

        @Override
        protected void updateToProps(GotoActionBuilder props)
        {
            MerlinData data = MerlinApp.getApp().getData();
            // The room lookup runs inside a read section on the model data. The finally block
            // calls endRead even if the search or a conversion throws, so the read section is
            // always closed.
            data.beginRead();
            try
            {
                UnitPoint3D up3d = getValue();
                // Converts the entered point into the geometry's length unit so it can be compared
                // with the location bounds and room geometry.
                Point3d waypoint = up3d.getPoint3dValue(Geometry.LENGTH_UNIT);

                // shift waypoint up a tiny nudge in calculating the search ray.
                waypoint.z += 1e-6;

                // get the location bounds
                AABox locaBounds = MerlinApp.getApp().getData().geomLocation.getBounds();

                // Search for the room that the waypoint is defined in.  Start the search at the waypoint, and search down.
                Point3d searchStart = new Point3d(waypoint.x, waypoint.y, locaBounds.getMinZ() - 1e-6);

                // search for the room now.
                GotoWaypoint.FindResult roomResult = GotoWaypoint.findRoom(MerlinApp.getApp().getData(), waypoint, searchStart, true);

                // If a room is found, the destination takes that room, the face normal reported
                // with it and its point p. If none is found, the room is null, the normal falls
                // back to +Z and the location stays as the user entered it.
                props.setWaypointDest(roomResult != null ? roomResult.room : null,
                                      roomResult != null ? roomResult.faceNormal : GeomConstants.VEC3D_ZPOS,
                                      roomResult != null ? new UnitPoint3D(roomResult.p, Geometry.LENGTH_UNIT) : up3d);
            }
            finally
            {
                data.endRead();
            }
        }

        @Override
        protected void updateFromProps(GotoActionBuilder props)
        {
            // Shows the builder's stored destination; after a successful search this is the
            // snapped point rather than the raw entry.
            setValue( props.getDestLoc() );
        }
    }
}
