/* Stand-in for the vendor's thunderheadeng.util.filters library (not available): a biquad IIR filter
 * (coefficients from R. Bristow-Johnson's audio EQ cookbook), fed one sample at a time. */
package thunderheadeng.util.filters;

public class EQBiquadFilter {
    private final double d_b0, d_b1, d_b2, d_a1, d_a2;
    private double d_x1, d_x2, d_y1, d_y2;

    private EQBiquadFilter(double b0, double b1, double b2, double a0, double a1, double a2) {
        d_b0 = b0 / a0;
        d_b1 = b1 / a0;
        d_b2 = b2 / a0;
        d_a1 = a1 / a0;
        d_a2 = a2 / a0;
    }

    /** Low-pass at f0 for sampling rate fSample with quality Q; gainDb scales the output (0 = unity). */
    public static EQBiquadFilter lfp(double f0, double fSample, double q, double gainDb) {
        double w0 = 2.0 * Math.PI * f0 / fSample;
        double cos = Math.cos(w0);
        double alpha = Math.sin(w0) / (2.0 * q);
        double g = Math.pow(10.0, gainDb / 20.0);
        return new EQBiquadFilter(g * (1 - cos) / 2, g * (1 - cos), g * (1 - cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
    }

    /** One sample in, one filtered sample out. */
    public double filter(double x) {
        double y = d_b0 * x + d_b1 * d_x1 + d_b2 * d_x2 - d_a1 * d_y1 - d_a2 * d_y2;
        d_x2 = d_x1;
        d_x1 = x;
        d_y2 = d_y1;
        d_y1 = y;
        return y;
    }
}
