/* Stand-in for the vendor's inferno simulator library (not available): the flow rate limit of a door. */
package inferno.sim;

import java.io.ObjectStreamException;
import java.io.Serializable;

public interface IDoorFlowrate extends Serializable {
    IDoorFlowrate UNLIMITED = new Unlimited();

    /** @return the maximum flow in persons per second. */
    double getMaxFlowrate();

    final class Unlimited implements IDoorFlowrate {
        private static final long serialVersionUID = 1L;

        private Unlimited() {
        }

        @Override
        public double getMaxFlowrate() {
            return Double.POSITIVE_INFINITY;
        }

        private Object readResolve() throws ObjectStreamException {
            return UNLIMITED;
        }
    }

    class Fixed implements IDoorFlowrate {
        private static final long serialVersionUID = 1L;

        public final double flowrate;

        public Fixed(double flowrate) {
            this.flowrate = flowrate;
        }

        @Override
        public double getMaxFlowrate() {
            return flowrate;
        }
    }
}
