/*
 * Pairs a Type with a UnitDouble variant value to describe how an occupant's speed is changed:
 * FACTOR multiplies it and CONSTANT replaces it.
 */
package merlin.data.egress.geom;

import java.io.Serializable;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class SpeedModifier implements Serializable {

    static final long serialVersionUID = 9023722890099195129L;
    /**
     * The default is a FACTOR of dimensionless 1.0.
     */
    public static final SpeedModifier DEFAULT =
            new SpeedModifier(Type.FACTOR, newValForType(Type.FACTOR));
    public final Type type;
    public final IVariant<UnitDouble> value;

    public SpeedModifier(Type type, IVariant<UnitDouble> value) {
        this.value = value;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof SpeedModifier)
                && ((SpeedModifier) o).type == type
                && ((SpeedModifier) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        // Because + binds tighter than ^, this XORs the constant with the sum of the two hash
        // codes.
        return 0xf3ee432 ^ type.hashCode() + value.hashCode();
    }

    /**
     * FACTOR starts at 1.0 with Unit.ONE, and every other type, here CONSTANT, starts at 1.0 built
     * through SIUS.newud.
     */
    public static IVariant<UnitDouble> newValForType(Type type) {
        switch (type) {
        case FACTOR:
            return new ConstVariant<UnitDouble>(
                    new UnitDouble(1.0, Unit.ONE));

        default:
            return new ConstVariant<UnitDouble>(SIUS.newud(1.0, 5));
        }
    }

    public enum Type {
        FACTOR(Intl.intl("Speed Modifier"),
               Intl.intl("Multiplies the occupant's speed by a factor.")),
        CONSTANT(Intl.intl("Speed Constant"),
                 Intl.intl("Sets the occupant's speed to a constant value."));

        /**
         * Localized display name and one-line description, resolved through Intl.intl when the
         * constants are created.
         */
        public final String name;
        public final String shortDesc;

        Type(String name, String shortDesc) {
            this.name = name;
            this.shortDesc = shortDesc;
        }
    }
}
