/*
 * Groups background raster images in a geometry composite whose filter, one instance shared by
 * every group, is built from the RasterImage and GeomComposite types; the displayed name is a
 * localized label, not the empty name given to the superclass.
 */
package merlin.data.image;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class ImageGroup
   extends GeomComposite<RasterImage>
{
   public static final long serialVersionUID_old = -4652532199843815353L;
   public static final long serialVersionUID = 9212342643049677319L;

   private static final Predicate<ICompElement> s_filter
      = new TypeFilter(RasterImage.class, GeomComposite.class);


   public ImageGroup(){
      super ("");
   }


   //
   // GeomComposite
   //

   public Predicate<ICompElement> getFilter(){
      return s_filter;
   }

   //
   // NamedMerlinObj
   //

   public String getName(){
      return Intl.intl("Background Images");
   }
}
