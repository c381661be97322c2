/* Stand-in for the vendor's inferno simulator library (not available): a node of the simulation (room, door, stair or elevator); identity equality. */
package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.AABox;

public class ANode implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public DoorQueue doorQueue;
    public StairData stairData;

    private int d_animationId = -1;
    private DoorDir d_onewayDir;
    private final List<Tri> d_tris = new ArrayList<>();
    private final List<WingedEdge> d_doorEdges = new ArrayList<>();

    public ANode(String name) {
        this.name = name;
    }

    public void createDoorQueueData(KB kb, Param p, ANode r1, ANode r2, IDoorFlowrate flowrate, double openWidth) {
        doorQueue = new DoorQueue(this, r1, r2, flowrate, openWidth);
        kb.addDoorNode(this);
    }

    public void createStairData(KB kb, double rise, double tread) {
        stairData = new StairData(rise, tread);
        kb.addStairNode(this);
    }

    public boolean isDoor() {
        return doorQueue != null;
    }

    public void setAnimationId(int id) {
        d_animationId = id;
    }

    public int getAnimationId() {
        return d_animationId;
    }

    /** @return this door's half-edges (filled by MeshBuilder.finish). */
    public List<WingedEdge> getDoorEdges() {
        return d_doorEdges;
    }

    /** @return the triangles of this node (filled by MeshBuilder.finish). */
    public List<Tri> getMesh() {
        return d_tris;
    }

    public void setDoorDir(DoorDir dir) {
        d_onewayDir = dir;
    }

    /** @return the allowed direction of a one-way door, or null for two-way. */
    public DoorDir getOnewayDir() {
        return d_onewayDir;
    }

    /** @return the bounds of the node's triangles, or of its door edges; an empty box if none. */
    public AABox getGeometryBounds() {
        AABox box = new AABox();
        for (Tri t : d_tris)
            for (Vertex v : t.v)
                box.add(v.p);
        if (d_tris.isEmpty())
            for (WingedEdge e : d_doorEdges) {
                box.add(e.base.n1.p);
                box.add(e.base.n2.p);
            }
        return box;
    }

    @Override
    public String toString() {
        return name;
    }
}
