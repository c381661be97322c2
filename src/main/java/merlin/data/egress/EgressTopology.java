package merlin.data.egress;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Used by the egress system to track topology updates (links between
 * egress objects) as the result of workspace updates.
 */

public class EgressTopology {
	private final MerlinData d_domain;
	private boolean d_updateLock=false;
	
	/**
	 * Creates a new egress topology updater for a given domain.
	 * @param domain the data domain.
	 */
	public EgressTopology(MerlinData domain) { d_domain=domain; }

	/**
	 * Lets an egress object know that is being added to the workspace.
	 * @param obj the added object.
	 */
	private void add(IEgressObj obj) {
		markDirty(obj);
	}
	/**
	 * Lets an egress object know that is being removed from the workspace.
	 * @param obj the removed object.
	 */
	private void remove(IEgressObj obj) {
		// Notify connected objects of disconnection
		for (IEgressObj conn : obj.getConnections()) conn.disconnectFrom(obj);
	}
	/**
	 * Lets an egress object know that it should drop out of its
	 * currently topology and reconstruct.
	 */
	private void markDirty(IEgressObj obj) {
		for (IEgressObj conn : obj.getConnections()) {
			conn.disconnectFrom(obj); obj.disconnectFrom(conn);
		}
	}
	/** True if a given class is a descendent of of one of the target classes. */
	private static boolean isDescendent(Class<?> c,Class<?> ...targets) {
		for (Class<?> t : targets) if (t.isAssignableFrom(c)) return true;
		return false;
	}
	
	/**
	 * Detects changes in structure and re-evaluates topology where necessary.
	 * @param evt event containing managing changes in workspace.
	 */
	public void update(Events evt) {
		if (d_updateLock) return; d_updateLock=true;
		// Put in a temporary lock till changes are made
		d_domain.pauseUpdates();
		
		// Gather changes and prep topology
		IEventRecord eobjs=evt.getEvents(IEgressObj.class);
		List<IEgressObj> added=new ArrayList<IEgressObj>(eobjs.getAddedObjs());
		List<IEgressObj> reset=new ArrayList<IEgressObj>(eobjs.getChangedObjs(MerlinData.TOPOLOGY));
		for (IEgressObj obj : added) add(obj);
		for (IEgressObj obj : reset) markDirty(obj);
		for (IEgressObj obj : new ArrayList<IEgressObj>(eobjs.getRemovedObjs())) remove(obj);
		Set<IEgressObj> dirty=new LinkedIdentityHashSet<IEgressObj>();
		dirty.addAll(added); dirty.addAll(reset);
		
		// Construct some main data searches
		d_domain.updateSearches();
		// Find all potential connections
		Set<PotentialConn> pcs=findPotentialConns(dirty);
		// Establish finalized topology
		makeConnections(pcs);
		
		updateElevators(evt);
		
		// Clear lock when edits complete
		d_domain.resumeUpdates(); d_updateLock=false;
	}

	/** Find all potential connections among a set of containers. */
	private Set<PotentialConn> findPotentialConns(Set<IEgressObj> dirty) {
		Set<PotentialConn> out=new LinkedHashSet<PotentialConn>();
		for (IEgressObj obj : dirty) findPotentialConns(obj,out);
		return out;
	}
	/** Find all potential connections for a given object, collected into the output set. */
	private void findPotentialConns(final IEgressObj obj,final Set<PotentialConn> out) {
		// Get potential connectors to object
		final AABox bbox=obj.getBounds();
		final Class<?>[] topoTypes=obj.getTopoTypes();
		final AABoxTest ltest=new AABoxTest(bbox,1e-06);
		// Search over ostensible connection targets to test for overlaps 
		IResult<IDisplayableGeomSrc> output=new IResult<IDisplayableGeomSrc>() {
			@Override public void mark(IDisplayableGeomSrc cand,Containment c) {
				if (cand==obj) return;
				if (isDescendent(cand.getClass(),topoTypes) && ((IEgressObj)cand).hasOpenSpots(obj.getClass())) out.add(new PotentialConn(obj,(IEgressObj)cand));
			}
		};
		d_domain.geomLocation.getLocator().find(ltest,output,true);
		// Also test agent overlaps if connection types pertain
		if (isDescendent(EgressAgent.class,topoTypes)) d_domain.agentOverlapDetector.getLocator().find(ltest,output,true);
	}

	/** Make connections among a set of potential connected objects. */
	private void makeConnections(Set<PotentialConn> pcs) {
		// Find all connected objects
		Set<IEgressObj> dirty=new LinkedIdentityHashSet<IEgressObj>(pcs.size()*2);
		for (PotentialConn pc : pcs) { dirty.add(pc.obj1); dirty.add(pc.obj2); }
		// Update topology for each
		for (IEgressObj obj : dirty) if (obj.updateTopo()) {
			// If topology has changed, establish/break connections
			for (IEgressObj conn : obj.getConnections()) if (conn!=null) conn.connectTo(obj);
		}
	}
	
	/** Hook for elevator-specific topology updates; currently does nothing. */
	private void updateElevators(Events evt) {
	}

	/** Connect room discharges for a single elevator object's levels. */
	private void connectElevatorLevels(Elevator elevator) {
		// Discharge level
		ElevatorRoom dischargeLevel=elevator.getDischargeRoom();

		// Connect other levels to the discharge level
		for (ElevatorRoom eroom : elevator.getDeepMembers(ElevatorRoom.class)) 
			eroom.setDischargeRoom(dischargeLevel);
	}
	
	// Class used to represent a pair of potential container connections
	private static final class PotentialConn {
		public final IEgressObj obj1,obj2;
		public PotentialConn(IEgressObj obj1,IEgressObj obj2) { this.obj1=obj1; this.obj2=obj2; }
		@Override public int hashCode() { return obj1.hashCode()+obj2.hashCode(); }
		@Override public boolean equals(Object o) {
			if (o==this) return true;
			if (!(o instanceof PotentialConn)) return false;
			PotentialConn oth=(PotentialConn) o;
			return (obj1==oth.obj1 && obj2==oth.obj2) || (obj1==oth.obj2 && obj2==oth.obj1);
		}
	}
}
