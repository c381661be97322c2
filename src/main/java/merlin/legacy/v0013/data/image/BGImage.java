/*
 * Converts a legacy background image, with its file name, opacity and the image and model anchor
 * points, into the current BGImage. RasterImage then copies the shared image fields.
 */
package merlin.legacy.v0013.data.image;

import javax.vecmath.Point2d;

import merlin.data.ICompElement;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.HashPool;

public class BGImage extends RasterImage {

    static final long serialVersionUID = 1L;

    public String d_filename;

    public Point2d d_anchorImage;
    public UnitPoint3D d_anchorModel;
    public Point2d d_aImage;
    public Point2d d_bImage;
    public UnitDouble d_distABModel;
    public UnitDouble d_abAngle;
    public float d_opacity;

    {
        // Instances created with new start fully opaque.
        d_opacity = 1;
    }

    @Override
    public ICompElement fromLegacy(HashPool<IPrimProps> commonProps) {
        merlin.data.image.BGImage image = new merlin.data.image.BGImage(
                d_filename, d_image);
        image.setName(getName());
        image.setOpacity(d_opacity);
        image.setTransformInfo(d_anchorImage, d_anchorModel, d_aImage, d_bImage,
                d_distABModel, d_abAngle);
        // Cleared before delegating, so the base conversion finds it null.
        d_localToWorldXform = null;
        return super.fromLegacy(image);
    }
}
