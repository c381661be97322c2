/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): a set of coloured lines and points drawn by tools (kept as data). */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

public class GenericActor extends Object3D implements IRenderable, IDisplayable {
    /** A line of the actor. */
    public static class Line {
        public final Point3d p1;
        public final Point3d p2;
        public final Color color;

        Line(Point3d p1, Point3d p2, Color color) {
            this.p1 = p1;
            this.p2 = p2;
            this.color = color;
        }
    }

    /** A point of the actor. */
    public static class Vert {
        public final Point3d p;
        public final Color color;

        Vert(Point3d p, Color color) {
            this.p = p;
            this.color = color;
        }
    }

    private Color d_edgeColor = Color.WHITE;
    private Color d_faceColor = Color.WHITE;
    private Color d_vertexColor = Color.WHITE;
    private double d_lineWidth = 1;
    private double d_pointSize = 1;
    private int d_stippleFactor = 1;
    private short d_stipplePattern = (short) 0xffff;
    private boolean d_visible = true;
    private final List<Line> d_lines = new ArrayList<>();
    private final List<Vert> d_points = new ArrayList<>();
    private List<Line> d_finalLines = new ArrayList<>();
    private List<Vert> d_finalPoints = new ArrayList<>();

    public GenericActor() {
        nativeConstructed(resolveNativeClass());
    }

    public void setColor(Color c) {
        d_edgeColor = c;
        d_faceColor = c;
        d_vertexColor = c;
    }

    public void setEdgeColor(Color c) { d_edgeColor = c; }
    public void setFaceColor(Color c) { d_faceColor = c; }
    public void setVertexColor(Color c) { d_vertexColor = c; }
    public void setLineWidth(double w) { d_lineWidth = w; }
    public void setPointSize(double s) { d_pointSize = s; }

    public void setLineStipplePattern(int factor, short pattern) {
        d_stippleFactor = factor;
        d_stipplePattern = pattern;
    }

    public void setVisible(boolean visible) { d_visible = visible; }
    public boolean isVisible() { return d_visible; }
    public Color getEdgeColor() { return d_edgeColor; }
    public Color getVertexColor() { return d_vertexColor; }
    public double getLineWidth() { return d_lineWidth; }
    public double getPointSize() { return d_pointSize; }

    public synchronized void resetData() {
        d_lines.clear();
        d_points.clear();
    }

    public synchronized void addLine(Point3d p1, Point3d p2) {
        addLine(p1, p2, null);
    }

    public synchronized void addLine(Point3d p1, Point3d p2, Color c) {
        d_lines.add(new Line(new Point3d(p1), new Point3d(p2), c));
    }

    public synchronized void addPoint(Point3d p) {
        addPoint(p, null);
    }

    public synchronized void addPoint(Point3d p, Color c) {
        d_points.add(new Vert(new Point3d(p), c));
    }

    /** Publishes the data added since resetData. */
    public synchronized void finalizeData() {
        d_finalLines = new ArrayList<>(d_lines);
        d_finalPoints = new ArrayList<>(d_points);
    }

    public synchronized List<Line> getLines() { return new ArrayList<>(d_finalLines); }
    public synchronized List<Vert> getPoints() { return new ArrayList<>(d_finalPoints); }

    /** Nothing to push to a native side; the surface repaints on its own. */
    public void repaintSurface() {
    }
}
