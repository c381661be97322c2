/* Stand-in for the vendor's thunderheadeng.geometry library (not available): serializable snapshot of a java.awt PathIterator. */
package thunderheadeng.geometry;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SerPathIterator implements Serializable {
    private static final long serialVersionUID = 1L;

    public int windingRule;
    public List<PathSegment> segments = new ArrayList<>();

    public SerPathIterator(PathIterator it) {
        windingRule = it.getWindingRule();
        double[] c = new double[6];
        while (!it.isDone()) {
            int type = it.currentSegment(c);
            segments.add(new PathSegment(type, c.clone()));
            it.next();
        }
    }

    public Path2D.Double toPath() {
        Path2D.Double p = new Path2D.Double(windingRule);
        for (PathSegment s : segments)
            s.appendTo(p);
        return p;
    }

    public static class PathSegment implements Serializable {
        private static final long serialVersionUID = 1L;

        public int type;
        public double[] coords;

        public PathSegment(int type, double[] coords) {
            this.type = type;
            this.coords = coords;
        }

        void appendTo(Path2D.Double p) {
            double[] c = coords;
            switch (type) {
            case PathIterator.SEG_MOVETO: p.moveTo(c[0], c[1]); break;
            case PathIterator.SEG_LINETO: p.lineTo(c[0], c[1]); break;
            case PathIterator.SEG_QUADTO: p.quadTo(c[0], c[1], c[2], c[3]); break;
            case PathIterator.SEG_CUBICTO: p.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]); break;
            default: p.closePath(); break;
            }
        }
    }
}
