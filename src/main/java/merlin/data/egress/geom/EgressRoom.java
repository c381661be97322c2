package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class EgressRoom extends AEgressComp implements Serializable, IEgressOccupiable {
	static final long serialVersionUID = 1L;

	/** The connected topology objects: doors, corridors, occupants and waypoints. */
	private transient Set<IEgressObj> d_topology;
	
	public EgressRoom(String name) {
		this(name, new Model());
	}
	
	public EgressRoom(String name, Model geom) {
		super(name);
		
		d_geometry = geom;
		d_geometry = RoomUtil.cleanup(d_geometry, Filters.rejectAll(Edge.class));
		
		d_speedModifier = null;
		d_topology = new LinkedIdentityHashSet<IEgressObj>();
		d_blockages = new LinkedHashMap<Integer, EgressBlockage>();
		d_speedModifier = SpeedModifier.DEFAULT;
	}

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    	stream.defaultReadObject();
    	d_topology = new LinkedIdentityHashSet<IEgressObj>();
    	
    	if (d_blockages == null) {
    		d_blockages = new LinkedHashMap<Integer, EgressBlockage>();
    	}
    	if (d_speedModifier == null) {
    		d_speedModifier = SpeedModifier.DEFAULT;
    	}
    }
    
	@Override
	public void writeTopology(ObjectOutputStream stream) throws IOException {
		stream.writeObject(d_topology);
		for (EgressBlockage blockage : d_blockages.values()) {
			blockage.writeTopology(stream);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readTopology(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		if (MerlinOIS.isSameOrLater(stream, MerlinIO.Version.VER_0018)) {
			d_topology = (Set<IEgressObj>) stream.readObject();
			for (EgressBlockage blockage : d_blockages.values()) {
				blockage.readTopology(stream);
			}

		} else {
			d_topology = new LinkedIdentityHashSet<IEgressObj>();
			d_topology.addAll((Set<IEgressObj>) stream.readObject());
			d_topology.addAll((Set<IEgressObj>) stream.readObject());
			d_topology.addAll((Set<IEgressObj>) stream.readObject());
			if (MerlinOIS.isVersion(stream, MerlinIO.Version.VER_0006)) {
				Set<?> set = (Set<?>) stream.readObject();
				d_topology.addAll(theUtil.filter(set, IEgressObj.class));
			}
		}
	}
	
	@Override
	public boolean getOccupantsAllowed() {
		return true;
	}
	
	//========================================
	// Geom
	//========================================
	
	private Model d_geometry;
	private Boolean d_overlapsSelf = null;
	
	//========================================
	// Display
	//========================================
	
	private transient SoftReference<Model> d_displayGeom;

	//========================================
	// Blockages
	//========================================
	
	private Map<Integer, EgressBlockage> d_blockages;
	
	//========================================
	// Speed modifier
	//========================================
	
	private SpeedModifier d_speedModifier;
	
	//========================================
	// Hooks
	//========================================
	
	private void changedEvt(boolean updateGeom, boolean updateOverlap) {
		if (updateGeom) {
			markDisplayDirty();
		}
		if (updateOverlap) {
			markOverlapDirty();
		}
		pauseUpdates();
		super.changedEvt();
		changedEvt(d_blockages.values(), new Object[0]);
		resumeUpdates();
	}
	
	private static void changedEvt(Collection<EgressBlockage> blockages, Object[] props) {
		for (EgressBlockage b : blockages)
			b.changedEvt(props);
	}
	
	private void changedEvt(boolean updateGeom) {
		changedEvt(updateGeom, updateGeom);
	}
	
	@Override
	public boolean changedEvt(Object... props) {
		pauseUpdates();
		boolean fired = super.changedEvt(props);
		changedEvt(d_blockages.values(), props);
		resumeUpdates();
		return fired;
	}
	
	@Override
	public Object getRestoreObj() {
		return clone(false, true, null);
	}

	@Override
	public void restoreFrom(Object copyMe) {
		pauseUpdates();
		super.restoreFrom(copyMe);
		markTopoDirty();
		
		EgressRoom room = (EgressRoom)copyMe;
		
		d_geometry = (Model)room.d_geometry.clone();
		d_overlapsSelf = room.d_overlapsSelf;
		d_speedModifier = room.d_speedModifier;
		
		List<IMerlinObj> removeThese = new ArrayList<IMerlinObj>();
		List<IMerlinObj> addThese = new ArrayList<IMerlinObj>();
		for (EgressBlockage b : d_blockages.values()) {
			if (!room.d_blockages.containsValue(b)) {
				removeThese.add(b);
			}
		}
		for (ICompElement b : room.d_blockages.values()) {
			if (!d_blockages.containsValue(b)) {
				addThese.add(b);
			}
		}
		
		d_blockages.clear();
		d_blockages.putAll(room.d_blockages);
		
		removeChildren(removeThese);
		addChildren(addThese);
		
		changedEvt(true, false);
		resumeUpdates();
	}
	
	private void markDisplayDirty() {
		d_displayGeom = null;
	}
	
	private void markOverlapDirty() {
		d_overlapsSelf = null;
	}

	@Override
	public boolean propEquals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof EgressRoom)) {
			return false;
		}
		EgressRoom r1 = (EgressRoom)other;
		return super.propEquals(r1) &&
			d_geometry.equals(r1.d_geometry) &&
			getOccupants().equals(r1.getOccupants()) &&
			theUtil.equal(d_speedModifier, r1.d_speedModifier);
	}
	
	/**
	 * Clone that can skip cloning the blockages and the geometry.
	 */
	public EgressRoom clone(boolean children, boolean geometry, Map<IMerlinObj, IMerlinObj> cloneMap) {
		try {
			EgressRoom other = (EgressRoom)super.clone();
			
			if (geometry) {
				other.d_geometry = (Model)d_geometry.clone();
			}
			
			other.d_topology = new LinkedIdentityHashSet<IEgressObj>();
			other.d_blockages = new LinkedHashMap<Integer, EgressBlockage>();
			for (Map.Entry<Integer, EgressBlockage> e : d_blockages.entrySet()) {
				EgressBlockage b = e.getValue();
				if (children) {
					b = (EgressBlockage)b.clone();
					b.setRoom(other);
					if (cloneMap != null) {
						cloneMap.put(e.getValue(), b);
					}
				}
				other.d_blockages.put(e.getKey(), b);
			}
			other.markDisplayDirty();
	
			return other;
		
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	@Override
	public EgressRoom clone() {
		return clone(true, true, null);
	}
	
	//========================================
	// Topology
	//========================================
	
	@Override
	public boolean updateTopo() {
		return false;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return true;
	}
	
	private void markTopoDirty() {
		changedEvt(MerlinData.TOPOLOGY);
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] {
			EgressAgent.class,
			GotoWaypoint.class,
			IEgressConnector.class,
			EgressCorridor.class
		};
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return new ArrayList<IEgressObj>(d_topology);
	}

	@Override
	public void connectTo(IEgressObj mo) {
		boolean rebuild = mo instanceof IEgressConnector || mo instanceof EgressCorridor;
		d_topology.add(mo);
		changedEvt(rebuild);
	}

	@Override
	public void disconnectFrom(IEgressObj mo) {
		boolean rebuild = mo instanceof IEgressConnector || mo instanceof EgressCorridor;
		d_topology.remove(mo);
		changedEvt(rebuild);
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> out) {}
	
	//========================================
	// Speed modifier
	//========================================
	
	public SpeedModifier getSpeedModifier() {
		return d_speedModifier;
	}
	
	public void setSpeedModifier(SpeedModifier speedModifier) {
		if (theUtil.equal(d_speedModifier, speedModifier)) {
			return;
		}
		d_speedModifier = speedModifier;
		changedEvt(false);
	}

	//========================================
	// Geometry
	//========================================
	
	/**
	 * Returns the {@link Model geometry} model associated with this node.
	 */
	@Override
	public Model getModel() {
		return d_geometry;
	}

	/**
	 * Sets the {@link Model geometry} model associated with this node.
	 */
	public void setModel(Model model) {
		d_geometry = model;
		markTopoDirty();
		changedEvt(true);
	}
	
	/**
	 * Returns whether the user is allowed to modify the model.
	 */
	public boolean getModificationsAllowed() {
		return true;
	}
	
	/**
	 * Adds the faces of the specified room to this room.
	 */
	public boolean add(EgressRoom rhs) {
		try {
			Model lhsModel = (Model) d_geometry.clone();
			Model rhsModel = (Model) rhs.d_geometry.clone();

			// First, detect whether we have any common markings.
			// If so, choose an id that doesn't aready exist and use that.
			Set<Integer> ids = new LinkedHashSet<Integer>(d_blockages.keySet());
			List<EgressBlockage> newBlockages = new ArrayList<EgressBlockage>();
			Map<Face, int[]> idMap = new LinkedIdentityHashMap<Face, int[]>();
			for (Map.Entry<Integer, EgressBlockage> e : rhs.d_blockages.entrySet()) {
				EgressBlockage rhsB = e.getValue();
				String name = rhsB.getName();
				
				int id = -1;
				boolean found = false;
				for (EgressBlockage lhsB : d_blockages.values()) {
					if (lhsB.getName().equals(name)) {
						found = true;
						if (lhsB.getFaceId() != rhsB.getFaceId()) {
							id = lhsB.getFaceId();
							break;
						}
					}					
				}
				
				// If no blockage with the same name exists, make a new id.
				if (!found) {
					id = getNextCustomId(ids);
					ids.add(id);
					EgressBlockage newB = (EgressBlockage) rhsB.clone();
					newB.setFaceId(id);
					newBlockages.add(newB);
				}
				
				// Do we need to change the group?
				if (id != -1) {
					int[] otherIds = new int[] {
						rhsB.getFaceId(),
						id
					};
					for (Face f : rhsModel.getFaces(rhsB.getFaceId())) {
						idMap.put(f, otherIds);
					}					
				}				
			}
			
			for (Map.Entry<Face, int[]> e : idMap.entrySet()) {
				Face f = e.getKey();
				int[] ids2 = e.getValue();
				f.removeGroups(new int[] { ids2[0] });
				f.addGroup(ids2[1]);
			}
			
			// Second, mark the faces for the boundary removal code. We will use
			// one group for rhs faces and another for lhs faces.
			int lhsTemp = Integer.MAX_VALUE;
			int rhsTemp = Integer.MAX_VALUE - 1;
			for (Face f : rhsModel.getFaces()) {
				f.addGroup(rhsTemp);
			}
			for (Face f : lhsModel.getFaces()) {
				f.addGroup(lhsTemp);
			}
	
			// Third, add rhs and look for shared boundary edges.
			lhsModel.merge(rhsModel);
			List<Edge> boundaryEs = new ArrayList<Edge>();
			for (Edge e : lhsModel.getEdges()) {
				if (e.faces.size() > 1) {
					boolean lhsF = false,
						rhsF = false;
					for (Face f : e.faces) {
						if (f.partOfGroup(lhsTemp)) { lhsF = true; }
						if (f.partOfGroup(rhsTemp)) { rhsF = true; }
					}
					if (lhsF && rhsF) {
						boundaryEs.add(e);
					}
				}
			}
			if (boundaryEs.isEmpty()) {
				return false;
			}
			
			// Fourth, remove any group marks that the shared edges
			// might have already had.
			int[] groups = new int[] { 0 };
			for (Edge e : boundaryEs) {
				if (e.partOfGroup(1) || e.partOfGroup(rhsTemp)) {
					e.groups = groups;
				}
			}
			
			// Fifth, remove the temporary group marks from the faces.
			groups = new int[] { lhsTemp, rhsTemp };
			for (Face f : lhsModel.getFaces()) {
				f.removeGroups(groups);
			}
	
			// Finally, look for the new topology, and merge the two faces.
			d_geometry = cleanup(lhsModel);
	
			pauseUpdates();
			for (EgressBlockage b : newBlockages) {
				addBlockage(b);
			}
			markTopoDirty();
			changedEvt(true);
			resumeUpdates();
			return true;

		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public boolean sub(EgressRoom room) {
		return subtract(room.getModel(), false);
	}
	
	public boolean subVolume(Model model) {
		return subtract(model, true);						
	}

	private static boolean delFace(Model lhs, Model rhs, Face f, boolean volume) {
		if (f.partOfGroup(Integer.MAX_VALUE)) {
			return true;
		}
		if (!volume) {
			return false;
		}
		Point3d p = lhs.findPointInFace(f);
		return p==null || rhs.contains(p);
	}
	
	public boolean subtract(Model model, boolean volume) {
		Model copy = (Model) model.clone();
		int[] groups = new int[] {Integer.MAX_VALUE};
		for (Face f : copy.getFaces()) {
			f.groups = groups;
		}
		
		Model curr = (Model) d_geometry.clone();
		curr.merge(copy);
		
		// Collect the faces to delete.
		List<Face> delFaces = new ArrayList<Face>();
		boolean removedAFace = false;
		for (Face f : curr.getFaces()) {
			if (!delFace(curr, model, f, volume)) {
				continue;
			}
			delFaces.add(f);
			
			removedAFace |= f.partOfGroup(0);
		}
		if (!removedAFace) {
			return false;
		}
		
		for (Face f : delFaces) {
			curr.deleteFace(f, true, true);
		}
		
		// Change the group of the boundary edges.
		groups = new int[] { 1 };
		for (Edge e : curr.getEdges()) {
			if (e.faces.size() == 1 && !e.faces.get(0).isInternalEdge(e)) {
				e.groups = groups;
			}
		}
		
		pauseUpdates();
		
		// Update the blockages. If the blockage no longer has any
		// faces, remove it.
		List<Integer> deadIds = new ArrayList<Integer>();
		List<EgressBlockage> blockages = new ArrayList<EgressBlockage>(d_blockages.values());
		for (EgressBlockage b : blockages) {
			if (curr.getGroup(b.getFaceId(), true, false, false).faces.isEmpty()) {
				removeBlockage(b, false);
				deadIds.add(b.getFaceId());
			}
		}
		removeMarkings(curr, theUtil.toIntArray(deadIds));

		d_geometry = cleanup(curr);
		markTopoDirty();
		changedEvt(true);
		resumeUpdates();
		return true;
	}
	
	private static LineSeg3D toLineSeg3D(LineSeg line) {
		return new LineSeg3D(line.p1, line.p2);
	}
	
	/**
	 * Returns a filter that accepts edges used by doors or corridors.
	 */
	public Predicate<Edge> getInUseEdgeFilter() {
		// Collect the edges used by the doors and corridors of this room.
		final Set<IParametric3D> inUseEdges = new LinkedHashSet<IParametric3D>();

		for(EgressDoor door : theUtil.filter(getDoors(), EgressDoor.class)) {
			if (door.getRoom1()==this) { inUseEdges.add(door.getEdge1()); }
			if (door.getRoom2()==this) { inUseEdges.add(door.getEdge2()); }
		}

		for(EgressCorridor corridor : getCorridors()) {
			EgressCorridor.DoorInfo door1 = corridor.getDoor1();
			EgressCorridor.DoorInfo door2 = corridor.getDoor2();
			if (door1.getRoom()==this) { inUseEdges.add(toLineSeg3D(door1.getEdge())); }
			if (door2.getRoom()==this) { inUseEdges.add(toLineSeg3D(door2.getEdge())); }
		}

		return new Predicate<Edge>() {
			@Override
			public boolean test(Edge edge) {
				return inUseEdges.contains(edge.curve);
			}
			
		};
	}
	
	/**
	 * Performs an internal model cleanup. This method can fix a "dirty"
	 * {@link Model}.
	 * @param model The model to be cleaned up.
	 */
	public Model cleanup(Model model) {
		return RoomUtil.cleanup(model, getInUseEdgeFilter());
	}

	@Override
	public boolean isWalkable(Point3d location) {
		if (d_geometry.findFace(location) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * @param cutThis a list of {@link ICurve curves} that separate an
	 *                existing room into several rooms.
	 * @return the rooms after separation, as returned by {@link #separate()}.
	 */
	public List<EgressRoom> addBoundary(Collection<? extends ICurve> cutThis) {
		d_geometry.addEdges(Integer.MAX_VALUE, toParms(cutThis));
		
		// Get rid of new edges that are not on any faces. Also mark
		// the boundary edges as needed.
		List<Edge> doomed = new ArrayList<Edge>();
		int[] groups = new int[] { 1 };
		for (Edge e : d_geometry.getEdges()) {
			boolean onBoundary = e.partOfGroup(Integer.MAX_VALUE);
			if (onBoundary && e.faces.isEmpty()) {
				doomed.add(e);
			} else if (onBoundary) {
				e.groups = groups;
			}
		}
		for (Edge e : doomed) {
			d_geometry.deleteEdge(e, true);
		}
		
		d_geometry = cleanup(d_geometry);
		markTopoDirty();
		changedEvt(true);
		return separate();
	}

	@Override
	public EgressModelGeom getGeom() {
		return getGeom(true);
	}
	
	public EgressModelGeom getGeom(boolean includeBlockages) {
		Predicate<Face> filter = includeBlockages ? Filters.acceptAll(Face.class) : getFaceFilter();
		int options = 1;
		if (getModificationsAllowed()) { options |= 2; }
		return new EgressModelGeom(d_geometry, getInUseEdgeFilter(), filter, new BoundaryEdgeFilter(), options);
	}
	
	/**
	 * Returns a filter that rejects the faces that belong to a blockage.
	 */
	protected Predicate<Face> getFaceFilter() {
		if (d_blockages.isEmpty()) {
			return Filters.acceptAll();
		}
		return new Predicate<Face>() {
			@Override
			public boolean test(Face f) {
				for (Integer i : d_blockages.keySet()) {
					if (f.partOfGroup(i)) {
						return false;
					}
				}
				return true;
			}			
		};
	}
	
	@Override
	public void setGeom(IGeom geom) {
		if (!(geom instanceof EgressModelGeom)) {
			return;
		}
		d_geometry = ((EgressModelGeom)geom).model;
		markTopoDirty();
		changedEvt(true);
	}	

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Make sure our props are Merlin props.
		if (!(props instanceof IMerlinDispProps)) {
			return DisplayGeom.EMPTY;
		}
		IMerlinDispProps merlinProps = (IMerlinDispProps)props;

		// Get the model. If there is no model, build another.
		Model model = null;
		if (d_displayGeom != null) {
			model = d_displayGeom.get();
		}
		
		if (model == null) {
			model = (Model)d_geometry.clone();
			
			List<IParametric3D> curves = new ArrayList<IParametric3D>();
			for (IEgressConnector connector : getDoors()) {
				curves.addAll(connector.getSharedEdges(this));
			}
			for (EgressCorridor corridor : getCorridors()) {
				curves.addAll(corridor.getSharedEdges(this));
			}
			if (!curves.isEmpty()) {
				model.addEdges(Integer.MAX_VALUE, curves);
	
				int[] noGroups = new int[] {0};
				for (Edge e : model.getEdges()) {
					if (e.partOfGroup(Integer.MAX_VALUE)) {
						e.groups = noGroups;
					}
				}
			}
			d_displayGeom = new SoftReference<Model>(model);
		}

		// Build an engine geom.
		int options = 5;
		if (getModificationsAllowed()) { options |= 2; }
		EgressModelGeom mle = new EgressModelGeom(model, Filters.rejectAll(Edge.class), getFaceFilter(), new BoundaryEdgeFilter(), options);
		int numFaces = mle.getNumPrims(1);
		int numEdges = mle.getNumPrims(2);

		// Build the display props.
		IPrimProps faceProps = merlinProps.getFaceProps(this, IMerlinDispProps.EgressType.ROOM, getColor(), getOpacity());
		IPrimProps edgeProps = merlinProps.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, getOpacity());
		PropsBuilder builder = new PropsBuilder();
		builder.add(faceProps, numFaces);
		builder.add(edgeProps, numEdges);

		return new DisplayGeom(mle, builder);
	}
	
	@Override
	public void getInfernoGeom(List<InfernoGeom> out, double speedFactor) {
		List<EgressRoom> rooms = new ArrayList<EgressRoom>(1);

		EgressRoom dupe = clone();
		for (IEgressConnector connector : getDoors()) {
			EgressRoom extraRoom = connector.getExtraGeom(this);
			if (extraRoom != null) {
				rooms.add(extraRoom);
			}
		}
		for (EgressRoom room : rooms) {
			dupe.sub(room);
			room.sub(this);
			dupe.add(room);
		}
		
		EgressModelGeom geom = dupe.getGeom();
		out.add(new InfernoGeom(this, InfernoType.OPEN, geom));
		out.add(new InfernoGeom(this, InfernoType.BOUNDARY, geom));
		
		for (EgressBlockage blockage : d_blockages.values()) {
			blockage.getInfernoGeom(out, speedFactor);
		}
	}
	
	//========================================
	// Topology
	//========================================
	
	/**
	 * @return a collection of rooms after additional boundaries have
	 *         separated me into multiple rooms, or a list holding only
	 *         me if there is nothing to separate. The new rooms copy
	 *         properties such as color, opacity, and visibility. The
	 *         <em>first</em> room in the collection is the biggest one.
	 */
	public List<EgressRoom> separate() {
		try {
			// Get the new models. If we only have one required model,
			// don't bother.
			List<Model> models = RoomUtil.separate(d_geometry);
			if (models.size() <= 1) {
				return Arrays.asList(this);
			}
	
			List<EgressRoom> out = new ArrayList<EgressRoom>(models.size());
			for (Model model : models) {
				EgressRoom copy = clone(false, false, null);
				copy.d_geometry = cleanup(model);
				
				copy.setVisible(isVisible());
				copy.setColor(getColor());
				copy.setOpacity(getOpacity());
	
				// add blockages as needed
				copy.d_blockages.clear();
				for (EgressBlockage blockage : d_blockages.values()) {
					if (!copy.d_geometry.getGroup(blockage.getFaceId(), true, false, false).faces.isEmpty()) {
						copy.addBlockage((EgressBlockage)blockage.clone());
					}
				}
								
				out.add(copy);
			}
			
			// put the biggest room at index 0
			int biggestRoomIndex = getBiggestRoom(out);
			EgressRoom biggestRoom = out.get(biggestRoomIndex);
			out.remove(biggestRoomIndex);
			out.add(0, biggestRoom);
			
			return out;
		
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	private static int getBiggestRoom(List<EgressRoom> rooms) {
		UnitDouble maxArea = new UnitDouble(-1.0, SIUS.unit(4));
		int largestIndex = 0;
		for (int i=0; i<rooms.size(); i++) {
			UnitDouble area = rooms.get(i).getArea();
			if (area.compareTo(maxArea) > 0) {
				maxArea = area;
				largestIndex = i;
			}
		}
		return largestIndex;
	}
	
	public boolean overlapsSelf() {
		if (d_overlapsSelf == null) {
			theTimer t = new theTimer();
			d_overlapsSelf = RoomUtil.overlapsSelf(d_geometry);
			double sec = t.curr();
			System.out.printf("Recalculated overlap for %s: %g sec%n", getName(), sec);
		}
		return d_overlapsSelf;
	}
	
	//========================================
	// Accessors
	//========================================
	
	public Set<IEgressConnector> getDoors() {
		return MerlinUtil.filter(d_topology, IEgressConnector.class);
	}
	
	public Set<EgressCorridor> getCorridors() {
		return MerlinUtil.filter(d_topology, EgressCorridor.class);
	}
	
	@Override
	public Set<EgressAgent> getOccupants() {
		return MerlinUtil.filter(d_topology, EgressAgent.class);
	}

	@Override
	public Set<GotoWaypoint> getWaypoints() {
		return MerlinUtil.filter(d_topology, GotoWaypoint.class);
	}
	
	@Override
	public Occupancy getOccupancy() {
		return new Occupancy(this);
	}

	@Override
	public UnitDouble getArea() {
		double area = 0.0;
		for (Face f : d_geometry.getFaces()) {
			area += f.getArea();
		}
		return new UnitDouble(area, Geometry.AREA_UNIT);		
	}
	
	//========================================
	// Blockages
	//========================================
	
	public int getNextCustomId() {
		return getNextCustomId(d_blockages.keySet());
	}
	
	private static int getNextCustomId(Set<Integer> ids) {
		int id = 100;
		while (ids.contains(id)) {
			id++;
		}
		return id;
	}
	
	/**
	 * Splits this room's faces along {@code boundary} and marks the
	 * regions accepted by the callback with a new blockage id.
	 * @return the new id, or -1 if no faces were marked.
	 * @throws Exception if this boundary does not completely enclose an
	 *             area.
	 */
	public int subdivide(IFaceClassifier callback, Collection<? extends ICurve> boundary) throws Exception {
		return subdivide2(callback, toParms(boundary));
	}
	
	protected static List<IParametric3D> toParms(Collection<? extends ICurve> boundary) {
		List<IParametric3D> curves = new ArrayList<IParametric3D>(boundary.size());
		for (ICurve boundEdge : boundary) {
			Mesh segs = boundEdge.getSegments(0.1);
			for (int i=0; i<segs.indices.length; i+=2) {
				curves.add(new LineSeg3D(segs.vertices[segs.indices[i]], segs.vertices[segs.indices[i+1]]));
			}
		}
		return curves;
	}
	
	/**
	 * Splits this room's faces along {@code boundary} and marks the
	 * regions accepted by the callback with a new blockage id.
	 * @return the new id, or -1 if no faces were marked.
	 * @throws Exception if this boundary does not completely enclose an
	 *             area.
	 */
	public int subdivide2(IFaceClassifier callback, Collection<? extends IParametric3D> boundary) throws Exception {
		// Make a copy of my geometry. Add the boundary edges and
		// mark them.
		int nextId = getNextCustomId();
		int boundaryId = Integer.MAX_VALUE;
		Model copy = (Model)d_geometry.clone();
		copy.addEdges(boundaryId, boundary);
		
		List<Edge> boundaryE = new ArrayList<Edge>(copy.getGroup(boundaryId, false, true, false).edges);

		Set<Face> combo = new LinkedIdentityHashSet<Face>();
		for (Edge e : boundaryE) {
			for (Face f : e.faces) {
				if (combo.contains(f)) {
					continue;
				}

				Set<Face> region = findTouchingFaces(f, boundaryId);
				combo.addAll(region); // even if not valid--invalid areas
										// are still found areas.
				if (!callback.test(copy, region)) {
					continue;
				}
				
				int count = 0;
				for (Face f2 : e.faces) {
					if (region.contains(f2)) {
						count++;
					}
				}
				if (count>1) {
					throw new Exception(String.format(Intl.intl("Boundary does not completely enclose a region in room %s."), getName()));
				}
				
				for (Face f2 : region) {
					f2.addGroup(nextId);
				}
			}
		}
		
		// Sanity check.
		if (copy.getGroup(nextId, true, false, false).faces.isEmpty()) {
			return -1;
		}
		
		// Delete the boundary markings.
		for (Edge e : boundaryE) {
			e.removeGroups(new int[] { boundaryId });
		}
		
		setGeom(new EgressModelGeom(copy));
		return nextId;
	}
	
	private static Set<Face> findTouchingFaces(Face f, int ignore) {
		Set<Face> region = new LinkedIdentityHashSet<Face>();
		Deque<Face> waiting = new ArrayDeque<Face>();
		waiting.addLast(f);
		region.add(f);
		while (!waiting.isEmpty()) {
			Face curr = waiting.pollLast();
			for (FaceLoop loop : curr.edgeLoops) {
				for (EdgeUse use : loop.edges) {
					if (use.edge.partOfGroup(ignore)) {
						continue;
					}
					for (Face f2 : use.edge.faces) {
						if (region.add(f2)) {
							waiting.addLast(f2);
						}
					}
				}
			}
		}
		return region;
	}
	
	//========================================
	// Hooks for blockages
	//========================================
	
	@Override
	protected <T extends IMerlinObj> void addChild(T c) {
		if (c instanceof EgressBlockage) {
			((EgressBlockage) c).setRoom(this);
		}
		super.addChild(c);
	}
	
	@Override
	protected <T extends IMerlinObj> void removeChild(T c) {
		if (c instanceof EgressBlockage) {
			((EgressBlockage) c).setRoom(null);
		}
		super.removeChild(c);
	}

	/**
	 * Adds the specified {@link EgressBlockage} to this room.
	 * @param blockage the new blockage.
	 * @return {@code true} iff the receiver did not already contain
	 *             a blockage with the same {@link EgressBlockage#getFaceId face ID}.
	 */
	public boolean addBlockage(EgressBlockage blockage) {
		if (d_blockages.containsKey(blockage.getFaceId())) {
			return false;
		}

		d_blockages.put(blockage.getFaceId(), blockage);
		addChild(blockage);
		changedEvt(false);
		
		return true;
	}
	
	/**
	 * Removes the specified {@link EgressBlockage} from this room. This
	 * may cause the geometry to rebuild.
	 * @param blockage the blockage to be removed.
	 * @param removeGeom whether to also remove the blockage's face markings.
	 * @return {@code true} iff {@code blockage} was in the receiver and
	 *             was actually removed.
	 */
	public boolean removeBlockage(EgressBlockage blockage, boolean removeGeom) {
		int id = blockage.getFaceId();
		if (d_blockages.remove(id) == null) {
			return false;
		}
		
		pauseUpdates();
		if (removeGeom) {
			removeMarkings(d_geometry, id);
			Model other = cleanup(d_geometry);
			if (other != d_geometry) {
				setGeom(new EgressModelGeom(other));
			}
		}
		
		removeChild(blockage);
		changedEvt(false);
		resumeUpdates();
		
		return true;
	}
	
	private static void removeMarkings(Model model, int ... groups) {
		for (Face f2 : model.getFaces()) {
			f2.removeGroups(groups);
		}
	}
	
	public Collection<EgressBlockage> getBlockages() {
		return d_blockages.values();
	}

	//========================================
	// Mutator stuff.
	//========================================
	
	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return getBlockages();
	}
	
	//========================================
	// Prop stuff.
	//========================================
	
	public static final Object AREA_ADDED = "CopPolyNavGeom.AREA_ADDED";
	public static final Object AREA_SUBTRACTED = "CopPolyNavGeom.AREA_SUBTRACTED";
	public static final Object CLEARED = "CopPolyNavGeom.CLEARED";
	
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES, new Object[] {
		AREA,
		OCC_COUNT,
		SPEED_MODIFIER
	});

	@Override
	public Set<Object> getPropTypes(int flags) {
		if (MerlinUtil.test(flags, 1)) {
			return PROP_TYPES;
		}
		
		Collection<? extends ICompElement> children = d_blockages.values();
		Set<Object> out = Composite.getPropTypes(flags, children);
		out = new LinkedHashSet<Object>(out);
		out.addAll(getPropTypes(1));
		return out;
	}
	
	@Override
	public Object getProperty(Object prop) {
		if (!getPropTypes(1).contains(prop)) {
			Collection<? extends ICompElement> c = d_blockages.values();
			return Composite.getProperty(prop, c);
		
		} else if (prop == AREA) {
			return getArea();
		
		} else if (prop == OCC_COUNT) {
			return getOccupants().size();
			
		} else if (prop == SPEED_MODIFIER) {
			return getSpeedModifier();
			
		} else {
			return super.getProperty(prop);
		}
	}
	
	@Override
	public void setProperty(Object prop, Object value) {
		if (!getPropTypes(1).contains(prop)) {
			Collection<? extends ICompElement> c = d_blockages.values();
			Composite.setProperty(prop, value, c);
		
		} else if (prop == SPEED_MODIFIER) {
			setSpeedModifier((SpeedModifier) value);
			
		} else {
			super.setProperty(prop, value);
		}
	}
	
	//========================================
	// private stuff.
	//========================================
	
	private static final Matrix4d s_identity = new Matrix4d();
	static {
		s_identity.setIdentity();
	}
	
	/**
	 * Rethrows any throwable unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	//========================================
	// Subclasses
	//========================================

	public static class BoundaryEdgeFilter implements Predicate<Edge> {
		@Override
		public boolean test(Edge edge) {
			return !edge.faces.isEmpty() && edge.partOfGroup(1);
		}		
	}
	
	public interface IFaceClassifier {
		/**
		 * @param model the model we are sorting faces in.
		 * @param faces a set of faces that need to be classified together.
		 * @return {@code true} if these faces should be marked as a new
		 *         region, {@code false} otherwise.
		 */
		public boolean test(Model model, Collection<Face> faces);
	}
}
