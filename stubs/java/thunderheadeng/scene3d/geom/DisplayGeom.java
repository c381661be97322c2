/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): geometry with its texture coordinates and display props, as a source hands it to a display. */
package thunderheadeng.scene3d.geom;

import java.awt.Color;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;

public class DisplayGeom {
    static final IPrimProps DEF_PROPS = new IPrimProps.GenericProps(Color.WHITE, null, 1.0, IPrimProps.DEF_STIPPLE, 1.0, 0);

    public static final DisplayGeom EMPTY = new DisplayGeom(EmptyGeom.INSTANCE, UVEmpty.OBJ, new UniformProps(DEF_PROPS));

    public final IGeom geom;
    public final IUVObj texuv;
    public final IPropsSrc props;

    public DisplayGeom(IGeom geom, IPropsSrc props) {
        this(geom, UVEmpty.OBJ, props);
    }

    public DisplayGeom(IGeom geom, IPrimProps props) {
        this(geom, UVEmpty.OBJ, new UniformProps(props));
    }

    public DisplayGeom(IGeom geom, IUVObj texuv, IPropsSrc props) {
        this.geom = geom;
        this.texuv = texuv != null ? texuv : UVEmpty.OBJ;
        this.props = props;
    }
}
