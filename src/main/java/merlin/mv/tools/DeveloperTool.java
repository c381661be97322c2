/*
 * Runs as a developer test tool in the model view. It draws a yellow dashed actor of thick lines
 * and large points in the main scene while active, and removes it when deactivated. Activation
 * also runs doSomeWork and prints any exception it throws, so activation itself does not fail. A
 * left-button release starts a background operation through UIHook under the label "dev op".
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg2D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;

public class DeveloperTool extends CursorTool {
    /**
     * Data the tool was created for.
     */
    private final MerlinData d_data;
    
    private final ModelScene d_scene;
    /**
     * Actor added to the main scene on activate and removed on deactivate, so it is only drawn
     * while the tool is active.
     */
    private final GenericActor d_actor;

    private Plane3d d_isectPlane = null;
    private Point3d d_p1 = new Point3d();
    private Point3d d_p2 = new Point3d();
    /**
     * Intersection points that updateActor draws as points after the p1–p2 line.
     */
    private List<Point3d> d_isects = new ArrayList<Point3d>();

    public DeveloperTool(ModelView mv, MerlinData data) {
        super(mv, new Func());
        d_data = data;
        d_scene = mv.getMainScene();

        d_actor = new GenericActor();
        d_actor.setColor(Color.YELLOW);
        d_actor.setLineWidth(3);
        // Stipple 0xff00 with factor 1 draws eight pixels on and eight off, giving a dashed line.
        d_actor.setLineStipplePattern(1, (short) 0xff00);
        d_actor.setPointSize(10);
    }

    @Override
    public void activate() {
        // The actor goes into the scene before super.activate so it is present for the tool's
        // first draw.
        d_scene.addRenderableObjects(new IRenderable[] { d_actor });
        super.activate();

        try {
            doSomeWork();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void deactivate() {
        d_scene.removeRenderableObjects(new IRenderable[] { d_actor });
        super.deactivate();
    }
    
    private void doSomeWork() throws Exception {
    }
    
    /**
     * Two or more points become one red polyline named by its index in the list and its point
     * count; a single point is reported on stderr and an empty list adds nothing.
     */
    private void makeObj(List<ImportedGeom> in, List<Point3d> pts) {
        if (pts.size() > 1) {
            PolyLine line = new PolyLine(pts.toArray(new Point3d[pts.size()]));
            IPrimProps.Edge edgeProps = new IPrimProps.Edge(Color.RED, 2, IPrimProps.DEF_STIPPLE, 0); 
            in.add(new ImportedGeom("Line " + (in.size() + 1) + ": " + pts.size(), new DisplayGeom(line, edgeProps)));
        }
        else if (pts.size() == 1) {
            System.err.println("Could not add point");
        }
    }
    
    private Point2d[] xformPoints(Matrix4d toXPlane) {
        // Both endpoints are mapped back through the inverse transform and their z is dropped,
        // leaving 2D coordinates in the plane's frame.
        Point3d t1 = ShapeUtil.invXform(toXPlane, d_p1);
        Point3d t2 = ShapeUtil.invXform(toXPlane, d_p2);
        return new Point2d[] { new Point2d(t1.x, t1.y), new Point2d(t2.x, t2.y) };
    }
    
    private void updateActor() {
        // The actor is rebuilt from scratch each time: reset, then add the line and points, then
        // finalize so the new data is drawn.
        d_actor.resetData();
        d_actor.addLine(d_p1, d_p2);

        for (Point3d pt : d_isects) {
            d_actor.addPoint(pt);
        }

        d_actor.finalizeData();
    }

    private static Random s_random = new Random(0);
    private static List<LineSeg2D> allSegs = null;

    /**
     * Prints the label and stores the start time that endSubTask measures from; calls must come in
     * begin, end pairs, as there is one shared timer.
     */
    private static void beginSubTask(String label) {
        System.out.println(label);
        d_lastTime = System.nanoTime();
    }

    private static void endSubTask() {
        long t2 = System.nanoTime();
        long dt = t2 - d_lastTime;
        // Nanoseconds times 1e-9 gives seconds, e.g. 2,500,000,000 ns prints 2.5.
        System.out.println("took " + dt * 1e-9);
    }
    private static long d_lastTime;

    protected static class Func extends AToolFunction<DeveloperTool> {
    	@Override
    	public Cursor getCursor(DeveloperTool tool) {
    		return null;
    	}

    	@Override
        public void mousePressed(DeveloperTool tool, MouseEvent e) {
            if (e.getButton() != 1) {
                return;
            }

            // A left press clears the intersection plane; other buttons are ignored.
            tool.d_isectPlane = null;
        }

    	@Override
        public void mouseReleased(DeveloperTool tool, MouseEvent e) {
            if (e.getButton() == 1) {
                Ray r = tool.getPickRay(tool.getP1().referenceSnap);
                Inter3D.linePlaneIntersection(new Point3d(), r.begin, r.dir, new Plane3d(0, 0, 1, 0), 1e-9);
                AMerlinOp op = new AMerlinOp() {
                    
                    @Override
                    public void run(MerlinApp app, MerlinData data) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                        }
                    }
                };
                UIHook.run(e.getComponent(), "dev op", op, 0);
            }
        }

    	@Override
        public void mouseMoved(DeveloperTool tool, MouseEvent e) {
        }

    	@Override
        public void mouseDragged(DeveloperTool tool, MouseEvent e) {
        }
     }
}
