package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Contains information about the location of an occupant and collisions with
 * that occupant.
 */
public class OccLocation implements Serializable, Cloneable
{
  //////////
  // EXPORTED FIELDS

  static final long serialVersionUID = 1L;

  public final IEgressOccupiable room;
  public final boolean overlapsWalls;
  public final boolean failsFilter;
  public final Point3d point;
  private Set<EgressAgent> overlappingOccs;

  //////////
  // CONSTRUCTORS

  public OccLocation(Point3d point)
  {
    this(null, Collections.emptyList(), false, false, point);
  }

  public OccLocation(IEgressOccupiable room, Collection<EgressAgent> olap,
                     boolean wallCollision, boolean filterCollision,
                     Point3d pos)
  {
    this.room = room;
    this.point = pos;
    this.overlapsWalls = wallCollision;
    this.failsFilter = filterCollision;
    this.overlappingOccs = olap.isEmpty() ? Collections.<EgressAgent>emptySet()
            : new LinkedIdentityHashSet<>(olap);
  }

  //////////
  // CLONING

  public Object clone()
  {
    try
    {
      OccLocation clone = (OccLocation) super.clone();
      clone.overlappingOccs = new LinkedIdentityHashSet<>(overlappingOccs);
      return clone;
    }
    catch (CloneNotSupportedException e)
    {
      assert false;
      return null;
    }
  }

  //////////
  // EQUALS, HASHCODE

  public int hashCode()
  {
    return point.hashCode() + overlappingOccs.hashCode() + theUtil.hashCode(overlapsWalls)
            + theUtil.hashCode(failsFilter) + (room == null ? 0 : room.hashCode())
            ;
  }

  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof OccLocation)) return false;
    OccLocation that = (OccLocation) obj;
    return theUtil.equal(that.room, this.room) && that.point.equals(this.point)
            && that.overlapsWalls == this.overlapsWalls
            && that.failsFilter == this.failsFilter
            && that.overlappingOccs.equals(this.overlappingOccs)
            ;
  }

  //////////
  // SERIALIZATION

  private void readObject(ObjectInputStream in)
          throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    if (this.overlappingOccs == null)
    {
      this.overlappingOccs = Collections.emptySet();
    }
  }

  //////////
  // MAIN INTERFACE

  /**
   * @return true if this occ location has any other occs overlapping on it
   */
  public boolean isOverlappingAgents()
  {
    return !overlappingOccs.isEmpty();
  }

  /**
   * If and only if {@link #isOverlappingAgents()} returns true, this method will
   * return a nonempty set containing all the agents this location also contains.
   * @return a live view of the set of agents which overlap with this one.
   */
  public Set<EgressAgent> getOverlappingAgents()
  {
    return overlappingOccs;
  }

  public boolean add(EgressAgent occ)
  {
    if (overlappingOccs.isEmpty()) overlappingOccs = new LinkedIdentityHashSet<>();
    return overlappingOccs.add(occ);
  }

  public boolean remove(EgressAgent occ)
  {
    if (overlappingOccs.remove(occ))
    {
      if (overlappingOccs.isEmpty())
        overlappingOccs = Collections.<EgressAgent>emptySet();
      return true;
    }
    return false;
  }

  //////////
  // TOSTRING

  public String toString()
  {
    return point.toString();
  }
}
