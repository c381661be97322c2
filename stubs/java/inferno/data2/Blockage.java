/* Stand-in for the vendor's inferno simulator library (not available): a removable blockage: a set of mesh triangles with a speed factor. */
package inferno.data2;

import java.io.Serializable;

public class Blockage implements Serializable, IIdentifiable {
    private static final long serialVersionUID = 1L;

    private final int d_id;
    private final String d_name;
    private final Material d_display;
    private final double d_velFactor;
    private final int[] d_triIds;

    public Blockage(int id, String name, Material display, double velFactor, int[] triIds) {
        d_id = id;
        d_name = name;
        d_display = display;
        d_velFactor = velFactor;
        d_triIds = triIds;
    }

    @Override
    public int getId() {
        return d_id;
    }

    public String getName() {
        return d_name;
    }

    /** @return the display material, or null. */
    public Material getDisplay() {
        return d_display;
    }

    public double getVelFactor() {
        return d_velFactor;
    }

    public int[] getTriIds() {
        return d_triIds;
    }
}
