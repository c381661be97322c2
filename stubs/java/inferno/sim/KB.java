/* Stand-in for the vendor's inferno simulator library (not available): the knowledge base: the whole simulation input. */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Mesh;
import inferno.data2.Occupant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KB implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Param d_params;
    private List<ANode> d_nodes = new ArrayList<>();
    private List<ANode> d_doorNodes = new ArrayList<>();
    private List<ANode> d_stairNodes = new ArrayList<>();
    private Mesh d_mesh;
    private final ElevatorControl d_elevators = new ElevatorControl();
    private List<Blockage> d_blockages = new ArrayList<>();
    private final TreeMap<Double, EngineOp> d_events = new TreeMap<>();
    private List<Camera> d_cameras = new ArrayList<>();
    private List<String> d_meta = new ArrayList<>();
    private List<Occupant> d_occs = new ArrayList<>();
    private boolean d_init;

    public KB(Param p) {
        d_params = p;
    }

    public Param getParams() {
        return d_params;
    }

    public void addNode(ANode n) {
        checkOpen();
        d_nodes.add(n);
    }

    /** @return the nodes in the order added. */
    public List<ANode> getNodes() {
        return d_nodes;
    }

    /** Called by ANode.createDoorQueueData. */
    public void addDoorNode(ANode n) {
        checkOpen();
        if (!d_doorNodes.contains(n))
            d_doorNodes.add(n);
    }

    public List<ANode> getDoorNodes() {
        return d_doorNodes;
    }

    /** Called by ANode.createStairData. */
    public void addStairNode(ANode n) {
        checkOpen();
        if (!d_stairNodes.contains(n))
            d_stairNodes.add(n);
    }

    public List<ANode> getStairNodes() {
        return d_stairNodes;
    }

    public void setMesh(Mesh m) {
        d_mesh = m;
    }

    public Mesh getMesh() {
        return d_mesh;
    }

    public ElevatorControl getElevatorControl() {
        return d_elevators;
    }

    public void addBlockage(Blockage b) {
        checkOpen();
        d_blockages.add(b);
    }

    public List<Blockage> getBlockages() {
        return d_blockages;
    }

    /** Schedules an op; ops at the same time are merged into an EngineOp.MultiOp. */
    public void addEvent(double t, EngineOp op) {
        EngineOp old = d_events.get(t);
        if (old == null)
            d_events.put(t, op);
        else if (old instanceof EngineOp.MultiOp)
            ((EngineOp.MultiOp) old).ops.add(op);
        else
            d_events.put(t, new EngineOp.MultiOp(old, op));
    }

    /** @return the events sorted by time. */
    public Map<Double, EngineOp> getEvents() {
        return d_events;
    }

    public void addCamera(Camera c) {
        checkOpen();
        d_cameras.add(c);
    }

    public List<Camera> getCameras() {
        return d_cameras;
    }

    public void addMetaData(String json) {
        d_meta.add(json);
    }

    public List<String> getMetaData() {
        return d_meta;
    }

    /** Called by OccAdder.finish. */
    public void addOccupant(Occupant o) {
        checkOpen();
        d_occs.add(o);
    }

    public List<Occupant> getOccs() {
        return d_occs;
    }

    /** Assigns occupant ids and freezes the lists (idempotent). */
    public void init() {
        if (d_init)
            return;
        for (int i = 0; i < d_occs.size(); i++)
            d_occs.get(i).id = i;
        d_nodes = Collections.unmodifiableList(d_nodes);
        d_doorNodes = Collections.unmodifiableList(d_doorNodes);
        d_stairNodes = Collections.unmodifiableList(d_stairNodes);
        d_blockages = Collections.unmodifiableList(d_blockages);
        d_cameras = Collections.unmodifiableList(d_cameras);
        d_meta = Collections.unmodifiableList(d_meta);
        d_occs = Collections.unmodifiableList(d_occs);
        d_init = true;
    }

    public boolean isInit() {
        return d_init;
    }

    private void checkOpen() {
        if (d_init)
            throw new IllegalStateException("KB already initialised");
    }
}
