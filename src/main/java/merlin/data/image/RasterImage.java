/*
 * Wraps an image as a named model object with enabled and visible flags and a local-to-world
 * transform. Setters fire change events, and getRestoreObj yields a clone whose state restoreFrom
 * can later copy back. The object has no display geometry and its own picking methods do nothing;
 * geometric queries go through RasterImageGeom, which getGeom rebuilds from the image size and
 * transform and which maps the image rectangle to a world-space quad. The property accessors
 * handle exactly the three keys in PROP_TYPES.
 */
package merlin.data.image;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Sets;

/**
 * Raster Image
 */
public class RasterImage extends NamedMerlinObj implements IMerlinGeomSrc, IRestorable, ICompElement {
   static final long serialVersionUID = 1L;

   // PUBLIC
   // -----------------------------------------------------------------------
   public RasterImage( String name, Image image ) {
      super( name );
      d_image = image;
      d_enabled = true;
      d_visible = true;
   }

   /**
    * Arguments that are not RasterImage are ignored. The image is taken by reference, and the
    * copies sit between pauseUpdates and resumeUpdates together with the name change.
    */
   public void restoreFrom( Object restorable ) {
      if (!(restorable instanceof RasterImage)) {
         return;
      }
      //bring local data up to date
      RasterImage impl = (RasterImage)restorable;
      //restore common data
      pauseUpdates();
      setName(impl.getName());
      //restore our data
      d_image = impl.d_image;
      d_enabled = impl.d_enabled;
      d_visible = impl.d_visible;
      resumeUpdates();
   }

   /**
    * @return an object that would be suitable for making a backup
    * copy of this object, given the currently modified innards.  The
    * backup copy would be useful for passing to a commad constructor,
    * for example.
    */
   public Object getRestoreObj(){
      try {
         // Any checked exception from clone is rethrown unchanged through rethrow, so this method
         // needs no throws clause.
         return clone();
      }
      catch( Throwable thr ){
         throw rethrow( thr );
      }
   }

   /**
    * @return a valid color for display as a raster image
    */
   public Color getColor() {
      return Color.WHITE;
   }

   public boolean isEnabled() {
      return d_enabled;
   }

   public void setEnabled( boolean enabled ) {
      // Only an actual change fires an event; it names both VISIBILITY and ENABLED because
      // isVisible depends on the enabled flag.
      if( enabled != d_enabled ){
         d_enabled = enabled;
         changedEvt( MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL );
      }
   }

   public boolean isVisible(){
      // Disabling hides the image regardless of its own flag, e.g. d_visible true with d_enabled
      // false reports false.
      return d_visible && d_enabled;
   }

   public void setVisible( boolean visible ){
      // Unlike setEnabled, this fires an event even when the value does not change.
      d_visible = visible;
      changedEvt( MerlinData.VISIBILITY );
   }

   public void setImage( Image image ) {
      d_image = image;
      changedEvt();
   }

   public Image getImage() {
      return d_image;
   }

   public Matrix4d getLWXform() {
      return d_lwXform;
   }

   public void setLWXform( Matrix4d xform ) {
      d_lwXform = xform;
      changedEvt();
   }

   // IMerlinGeomSrc
   // ---------------------------------------------------------------------
   /**
    * For images, this always returns an empty geom.
    */
   public DisplayGeom getDisplayGeom(IDisplayProps displayProps) {
      return DisplayGeom.EMPTY;
   }

   public RasterImageGeom getGeom() {
      // A new geometry is built on each call from the current image's pixel size; it holds the
      // same transform object, so d_image must be set.
      return new RasterImageGeom( new Dimension( d_image.getWidth(),
                                                 d_image.getHeight() ),
                                  d_lwXform );
   }

   public void setGeom(IGeom newGeom) {
      // Other geometry kinds are ignored; only the transform is adopted, because the image size
      // comes from the image itself.
      if( newGeom instanceof RasterImageGeom ){
         setLWXform( ((RasterImageGeom)newGeom).lwxform );
      }
   }

   public void getAll(IBoxCollector collector, IIsectFilter isectFilter) {
      /* no points */
   }

   public void pickBox(IBoxCollector collector, IIsectFilter isectFilter,
                       ConvexHull box) {
      /* no points */
   }

   public void pickPoints(IIsectCollector collector,
                          IIsectFilter isectFilter,
                          Point3d start,
                          Point3d end,
                          Vector3d rayDir,
                          ITest<AABox> aabbTest) {
      /* no points */
   }

   public Set<Object> getPropTypes(int flags) {
      return PROP_TYPES;
   }

   public <T> void setProperty(Object type, T value) {
      // Keys are matched by identity; VISIBILITY and ENABLED values must be Boolean and NAME a
      // String or the cast fails, and unknown keys are ignored.
      if( type == MerlinData.VISIBILITY ){
         setVisible( (Boolean)value );
      }
      else if( type == NamedMerlinObj.NAME ){
         setName( (String)value );
      }
      else if( type == MerlinData.ENABLED ){
         setEnabled( (Boolean)value );
      }
   }

   public Object getProperty(Object type) {
      if( type == MerlinData.VISIBILITY ){
         // This reports the combined visibility, so it can read false right after setting
         // VISIBILITY to true if the image is disabled.
         return isVisible();
      }
      else if( type == NamedMerlinObj.NAME ){
         return getName();
      }
      else if( type == MerlinData.ENABLED ){
         return isEnabled();
      }
      // Keys outside PROP_TYPES return the NOT_SUPPORTED marker.
      return NOT_SUPPORTED;
   }

   // PRIVATE
   // -----------------------------------------------------------------------
   private Image d_image;
   private boolean d_enabled;
   //if this object should be displayed or not
   private boolean d_visible;
   // local->world+model xform
   private Matrix4d d_lwXform;

   /**
    * Each query builds a fresh quad from the image size and transform, so nothing is cached
    * between calls.
    */
   public static class RasterImageGeom implements IGeom {
      public final Dimension imgSize;
      public final Matrix4d lwxform;

      public RasterImageGeom( Dimension imgSize, Matrix4d lwxform ){
         this.imgSize = imgSize;
         this.lwxform = lwxform;
      }

      public IGeom optimize( IPointOptimizer optimizer){
         return this;
      }

      public boolean isShell(){
         return true;
      }

      public boolean isAxisAlignedBlock( Matrix4d xform ){
         return false;
      }

      public IDOF getDOF(){
         return IDOF.FREE;
      }

      public IGeom transform( Matrix4d xform, XformOp type ){
         // The result is xform times lwxform, applying the existing local transform first and the
         // new one after it; the operation type is not consulted.
         Matrix4d newXform = new Matrix4d( xform );
         newXform.mul( lwxform );
         return new RasterImageGeom( imgSize, newXform );
      }

      public int getNumPrims( int which ){
         // bit 1 selects the geometry primitives
         return (which & 1) == 0 ? 0 : 1;
      }

      public boolean canExplode(){
         return true;
      }

      public Collection<IGeom> explode( Collection<IGeom> geoms ){
         // Adds the single quad to the caller's collection and hands the same collection back.
         geoms.add( toQuad() );
         return geoms;
      }

      public Quad toQuad(){
         return toQuad(lwxform);
      }

      protected Quad toQuad( Matrix4d xform ){
         // Corners run from the origin around the XY plane at z = 0 in pixel units, e.g. a 640 by
         // 480 image gives (0,0), (640,0), (640,480), (0,480) before the transform is applied.
         return new Quad( new Point3d( 0.0, 0.0, 0.0 ),
                          new Point3d( imgSize.width, 0.0, 0.0 ),
                          new Point3d( imgSize.width,
                                       imgSize.height, 0.0 ),
                          new Point3d( 0.0, imgSize.height, 0.0 ) ).
            transform(xform);
      }

      public AABox getBoundingBox(AABox accum){
         return toQuad().getBoundingBox(accum);
      }

      public boolean intersectsBox( Object context,
                                    IIsectFilter filter,
                                    ConvexHull testVolume ){
         return toQuad().intersectsBox( context, filter, testVolume );
      }

      public void pickPoints( IIsectCollector collector,
                              IIsectFilter filter,
                              Object context,
                              Point3d start,
                              Point3d end,
                              Vector3d rayDir,
                              ITest<AABox> aabbTest ){
         toQuad().pickPoints(collector, filter, context,
                             start, end, rayDir, aabbTest);
      }

      public void find( ITest< AABox > test,
                        IResult< ? super IPrimitive > rslt){
         // The quad is reported as intersecting without evaluating the box test.
         rslt.mark( toQuad(), Containment.INTERSECTS );
      }

      public void getAll( IResult< ? super IPrimitive > rslt ){
         // Listing everything reports the single quad as wholly inside.
         rslt.mark( toQuad(), Containment.INSIDE );
      }
   }

   /**
    * The same shared set is returned whatever flags getPropTypes receives.
    */
   public static final Set<Object> PROP_TYPES
      = Sets.fromArrayLHS((Object) MerlinData.VISIBILITY,
                          NamedMerlinObj.NAME,
                          MerlinData.ENABLED);

   /**
    * At the call site T is inferred as an unchecked type, and the cast is erased, so the original
    * throwable, checked or not, propagates unchanged; the method never returns normally.
    */
   private static <T extends Throwable>
      RuntimeException rethrow( Throwable thr )
      throws T {
      throw (T)thr;
   }
}
