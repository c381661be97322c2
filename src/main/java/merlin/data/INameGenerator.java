/*
 * A serializable source of names: current name, next name, and reset.
 */
package merlin.data;

import java.io.Serializable;

public interface INameGenerator extends Serializable {

  public String getCurrentName();

  public String nextName();

  public void reset();

}
