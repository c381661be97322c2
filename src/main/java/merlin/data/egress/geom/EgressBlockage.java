/*
 * Models a blocked area inside an egress room as the group of the room model's faces tagged with
 * d_faceId, along with a speed factor, a Boolean state variant and an optional texture. Geometry
 * is not stored; getGeom builds it on demand from the owning room's model, and display and Inferno
 * export both reuse that path. Visibility belongs to the room. The room reference is transient, so
 * it travels only through writeTopology and readTopology, which must be paired. Undo works by
 * snapshotting with getRestoreObj and copying the snapshot back with restoreFrom.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.material.Material;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.inferno.IInfernoComp;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Sets;

public class EgressBlockage extends NamedMerlinObj implements Serializable,
        IRestorable, ICompElement, IMerlinGeomSrc, IInfernoComp
{
  static final long serialVersionUID = 1L;

  /**
   * setProperty and getProperty compare keys with ==, so callers must pass these exact constants;
   * an equal string that is a different object is not recognised.
   */
  public static final Object SPEED_FACTOR    = "EgressBlockage.SPEED_FACTOR";
  public static final Object TEXTURE         = "EgressBlockage.TEXTURE";
  public static final Object STATE           = "EgressBlockage.STATE";
  
  public static final Set<Object> PROP_TYPES =
      Sets.fromArrayLHS(NAME, MerlinData.VISIBILITY, SPEED_FACTOR, STATE, TEXTURE);

  /**
   * Default serialization skips this field. Until readTopology runs, the room is null, which means
   * empty geometry and a visibility of true.
   */
  private transient EgressRoom d_room;
  private int                  d_faceId;
  private double                 d_speedFactor;
  private IVariant<Boolean>    d_state;

  private Material      d_texture;

  public EgressBlockage(EgressRoom room, String name, int faceId)
  {
    super(name);
    d_room       = room;
    d_faceId     = faceId;
    d_speedFactor = 0.0;
    // A new blockage starts with a constant state of false and a speed factor of 0.0.
    d_state      = new ConstVariant<>(false); 
    d_texture    = null;
  }
  
  public void writeTopology(ObjectOutputStream s) throws IOException
  {
    s.writeObject(d_room);
  }
  
  public void readTopology(ObjectInputStream s)
      throws IOException, ClassNotFoundException
  {
    d_room = (EgressRoom) s.readObject();
  }

  public void setRoom(EgressRoom room)
  {
    d_room = room;
    changedEvt();
  }
  
  public EgressRoom getRoom()
  {
    return d_room;
  }
  
  @Override
  public void restoreFrom(Object restoreObj)
  {
    if (!(restoreObj instanceof EgressBlockage))
      return;

    EgressBlockage other = (EgressBlockage) restoreObj;
    setName(other.getName());
    // These are shallow copies: the state variant, room and texture objects become shared with the
    // snapshot.
    d_faceId      = other.d_faceId;
    d_state       = other.d_state;
    d_room        = other.d_room;
    d_speedFactor = other.d_speedFactor;
    d_texture     = other.d_texture;
    changedEvt(this);
  }

  @Override
  public Object getRestoreObj()
  {
    try
    {
      return clone();
    }
    catch (Exception e)
    {
      // Any exception from clone is rethrown without being wrapped, so callers see its original
      // type.
      throw sneakyThrow(e);
    }
  }

  public Material getTexture()
  {
    return d_texture;
  }

  public void setTexture(Material texture)
  {
    // This is an identity check, so setting the same Material instance again fires no change
    // event.
    if (d_texture == texture)
      return;
    d_texture = texture;
    changedEvt();
  }

  @Override
  public boolean isVisible()
  {
    return d_room != null ? d_room.isVisible() : true;
  }

  @Override
  public void setVisible(boolean visible)
  {
    // This changes the whole room's visibility, not just this blockage's; with no room the call
    // does nothing.
    if (d_room != null)
      d_room.setVisible(visible);
  }

  public int getFaceId()
  {
    return d_faceId;
  }

  public void setFaceId(int id)
  {
    // Unlike the other setters, this fires changedEvt even when the id is unchanged.
    d_faceId = id;
    changedEvt();
  }
  
  public double getSpeedFactor()
  {
    return d_speedFactor;
  }

  public void setSpeedFactor(double speedFactor)
  {
    if (d_speedFactor != speedFactor)
    {
      d_speedFactor = speedFactor;
      changedEvt();
    }
  }

  public void setState(IVariant<Boolean> var)
  {
    // If the new variant is equal to the current one, the current object is kept and no event
    // fires.
    if (var.equals(getState()))
      return;
    d_state = var;
    changedEvt();
  }

  public IVariant<Boolean> getState()
  {
    return d_state;
  }

  @Override
  public Set<Object> getPropTypes(int mode)
  {
    return PROP_TYPES;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> void setProperty(Object type, T value)
  {
    // A value of the wrong type throws ClassCastException, a null speed factor or visibility fails
    // when unboxed, and unknown keys are silently ignored.
    if (type == SPEED_FACTOR)
      setSpeedFactor((Double) value);
    else if (type == STATE)
      setState((IVariant<Boolean>) value);
    else if (type == NAME)
      setName((String) value);
    else if (type == MerlinData.VISIBILITY)
      setVisible((Boolean) value);
    else if (type == TEXTURE)
      setTexture((Material) value);
  }

  @Override
  public Object getProperty(Object type)
  {
    if (type == SPEED_FACTOR)
      return getSpeedFactor();
    else if (type == STATE)
      return getState();
    else if (type == NAME)
      return getName();
    else if (type == MerlinData.VISIBILITY)
      return isVisible();
    else if (type == TEXTURE)
      return getTexture();
    else
      return NOT_SUPPORTED;
  }

  /**
   * Geometry is always derived from the room's model, so there is nothing to store here.
   */
  @Override
  public void setGeom(IGeom obj)
  {
  }

  @Override
  public IGeom getGeom()
  {
    // The default margin is 1, while getDisplayGeom asks for 4.
    return getGeom(1);
  }
 
  protected IGeom getGeom(final int margin)
  {
    if (d_room == null)
      return EmptyGeom.INSTANCE;

    final Model model = d_room.getModel();
    Predicate<Face> fp = new Predicate<Face>()
    {
      @Override
      public boolean test(Face face)
      {
        return face.partOfGroup(d_faceId);
      }
    };
    // boundary edges: touched by exactly one face of this blockage
    Predicate<Edge> ep = new Predicate<Edge>()
    {
      @Override
      public boolean test(Edge edge)
      {
        // Edges in group 1 are excluded before any faces are counted.
        if (edge.partOfGroup(1))
          return false;

        // For example, an edge between two faces of this group counts 2 and is dropped as
        // interior, while an edge with one such face counts 1 and is kept as the outline.
        int groups = 0;
        for (Face face : edge.faces)
        {
          if (face.partOfGroup(d_faceId))
            groups++;
        }

        return (groups == 1);
      }
    };

    // The room's in-use edge filter is applied together with both predicates.
    return new EgressModelGeom(model, d_room.getInUseEdgeFilter(), fp,
          ep, margin);
  }

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props)
  {
    // Both a Merlin props object and a room are needed, because colour and opacity come from the
    // room.
    if (!(props instanceof IMerlinDispProps && d_room != null))
      return DisplayGeom.EMPTY;

    final IMerlinDispProps egressProps = (IMerlinDispProps) props;
    IGeom geom = getGeom(4);
    int nfaces = geom.getNumPrims(1);
    int nedges = geom.getNumPrims(2);
    PropsBuilder builder = new PropsBuilder();
    // Faces are added first and edges second, each sized by its primitive count, so the props line
    // up with the geometry's primitive order.
    builder.add(egressProps.getFaceProps(d_room,
            IMerlinDispProps.EgressType.ROOM, d_room.getColor(),
            d_room.getOpacity()), nfaces);
    builder.add(egressProps.getEdgeProps(d_room, IMerlinDispProps.EgressType.BLOCKAGE,
            d_room.getOpacity()), nedges);

    return new DisplayGeom(geom, builder.finalizeProps());
  }

  @Override
  public void getInfernoGeom(List<InfernoGeom> list, double obstTol)
  {
    // Exports the margin-1 geometry as removable; obstTol is not used.
    list.add( new InfernoGeom(this, InfernoType.REMOVABLE, getGeom()));
  }

  /** Rethrows the given throwable unchanged without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast is unchecked and erased, so the original throwable propagates; the return type only
    // lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
