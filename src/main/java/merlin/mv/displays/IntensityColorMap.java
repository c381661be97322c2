package merlin.mv.displays;

import java.awt.Color;

/**
 * This class is for generating colors that can be thought of as just an 'intensity'.
 * Intensities are clamped to [0, 1] and mapped from blue (low) through green to red (high).
 */
public class IntensityColorMap {
	private static float clampIntensity(float i) {
		if(i > 1) return 1;
		else if(i < 0) return 0;
		return i;
	}

	/** The color associated with a given intensity, using the given alpha */
	public static Color color(float i, float a) {
		i = clampIntensity(i);
		float t = 2 * i;
		float r = 0, g = 0, b = 0;
		if(i <= 0.5f) {
			r = 0;
			g = t;
			b = 1 - t;
		}
		else {
			r = -1 + t;
			g = 2 - t;
			b = 0;
		}
		return new Color(r, g, b, a);
	}
	public static Color color(double d, float a) {	return color((float) d, a); }

	public static float red(float i) {
		i = clampIntensity(i);
		return (i <= 0.5f) ? 0 : -1 + (2 * i);
	}

	public static float green(float i) {
		i = clampIntensity(i);
		return (i <= 0.5f) ? (2 * i) : (2 - (2 * i));
	}

	public static float blue(float i) {
		i = clampIntensity(i);
		return (i <= 0.5f) ? 1 - (2 * i) : 0;
	}
}
