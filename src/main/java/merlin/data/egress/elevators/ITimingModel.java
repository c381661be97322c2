/*
 * Timing models for elevators: getTime turns a travel distance into a travel time, and
 * getOpenCloseTimes gives door open and close times. The default uses an accelerating model.
 */
package merlin.data.egress.elevators;

/**
 * Models elevator times.
 */
public interface ITimingModel {
    double getTime(double dist);

    double[] getOpenCloseTimes(); //returns [tOpen, tClose]

    /**
     * Acceleration 1.2, top speed 2.5, open and close times 3.5 each.
     */
    ITimingModel DEF_MODEL = new AccelModel(1.2, 2.5, 3.5, 3.5);

    abstract static class AModel implements ITimingModel {
        public final double openDoorTime;
        public final double closeDoorTime;

        public AModel(double openTime, double closeTime) {
            closeDoorTime = closeTime;
            openDoorTime = openTime;
        }

        @Override
        public double[] getOpenCloseTimes() {
            // A new array is built on each call, so callers may change it.
            return new double[] { openDoorTime, closeDoorTime };
        }
    }

    static class AccelModel extends AModel {
        public final double accel;
        public final double maxVel;

        public AccelModel(double acc, double vel, double tOpen, double tClose) {
            super(tOpen, tClose);
            accel = acc;
            maxVel = vel;
        }

        @Override
        public double getTime(double dist) {
            double halfDist = 0.5 * dist;

            // Symmetric accelerate and decelerate profile: tAccel = 2.5/1.2 ≈ 2.08 and halfDistMax
            // ≈ 2.60; for dist 10, 2 × (2.08 + 2.40/2.5) ≈ 6.08, and for dist 4, 2 × √(4/1.2) ≈
            // 3.65.
            double tAccel = maxVel / accel;
            double halfDistMax = 0.5 * accel * tAccel * tAccel;

            return 2 * ((halfDist > halfDistMax) ? (tAccel + (halfDist - halfDistMax) / (maxVel)) : Math.sqrt(2 * halfDist / accel));
        }
    }

    public static class VelModel extends AModel {
        public final double vel;

        public VelModel(double velocity, double tOpen, double tClose) {
            super(tOpen, tClose);
            vel = velocity;
        }

        @Override
        public double getTime(double dist) {
            // Constant speed with no acceleration; a zero velocity gives infinity, or NaN for zero
            // distance.
            return dist / vel;
        }
    }
}
