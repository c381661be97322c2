/*
 * Pairs a box test with a result collector to find displayable geometry near a 3D point during a
 * spatial search. The test reports how each box relates to the sphere of radius tol around loc.
 * Each marked object is kept only if it is an instance of T and passes the filter, and it is
 * stored with a vertex hit at loc. getResults reads the map that those marks fill, so it stays
 * empty until the search calls mark.
 */
package merlin.geom;

import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;

public class PointGeomFinder<T extends IDisplayableGeomSrc> {

    public final ITest<AABox> test;
    public final IResult<IDisplayableGeomSrc> result;

    public PointGeomFinder(Point3d loc, double tol, Class<T> type) {
        // Falls back to Filters.acceptAll(type) as the filter.
        this(loc, tol, type, Filters.acceptAll(type));
    }
    
    public PointGeomFinder(final Point3d loc, final double tol, Class<T> type, Predicate<T> filter) {
        this.test = new ITest<AABox>() {
            @Override
            public Containment test(AABox volume) {
                return Inter3D.testSphereAABB(loc, tol, volume.getMin(), volume.getMax());
            }
        };
        this.result = new Result<T>(loc, type, filter);
    }

    public Map<T, IsectInfo> getResults() {
        // The cast holds because result is final and set only to a Result in the constructor. The
        // field's own map is returned, so later marks show up in it.
        return ((Result<T>)result).d_isects;
    }
    
    private static class Result<T extends IDisplayableGeomSrc> implements IResult<IDisplayableGeomSrc> {

        /**
         * A second mark of the same key replaces its earlier entry.
         */
        private final Map<T, IsectInfo> d_isects = new LinkedIdentityHashMap<>();
        private final Point3d loc;
        private final Class<T> type;
        private final Predicate<T> filter;

        public Result(Point3d loc, Class<T> type, Predicate<T> filter) {
            this.loc = loc;
            this.type = type;
            this.filter = filter;
        }

        @Override
        public void mark(IDisplayableGeomSrc obj, Containment c) {
            // The containment value is not used. Any object of the right type that passes the
            // filter is recorded with loc as both hit point and vertex.
            if (type.isInstance(obj) && filter.test(type.cast(obj)))
                d_isects.put(type.cast(obj), new IsectInfo(GeomType.VERTEX, obj, loc, new Point(loc), null));
        }
    }
}
