package merlin.data;

import java.util.Set;

public interface ICompElement extends INamed, IMerlinObj{

  public final static int OPT_LOCAL_ONLY    = 1 << 0;
  public final static int OPT_INTERSECTION  = 1 << 1;

  final static Object NON_UNIFORM = new Object();
  final static Object NOT_SUPPORTED = new Object();





  public Set<Object> getPropTypes(int optionsFlags);


  public<T> void setProperty(Object propType, T value);

  /**
   * @return the value of the property, or NOT_SUPPORTED if this element doesn't support it
   */
  public Object getProperty(Object propType);

}
