package merlin.data.image;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.TransformedGeom;
import thunderheadeng.image.Image;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.HashPool;

/**
 * Background Image.
 */
public class BGImage extends RasterImage {
   static final long serialVersionUID = 1L;

   /**
    * OPacity Was Changed
    */
   public static final Object OPACITY = "BGImage.OPACITY";
   // PUBLIC
   // -----------------------------------------------------------------------
   public BGImage(String filename, Image image) {
      super(nameFromFile(filename), image);
      d_filename = filename;
   }

   /**
    * Opacity in 0..1 becomes alpha 0..255, e.g. 0.5 gives round(127.5)=128. A value outside 0..1
    * makes the Color constructor throw.
    */
   public Color getColor() {
      Color c = super.getColor();
      return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                        Math.round(d_opacity * 255));
   }

   public void restoreFrom( Object restorable ) {
      if (!(restorable instanceof BGImage)) {
         return;
      }
      //bring local data up to date
      BGImage impl = (BGImage)restorable;
      // All setters below run between pauseUpdates and resumeUpdates, so the restore is grouped as
      // one change.
      pauseUpdates();
      //restore common data
      super.restoreFrom( restorable );
      //restore our data
      setImage( impl.getImage() );
      // Keeps a user-chosen name; only a name still derived from the old file is renamed.
      setFilename( impl.d_filename );
      //update xforms for new data
      setTransformInfo( impl.d_anchorImage,
                        impl.d_anchorModel,
                        impl.d_aImage,
                        impl.d_bImage,
                        impl.d_distABModel,
                        impl.d_abAngle );
      setOpacity( impl.d_opacity );
      resumeUpdates();
   }

   public BGImageGeom getGeom() {
      // Uses the derived distance and angle so that this geometry rebuilds the same matrix as
      // updateXform even when the model distance or angle is absent.
      return new BGImageGeom( new Dimension( getImage().getWidth(), getImage().getHeight() ),
                              d_anchorImage,
                              d_anchorModel.getPoint3dValue( Geometry.LENGTH_UNIT ),
                              d_aImage,
                              d_bImage,
                              transformDistAB(),
                              transformABAngle() );
   }

   /**
    * Geometry of any other type is ignored and leaves this image unchanged.
    */
   public void setGeom(IGeom newGeom) {
      if( newGeom instanceof BGImageGeom ){
         BGImageGeom imgGeom = (BGImageGeom)newGeom;
         setTransformInfo( imgGeom.anchorImg,
                           new UnitPoint3D( imgGeom.anchorMdl, Geometry.LENGTH_UNIT ),
                           imgGeom.aImg,
                           imgGeom.bImg,
                           new UnitDouble( imgGeom.distABMdl, Geometry.LENGTH_UNIT ),
                           new UnitDouble( imgGeom.abAngle, Geometry.ANGLE_UNIT ) );
      }
   }

   public String getFilename() {
      return d_filename;
   }

   public void setFilename( String filename ) {
      pauseUpdates();
      //if name and filename match up change the name so they match still
      if( getName().equals( nameFromFile( d_filename ) ) ){
         setName( nameFromFile( filename ) );
      }
      d_filename = filename;
      changedEvt();
      resumeUpdates();
   }

   /**
    * Set the parameters describing the transformation from the merlin
    * image pixel coord system, with origin at the top left of the
    * image, and +x and +y going right and down respectively, to the
    * model coordinate system (which could be anything).
    * @param anchorImg the point on the image to anchor to the model
    * coordinates position.
    * @param anchorMdl position, in model coordinates, that the anchor
    * image point is mapped to.
    * @param aImg "a" part of "ab"; the alignment segment in image
    * coordinates.
    * @param bImg "b" part of "ab"; the alignment segment in image
    * coordinates.
    * @param distABMdl distance to apply between the mapped a and b
    * image points..
    * @param abAngle angular amount to rotate alignment segment,
    * defined in the image pixel coordinate system, to the alignment
    * segment defined in the model coordinate system.
    */
   public void setTransformInfo( Point2d anchorImg,
                                 UnitPoint3D anchorMdl,
                                 Point2d aImg,
                                 Point2d bImg,
                                 UnitDouble distABMdl,
                                 UnitDouble abAngle ) {
      // The points are copied so later changes to the caller's objects do not move the image; the
      // copy constructors need a non-null anchor, a and b.
      d_anchorImage = new Point2d( anchorImg );
      d_anchorModel = anchorMdl;
      d_aImage = new Point2d( aImg );
      d_bImage = new Point2d( bImg );
      d_distABModel = distABMdl;
      d_abAngle = abAngle;
      // Runs only after every field is assigned, because the transform reads them all.
      updateXform();
   }

   public BGImageXform getTransformInfo() {
      return new BGImageXform( d_anchorImage,
                               d_anchorModel.getPoint3dValue( Geometry.LENGTH_UNIT ),
                               d_aImage,
                               d_bImage,
                               transformDistAB(),
                               transformABAngle() );
   }

   // HELPER FUNCTIONS
   // -----------------------------------------------------------------------
   // Without a model AB distance the transform is a plain translation (see generateTransform):
   // the image keeps the direction and length of its own ab segment.
   private double transformABAngle() {
      //get the AB angle to use for the transform
      return d_abAngle == null || d_distABModel == null ?
         // if we don't have an angle, use the direction of the ab segment itself
         Util2D.angle( new Vector2d( 1, 0 ),
                       Util2D.vector(d_aImage, d_bImage) ) :
         d_abAngle.getValue( Geometry.ANGLE_UNIT );
   }

   /**
    * Without a model distance the pixel length of ab is reported, which gives scale 1 and matches
    * the translation-only transform used by updateXform.
    */
   private double transformDistAB() {
      return d_distABModel != null ?
         d_distABModel.getValue( Geometry.LENGTH_UNIT ) :
         d_aImage.distance( d_bImage );
   }

   private void updateXform() {
      setLWXform(
         generateTransform( d_anchorImage, d_anchorModel,
                            d_aImage, d_bImage, d_distABModel,
                            d_abAngle ) );
   }


   /**
    * Chooses the richest transform the stored data allows: translation only without a, b and a
    * model distance; scale when the distance is known; scale and rotation when the angle is known
    * too.
    */
   public static Matrix4d generateTransform( Point2d anchorImg,
                                             UnitPoint3D anchorMdl,
                                             Point2d aImg,
                                             Point2d bImg,
                                             UnitDouble distABMdl,
                                             UnitDouble abAngle ) {
      // sanity checks on input args
      assert anchorImg != null && anchorMdl != null;
      final Unit lengthUnit = Geometry.LENGTH_UNIT;
      final Unit angleUnit = Geometry.ANGLE_UNIT;
      // get model length units in double form
      final Point3d anchorMdlCoords = anchorMdl.getPoint3dValue( lengthUnit );
      // get a transform, depending on how much info we have
      if( aImg == null || bImg == null || distABMdl == null ){
         //just a simple translation of image to model coordinates
         return BGImageGeom.generateTransform( anchorImg, anchorMdlCoords );
      }
      // distABMdl null has already returned above, so distAB is never null here.
      final Double distAB = distABMdl == null ?
         null :
         Double.valueOf( distABMdl.getValue( lengthUnit ) );
      if( abAngle == null ){
         //image to model with scaling, based on location of ab points
         return BGImageGeom.generateTransform( anchorImg, anchorMdlCoords,
                                               aImg, bImg,
                                               distAB.doubleValue() );
      }
      else{
         //image to model with scaling and rotating, based on
         // location of ab points
         return BGImageGeom.generateTransform( anchorImg, anchorMdlCoords,
                                               aImg, bImg,
                                               distAB.doubleValue(),
                                               abAngle.getValue( angleUnit ) );
      }
   }

   /**
    * No range check here; getColor requires 0..1.
    */
   public void setOpacity( float alpha ){
      d_opacity = alpha;
      changedEvt( OPACITY );
   }

   public float getOpacity() {
      return d_opacity;
   }

   public UnitPoint3D getAnchorModel() {
      return d_anchorModel;
   }

   public Point2d getAnchorImage() {
      return d_anchorImage;
   }

   public UnitDouble getDistABModel() {
      return d_distABModel;
   }

   public UnitDouble getABAngle() {
      return d_abAngle;
   }

   public Point2d getAImage() {
      return d_aImage;
   }

   public Point2d getBImage() {
      return d_bImage;
   }

   /**
    * Keeps only the last path component, e.g. "plans/floor1.png" gives "floor1.png".
    */
   private static String nameFromFile( String fn ){
      return new File( fn ).getName();
   }

   // PRIVATE
   // -----------------------------------------------------------------------
   private String d_filename;
   private Point2d d_anchorImage;
   private UnitPoint3D d_anchorModel;
   private Point2d d_aImage;
   private Point2d d_bImage;
   private UnitDouble d_distABModel;
   private UnitDouble d_abAngle;
   private float d_opacity = 1.0F;

   // INNER CLASSES
   // -----------------------------------------------------------------------
   public static class BGImageGeom extends RasterImageGeom {
      //image point that is placed at the model position mapping
      private final Point2d anchorImg;
      //model point to place the image in model coordinates
      private final Point3d anchorMdl;
      //first image alignment point
      private final Point2d aImg;
      //second image alignment point
      private final Point2d bImg;
      //distance to apply between the transformed ab points
      private final double distABMdl;
      //rotation to apply to the vector from the two ab points
      private final double abAngle;
      /**
       * Accepts transforms with no rotation, or whose rotation axis lies nearest the z axis,
       * keeping the image in a plane parallel to XY.
       */
      private static IDOF s_dof = new IDOF(){
            //rotation about z axis ok
            public boolean accept( Matrix4d xform ){
               AxisAngle4d rot = GeomUtil.getRotation( xform );
               if( rot == null ){
                  return true;
               }
               Vector3d vec = new Vector3d( rot.x, rot.y, rot.z );
               vec.normalize();
               // axis index 2 is the z axis
               return Util3D.getClosestAxis( vec ) == 2;
            }
            public void describeRules( Set<String> s ){
               s.add( Intl.intl( "Rotation may only be about the Z axis." ) );
            }
         };

      public BGImageGeom( Dimension imgSize,
                          Point2d anchorImg, Point3d anchorMdl,
                          Point2d aImg, Point2d bImg,
                          double distABMdl, double abAngle ) {
         super( imgSize,  generateTransform( anchorImg, anchorMdl,
                                             aImg, bImg,
                                             distABMdl, abAngle ) );
         this.anchorImg = anchorImg;
         this.anchorMdl = anchorMdl;
         this.aImg = aImg;
         this.bImg = bImg;
         this.distABMdl = distABMdl;
         this.abAngle = abAngle;
      }

      /**
       * Identity comparison: when the pool already holds this exact instance nothing changes;
       * otherwise a copy sharing the pooled point is made.
       */
      public IGeom optimize(HashPool<Point3d> points) {
         Point3d optPt = points.getExisting(anchorMdl);
         if (optPt == anchorMdl) {
            return this;
         }
         return new BGImageGeom( imgSize,
                                 anchorImg, optPt,
                                 aImg, bImg,
                                 distABMdl, abAngle );
      }

      public IDOF getDOF(){
         return s_dof;
      }

      /**
       * For z-only rotations the anchor and the ab segment are mapped through the new transform
       * and re-measured in model space, so the result stays a BGImageGeom with the image-space
       * points unchanged. Other transforms are wrapped when retained and otherwise dropped.
       */
      public IGeom transform(Matrix4d xform, XformOp op) {
         if( s_dof.accept( xform ) ){
            //figure out the ab points after they've been
            // located in the model coords...
            final Point3d aM = Util3D.xform(xform, anchorMdl);
            // xform is applied after the current image-to-model transform, so a and b go from
            // pixels straight to their new model positions.
            final Matrix4d aLwXform = new Matrix4d( xform );
            aLwXform.mul( lwxform );
            final Point3d aMA = Util3D.xform( aLwXform, new Point3d( aImg.x,
                                                                     aImg.y,
                                                                     0 ) );
            final Point3d aMB = Util3D.xform( aLwXform, new Point3d( bImg.x,
                                                                     bImg.y,
                                                                     0 ) );
            final double aMBDist = aMA.distance( aMB );
            final Vector3d aMVec = Util3D.vector( aMA, aMB );
            final double aMAngle =
               Util3D.angle( GeomConstants.VEC3D_XPOS, aMVec, GeomConstants.VEC3D_ZPOS );
            return new BGImageGeom( this.imgSize, anchorImg,
                                    aM, aImg, bImg, aMBDist, aMAngle );
         }
         else if (op == XformOp.RETAINED) {
            return new TransformedGeom( xform, this );
         }
         else {
            return this;
         }
      }

      /**
       * a=(0,0), b=(1,0), distance 1 and angle 0 give scale 1 and rotation 0, so a pixel p maps to
       * p - anchorImg + anchorMdl.
       */
      public static Matrix4d generateTransform( Point2d anchorImg,
                                                Point3d anchorMdl ){
         return generateTransform( anchorImg, anchorMdl,
                                   new Point2d( 0.0, 0.0 ),
                                   new Point2d( 1.0, 0.0 ), 1.0, 0.0 );
      }

      /**
       * Passing the segment's own angle makes getBGImageRotation return zero, leaving scale only.
       */
      public static Matrix4d generateTransform( Point2d anchorImg,
                                                Point3d anchorMdl,
                                                Point2d aImg, Point2d bImg,
                                                double distABMdl ){
         return generateTransform( anchorImg, anchorMdl,
                                   aImg, bImg, distABMdl,
                                   Util2D.angle( new Vector2d( 1, 0 ),
                                               Util2D.vector(aImg, bImg) ));
      }

      /**
       * The matrix is T(anchorMdl) * S(s, s, 1) * R(z) * T(-anchorImg), so a pixel is first moved
       * so anchorImg sits at the origin, then rotated, scaled, and finally placed so anchorImg
       * lands exactly on anchorMdl. Changing the order of the mul calls changes the mapping.
       */
      public static Matrix4d generateTransform( Point2d anchorImg,
                                                Point3d anchorMdl,
                                                Point2d aImg, Point2d bImg,
                                                double distABMdl,
                                                double abAngle ){
         // sanity checks on input args
         assert anchorImg != null && anchorMdl != null;
         //get the scale
         Matrix4d xform = new Matrix4d();
         xform.setIdentity();
         // Coinciding a and b, or a zero model distance, would give a zero or infinite scale, so
         // the identity is returned instead and no anchoring is applied either.
         if(!(aImg.equals(bImg)) && (distABMdl != 0.0)) {
            //set the scale
            final double s = getBackgroundImageScale( aImg, bImg, distABMdl );
            // translate the image to the model's
            // anchor point
            xform.setTranslation(new Vector3d(anchorMdl.x,
                                              anchorMdl.y,
                                              anchorMdl.z));
            // scale to get the alignment
            // segments the right size
            xform.mul(Util.scaleMat(s, s, 1.0));
            // rotate to align segments
            xform.mul(Util.rotMat(0, 0, 1,
                                  getBGImageRotation(aImg, bImg,
                                                     abAngle)));
            // align anchor w/image translated
            // origin
            xform.mul(Util.translateMat(-anchorImg.x, -anchorImg.y, 0.0));
         }
         return xform;
      }

      /**
       * Model length per pixel. Example: a=(0,0), b=(200,0), distABMdl=10 gives s=0.05, so the 200
       * pixel segment becomes 10 model units long.
       */
      private static double getBackgroundImageScale(Point2d aImg, Point2d bImg, double distABMdl) {
         return distABMdl / aImg.distance(bImg);
      }

      /**
       * Rotation needed to turn the image's own ab direction into abAngle; when the segment
       * already points at abAngle the result is zero.
       */
      private static double getBGImageRotation( Point2d aImg, Point2d bImg,
                                                double abAngle){
         Vector2d draw = Util2D.vector(aImg, bImg);
         return abAngle - Util2D.angle( new Vector2d( 1.0, 0.0 ), draw );
      }
   }
}
