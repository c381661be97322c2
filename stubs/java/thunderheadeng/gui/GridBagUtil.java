/* Stand-in for the vendor's thunderheadeng.gui library (not available): static helpers that add a component with GridBagConstraints. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

public final class GridBagUtil {
    private GridBagUtil() {
    }

    public static void add(Container p, Component c, int gridx, int gridy, int gridw, int gridh, int top, int left, int bottom, int right) {
        add(p, c, gridx, gridy, gridw, gridh, top, left, bottom, right, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    }

    public static void add(Container p, Component c, int gridx, int gridy, int gridw, int gridh, int top, int left, int bottom, int right,
            int fill, double weightx, double weighty) {
        add(p, c, gridx, gridy, gridw, gridh, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.WEST);
    }

    public static void add(Container p, Component c, int gridx, int gridy, int gridw, int gridh, int top, int left, int bottom, int right,
            int fill, double weightx, double weighty, int anchor) {
        if (!(p.getLayout() instanceof GridBagLayout)) {
            p.setLayout(new GridBagLayout());
        }
        GridBagConstraints gc = new GridBagConstraints(gridx, gridy, gridw, gridh, weightx, weighty, anchor, fill,
                new Insets(top, left, bottom, right), 0, 0);
        p.add(c, gc);
    }

    /** Adds an expanding filler in the bottom-right corner. */
    public static void addGlue(Container p) {
        add(p, Box.createGlue(), 100, 100, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
    }

    /** Adds a horizontally expanding filler at the right of the first row. */
    public static void addHorizontalGlue(Container p) {
        add(p, Box.createHorizontalGlue(), 100, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
    }
}
