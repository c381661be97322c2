/* Stand-in for the vendor's inferno simulator library (not available): places occupants on the navigation mesh. */
package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.ai.IGoal;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

public class OccAdder {
    private final Mesh d_mesh;
    private final List<Occupant> d_occs = new ArrayList<>();

    public OccAdder(Mesh mesh) {
        d_mesh = mesh;
    }

    /** @return the new occupant, or null when loc is not on the mesh. */
    public Occupant add(String name, String modelId, List<IGoal> goals, Point3d loc) {
        Tri t = d_mesh != null ? d_mesh.getTri(loc) : null;
        if (t == null)
            return null;
        Occupant o = new Occupant(name, modelId, goals, new Point3d(loc), t);
        d_occs.add(o);
        return o;
    }

    /** Adds the occupants to the KB. */
    public void finish(KB kb) {
        for (Occupant o : d_occs)
            kb.addOccupant(o);
        d_occs.clear();
    }
}
