/*
 * Turns a planar geometry builder's 2D shape into a displayable outline. The shape is placed on a
 * horizontal plane at the builder's Z location and wrapped as green edge geometry. constructGeom
 * returns null while the builder has no shape.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.awt.Shape;

import merlin.builders.PlanarGeomBuilder;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * A display for a 2D planar geom builder.
 * Displays builder-specific props as well.
 */
public class PlanarGeomBuilderDisplay extends APropsDisplay<PlanarGeomBuilder>
{

    

    public PlanarGeomBuilderDisplay(ModelView mv)
    {
        super(mv);
    }


    /**
     * All MerlinComp changes should pass through to top-level display.
     */
    @Override
    protected Object[] getInterestingChanges()
    {
        return new Object[0];
    }






    protected Color getColor()
    {
        return Color.GREEN;
    }




    @Override
    protected IMerlinGeomSrc constructGeom(PlanarGeomBuilder pgb)
    {
        Shape outerShape = pgb.getShape();
        // Nothing is drawn until the builder has a shape.
        if (outerShape == null)
            return null;

        ShapeGeom spg = new ShapeGeom(outerShape, getPlane(pgb));

        // Edge properties use the panel color, the value 3, the default stipple and 0.
        IPrimProps.Edge eprops = new IPrimProps.Edge(getColor(), 3, IPrimProps.DEF_STIPPLE, 0);

        // The imported geometry is given an empty name.
        return new ImportedGeom("", new DisplayGeom(spg, eprops));
    }



    

    protected Plane3d getPlane(PlanarGeomBuilder pgb)
    {
        // Converts the Z location to the geometry length unit before it is used as a plane offset.
        double height = pgb.getZLoc().getValue(Geometry.LENGTH_UNIT);
        // With normal (0,0,1) and offset −height, the plane satisfies z − height = 0. For example,
        // a height of 2.5 places the shape at z = 2.5.
        return new Plane3d(0, 0, 1, -height);
    }


    
    protected Shape getOutline(PlanarGeomBuilder pgb)
    {
        return pgb.getShape();
    }
    


}
