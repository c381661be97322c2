/*
 * Answers which egress agents overlap a given circle-sized sphere, using a GeomLocator as the
 * spatial index. add and update only mark an agent dirty, and the index is brought up to date
 * lazily, either through updateDirty or at the start of each detectOverlap. A query first gathers
 * candidates whose indexed bounds pass the box test and then keeps only those whose spheres truly
 * intersect the query sphere. remove acts on the index at once and also drops any pending dirty
 * mark.
 */
package merlin.geom;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Quickly finds egress agents and potential intersections
 */
public class AgentOverlapDetector {
    private final GeomLocator d_locator;
    /**
     * Insertion-ordered identity set, so agents are compared by reference and are re-indexed in
     * the order they were first marked.
     */
    private final Set<EgressAgent> d_dirtyAgents;

    public AgentOverlapDetector(final MerlinData data) {
        d_locator = new GeomLocator(data);
        d_dirtyAgents = new LinkedIdentityHashSet<EgressAgent>();
    }

    public GeomLocator getLocator() {
        return d_locator;
    }

    public void add(final EgressAgent a) {
        d_dirtyAgents.add(a);
    }

    public void update(final EgressAgent a) {
        d_dirtyAgents.add(a);
    }

    public void remove(final EgressAgent a) {
        d_locator.remove(a);
        d_dirtyAgents.remove(a);
    }

    public void updateDirty() {
        for (EgressAgent a : d_dirtyAgents) {
            updateDirtyObj(a);
        }
        d_dirtyAgents.clear();
    }

    /**
     * Agents listed in notThese are skipped and stay dirty, keeping their previously indexed
     * position until a later flush.
     */
    private void updateDirty(EgressAgent... notThese) {
        Iterator<EgressAgent> dai = d_dirtyAgents.iterator();
        while (dai.hasNext()) {
            EgressAgent a = dai.next();
            if (!theUtil.contains(a, notThese)) {
                updateDirtyObj(a);
                dai.remove();
            }
        }
    }

    private void updateDirtyObj(EgressAgent a) {
        d_locator.update(a);
    }

    private static double getRadius(EgressAgent ea) {
        // An agent's radius is half its shoulder width in the geometry length unit; for example, a
        // width of 0.5 gives a radius of 0.25.
        return 0.5 * ea.getShoulderWidth().getValue(Geometry.LENGTH_UNIT);
    }

    public Collection<EgressAgent> detectOverlap(EgressAgent a) {
        // The agent itself is excluded, so it never reports overlapping with itself.
        return detectOverlap(a.getLocation(), getRadius(a), a);
    }

    public Collection<EgressAgent> detectOverlap(Point3d loc, double radius) {
        return detectOverlap(loc, radius, new EgressAgent[0]);
    }

    public Collection<EgressAgent> detectOverlap(final Point3d loc, final double radius,
                                                 EgressAgent... not) {
        updateDirty(not);

        // Identity set, matching the reference comparison used for the dirty agents.
        final Set<EgressAgent> toIgnore = new IdentityHashSet<EgressAgent>(Arrays.asList(not));
        final SphereSearch search = new SphereSearch(loc, radius);
        final AABox bd = search.getBounds();

        final Set<EgressAgent> overlapping = new LinkedIdentityHashSet<EgressAgent>();
        final AABox untypedBD = bd;
        IResult<IDisplayableGeomSrc> res = new IResult<IDisplayableGeomSrc>() {
            // The box search only narrows the candidates; this exact sphere-sphere test with a
            // 1e-06 tolerance decides the real overlap.
            public void mark(IDisplayableGeomSrc obj, Containment c) {
                assert obj instanceof EgressAgent;
                final EgressAgent a = (EgressAgent) obj;
                if (toIgnore.contains(a)) {
                    return;
                }
                if (Inter3D.sphereSphereIsect(search.getLoc(), search.getRadius(),
                                              a.getLocation(), AgentOverlapDetector.getRadius(a),
                                              1e-06)) {
                    overlapping.add(a);
                }
            }
        };

        // Passing true includes hidden objects, so the result does not depend on visibility.
        d_locator.find((ITest) untypedBD, res, true);

        // The result is either the shared empty list or the live result set, in the order in which
        // the index reported the agents.
        return overlapping.isEmpty() ? Collections.<EgressAgent>emptyList() : overlapping;
    }
}
