/*
 * Passes triangles to a native object and has native code build a navigation mesh from them.
 * addTri calls are queued through Native.manager. buildNavMesh shares a direct byte buffer with
 * the native side and polls it on a Swing timer to report progress, then flushes the queued calls
 * and fetches a Result. Result groups the polygons of each mesh and shares one Point3d among
 * vertices with equal coordinates.
 */
package merlin.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.util.TaskProgress;

public class NavMeshGen extends ANativeObject
{
  public NavMeshGen()
  {
    // create native object to gather triangles
    nativeConstructed(resolveNativeClass());
    // Flushes so the queued native construction is carried out before any addTri call is queued.
    Native.manager.flush();
  }

  @Override
  public Class resolveNativeClass()
  {
    return NavMeshGen.class;
  }

  private native void setTaskProgress(int key, ByteBuffer callbackBuffer);
  private native Result getResult(int key);

  public void addTri(final Point3d v1, final Point3d v2, final Point3d v3)
  {
    // Nine doubles in the order v1 xyz, v2 xyz, v3 xyz; the method is picked by its Methods
    // ordinal, so reordering that enum changes which call is made.
    Native.manager.execMethod(NavMeshGen.class, this, Methods.addTri.ordinal(), new Object[] {
      v1.x,v1.y,v1.z, v2.x,v2.y,v2.z, v3.x,v3.y,v3.z
    });
  }

  public Result buildNavMesh(final TaskProgress progress, final double cellHeight, final boolean linkDrops, final double maxDropHeight)
  {
    // set up to receive status updates periodically
    final ByteBuffer progbuff = ByteBuffer.allocateDirect(1032).order(ByteOrder.nativeOrder());
    // Fires about every 16 ms (1000 / 60 in integer math); each tick takes a fresh IntBuffer view
    // at position 0 and reads the first int as progress and the second as the maximum.
    final Timer timer = new Timer(1000 / 60, new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        final IntBuffer ints = progbuff.asIntBuffer();
        int prog = ints.get();
        int max = ints.get();
        progress.setMax(max);
        progress.setProgress(prog);
      }
    });
    timer.start();
    // Registers the buffer under this object's key before the build starts.
    setTaskProgress(getKey(), progbuff);
    try {
      Native.manager.execMethod(NavMeshGen.class, this, Methods.buildNavMesh.ordinal(), new Object[] {
        cellHeight, linkDrops, maxDropHeight
      });
      // Forces the queued build call to run before the result is requested.
      Native.manager.flush();
      return getResult(getKey());
    } finally {
      // Stops polling whether the build returns or throws.
      timer.stop();
    }
  }

  private enum Methods { addTri, buildNavMesh }

  public static class Result
  {
    public final List<IGeom> result = new ArrayList<IGeom>();
    /**
     * Maps a coordinate triple to the single Point3d instance used for it, so equal vertices are
     * shared across polygons.
     */
    private final Map<Point3d, Point3d> d_uniqueVerts = new HashMap<Point3d, Point3d>();
    private ArrayList<IPolygon> d_currPolyList;

    public void beginMesh(final int numAreas)
    {
      // Starts a new polygon list for one mesh, presized to numAreas.
      d_currPolyList = new ArrayList<IPolygon>(numAreas);
    }

    public void endMesh()
    {
      // A mesh with no polygons adds no group to result.
      if (d_currPolyList.isEmpty()) {
        return;
      }
      d_currPolyList.trimToSize();
      result.add(GeomUtil.group(d_currPolyList));
      d_currPolyList = null;
    }

    public void addPoly(final double[] verts, final int n)
    {
      // verts holds n doubles as xyz triples, for example n = 9 gives three vertices from
      // verts[0..8]. tmp is reused as the lookup key, so a new Point3d is only allocated the first
      // time a coordinate appears.
      final Point3d[] poly = new Point3d[n / 3];
      final Point3d tmp = new Point3d();
      for (int i = 0; i < poly.length; i++) {
        tmp.set(verts[i * 3 + 0], verts[i * 3 + 1], verts[i * 3 + 2]);
        Point3d v = d_uniqueVerts.get(tmp);
        if (v == null) {
          v = new Point3d(tmp);
          d_uniqueVerts.put(v, v);
        }
        poly[i] = v;
      }
      d_currPolyList.add(PolyUtil.newPoly(poly));
    }
  }
}
