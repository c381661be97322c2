/* Stand-in for the vendor's thunderheadeng.gui library (not available): x/y line chart (Java2D): axes with ticks and titles, series, legend, annotations, point picking. */
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class Graph extends JPanel {
    private static final long serialVersionUID = 1L;

    /** A text shown at a data point. */
    public static class Annotation {
        public final String text;
        public final Point2D.Double pos;
        public final Color color;

        public Annotation(String text, Point2D.Double pos, Color color) {
            this.text = text;
            this.pos = pos;
            this.color = color;
        }
    }

    /** Result of {@link Graph#pickPoint}: the series and the data index of the nearest point. */
    public static class PickPointVal {
        public ISeries series;
        public int i;
    }

    private static final float[][] DASHES = { null, { 8, 4 }, { 2, 3 }, { 8, 3, 2, 3 }, { 8, 3, 2, 3, 2, 3 } };

    private final List<LWSeries> d_series = new ArrayList<>();
    private final List<Annotation> d_annotations = new ArrayList<>();
    private boolean d_autoX = true, d_autoY = true, d_legend = true;
    private double d_x0 = 0, d_x1 = 1, d_y0 = 0, d_y1 = 1;
    private String d_title = "", d_xTitle = "", d_yTitle = "";
    private final DecimalFormat d_tickFmt = new DecimalFormat("0.###");

    // plot area of the last paint
    private int d_px, d_py, d_pw = 1, d_ph = 1;
    private double d_vx0, d_vx1 = 1, d_vy0, d_vy1 = 1;

    public Graph() {
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(500, 350));
    }

    public synchronized void addSeries(LWSeries s) {
        if (!d_series.contains(s)) {
            d_series.add(s);
        }
    }

    public synchronized void removeSeries(LWSeries s) {
        d_series.remove(s);
    }

    public synchronized void reset() {
        d_series.clear();
        d_annotations.clear();
    }

    public void setAutoRangeX(boolean auto) {
        d_autoX = auto;
    }

    public void setAutoRangeY(boolean auto) {
        d_autoY = auto;
    }

    public void setRangeX(double min, double max) {
        d_x0 = min;
        d_x1 = max;
    }

    public void setRangeY(double min, double max) {
        d_y0 = min;
        d_y1 = max;
    }

    public void setTitle(String t) {
        d_title = t == null ? "" : t;
    }

    public void setXTitle(String t) {
        d_xTitle = t == null ? "" : t;
    }

    public void setYTitle(String t) {
        d_yTitle = t == null ? "" : t;
    }

    public void setLegendVisible(boolean visible) {
        d_legend = visible;
    }

    public synchronized boolean addAnnotation(Annotation a) {
        return a != null && !d_annotations.contains(a) && d_annotations.add(a);
    }

    public synchronized boolean removeAnnotation(Annotation a) {
        return d_annotations.remove(a);
    }

    private synchronized void computeView() {
        double x0 = d_x0, x1 = d_x1, y0 = d_y0, y1 = d_y1;
        if ((d_autoX || d_autoY) && !d_series.isEmpty()) {
            double ax0 = Double.POSITIVE_INFINITY, ax1 = Double.NEGATIVE_INFINITY, ay0 = ax0, ay1 = ax1;
            for (LWSeries s : d_series) {
                s.makeBoundsValid();
                ax0 = Math.min(ax0, s.getMinX());
                ax1 = Math.max(ax1, s.getMaxX());
                ay0 = Math.min(ay0, s.getMinY());
                ay1 = Math.max(ay1, s.getMaxY());
            }
            if (d_autoX) {
                x0 = ax0;
                x1 = ax1;
            }
            if (d_autoY) {
                y0 = ay0;
                y1 = ay1;
            }
        }
        if (!(x1 > x0)) {
            x1 = x0 + 1;
        }
        if (!(y1 > y0)) {
            y1 = y0 + 1;
        }
        d_vx0 = x0;
        d_vx1 = x1;
        d_vy0 = y0;
        d_vy1 = y1;
    }

    private double sx(double x) {
        return d_px + (x - d_vx0) / (d_vx1 - d_vx0) * d_pw;
    }

    private double sy(double y) {
        return d_py + d_ph - (y - d_vy0) / (d_vy1 - d_vy0) * d_ph;
    }

    private static double tickStep(double range, int maxTicks) {
        double raw = range / Math.max(1, maxTicks);
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / mag;
        return (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * mag;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Graphics2D g = (Graphics2D) g0.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            computeView();
            FontMetrics fm = g.getFontMetrics();
            int fh = fm.getHeight();
            int left = 12 + fh + fm.stringWidth("-0000.00"), right = 16, top = 10 + (d_title.isEmpty() ? 0 : fh + 6),
                    bottom = 12 + 2 * fh;
            d_px = left;
            d_py = top;
            d_pw = Math.max(1, getWidth() - left - right);
            d_ph = Math.max(1, getHeight() - top - bottom);

            if (!d_title.isEmpty()) {
                Font f = g.getFont();
                g.setFont(f.deriveFont(Font.BOLD));
                g.setColor(Color.BLACK);
                g.drawString(d_title, d_px + (d_pw - g.getFontMetrics().stringWidth(d_title)) / 2, 6 + fh);
                g.setFont(f);
            }
            g.setColor(Color.BLACK);
            g.drawRect(d_px, d_py, d_pw, d_ph);

            double xs = tickStep(d_vx1 - d_vx0, Math.max(2, d_pw / 80));
            for (double t = Math.ceil(d_vx0 / xs) * xs; t <= d_vx1 + xs * 1e-9; t += xs) {
                int x = (int) Math.round(sx(t));
                g.setColor(new Color(230, 230, 230));
                g.drawLine(x, d_py, x, d_py + d_ph);
                g.setColor(Color.BLACK);
                g.drawLine(x, d_py + d_ph, x, d_py + d_ph + 4);
                String s = d_tickFmt.format(t);
                g.drawString(s, x - fm.stringWidth(s) / 2, d_py + d_ph + 4 + fh);
            }
            double ys = tickStep(d_vy1 - d_vy0, Math.max(2, d_ph / 50));
            for (double t = Math.ceil(d_vy0 / ys) * ys; t <= d_vy1 + ys * 1e-9; t += ys) {
                int y = (int) Math.round(sy(t));
                g.setColor(new Color(230, 230, 230));
                g.drawLine(d_px, y, d_px + d_pw, y);
                g.setColor(Color.BLACK);
                g.drawLine(d_px - 4, y, d_px, y);
                String s = d_tickFmt.format(t);
                g.drawString(s, d_px - 6 - fm.stringWidth(s), y + fm.getAscent() / 2);
            }
            g.drawString(d_xTitle, d_px + (d_pw - fm.stringWidth(d_xTitle)) / 2, getHeight() - 6);
            AffineTransform at = g.getTransform();
            g.rotate(-Math.PI / 2);
            g.drawString(d_yTitle, -(d_py + (d_ph + fm.stringWidth(d_yTitle)) / 2), 4 + fm.getAscent());
            g.setTransform(at);

            List<LWSeries> series;
            List<Annotation> annotations;
            synchronized (this) {
                series = new ArrayList<>(d_series);
                annotations = new ArrayList<>(d_annotations);
            }
            Graphics2D gc = (Graphics2D) g.create();
            gc.clipRect(d_px, d_py, d_pw + 1, d_ph + 1);
            for (LWSeries s : series) {
                int style = Math.max(0, Math.min(DASHES.length - 1, s.getLineStyle()));
                Stroke st = DASHES[style] == null ? new BasicStroke(s.getLineWidth())
                        : new BasicStroke(s.getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, DASHES[style], 0);
                gc.setStroke(st);
                gc.setColor(s.getColor());
                Path2D.Double path = new Path2D.Double();
                boolean first = true;
                for (int i : s.getIndexes()) {
                    double x = s.getX().applyAsDouble(i), y = s.getY().applyAsDouble(i);
                    if (!Double.isFinite(x) || !Double.isFinite(y)) {
                        first = true;
                        continue;
                    }
                    if (first) {
                        path.moveTo(sx(x), sy(y));
                        first = false;
                    }
                    else {
                        path.lineTo(sx(x), sy(y));
                    }
                }
                gc.draw(path);
            }
            gc.dispose();

            for (Annotation a : annotations) {
                int x = (int) Math.round(sx(a.pos.x)), y = (int) Math.round(sy(a.pos.y));
                g.setColor(a.color == null ? Color.BLACK : a.color);
                g.fillOval(x - 3, y - 3, 7, 7);
                int w = fm.stringWidth(a.text);
                int tx = Math.min(x + 6, getWidth() - w - 2), ty = Math.max(y - 6, fh);
                g.setColor(new Color(255, 255, 225));
                g.fillRect(tx - 2, ty - fm.getAscent() - 1, w + 4, fh);
                g.setColor(Color.BLACK);
                g.drawString(a.text, tx, ty);
            }

            if (d_legend && !series.isEmpty()) {
                int lw = 0;
                for (LWSeries s : series) {
                    lw = Math.max(lw, fm.stringWidth(s.getName()));
                }
                int bx = d_px + d_pw - lw - 40, by = d_py + 6;
                g.setColor(new Color(255, 255, 255, 220));
                g.fillRect(bx, by, lw + 34, series.size() * fh + 6);
                g.setColor(Color.GRAY);
                g.drawRect(bx, by, lw + 34, series.size() * fh + 6);
                int y = by + 3 + fm.getAscent();
                for (LWSeries s : series) {
                    g.setColor(s.getColor());
                    g.setStroke(new BasicStroke(Math.max(1, s.getLineWidth())));
                    g.drawLine(bx + 4, y - fm.getAscent() / 2, bx + 24, y - fm.getAscent() / 2);
                    g.setColor(Color.BLACK);
                    g.drawString(s.getName(), bx + 28, y);
                    y += fh;
                }
            }
        }
        finally {
            g.dispose();
        }
    }

    /** Finds the data point nearest to the screen point (x, y) within tolerancePx; @return whether one was found. */
    public boolean pickPoint(int x, int y, int tolerancePx, PickPointVal out) {
        List<LWSeries> series;
        synchronized (this) {
            series = new ArrayList<>(d_series);
        }
        double best = (double) tolerancePx * tolerancePx;
        boolean found = false;
        for (LWSeries s : series) {
            for (int i : s.getIndexes()) {
                double px = sx(s.getX().applyAsDouble(i)) - x, py = sy(s.getY().applyAsDouble(i)) - y;
                double d = px * px + py * py;
                if (d <= best) {
                    best = d;
                    out.series = s;
                    out.i = i;
                    found = true;
                }
            }
        }
        return found;
    }
}
