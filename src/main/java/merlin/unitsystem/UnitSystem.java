package merlin.unitsystem;

import java.util.HashMap;
import java.util.Map;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

public abstract class UnitSystem {
    public static final int LENGTH = 0;
    public static final int TIME = 1;
    public static final int OCC_DENSITY = 2;       // m2/pers
    public static final int INV_OCC_DENSITY = 3;   // pers/m2
    public static final int AREA = 4;              // m^2
    public static final int VELOCITY = 5;          // m/s
    public static final int SHORT_LENGTH = 6;      // smaller length unit than LENGTH (e.g. cm instead of m)
    public static final int ANGLE = 7;
    public static final int ACCEL = 8;             // m/s^2
    public static final int PERSONS = 9;           // pers
    public static final int PERCENT = 10;
    public static final int NONE = 11;             // dimensionless quantity
    public static final int SPECIFIC_FLOWRATE = 12;// m^-1*pers*s^-1
    public static final int FLOWRATE = 13;         // pers*s^-1
    public static final int ANGLE_SPEED = 14;
    public static final int ZOOM_SPEED = 15;
    private static final Map<Unit,Integer> s_unitTypeMap = new HashMap<Unit,Integer>();

    private final String d_name;
    private final Map<Integer,Unit> d_typeUnitMap;

    public UnitSystem(final String name) {
        d_name = name;
        d_typeUnitMap = new HashMap<>();

    }

    protected void addUnit(final int type, final Unit unit, final boolean inverseSystem) {
        d_typeUnitMap.put(type, unit);
        s_unitTypeMap.put(unit, type);
        if (inverseSystem) {
            s_unitTypeMap.put(unit.getSystemUnit(), type);
        }
    }


    public String getSystemName() {
        return d_name;
    }

    /** @return One of the constants eg AREA, or -1 if not known
    **/
    public static int getType(final Unit u) {
        // get type for particular unit. Because we may have been given the system unit of a
        // particular unit, we must look that up in the unit's system if we can't find a match.
        Integer type = s_unitTypeMap.get(u);
        if (type == null) {
            type = s_unitTypeMap.get(u.getSystemUnit());
        }
        return type==null ? -1 : type;
    }

    public static IUnitSrc getType(final int type, final boolean ensureValid) {
        final MerlinUnitType mut = new MerlinUnitType(type);
        if (ensureValid) {
            MerlinApp.getApp().getData().getEvents().addObserver(mut);
        }
        return mut;
    }

    public Unit getUnit(final int type) {
        return d_typeUnitMap.get(type);
    }

    public Unit getLength() {
        return getUnit(LENGTH);
    }

    public Unit getTime() {
        return getUnit(TIME);
    }

    public Unit getOccDensity() {
        return getUnit(OCC_DENSITY);
    }

    public Unit getInvOccDensity() {
        return getUnit(INV_OCC_DENSITY);
    }

    public Unit getArea() {
        return getUnit(AREA);
    }

    public Unit getAngle() {
        return getUnit(ANGLE);
    }

    public Unit getAccel() {
        return getUnit(ACCEL);
    }

    public Unit getPersons() {
        return getUnit(PERSONS);
    }

    public Unit getSpecificFlowrate() {
        return getUnit(SPECIFIC_FLOWRATE);
    }
}
