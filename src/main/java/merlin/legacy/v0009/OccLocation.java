/*
 * Read only to be replaced: readResolve returns a merlin.data.egress.agents.OccLocation built from
 * the stored point, so callers never receive this class.
 */
package merlin.legacy.v0009;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point3d;

public class OccLocation implements Serializable {
  static final long serialVersionUID = 1L;

  // members
  public Point3d point;

  private Object readResolve() throws ObjectStreamException {
    return new merlin.data.egress.agents.OccLocation(point);
  }
}
