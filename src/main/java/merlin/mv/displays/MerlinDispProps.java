/*
 * Supplies the colors, line widths and stipples used to draw egress objects, chosen by egress type
 * and, for rooms and corridors, optionally by occupant density. getEdgeProps and getFaceProps each
 * look up a style for the type, apply the requested alpha and wrap the result in an IPrimProps.
 * The class also holds bit flags for stair and door drawing, and as an event observer it
 * registers, removes or updates materials from Material events.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.material.Material;
import merlin.geom.IMerlinDispProps;
import merlin.mv.MerlinColors;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.DefNativeDisplayProps;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * This class handles properties associated with displaying objects in Merlin.
 */
public class MerlinDispProps extends DefNativeDisplayProps implements IMerlinDispProps, IEventObserver {
	public static final Color DOORWAY_COLOR = new Color(0.9f, 0.7f, 0f, 1.f);
	public static final Color CORRIDOR_COLOR = new Color(0.9f, 0.7f, 0.6f, 1.f);
	public static final Color STAIR_EDGE_COLOR = Color.BLACK;
	public static final Color GOAL_COLOR = new Color(50, 255, 50);
	public static final Color FLOOR_COLOR = new Color(0.7f, 0.7f, 0.9f, 1.f);

	private MerlinData d_md;
	private ColorBy d_colorByType;
	/**
	 * Option bit sets: stairs start at 3 (the two lowest bits set) and doors at 1.
	 */
	private int d_stairDrawOptions, d_doorDrawOptions;

	public MerlinDispProps(MerlinData md) {
		d_md = md;
		d_colorByType = ColorBy.SET_COLOR;
		d_stairDrawOptions = 3;
		d_doorDrawOptions = 1;

		setCurveError(0.01);
		setFaceError(0.1);
	}

	public void setColorBy(ColorBy colorBy) { d_colorByType = colorBy; }
	public ColorBy getColorBy() { return d_colorByType; }

		///////////////////////////////////////////
		// getEdgeProps
	public IPrimProps getEdgeProps(IEgressObj eObj, EgressType type, float alpha) {
		double lineWidth = getLineWidth(type);
		Color lineColor = getLineColor(type);
		int lineStipple = getLineStipple(type);
		// Alpha is applied last, so it replaces whatever alpha the type's color carried.
		lineColor = applyAlpha(lineColor, alpha);

		return new IPrimProps.Edge(lineColor, lineWidth, lineStipple, 0);
	}

	private static int getLineStipple(EgressType type) {
		switch(type) {
			// Only BLOCKAGE edges get a custom stipple pattern; every other type uses the default
			// stipple.
			case BLOCKAGE: return IPrimProps.Edge.makeStipple(1, (short) 0xff00);
			default: return IPrimProps.DEF_STIPPLE;
		}
	}

	private static double getLineWidth(EgressType type) {
		switch(type) {
			case BLOCKAGE:
			case BOUNDARY: return 2.0;
			case EXIT_DOOR: return 5.0;
			case THIN_DOOR: return 3.0;
			default: return 1.0;
		}
	}

	private static Color getLineColor(EgressType type) {
			switch(type) {
			case BLOCKAGE:
			// The boundary color is read from the application's color manager on each call rather
			// than stored.
			case BOUNDARY: return MerlinApp.getApp().getColorManager().getColor(MerlinColors.BOUNDARY_COLOR);
			case EXIT_DOOR: return GOAL_COLOR;
			case THIN_DOOR: return DOORWAY_COLOR;
			case CORRIDOR: return STAIR_EDGE_COLOR;
			default: return Color.WHITE;
		}
	}

		///////////////////////////////////////////
		// getFaceProps
	public IPrimProps getFaceProps(IEgressObj eObj, EgressType type, Color setColor, float alpha) {
		Color faceColor = getFaceColor(eObj, type, setColor);
		faceColor = applyAlpha(faceColor, alpha);
		return new IPrimProps.Face(faceColor, null, 0);
	}

	/**
	 * Density coloring applies only to ROOM and CORRIDOR, and eObj is cast to IEgressOccupiable,
	 * so objects of those types must implement it.
	 */
	private Color getFaceColor(IEgressObj eObj, EgressType type, Color setColor) {
		if((type == EgressType.ROOM || type == EgressType.CORRIDOR) &&
			(d_colorByType == ColorBy.OCC_DENSITY || d_colorByType == ColorBy.MIXED)) {
				IEgressOccupiable occ = (IEgressOccupiable) eObj;
				IOccArea area = occ.getOccupancy().getOccDensity(d_md.occAreas);
				double scaledDensity = 0;
				// A default occupancy area skips scaling and leaves scaledDensity at 0.
				if(!d_md.occAreas.isDefault(area)) {
					Unit densityUnit = SIUS.getInstance().getOccDensity();
					double curDensity = area.getArea().getValue(densityUnit);
					double minDensity = d_md.occAreas.getMinDensity().getValue(densityUnit);
					double maxDensity = d_md.occAreas.getMaxDensity().getValue(densityUnit);
					double densityRange = maxDensity - minDensity;
					// The scale is inverted: the minimum density maps to 1 (red) and the maximum
					// to 0 (blue). For example, with min 0.5, max 2.5 and current 1.0, the value
					// is 1 - 0.5/2 = 0.75, which gives red 0.5, green 0.5 and blue 0. A zero range
					// gives 1.
					scaledDensity = (densityRange > 0) ? 1 - (curDensity - minDensity) / densityRange : 1;
				}

				if(d_colorByType == ColorBy.OCC_DENSITY)	return IntensityColorMap.color(scaledDensity, 1);
				// MIXED uses the density color only when the scaled value is nonzero, so a default
				// area or the maximum density falls through to the type or set color below.
				if(scaledDensity != 0)						return IntensityColorMap.color(scaledDensity, 1);
		}

		switch(type) {
			case EXIT_DOOR: return GOAL_COLOR;
			case CORRIDOR: return (setColor != null) ? setColor : CORRIDOR_COLOR;
			case THICK_DOOR: return DOORWAY_COLOR;
			case ROOM: return (setColor != null) ? setColor : FLOOR_COLOR;
			default: return Color.WHITE;
		}
	}

		//////////////////////////////////////////
		// utilities
	private Color applyAlpha(Color color, float alpha) {
		// Alpha is truncated to an int: 1 gives 255 and 0.5 gives 127. A new Color is built only
		// when the alpha differs.
		int a = (int) (alpha * 255.0f);
		if(a != color.getAlpha()) color = new Color(color.getRed(), color.getGreen(), color.getBlue(), a);
		return color;
	}

	/** Sets or clears the given option bits */
	public void setStairDrawOptions(int option, boolean value) {
		// For example, clearing option 2 on the initial value 3 leaves 1.
		if(value)	d_stairDrawOptions |= option;
		else		d_stairDrawOptions &= ~option;
	}

	/**
	 * Returns the same bits that setStairDrawOptions changes.
	 */
	public int getCorridorDrawOptions() { return d_stairDrawOptions; }

	public void setDoorDrawOptions(int option, boolean value) {
		if(value)	d_doorDrawOptions |= option;
		else		d_doorDrawOptions &= ~option;
	}

	public int getDoorDrawOptions() { return d_doorDrawOptions; }

	public void update(Events events) {
		// Keep the registered materials in step with added, removed and changed materials
		IEventRecord evtRecord = events.getEvents(Material.class);
		// The raw casts require every object in the Material record to be a Material.
		for(Material evt : (Set<Material>) (Set) evtRecord.getAddedObjs()) registerMat(evt);
		for(Material evt : (Set<Material>) (Set) evtRecord.getRemovedObjs()) removeMat(evt);
		for(Material evt : (Set<Material>) (Set) evtRecord.getChangedObjs()) updateMat(evt);
	}

	public enum ColorBy { OCC_DENSITY, SET_COLOR, MIXED };
}
