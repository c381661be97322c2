/*
 * Computes planar texture coordinates by projecting each 3D point onto two unit axes that lie in
 * the plane perpendicular to a normal, measured from a fixed texture origin. Each projection is
 * then divided by the material's width or height, so one material size spans one texture unit. The
 * polygon path uses the polygon's own normal, while the mesh path averages its triangle normals.
 * Results are appended to the caller's list in visiting order.
 */
package merlin.data.material;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IUVPrim;

public class PlanarCoordMapper implements IUVPrim, Serializable {
   static final long serialVersionUID = 1;
   
   private final Point3d d_texOrigin;

   public PlanarCoordMapper(Point3d texOrigin) {
      d_texOrigin = texOrigin;
   }
   
   @Override
   public Src getSource() {
      return null;
   }

   @Override
   public void generate(IPolygon poly, IPrimProps props, List<Point2d> output) {
      Material texmat = (Material)props.getMaterial();
      // With a width of 2 length units, scaleU is 0.5, so a point 4 units along u gets u = 2.
      double scaleU = 1.f / texmat.getWidth().getValue(Geometry.LENGTH_UNIT);
      double scaleV = 1.f / texmat.getHeight().getValue(Geometry.LENGTH_UNIT);
      Vector3d[] vecs = generateLocalVecs(poly.getNormal());
      for (int i=0, len=poly.getNumLoops(); i<len; i++) {
         for (int j=0, numpoints=poly.getNumPoints(i); j<numpoints; j++) {
            Point3d p = poly.getPoint(i,j);
            // One UV is produced per point, loop by loop, matching the polygon's point order.
            output.add(generateTexUV(d_texOrigin, scaleU, scaleV, vecs[0], vecs[1], p));
         }
      }
   }

   @Override
   public void generate(IFace face, IPrimProps props, Mesh mesh, List<Point2d> output) {
      assert(mesh.primtype == 2);
      Point3d[] tri = new Point3d[3];
      // Arrays.asList returns a view backed by tri, so refilling tri in the loop updates
      // polypoints without building a new list.
      List<Point3d> polypoints = Arrays.asList(tri);
      Vector3d avgNormal = new Vector3d(0.d,0.d,0.d);
      for (int i=0; i<mesh.indices.length; i += 3) {
         tri[0] = mesh.vertices[mesh.indices[i  ]];
         tri[1] = mesh.vertices[mesh.indices[i+1]];
         tri[2] = mesh.vertices[mesh.indices[i+2]];
         Vector3d normal = Util3D.simplePolygonNormal(polypoints);
         if (normal != null) avgNormal.add(normal);
      }
      if (avgNormal.length() > 0.d) {
         avgNormal.scale(1.0/mesh.getNumPrims(1));
         avgNormal.normalize();
      } else {
         // A zero sum, from no triangles or from cancelling normals, falls back to the +Z axis.
         avgNormal = GeomConstants.VEC3D_ZPOS;
      }
      
      Vector3d[] vecs = generateLocalVecs(avgNormal);

      Material texmat = (Material)props.getMaterial();
      double scaleU = 1.f / texmat.getWidth().getValue(Geometry.LENGTH_UNIT);
      double scaleV = 1.f / texmat.getHeight().getValue(Geometry.LENGTH_UNIT);
      
      // One UV is produced per vertex, in vertex-array order rather than index order.
      for (Point3d p : mesh.vertices) {
         Point2d textureUV = generateTexUV(d_texOrigin, scaleU, scaleV, vecs[0], vecs[1], p);
         output.add(textureUV);
      }
   }

   private static Point2d generateTexUV(Point3d texOrigin, double scaleU, double scaleV, Vector3d u, Vector3d v, Point3d p) {
      double x = p.x - texOrigin.x;
      double y = p.y - texOrigin.y;
      double z = p.z - texOrigin.z;
      // The dot products give the offset's length along u and along v, and the component along the
      // normal is discarded.
      double textex = u.x*x + u.y*y + u.z*z;
      double texturev = v.x*x + v.y*y + v.z*z;
      return new Point2d(textex*scaleU, texturev*scaleV);
   }

   private static Vector3d[] generateLocalVecs(Vector3d normal) {
      Vector3d u,v;
      // When the normal is parallel to Z, the X axis serves as u; otherwise (-ny, nx, 0) is
      // horizontal and perpendicular to the normal. For example, a normal of (1,0,0) gives u =
      // (0,1,0) and v = (0,0,1).
      if (normal.x == 0.d && normal.y == 0.d) {
         u = new Vector3d(1.f, 0.f, 0.f);
      } else {
         u = new Vector3d(-normal.y, normal.x, 0.f);
         u.normalize();
      }
      v = Util3D.cross(normal, u);
      v.normalize();
      return new Vector3d[] { u,v };
   }
}
