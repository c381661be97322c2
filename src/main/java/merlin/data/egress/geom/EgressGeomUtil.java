package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp.ConflictType;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class EgressGeomUtil
{
	/**
	 * Computes and reports any geometric conflicts on the lineseg.
	 */
	public static Collection<Pair<IEgressComp,ConflictType>> computeConflicts( MerlinData data,
			Predicate<? super IEgressComp> filter, boolean edgeOverlap,
			boolean nonManifold, int nonManifoldLimit, LineSeg... segs )
	{
		//conflicts detected
		List<Pair<IEgressComp,ConflictType>> list = new ArrayList<>();
		
		//check for edge overlap
		if ( edgeOverlap )
		{
			list.addAll( computeEdgeOverlap( data, filter, segs ) );
		}
		
		//check for non-manifold
		if ( nonManifold )
		{
			list.addAll( computeNonManifoldConnections( data, filter, nonManifoldLimit, segs ));
		}
		
		return list;
	}
	
	/**
	 * Returns doors and corridors whose boundary edge overlays the seg. Does not count vertex overlays.
	 */
	public static Collection<Pair<IEgressComp,ConflictType>> computeEdgeOverlap( MerlinData data,
			final Predicate<? super IEgressComp> filter, final LineSeg... segs )
	{
		AABox box = new AABox();
		
		final ArrayList<Pair<IEgressComp,ConflictType>> result = new ArrayList<>();
		
		//find all doors, corridors overlapping segment
		for ( final LineSeg s : segs )
		{
			IResult result2 = new IResult<IDisplayableGeomSrc>() {
				@Override
				public void mark( IDisplayableGeomSrc item, Containment containment )
				{
					if ( item instanceof IEgressComp && filter.test( (IEgressComp)item ) && overlaps( s, (IEgressComp)item ) )
						result.add( new Pair<>( (IEgressComp)item, IEgressComp.ConflictType.EDGE ) );
				}
			};
			
			box.reset();
			s.getBoundingBox(box);
			
			data.geomLocation.getLocator().find( new AABoxTest(box, 1.0e-6), result2, true );
		}
		
		return result;
	}
	
	public static boolean overlaps( LineSeg s, IEgressComp comp )
	{
		//get door/corridor boundary
		Point3d[] boundary = null;
		
		if (comp instanceof EgressCorridor)
			boundary = ((EgressCorridor)comp).getGeom().getBoundary();
		else if (comp instanceof EgressDoor)
			boundary = ((EgressDoor)comp).getGeom().getBoundary();
		if ( boundary == null )
			return false;
		
		//if any edges overlap, then it is an edge conflict
		for ( int i = 0; i < boundary.length; i+=2 )
		{
			double[] inters = Inter3D.lineSeglineSegOverlap( s.p1, s.p2,
					boundary[i], boundary[i+1], 1.0e-9, 1.0e-12 );
			
			if ( inters == null )
				continue;
			
			//ignore vertex only overlaps
			if ( theUtil.eq( inters[0], inters[1], 1.0e-6 ) )
				continue;
			
			return true;
		}
		return false;
	}
	
	/**
	 * Returns rooms adjacent to a seg whose total adjacency count along that seg
	 * exceeds the given limit.
	 */
	public static Collection<Pair<IEgressComp,ConflictType>> computeNonManifoldConnections( MerlinData data,
			final Predicate<? super IEgressComp> filter, int alowanceLimit, LineSeg... segs )
	{
		AABox box = new AABox();
		
		List<Pair<IEgressComp, ConflictType>> conflicts = new ArrayList<>();
		
		//find all room walls overlapping segment
		for ( final LineSeg s : segs )
		{
			final List<Pair<EgressRoom, Integer>> adjRooms = new ArrayList<>();
			
			IResult result = new IResult<IDisplayableGeomSrc>() {
				@Override
				public void mark( IDisplayableGeomSrc item, Containment containment )
				{
					if ( !(item instanceof EgressRoom) || !filter.test( (EgressRoom)item ) )
						return;
					
					//get number of overlaps
					int adjacent = getAdjacentCount( (EgressRoom)item, s );
					
					if ( adjacent > 0 )
						adjRooms.add( new Pair<EgressRoom, Integer>( (EgressRoom)item, adjacent ));
				}
			};
			
			//find nearby egresses
			box.reset();
			s.getBoundingBox(box);
			data.geomLocation.getLocator().find( new AABoxTest(box, 1.0e-6), result, true );
			
			//count overlaps
			int maxOverlaps = 0;
			for ( Pair<EgressRoom, Integer> room : adjRooms )
			{
				maxOverlaps += room.v2;
			}
			
			//check if violating limit
			if ( maxOverlaps > alowanceLimit )
			{
				for ( Pair<EgressRoom, Integer> room : adjRooms )
				{
					conflicts.add( new Pair<>( (IEgressComp)room.v1,
							IEgressComp.ConflictType.NON_MANIFOLD ) );
				}
			}
		}
		
		return conflicts;
	}
	
	public static int getAdjacentCount( EgressRoom room, LineSeg s )
	{
		int overlapCount = 0;
		//check where this room shares edges with the seg
		List<Edge> edges = room.getModel().findEdges( s.getBoundingBox( new AABox() ) );
		for ( Edge edge : edges )
		{
			double[] overlap = Inter3D.lineSeglineSegOverlap( s.p1, s.p2, edge.v1.loc, edge.v2.loc, 1.0e-9, 1.0e-12 );
			
			if ( overlap == null )
				continue;
			
			//if vertex only, then ignore
			if ( theUtil.eq( overlap[0], overlap[1], 1.0e-6 ) )
				continue;
			
			//if a sharp edge, then add 1
			//else add 1 for right side, and 1 for left side
			for ( Face face : (List<Face>)(List)edge.faces )
			{
				if ( face.isInternalEdge( edge ) )
				{
					overlapCount+=2;
					continue;
				}
				overlapCount++;
			}
		}
		return overlapCount;
	}
	
	/**
	 * Removes the object's conflicts from the list. If any of them was non-manifold,
	 * also removes all non-manifold conflicts and returns true.
	 */
	public static boolean removeConflict( Collection<Pair<IEgressComp,ConflictType>> list, IEgressObj obj )
	{
		if ( !(obj instanceof IEgressComp) )
			return false;
		
		boolean nmRemoved = false;
		
		for ( Iterator<Pair<IEgressComp,ConflictType>> it = list.iterator(); it.hasNext(); )
		{
			Pair<IEgressComp,ConflictType> pair = it.next();
			if ( pair.v1 == obj )
			{
				if ( pair.v2 == IEgressComp.ConflictType.NON_MANIFOLD )
					nmRemoved = true;
				it.remove();
			}
		}
		
		if ( nmRemoved )
		{
			//remove all nonmanifold conflicts
			for ( Iterator<Pair<IEgressComp,ConflictType>> it = list.iterator(); it.hasNext(); )
			{
				Pair<IEgressComp,ConflictType> pair = it.next();
				if ( pair.v2 == IEgressComp.ConflictType.NON_MANIFOLD )
				{
					it.remove();
				}
			}
			return true;
		}
		return false;
	}
}
