/* Stand-in for the vendor's inferno simulator library (not available): an estimated duration (how long a door stays closed). */
package inferno.data2;

import java.io.ObjectStreamException;
import java.io.Serializable;

public interface ITimeEstimate extends Serializable {
    ITimeEstimate FOREVER = new Forever();

    double getTime();

    final class Forever implements ITimeEstimate {
        private static final long serialVersionUID = 1L;

        private Forever() {
        }

        @Override
        public double getTime() {
            return Double.POSITIVE_INFINITY;
        }

        private Object readResolve() throws ObjectStreamException {
            return FOREVER;
        }

        @Override
        public String toString() {
            return "forever";
        }
    }
}
