/* Stand-in for the vendor's thunderheadeng.gui library (not available): lightweight plot series: lazily opened index/x/y sources, name, colour and line style. */
package thunderheadeng.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

public class LWSeries implements ISeries {
    private Supplier<IntStream> d_indexesSrc;
    private Supplier<IntToDoubleFunction> d_xSrc;
    private Supplier<IntToDoubleFunction> d_ySrc;
    private final String d_name;
    private final Color d_color;
    private final int d_symbol;
    private final int d_lineStyle;
    private final int d_lineWidth;

    private int[] d_indexes;
    private IntToDoubleFunction d_x;
    private IntToDoubleFunction d_y;
    private boolean d_boundsValid;
    private double d_minX, d_maxX, d_minY, d_maxY;

    /** @param lineStyle 0 solid, 1 dashed, 2 dotted, 3 dash-dot, 4 dash-dot-dot */
    public LWSeries(Supplier<IntStream> indexes, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y, String name, Color color,
            int symbol, int lineStyle, int lineWidth) {
        d_indexesSrc = indexes;
        d_xSrc = x;
        d_ySrc = y;
        d_name = name;
        d_color = color;
        d_symbol = symbol;
        d_lineStyle = lineStyle;
        d_lineWidth = lineWidth;
    }

    /** Evaluates the sources. */
    public synchronized void open() {
        d_indexes = d_indexesSrc.get().toArray();
        d_x = d_xSrc.get();
        d_y = d_ySrc.get();
        d_boundsValid = false;
    }

    /** Releases the evaluated data. */
    public synchronized void close() {
        d_indexes = null;
        d_x = null;
        d_y = null;
        d_boundsValid = false;
    }

    public synchronized boolean isOpen() {
        return d_indexes != null;
    }

    public synchronized void setData(Supplier<IntStream> indexes, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y) {
        boolean open = isOpen();
        d_indexesSrc = indexes;
        d_xSrc = x;
        d_ySrc = y;
        d_boundsValid = false;
        if (open) {
            open();
        }
    }

    /** Computes the data bounds (opening the series if needed). */
    public synchronized void makeBoundsValid() {
        if (d_boundsValid) {
            return;
        }
        if (!isOpen()) {
            open();
        }
        d_minX = d_minY = Double.POSITIVE_INFINITY;
        d_maxX = d_maxY = Double.NEGATIVE_INFINITY;
        for (int i : d_indexes) {
            double x = d_x.applyAsDouble(i), y = d_y.applyAsDouble(i);
            if (Double.isFinite(x)) {
                d_minX = Math.min(d_minX, x);
                d_maxX = Math.max(d_maxX, x);
            }
            if (Double.isFinite(y)) {
                d_minY = Math.min(d_minY, y);
                d_maxY = Math.max(d_maxY, y);
            }
        }
        if (d_minX > d_maxX) {
            d_minX = d_maxX = 0;
        }
        if (d_minY > d_maxY) {
            d_minY = d_maxY = 0;
        }
        d_boundsValid = true;
    }

    public synchronized double getMinX() {
        makeBoundsValid();
        return d_minX;
    }

    public synchronized double getMaxX() {
        makeBoundsValid();
        return d_maxX;
    }

    public synchronized double getMinY() {
        makeBoundsValid();
        return d_minY;
    }

    public synchronized double getMaxY() {
        makeBoundsValid();
        return d_maxY;
    }

    /** The data indexes (opening the series if needed). */
    public synchronized int[] getIndexes() {
        if (!isOpen()) {
            open();
        }
        return d_indexes;
    }

    public String getName() {
        return d_name;
    }

    @Override
    public Color getColor() {
        return d_color;
    }

    @Override
    public synchronized IntToDoubleFunction getX() {
        if (!isOpen()) {
            open();
        }
        return d_x;
    }

    @Override
    public synchronized IntToDoubleFunction getY() {
        if (!isOpen()) {
            open();
        }
        return d_y;
    }

    public Supplier<IntStream> getIndexesSrc() {
        return d_indexesSrc;
    }

    public Supplier<IntToDoubleFunction> getXSrc() {
        return d_xSrc;
    }

    public Supplier<IntToDoubleFunction> getYSrc() {
        return d_ySrc;
    }

    public int getSymbol() {
        return d_symbol;
    }

    public int getLineStyle() {
        return d_lineStyle;
    }

    public int getLineWidth() {
        return d_lineWidth;
    }

    @Override
    public String toString() {
        return d_name;
    }
}
