/*
 * Holds the settings for extracting a walkable floor: a pick point with optional picked imported
 * geometry, a maximum slope, a maximum head height and a gap tolerance. Setters store their value
 * under lock() and fire their change key. extractFloor does nothing until setPickPoint has
 * supplied a point. It then builds a 3D extraction when geometry was picked, or a 2D one from the
 * point and gap tolerance alone, and runs it through UIHook.
 */
package merlin.builders;

import java.awt.Component;

import merlin.actions.AMerlinOp;
import merlin.actions.ExtractFloor2D;
import merlin.actions.ExtractFloor3D;
import merlin.actions.UIHook;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Tool for transferring 3D geometry to 2D walkable area. */
public class FloorExtractor3D extends MerlinProps
{
	private static final boolean EXTRACT_V2 = false;

	public static final Object PICK_POINT_CHANGED = "FloorExtractor3D.PICK_POINT_CHANGED";
	public static final Object SLOPE_CHANGED = "FloorExtractor3D.SLOPE_CHANGED";
	public static final Object HEAD_HEIGHT_CHANGED = "FloorExtractor3D.HEAD_HEIGHT_CHANGED";
	public static final Object GAP_TOLERANCE = "FloorExtractor3D.GAP_TOLERANCE";


	/**
	 * The point and the geometry are always set together by setPickPoint. A null geometry selects
	 * the 2D extraction.
	 */
	private UnitPoint3D d_pickPoint = null;
	private ImportedGeom d_pickGeom = null;
	/**
	 * Converted to radians at extraction time, so 45 degrees is passed as about 0.785.
	 */
	private UnitDouble d_maxSlope = new UnitDouble( 45, NonSI.DEGREE_ANGLE );
	private UnitDouble d_maxHeadHeight = new UnitDouble( 6, NonSI.FOOT );
	/**
	 * Used by both extraction kinds, converted to Geometry.LENGTH_UNIT.
	 */
	private UnitDouble d_closeGapSize = new UnitDouble( 6, NonSI.INCH );

	public FloorExtractor3D()
	{
	}

	public void setGapTolerance( UnitDouble val )
	{
		if ( !lock() )
			return;

		d_closeGapSize = val;
		firePropChanged( GAP_TOLERANCE );

		release();
	}
	public UnitDouble getGapTolerance()
	{	return d_closeGapSize;
	}

	public void setPickPoint( UnitPoint3D pt, ImportedGeom pickGeom )
	{
		// When lock() fails, neither pick field changes and no event fires.
		if ( !lock() )
			return;

		d_pickPoint = pt;
		d_pickGeom = pickGeom;
		firePropChanged( PICK_POINT_CHANGED );

		release();
	}

	public UnitPoint3D getPickPoint()
	{	return d_pickPoint;
	}

	public ImportedGeom getPickGeom()
	{	return d_pickGeom;
	}


	public void setMaxSlope( UnitDouble maxSlope )
	{
		if ( !lock() )
			return;

		d_maxSlope = maxSlope;
		firePropChanged( SLOPE_CHANGED );

		release();
	}
	public UnitDouble getMaxSlope()
	{	return d_maxSlope;
	}

	public void setMaxHeadHeight( UnitDouble maxHeadHeight )
	{
		if ( !lock() )
			return;

		d_maxHeadHeight = maxHeadHeight;
		firePropChanged( HEAD_HEIGHT_CHANGED );

		release();
	}
	public UnitDouble getMaxHeadHeight()
	{	return d_maxHeadHeight;
	}


	/**
	 * Only the point is required, because a missing geometry just selects the 2D path.
	 */
	public boolean canExtractFloor()
	{	return null != d_pickPoint;
	}



	public void extractFloor( Component source )
	{
		if ( !canExtractFloor() )
			return;


		AMerlinOp op;
		if ( null != d_pickGeom )
		{
			op = new ExtractFloor3D( d_pickGeom,
								   d_pickPoint.getPoint3dValue( Geometry.LENGTH_UNIT ),
									d_maxSlope.getValue( SI.RADIAN ),
									d_maxHeadHeight.getValue( Geometry.LENGTH_UNIT ),
									d_closeGapSize.getValue( Geometry.LENGTH_UNIT ) );
		}
		else
			op = new ExtractFloor2D( d_pickPoint.getPoint3dValue( Geometry.LENGTH_UNIT ),
									 d_closeGapSize.getValue( Geometry.LENGTH_UNIT ) );

		// Values are converted when the operation is built, so later setter calls do not affect an
		// operation already submitted.
		UIHook.run( source, "FloorExtractor3D.extractFloor", op, UIHook.RETAIN_MODELESS_OPS );
	}
}
