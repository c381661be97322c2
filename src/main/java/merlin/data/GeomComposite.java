/*
 * Adds a visibility flag to a Composite group. The flag is stored in one of two ways. If
 * VISIBILITY is among the local-only property types, it lives in the d_visible field. Otherwise it
 * goes through the inherited property mechanism. getProperty and setProperty send VISIBILITY
 * through the same switch, so every access path agrees. This group accepts every element.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.function.Predicate;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.util.Filters;

public class GeomComposite<ObjT extends ICompElement> extends Composite<ObjT> {
  
  private static final long serialVersionUID = 6410485383956905837L;

  private boolean d_visible = true;

  public GeomComposite(String name){
    super(name);
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();

    // For VER_0007 streams, d_visible is re-derived from isVisible() after the default fields are
    // read.
    if (MerlinOIS.isVersion(in, MerlinIO.Version.VER_0007)){
      d_visible = isVisible();
    }
  }

  @Override
  public Composite newGroup(String name) {
    return new GeomComposite(name);
  }

  @Override
  public Predicate<ICompElement> getFilter(){
    return Filters.acceptAll();
  }

  @Override
  public void restoreFrom(Object in) {
    super.restoreFrom(in);
    d_visible = ((GeomComposite)in).d_visible;
  }

  protected boolean isVisibilityLocal(){
    return getPropTypes(OPT_LOCAL_ONLY).contains(MerlinData.VISIBILITY);
  }

  public boolean isVisible(){
   if (!isVisibilityLocal()){
     Object objVal = super.getProperty(MerlinData.VISIBILITY);
     // Non-uniform or unsupported values count as visible. Any other value must be a Boolean.
     return objVal == NON_UNIFORM || objVal == NOT_SUPPORTED || (Boolean)objVal;
   } else {
     return d_visible;
   }
  }

  public void setVisible(boolean vis){
    if (!isVisibilityLocal()){
      super.setProperty(MerlinData.VISIBILITY, vis);
    } else {
      d_visible = vis;
      changedEvt(MerlinData.VISIBILITY);
    }
  }

  @Override
  public Object getProperty(final Object cls){
    if (cls == MerlinData.VISIBILITY){
      if (!isVisibilityLocal()){
        return super.getProperty(cls);
      } else {
        return d_visible;
      }
    } else {
      return super.getProperty(cls);
    }
  }

  @Override
  public<T> void setProperty(final Object cls, T val){
     if (cls == MerlinData.VISIBILITY){
      // val must be a Boolean here, or the cast fails.
      setVisible((Boolean)val);
    } else {
      super.setProperty(cls, val);
    }
  }

}
