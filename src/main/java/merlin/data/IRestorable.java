/*
 * A serializable object that copies state from another object and supplies a restore source.
 */
package merlin.data;

import java.io.Serializable;

public interface IRestorable extends Serializable {

  public void restoreFrom(Object in);

  public Object getRestoreObj();
}
