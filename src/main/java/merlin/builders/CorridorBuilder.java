package merlin.builders;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * Builds a corridor from points set by the user. In ONE_POINT mode the
 * corridor is found from one or two points on a side; in TWO_POINT mode it is
 * found between a start and an end point, with an optional middle point.
 */
public abstract class CorridorBuilder extends MerlinProps
{
    public enum Mode
    {
        ONE_POINT,
        TWO_POINT;
    }

    public static final Object          NAME_CHANGED            = "CorrBuilder.NAME_CHANGED";
    public static final Object          COMPLETED               = "CorrBuilder.COMPLETED";
    public static final Object          CANCELLED               = "CorrBuilder.CANCELLED";
    public static final Object          WIDTH_CHANGED           = "CorrBuilder.WIDTH_CHANGED";
    public static final Object          DOOR1_WIDTH_CHANGED     = "CorrBuilder.DOOR1_WIDTH_CHANGED";
    public static final Object          DOOR2_WIDTH_CHANGED     = "CorrBuilder.DOOR2_WIDTH_CHANGED";
    public static final Object          POINT_SET               = "CorrBuilder.POINT_SET";
    public static final Object          TERM_CRITERIA_CHANGED   = "CorrBuilder.TERM_CRITERIA_CHANGED";

    /**
     * Events after which isValid() may give a different answer.
     */
    public static final Object[]        VALIDITY_CHANGES        = new Object[] { WIDTH_CHANGED, POINT_SET, TERM_CRITERIA_CHANGED };

    protected final MerlinData          d_data;
    public final Mode                   d_mode;

    private UnitDouble                  d_width;
    private UnitDouble                  d_door1Width;
    private UnitDouble                  d_door2Width;
    private UnitDouble                  d_maxEdgeAngle;

    private int                         d_pointIx;
    private Point3d[]                   d_points;

    private CorridorUtil.ITermCriteria  d_termCriteria;

    protected EgressCorridor            d_corr   = null;


    public CorridorBuilder(MerlinData data, Mode mode, CorridorUtil.ITermCriteria termCriteria)
    {
        d_data = data;
        d_mode = mode;
        d_width = new UnitDouble(48, NonSI.INCH);
        d_maxEdgeAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE;
        // Both doors start with the same DOOR_STAIR_WIDTH instance. The != checks below compare by
        // reference, so only that exact instance is exempt from clamping.
        d_door1Width = d_door2Width = EgressCorridor.DOOR_STAIR_WIDTH;
        d_pointIx = 0;
        d_points = new Point3d[3];
        d_termCriteria = termCriteria;
    }

    protected CorridorUtil.IBoundaryGen getBoundaryGen()
    {
        return new CorridorUtil.SlopedBoundaryGen(0.0);
    }

    protected EgressCorridor build(EgressCorridor.CorridorGeom geom, IEgressOccupiable door1Room, IEgressOccupiable door2Room)
    {
        return new EgressCorridor(Intl.intl("Corridor"), door1Room, door2Room, geom);
    }

    protected String getActionName()
    {
        return Intl.intl("New Corridor");
    }

    protected String generateNextName(MerlinData data)
    {
        return Intl.intl("Corridor");
    }

    public Mode getMode()
    {
        return d_mode;
    }

    /**
     * Returns the corridor, or null if none can be built from the current
     * points. The result is cached until the builder is marked dirty.
     */
    public EgressCorridor build()
    {
        // Only a built corridor is cached. A null result is not, so isValid() and build() repeat
        // the search on every call until a corridor is found.
        if (d_corr == null) {
            CorridorUtil.SearchResult result;
            d_data.beginRead();
            if (d_mode == Mode.ONE_POINT) {
                result = findOnePoint();
            } else {
                result = findTwoPoint();
            }

            d_data.endRead();
            if (result == null) {
                d_corr = null;
            } else {
                d_corr = build(result.geom, result.room1, result.room2);
                // Door widths come from the builder each time a corridor is rebuilt, so they
                // survive markDirty.
                d_corr.getDoor1().setWidth(d_door1Width);
                d_corr.getDoor2().setWidth(d_door2Width);
            }
        }
        return d_corr;
    }

    private CorridorUtil.SearchResult findOnePoint()
    {
        // Point 0 alone searches by width, and points 0 and 1 search between them. Without point 0
        // the result is null even when point 1 is set.
        if (d_points[0] == null || d_points[1] == null) {
            // if only start point, do one point.
            // if nothing, return null.
            return (d_points[0] == null) ? null : CorridorUtil.findCorr(d_data, d_points[0], d_width,
                                                                        1e-06, d_termCriteria,
                                                                        getBoundaryGen(), false);
        }
        return CorridorUtil.findCorr(d_data, d_points[0], d_points[1], 1e-06, d_termCriteria,
                                     getBoundaryGen(), false);
    }

    private CorridorUtil.SearchResult findTwoPoint()
    {
        // Start (0) and end (2) are required and the middle point (1) is optional. With a middle
        // point the width is not passed to the search.
        if (d_points[0] == null || d_points[2] == null)
            return null;
        if(d_points[1] == null)
            return CorridorUtil.findCorr(d_data, d_points[0], d_points[2], d_width, d_maxEdgeAngle.getValue(SI.RADIAN),
                                         1e-06, true, false);

        return CorridorUtil.findCorr(d_data, d_points[0], d_points[1], d_points[2], d_maxEdgeAngle.getValue(SI.RADIAN),
                                     1e-06, true, false);
    }

    private void reset()
    {
        // Only TWO_POINT clears its points and step. ONE_POINT keeps them and drops only the
        // cached corridor.
        if (d_mode == Mode.TWO_POINT) {
            d_pointIx = 0;
            Arrays.fill(d_points, null);
        }
        markDirty();
    }

    /***** C O R R  M E T H O D S *****/
    /** Returns a value between 0 and numPoints-1 */
    public int getCurrentStep()
    {
        return d_pointIx;
    }

    public void cancel()
    {
        reset();
        firePropChanged(CANCELLED);
    }

    private boolean isValidIndex(int ix)
    {
        return ( (ix >= 0 && d_mode == Mode.ONE_POINT && ix <= 1 ) ||
                 ( d_mode == Mode.TWO_POINT && ix <= 2 ) );
    }

    /**
     * @param ix
     *            index of the corridor point.
     * @return Null if that point has not yet been set. You get a reference
     *         (copy is not made)!
     */
    public Point3d getPoint(int ix)
    {
        assert (isValidIndex(ix));
        return d_points[ix];
    }

    /**
     * Stores a copy of the point at the given index.
     *
     * @param ix
     *            index of the corridor point.
     * @param pt
     *            May be null if you wish to reset any point. It is not grid-snapped!
     * @param handFinish
     *            Set to true to advance the current step after setting the point
     */
    public void setPoint(int ix, Point3d pt, boolean handFinish)
    {
        if (!lock())
            return;
        assert (isValidIndex(ix));
        // A copy is stored, so later changes to the caller's point do not move the corridor;
        // getPoint still returns this stored reference.
        d_points[ix] = (pt == null) ? null : new Point3d(pt);
        if (handFinish) {
            commitLastPoint();
        }
        markDirty();
        firePropChanged(POINT_SET);
        release();
    }

    public void commitLastPoint()
    {
        // The step wraps modulo 3 in both modes, so after index 2 it goes back to 0.
        d_pointIx = (d_pointIx + 1) % (d_points.length);
    }

    protected void markDirty()
    {
        d_corr = null;
    }

    /**
     * @return true if a corridor can be built from the current points.
     */
    public boolean isValid()
    {
        return build() != null;
    }

    public UnitDouble getWidth()
    {
        return d_width;
    }

    public void setWidth(UnitDouble widthIn)
    {
        if (!lock())
            return;
        pause();
        d_width = widthIn;
        markDirty();
        firePropChanged(WIDTH_CHANGED);
        release();
        // The door clamps run after release() because setDoor1Width/setDoor2Width lock again
        // through setProperty. A door wider than |width| is cut to it: a 60 in door with a width
        // of -48 in becomes 48 in.
        if ((d_door1Width != EgressCorridor.DOOR_STAIR_WIDTH) && (d_door1Width.compareTo(d_width.abs()) > 0))
            setDoor1Width(d_width.abs());
        if ((d_door2Width != EgressCorridor.DOOR_STAIR_WIDTH) && (d_door2Width.compareTo(d_width.abs()) > 0))
            setDoor2Width(d_width.abs());
        resume();
    }

    public UnitDouble getDoor1Width()
    {
        return d_door1Width;
    }

    public void setDoor1Width(UnitDouble doorWidth)
    {
        // A door may be no wider than the corridor's absolute width, unless it is the stair-width
        // instance.
        if ((doorWidth != EgressCorridor.DOOR_STAIR_WIDTH) && (doorWidth.compareTo(d_width.abs()) > 0))
            doorWidth = d_width.abs();
        setProperty(CorridorBuilder.class, "d_door1Width", doorWidth, true, DOOR1_WIDTH_CHANGED);
    }

    public UnitDouble getDoor2Width()
    {
        return d_door2Width;
    }

    public void setDoor2Width(UnitDouble doorWidth)
    {
        if ((doorWidth != EgressCorridor.DOOR_STAIR_WIDTH) && (doorWidth.compareTo(d_width.abs()) > 0))
            doorWidth = d_width.abs();
        setProperty(CorridorBuilder.class, "d_door2Width", doorWidth, true, DOOR2_WIDTH_CHANGED);
    }
    
    /**
     * name must be a field declared directly on clazz. If lookup or assignment fails, the stack
     * trace is printed, but the builder is still marked dirty and the event still fires.
     */
    protected void setProperty(Class<? extends CorridorBuilder> clazz, String name, Object value, boolean markDirty, Object changedProp)
    {
        if (!lock())
            return;
        try {
            Field field = clazz.getDeclaredField(name);
            boolean acc = field.isAccessible();
            field.setAccessible(true);
            field.set(this, value);
            // Restores the field's earlier accessibility after the write.
            field.setAccessible(acc);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (markDirty) {
            markDirty();
        }
        firePropChanged(changedProp);
        release();
    }

    public void finish(Component parent)
    {
        EgressCorridor corr = build();
        // If no corridor can be built, nothing is added and the points are kept.
        if (corr == null) {
            return;
        }

        corr.setName(generateNextName(d_data));
        UIHook.run(parent, "CorridorBuilder.finish", new AMerlinOp(){
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                data.beginWrite();
                try {
                    // Undo runs inside the write lock. If addEgressComp throws, Undo.end is
                    // skipped but the write lock is still released.
                    Undo.begin(CorridorBuilder.this.getActionName());
                    NewCompUtil.addEgressComp(data, corr);
                    Undo.end(data);
                } finally {
                    data.endWrite();
                }
            }
        }, UIHook.RETAIN_MODELESS_OPS);

        reset();
        resetShifts();
        firePropChanged(COMPLETED);
    }

    protected void resetShifts()
    {
        // Setting the absolute width clears a negative width and clamps both doors against it
        // again.
        setWidth(getWidth().abs());  // forces door widths to correct value
    }

    /* *************************** TERMINATION CRITERIA *********************** */
    public CorridorUtil.ITermCriteria getTermCriteria()
    {
        return d_termCriteria;
    }

    public void setTermCriteria(CorridorUtil.ITermCriteria newTerm)
    {
        setProperty(CorridorBuilder.class, "d_termCriteria", newTerm, true, TERM_CRITERIA_CHANGED);
    }

    /* ************************** START POINTS VALID ************************** */
    /** True if valid starting segments exist between the first two points. */
    public boolean areStartPointsValid3()
    {
        if (d_points[0] == null || d_points[1] == null)
            return false;
        d_data.beginRead();
        try {
            return !(CorridorUtil.getValidStartingSegs(d_data, d_points[0], d_points[1], 1e-06,
                                                       false).isEmpty());
        } finally {
            d_data.endRead();
        }
    }

    /**
     * @return the first two points, or null if either of them is not set.
     */
    public Point3d[] getStartPoints3()
    {
        if (d_points[0] == null || d_points[1] == null)
            return null;
        // The stored points are returned, not copies.
        return new Point3d[] { d_points[0], d_points[1] };
    }

    /** @return null if the first point is not set. */
    public Point3d[] getStartPoints2()
    {
        if (d_points[0] == null)
            return null;
        d_data.beginRead();
        try {
            // The width is converted to Geometry.LENGTH_UNIT before the search.
            return CorridorUtil.getBeginningPointsFromSide(d_data, d_points[0],
                                                           getWidth().getValue(Geometry.LENGTH_UNIT),
                                                           true,
                                                           false);
        } finally {
            d_data.endRead();
        }
    }
}
