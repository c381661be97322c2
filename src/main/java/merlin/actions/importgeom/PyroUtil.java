/*
 * Builds one solid Model out of a list of axis-aligned boxes. Each box becomes six faces, and each
 * face is tagged with a packed id: the box index sits in the low 29 bits and the face index sits
 * in the top 3 bits. The boxes are merged in list order, and faces that end up between boxes are
 * deleted. The remaining helpers read these tags back, either to strip every face except floors or
 * to gather the faces of one grid.
 */
package merlin.actions.importgeom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.util.Pair;

/**
 * various geometry utilities to support handling of Pyrosim grids
 */
public class PyroUtil {

	/**
	 * Face indices in the order that modelFromGrid assumes AABox.getFaces returns them.
	 */
	public static final int GRIDFACE_MINX = 0;
	public static final int GRIDFACE_MAXX = 1;
	public static final int GRIDFACE_MINY = 2;
	public static final int GRIDFACE_MAXY = 3;
	public static final int GRIDFACE_MINZ = 4;
	public static final int GRIDFACE_MAXZ = 5;
	
	/**
	 * given a list of AABoxes, return merged geometry for the collection
	 * with boundaries hidden.
	 * a group is added to every face, which encodes the grid index that face was created from:
	 * (encodeModelId(grid_index, face_index)).
	 */
	static public Model mergeGrids(List<AABox> grids) {
		
		Model merged=null;
		// Faces are collected first and deleted after the scan, so merged.getFaces() is not
		// changed while it is being iterated.
		List<Face> victim_faces=new ArrayList();
		for(int i=0;i<grids.size();++i) {
			Model m=modelFromGrid(grids.get(i),i);
			if(i==0) {
				merged=m;
			} else {
				// The pre-merge snapshot is the "earlier grids" solid used by the containment
				// tests in isMergeDeleteFace.
				Model oldmerged=(Model)merged.clone();
				merged.merge(m);
				/* identify and delete faces which separate two grids */
		    	victim_faces.clear();
		    	for(Face fm : merged.getFaces()) {
		    		if(isMergeDeleteFace(oldmerged,m,i,merged,fm))
		    			victim_faces.add(fm);
		    	}
		    	for(Face fm : victim_faces)
		    		merged.deleteFace(fm,true,true);
			}
		}
		// An empty list leaves merged null, so an empty Model is returned instead.
		if(merged==null) {
			merged=new Model();
		}
		
		return merged;
	}
	
	static public int encodeModelId(int grid_index,int face_index) {
		assert(face_index<6&&face_index>=0);
		assert(grid_index<Math.pow(2,32-3)&&grid_index>=0);
		// For grid 5 and MAXY (3), 3<<29 | 5 gives 1610612741. Face indices 4 and 5 set the sign
		// bit, so the result is negative.
		return (face_index<<(29)|grid_index);
	}
	
	static public int[] extractGridFaceId(int id) {
		return new int[] {
			(id&0x1fffffff),
			(id>>>29)};
	}
	
	private static Model modelFromGrid(AABox box,int index) {
		Model model=new Model();
		final int[] faceInds={GRIDFACE_MINX,
				GRIDFACE_MAXX,
				GRIDFACE_MINY,
				GRIDFACE_MAXY,
				GRIDFACE_MINZ,
				GRIDFACE_MAXZ};
    	Point3d[][] faces=box.getFaces();
    	assert(faces.length==faceInds.length);
    	for(int i=0;i<GRIDFACE_MAXZ+1;++i) {
    		Point3d[] face=faces[i];
    		Plane3d plane=new Plane3d(face);
    		ArrayList<LineSeg3D> faceSegs=new ArrayList(face.length);
    		for(int f=0;f<face.length;++f) {
    			Point3d p1=face[f];
    			// The modulo wraps the last corner back to the first, closing the loop of edges.
    			Point3d p2=face[(f+1)%face.length];
    			faceSegs.add(new LineSeg3D(p1,p2));
    		}
        	GeomUtil.addFaceToModel(model,encodeModelId(index,faceInds[i]),plane,faceSegs);
    	}
		
		return model;
	}
	
	private static boolean isMergeDeleteFace(Model globalA,Model globalB,int gridIndex,Model gridmerged,Face gridFace) {
		/* identify and delete faces which separate two grids */
		boolean gridFiltered=false;
		for(int j:gridFace.groups)
			if(extractGridFaceId(j)[0]==gridIndex) {
				gridFiltered=true;
				break;
			}
		// A face counts as outfacing unless it is tagged only by the grid just added.
		boolean outfacing=!gridFiltered||gridFace.groups.length>1;

		/* if outfacing grid, delete if faces in remainders */
		if((outfacing&&!gridFiltered&&NmtUtil.faceInSolid(globalB,gridmerged,gridFace))||
			(!outfacing&&(gridFiltered&&NmtUtil.faceInSolid(globalA,gridmerged,gridFace)))) {
			return true;
		}
		
		// Only faces shared by the new grid and another grid need the two-sided test below.
		if(!(gridFiltered&&outfacing))
			return false;
		
		Point3d interior_pt=gridmerged.findPointInFace(gridFace);
		Vector3d out_d=gridFace.plane.getNormal();
		Point3d outside=findTestPoint(gridmerged,gridFace,interior_pt,out_d);
		if(outside==null)
			return false;
		
		out_d.negate();
		Point3d inside=findTestPoint(gridmerged,gridFace,interior_pt,out_d);
		if(inside==null)
			return false;
		
		// A shared face is deleted when one of its sides lies in the earlier solid and the other
		// side lies in the new grid, so it separates two grids.
		return ((globalA.contains(outside)&&globalB.contains(inside))||
			(globalA.contains(inside)&&globalB.contains(outside)));
	}

	private static Point3d findTestPoint(Model model,Face face,Point3d interior_pt,Vector3d out_d) {

		AABox bbox=model.getBoundingBox();
		// The segment is twice the bounding-box diagonal, long enough to cross the whole model.
		Point3d pt2=Util3D.add(interior_pt,Util3D.scale(out_d,
			bbox.getMin().distance(bbox.getMax())*2));
		LineSeg3D seg=new LineSeg3D(interior_pt,pt2);
		double isect_dist=Double.MAX_VALUE;
		for(Face fm : model.getFaces()) {
			if(fm==face)
				continue;
			Pair<Double,Point3d>[] isects=model.isect(seg,fm,NmtUtil.acceptPointsOnFace());
			if(isects.length>0&&isects[0].v1<isect_dist) {
				isect_dist=isects[0].v1;
			}
		}
		
		// Halfway to the nearest other face gives a point strictly on one side of the face without
		// crossing any other boundary.
		return seg.get(isect_dist*0.5);
	}

	static public void deleteNonFloorBoundaries(Model m) {
		List<Face> boundaryfaces=new ArrayList();
		for(Face f : m.getFaces()) {

			boolean is_floor=false;
			for(int i:f.groups) {
				int[] gids=extractGridFaceId(i);
				// A face is kept if any of its tags is a MINZ face. Faces with no tags are
				// deleted.
				if(gids[1]==GRIDFACE_MINZ) {
					is_floor=true;
					break;
				}
			}
			if(!is_floor)
				boundaryfaces.add(f);
		}
		for(Face f : boundaryfaces)
			m.deleteFace(f,true,true);
	}

	static public List<Face> getGridFaces(Model m,int grid_index) {
		List<Face> faces=new ArrayList();
		for(Face f : m.getFaces()) {
			for(int i:f.groups) {
				int[] gids=extractGridFaceId(i);
				if(gids[0]==grid_index) {
					faces.add(f);
					// The break stops a face with several matching tags from being added twice.
					break;
				}
			}
		}
		return faces;
	}
}
