/*
 * Display settings for egress objects: face and edge properties chosen per object and EgressType,
 * curve and face error tolerances, and bit-flag options for corridors and doors.
 */
package merlin.geom;

import java.awt.Color;

import merlin.data.egress.IEgressObj;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

public interface IMerlinDispProps extends IDisplayProps {
	public IPrimProps getFaceProps(IEgressObj obj, EgressType type, Color color, float opaqueness);
	public IPrimProps getEdgeProps(IEgressObj obj, EgressType type, float thickness);

	public double getCurveError();
	public double getFaceError();
	
	/**
	 * Returns a bit set to test with the CDO_ flags; 0x03 means both edges and arrows.
	 */
	public int getCorridorDrawOptions();

	// corridorDrawOptions
	public static final int CDO_EDGES = 0x01;			// draw corridor edges
	public static final int CDO_DIR_ARROW = 0x02;		// draw corridor direction arrows
	public int getDoorDrawOptions();

	// doorDrawOptions
	public static final int DDO_ONEWAY = 0x01;			// don't draw reverse arrow


	public enum EgressType {
		BOUNDARY, ROOM, CORRIDOR, THIN_DOOR, THICK_DOOR, EXIT_DOOR, BLOCKAGE
	}
}
