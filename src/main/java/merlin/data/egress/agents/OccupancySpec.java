package merlin.data.egress.agents;

import thunderheadeng.util.theUtil;

/**
 * Container for occupancy population parameters -- intended to be included as a member variable
 * in some class that needs to have these parameters settable.
 */
public class OccupancySpec implements Cloneable {
    /**the classname key prefix for the occupant count type setting for {@link OccupancySpec}*/
    public static final Object OCC_COUNT;
    /**the classname key prefix for the occupant characteristic distribution type setting for {@link OccupancySpec}*/
    public static final Object OCC_CHAR_DIST;
    /**the classname key prefix for the occupant placement setting for {@link OccupancySpec}*/
    public static final Object OCC_SPACING;

    static {
        OCC_COUNT = "OccupancySpec.OCC_COUNT";
        OCC_CHAR_DIST = "OccupancySpec.OCC_CHAR_DIST";
        OCC_SPACING = "OccupancySpec.OCC_SPACING";
    }

    private IOccCount d_occType;
    private int d_occSpacing;

    public OccupancySpec() {
    }

    public OccupancySpec(OccupancySpec os) {
        setData(os);
    }

    /** allow copying existing <code>OccupancySpec</code> data back to this one*/
    public void setData(OccupancySpec osNew) {
        if (equals(osNew))
            return; // no-op

        setOccCount(osNew.d_occType);
        setSpacing(osNew.d_occSpacing);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof OccupancySpec))
            return false;

        OccupancySpec os = (OccupancySpec)o;

        return theUtil.equal(d_occType, os.d_occType) && 
                d_occSpacing == os.d_occSpacing;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            assert(false);
            return null;
        }
    }

    /**<code>d_occSpacing</code> will be interpreted in accordance with this setting*/
    public static final int OCCSPAC_UNIFORM = 0;
    /**<code>d_occSpacing</code> will be interpreted in accordance with this setting*/
    public static final int OCCSPAC_RANDOM = 1;

    public void setOccCount(IOccCount o) {
        d_occType = o;
    }
    public IOccCount getOccCount() {
       return d_occType;
    }

    public void setSpacing(int s) {
        d_occSpacing = s;
    }

    public int getSpacing() {
        return d_occSpacing;
    }

}
