/* Stand-in for the vendor's thunderheadeng.gui library (not available): builds GridBagLayout rows on a container from a small item language. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

/**
 * Lays out rows of cells. Row items: a {@code String} becomes a label cell, a {@code Component}
 * a cell, null an empty cell; the items after a cell modify it: {@code Integer n} = grid width
 * (0 or {@link #REMAINING} = rest of the row), {@code Double w} = weightx (fill horizontal),
 * {@code double[]{wx, wy}} = weights (fill both), {@code int[]{w, h}} = grid width/height,
 * {@link Anchor} = anchor (no fill).
 */
public class GridBagHelper {
    public enum Anchor {
        CENTER(GridBagConstraints.CENTER), LEFT(GridBagConstraints.WEST), RIGHT(GridBagConstraints.EAST),
        TOP(GridBagConstraints.NORTH), BOTTOM(GridBagConstraints.SOUTH), TOP_LEFT(GridBagConstraints.NORTHWEST),
        TOP_RIGHT(GridBagConstraints.NORTHEAST), BOTTOM_LEFT(GridBagConstraints.SOUTHWEST), BOTTOM_RIGHT(GridBagConstraints.SOUTHEAST);

        public final int gbc;

        Anchor(int gbc) {
            this.gbc = gbc;
        }
    }

    /** Grid width "rest of the row". */
    public static final Integer REMAINING = Integer.valueOf(0);

    public static final int BORDER = 12;

    /** Vertical space above each row but the first, in pixels. */
    public int d_rowSpace = 5;
    /** Horizontal space left of each cell but the first, in pixels. */
    public int d_colSpace = 5;
    /** Indentation step of {@link #indent()}, in pixels. */
    public int d_indent = 16;

    private final Container d_panel;
    private int d_row = 0;
    private int d_currIndent = 0;
    private int d_maxCol = 0;
    private boolean d_hasWeightX = false;
    private final List<Object> d_pending = new ArrayList<>();

    public GridBagHelper(Container panel) {
        this(panel, false);
    }

    /** @param border true to add the standard outer margin to the panel */
    public GridBagHelper(Container panel, boolean border) {
        d_panel = panel;
        if (!(panel.getLayout() instanceof GridBagLayout)) {
            panel.setLayout(new GridBagLayout());
        }
        if (border) {
            addBorder();
        }
    }

    public Container getPanel() {
        return d_panel;
    }

    public int getCurrentRow() {
        return d_row;
    }

    public void addBorder() {
        if (d_panel instanceof JComponent) {
            ((JComponent) d_panel).setBorder(BorderFactory.createEmptyBorder(BORDER, BORDER, BORDER, BORDER));
        }
    }

    public void indent() {
        d_currIndent += d_indent;
    }

    public void unindent() {
        d_currIndent = Math.max(0, d_currIndent - d_indent);
    }

    public void addRow(Object... items) {
        addRow(d_currIndent, items);
    }

    /** Adds a row indented by one step more than the current indentation. */
    public void addIdentRow(Object... items) {
        addRow(d_currIndent + d_indent, items);
    }

    /** Adds a single cell spanning the whole row, filled horizontally. */
    public void addFilledRow(Object item) {
        Component c = toComponent(item);
        GridBagConstraints gc = constraints(0, d_currIndent);
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.HORIZONTAL;
        d_panel.add(c, gc);
        d_row++;
    }

    /** Adds a cell (or a modifier of the previous cell) to the row ended by {@link #nextRow()}. */
    public void addCol(Object item) {
        d_pending.add(item);
    }

    public void nextRow() {
        Object[] items = d_pending.toArray();
        d_pending.clear();
        addRow(items);
    }

    /** Adds vertical glue below the rows (and horizontal glue if no cell takes extra width). */
    public void finalizeRows() {
        if (!d_pending.isEmpty()) {
            nextRow();
        }
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = d_row;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        if (!d_hasWeightX) {
            gc.weightx = 1.0;
        }
        d_panel.add(Box.createGlue(), gc);
        d_row++;
    }

    private void addRow(int indent, Object[] items) {
        if (items == null) {
            items = new Object[] { null };
        }
        int col = 0;
        GridBagConstraints gc = null;
        Component comp = null;
        for (Object item : items) {
            if (gc != null && isModifier(item)) {
                applyModifier(gc, item);
                continue;
            }
            if (gc != null) {
                col = place(comp, gc, col);
            }
            comp = toComponent(item);
            gc = constraints(col, col == 0 ? indent : d_colSpace);
            if (!(item instanceof String)) {
                gc.fill = GridBagConstraints.HORIZONTAL;
            }
        }
        if (gc != null) {
            place(comp, gc, col);
        }
        d_row++;
    }

    private int place(Component comp, GridBagConstraints gc, int col) {
        if (gc.weightx > 0) {
            d_hasWeightX = true;
        }
        d_panel.add(comp, gc);
        int next = gc.gridwidth == GridBagConstraints.REMAINDER ? col + 1 : col + Math.max(1, gc.gridwidth);
        d_maxCol = Math.max(d_maxCol, next);
        return next;
    }

    private GridBagConstraints constraints(int col, int left) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = col;
        gc.gridy = d_row;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(d_row == 0 ? 0 : d_rowSpace, left, 0, 0);
        return gc;
    }

    private static boolean isModifier(Object item) {
        return item instanceof Integer || item instanceof Double || item instanceof Float || item instanceof double[]
                || item instanceof int[] || item instanceof Anchor;
    }

    private static void applyModifier(GridBagConstraints gc, Object item) {
        if (item instanceof Integer) {
            int n = (Integer) item;
            gc.gridwidth = n <= 0 ? GridBagConstraints.REMAINDER : n;
        }
        else if (item instanceof Double || item instanceof Float) {
            gc.weightx = ((Number) item).doubleValue();
            if (gc.fill == GridBagConstraints.NONE) {
                gc.fill = GridBagConstraints.HORIZONTAL;
            }
        }
        else if (item instanceof double[]) {
            double[] w = (double[]) item;
            gc.weightx = w.length > 0 ? w[0] : 0;
            gc.weighty = w.length > 1 ? w[1] : 0;
            gc.fill = GridBagConstraints.BOTH;
        }
        else if (item instanceof int[]) {
            int[] s = (int[]) item;
            if (s.length > 0) {
                gc.gridwidth = s[0] <= 0 ? GridBagConstraints.REMAINDER : s[0];
            }
            if (s.length > 1) {
                gc.gridheight = s[1] <= 0 ? GridBagConstraints.REMAINDER : s[1];
            }
        }
        else if (item instanceof Anchor) {
            gc.anchor = ((Anchor) item).gbc;
            gc.fill = GridBagConstraints.NONE;
        }
    }

    private static Component toComponent(Object item) {
        if (item instanceof Component) {
            return (Component) item;
        }
        if (item == null) {
            return Box.createGlue();
        }
        return new guiLabel(item.toString());
    }
}
