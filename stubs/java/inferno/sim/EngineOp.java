/* Stand-in for the vendor's inferno simulator library (not available): a scheduled change to the simulation (events). */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.ITimeEstimate;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class EngineOp implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class AddBlockage extends EngineOp {
        private static final long serialVersionUID = 1L;

        public final Blockage b;

        public AddBlockage(Blockage b) {
            this.b = b;
        }
    }

    public static class RemoveBlockage extends EngineOp {
        private static final long serialVersionUID = 1L;

        public final Blockage b;

        public RemoveBlockage(Blockage b) {
            this.b = b;
        }
    }

    public static class SetDoorClosed extends EngineOp {
        private static final long serialVersionUID = 1L;

        public final ANode door;
        /** How long the door stays closed; null means the door opens. */
        public final ITimeEstimate est;

        public SetDoorClosed(ANode door, ITimeEstimate est) {
            this.door = door;
            this.est = est;
        }
    }

    public static class SetSpeedModifier extends EngineOp {
        private static final long serialVersionUID = 1L;

        public final List<Tri> tris;
        public final SpeedModifier modifier;

        public SetSpeedModifier(List<Tri> tris, SpeedModifier modifier) {
            this.tris = tris;
            this.modifier = modifier;
        }
    }

    public static class MultiOp extends EngineOp {
        private static final long serialVersionUID = 1L;

        public final List<EngineOp> ops;

        public MultiOp(EngineOp... ops) {
            this.ops = new ArrayList<>(Arrays.asList(ops));
        }
    }

    /** @return this op and, for a MultiOp, its parts, flattened in order. */
    public List<EngineOp> flatten() {
        List<EngineOp> l = new ArrayList<>();
        flatten(this, l);
        return l;
    }

    private static void flatten(EngineOp op, List<EngineOp> out) {
        if (op instanceof MultiOp)
            for (EngineOp o : ((MultiOp) op).ops)
                flatten(o, out);
        else
            out.add(op);
    }
}
