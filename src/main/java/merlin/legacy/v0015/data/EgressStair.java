/*
 * Reads a legacy egress stair from a stream and, through readResolve, hands back the current
 * merlin.data.egress.geom.EgressStair. The new stair is built from the old one's edges, position,
 * sizes and display settings. The egress interface methods here do nothing and return null, false
 * or an empty list, because readResolve means the stream never yields this object to callers.
 */
package merlin.legacy.v0015.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class EgressStair extends AEgressComp implements Serializable {
    
    static final long serialVersionUID = 1L;

    /**
     * Stair edges kept in the old LineSeg3D type and converted to LineSeg in readResolve.
     */
    private LineSeg3D d_attachedEdge1;
    private LineSeg3D d_attachedEdge2;
    private double d_tloc;
    private UnitDouble d_width;
    private UnitDouble d_door1Width;
    private UnitDouble d_door2Width;
    private UnitDouble d_rise;
    private UnitDouble d_run;

    private EgressStair()
    {
        super("");
    }
    
    public boolean updateTopo()
    {
        return false;
    }
    
    /**
     * Runs after the fields are read, and its result replaces this object as the value returned
     * from the stream.
     */
    private Object readResolve() throws ObjectStreamException
    {
        final merlin.data.egress.geom.EgressStair newStair  = new merlin.data.egress.geom.EgressStair(getName(), null, null,
                convert(d_attachedEdge1), convert(d_attachedEdge2), d_tloc, d_width, d_rise, d_run);
        // A stream with no door width stored gets EgressCorridor.DOOR_STAIR_WIDTH for that door;
        // door 2 follows the same rule.
        newStair.getDoor1().setWidth(d_door1Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door1Width);
        newStair.getDoor2().setWidth(d_door2Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door2Width);
        // Visibility, color and opacity are copied over using this object's own getters.
        newStair.setVisible(isVisible());
        newStair.setColor(getColor());
        newStair.setOpacity(getOpacity());
        return newStair;
    }
    
    /**
     * Copies both endpoints into a library LineSeg; a null edge throws NullPointerException here.
     */
    private static LineSeg convert(LineSeg3D lineSeg)
    {
        return new LineSeg(lineSeg.p1, lineSeg.p2);
    }

    public void getConnectors(
            Collection<? super IEgressConnector> outConnectors)
    {
    }
    
    public void getInfernoGeom(List<InfernoGeom> infernoGeom,
            double defaultEdgeWidth)
    {
    }
    
    public void connectTo(IEgressObj obj) {
    }
    public void disconnectFrom(IEgressObj obj) {
    }
    public Collection<? extends IEgressObj> getConnections() {
        return null;
    }
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return null;
    }
    public boolean hasOpenSpots(Class<? extends IEgressObj> forType) {
        return false;
    }
    public void readTopology(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
    }
    public void writeTopology(ObjectOutputStream out) throws IOException {
    }
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return null;
    }
    public IGeom getGeom() {
        return null;
    }
    public void setGeom(IGeom newGeom) {
    }

    /**
     * Returns an empty list rather than null, unlike the other getters here.
     */
    public Collection<Pair<IEgressComp, IEgressComp.ConflictType>> getConflicts()
    {
        return Collections.emptyList();
    }
}
