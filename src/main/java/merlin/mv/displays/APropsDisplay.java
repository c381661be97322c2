package merlin.mv.displays;

import java.util.Observable;
import java.util.Observer;

import merlin.data.ImportedGeom;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

/**
 * Base class for displays that wrap a single MerlinProps object, updates in
 * response to it.
 * 
 * 
 */
public abstract class APropsDisplay<T extends MerlinProps> implements Observer,
      IPropsDisplay<T>
{
   private final ModelView d_mv;
   private final MerlinProps.WeakRef<T> d_builder;
   private final GeomDispMgr.Display d_geomDisplay;

   /**
    * Will be registered as an observer
    * 
    */
   public APropsDisplay(ModelView mv)
   {
      d_mv = mv;
      d_builder = new MerlinProps.WeakRef<T>(this);
      d_geomDisplay =
            new GeomDispMgr.Display(mv.getDisplayProps(), constructGeom());
   }

   /**
    * @return Construct geometry, or null if cannot be constructed for some
    *         reason.
    */
   protected abstract IMerlinGeomSrc constructGeom(T builder);

   /**
    * @return Return changes that we are interested in seeing
    */
   protected abstract Object[] getInterestingChanges();

   private IMerlinGeomSrc constructGeom()
   {
      IMerlinGeomSrc geom = null;
      if (!d_builder.isNull())
      {
         geom = constructGeom(d_builder.val());
      }
      // Need something, so if we can't fully construct, use empty imported geometry
      if (geom == null)
      {
         geom = new ImportedGeom("");
      }
      return geom;
   }

   public void update(Observable o, Object arg)
   {
      Object[] effectedChanged = getInterestingChanges();
      if (!d_builder.isNull() && (effectedChanged.length == 0 ||
                                  d_builder.val().
                                  aPropChanged(effectedChanged)))
      {
         // We already ignored changes for which we don't have a builder...
         updateDisplay();
         d_mv.repaint();
      }
   }

   /**
    * Set the built object for which to construct geometry
    * 
    * @param ea
    */
   public void setProps(T ea)
   {
      d_builder.set(ea);
      updateDisplay();
   }

   /**
    * Recreate the display geometry from current builder
    * 
    * 
    */
   private void updateDisplay()
   {
      d_geomDisplay.setSource(constructGeom());
   }

   /**
    * @return The display we are showing. This is owned by
    *         client of this object.
    */
   public IMerlinDisplay getDisplay()
   {
      return d_geomDisplay;
   }
}
