/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): draws the layers of a render surface as a Java2D wireframe (geometry edges, tool lines and points, the agents the native bridge stand-in keeps as circles, snap marker). */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.navtools.CursorTool;

final class ScenePainter {
    private final Graphics2D d_g;
    private final int d_w;
    private final int d_h;
    private Camera d_cam;

    ScenePainter(Graphics2D g, int w, int h) {
        d_g = g;
        d_w = Math.max(w, 1);
        d_h = Math.max(h, 1);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    void paint(OverlayLayout layout) {
        d_g.setColor(Color.DARK_GRAY);
        d_g.fillRect(0, 0, d_w, d_h);
        if (layout == null)
            return;
        for (OverlayLayout.Entry e : layout.getLayers()) {
            if (e.sizePx > 0)
                continue;
            try {
                paintLayer(e.layer, null);
            } catch (RuntimeException ex) {
                // the model may change while it is drawn; skip the layer this time
            }
        }
    }

    private void paintLayer(IRenderable r, Camera cam) {
        if (r instanceof GradientBG) {
            GradientBG bg = (GradientBG) r;
            d_g.setPaint(new GradientPaint(0, 0, bg.getTopColor(), 0, d_h, bg.getBottomColor()));
            d_g.fillRect(0, 0, d_w, d_h);
        } else if (r instanceof BasicRenderer) {
            BasicRenderer br = (BasicRenderer) r;
            for (IRenderable item : br.getItems())
                paintLayer(item, br.getCamera() != null ? br.getCamera() : cam);
        } else if (r instanceof ModelScene) {
            ModelScene s = (ModelScene) r;
            d_cam = cam != null ? cam : s.getCamera();
            if (d_cam == null)
                return;
            for (IDisplayable d : s.getObjects())
                paintDisplayable(d);
            for (IRenderable item : s.getRenderables()) {
                if (item instanceof GenericActor)
                    paintActor((GenericActor) item);
                else
                    paintAgents(item);
            }
        } else if (r instanceof CursorTool) {
            CursorTool.SnapInfo p1 = ((CursorTool) r).getP1();
            if (p1 != null && p1.referenceSnapSc != null && ((CursorTool) r).isPointerVisible()) {
                d_g.setColor(p1.isSnapped() ? Color.YELLOW : Color.WHITE);
                d_g.setStroke(new BasicStroke(1f));
                int x = (int) Math.round(p1.referenceSnapSc.x), y = (int) Math.round(p1.referenceSnapSc.y);
                d_g.drawRect(x - 4, y - 4, 8, 8);
            }
        }
    }

    private void paintDisplayable(IDisplayable d) {
        if (d instanceof GeomDisplay) {
            GeomDisplay gd = (GeomDisplay) d;
            if (!gd.isVisible() || gd.getSource() == null || !gd.getSource().isVisible())
                return;
            DisplayGeom dg = gd.getSource().getDisplayGeom(gd.getProps());
            if (dg == null || dg.geom == null)
                return;
            List<IPrimitive> prims = new ArrayList<>();
            dg.geom.getAll((p, how) -> prims.add(p));
            for (int i = 0; i < prims.size(); ++i) {
                IPrimProps pp = dg.props != null ? dg.props.get(i) : null;
                Color c = pp != null && pp.getColor() != null ? pp.getColor() : Color.WHITE;
                if (gd.isSelected())
                    c = Color.YELLOW;
                d_g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue()));
                d_g.setStroke(new BasicStroke(pp != null ? (float) Math.max(1, pp.getEdgeWidth()) : 1f));
                paintGeom(prims.get(i), pp);
            }
        } else if (d instanceof GenericActor) {
            paintActor((GenericActor) d);
        }
    }

    private void paintGeom(IGeom g, IPrimProps pp) {
        if (g instanceof LineSeg) {
            line(((LineSeg) g).p1, ((LineSeg) g).p2);
        } else if (g instanceof Point) {
            point(((Point) g).loc, pp != null ? pp.getPointSize() : 3);
        } else if (g instanceof IPolygon) {
            IPolygon poly = (IPolygon) g;
            for (int l = 0; l < poly.getNumLoops(); ++l) {
                int n = poly.getNumPoints(l);
                for (int i = 0; i < n; ++i)
                    line(poly.getPoint(l, i), poly.getPoint(l, (i + 1) % n));
            }
        } else if (g instanceof Mesh) {
            Mesh m = (Mesh) g;
            int k = Mesh.getNumVertsPerElement(m.primtype);
            for (int e = 0; k > 0 && e + k <= m.indices.length; e += k) {
                for (int i = 0; i < k; ++i)
                    line(m.vertices[m.indices[e + i]], m.vertices[m.indices[e + (i + 1) % k]]);
            }
        } else if (g instanceof IFace) {
            List<ICurve> curves = new ArrayList<>();
            ((IFace) g).getBoundary(curves);
            for (ICurve c : curves)
                paintGeom(c, pp);
        }
    }

    private void paintActor(GenericActor a) {
        if (!a.isVisible() || d_cam == null)
            return;
        d_g.setStroke(new BasicStroke((float) Math.max(1, a.getLineWidth())));
        for (GenericActor.Line l : a.getLines()) {
            d_g.setColor(l.color != null ? l.color : a.getEdgeColor());
            line(l.p1, l.p2);
        }
        for (GenericActor.Vert v : a.getPoints()) {
            d_g.setColor(v.color != null ? v.color : a.getVertexColor());
            point(v.p, a.getPointSize());
        }
    }

    /** The agents the native side keeps for a renderer: a circle of each one's radius at its location. */
    private void paintAgents(IRenderable renderer) {
        d_g.setStroke(new BasicStroke(1.5f));
        for (Native.Agent a : Native.manager.getAgents(renderer)) {
            d_g.setColor(a.selected ? Color.YELLOW : new Color(a.color[0], a.color[1], a.color[2]));
            Point3d prev = null;
            for (int i = 0; i <= 24; ++i) {
                double ang = 2 * Math.PI * i / 24;
                Point3d p = new Point3d(a.loc.x + a.radius * Math.cos(ang), a.loc.y + a.radius * Math.sin(ang), a.loc.z);
                if (prev != null)
                    line(prev, p);
                prev = p;
            }
        }
    }

    private double[] toScreen(Point3d p) {
        Point3d n = d_cam.project(p, (double) d_w / d_h);
        if (n.z < 0 || Double.isNaN(n.x) || Double.isNaN(n.y))
            return null;
        return new double[] {(n.x + 1) * 0.5 * d_w, (1 - n.y) * 0.5 * d_h};
    }

    private void line(Point3d a, Point3d b) {
        double[] sa = toScreen(a), sb = toScreen(b);
        if (sa != null && sb != null)
            d_g.draw(new Line2D.Double(sa[0], sa[1], sb[0], sb[1]));
    }

    private void point(Point3d p, double size) {
        double[] s = toScreen(p);
        if (s == null)
            return;
        int r = (int) Math.max(1, Math.round(size / 2));
        d_g.fillRect((int) Math.round(s[0]) - r, (int) Math.round(s[1]) - r, 2 * r, 2 * r);
    }
}
