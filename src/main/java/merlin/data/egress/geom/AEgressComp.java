/*
 * Abstract base for egress components that adds a visibility flag, a color and a transparency to a
 * named object. It exposes them through typed setters and through a generic property interface
 * keyed by PROP_TYPES. Most setters report changes through changedEvt. getRestoreObj snapshots the
 * component as a clone, and restoreFrom later copies the name and the three display properties
 * back from such a snapshot between pauseUpdates and resumeUpdates. Opacity is stored inverted, as
 * transparency.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;

import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/** 
 * A abstract base class for egress application components. 
 */
public abstract class AEgressComp extends NamedMerlinObj implements IEgressComp, Serializable, Cloneable
{
    static final long   serialVersionUID = 1L;

    /**
     * Keys that setProperty and getProperty recognise; getPropTypes returns this one shared set
     * whatever the mode.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS( //
            MerlinData.VISIBILITY, NamedMerlinObj.NAME, MerlinData.COLOR,
            MerlinData.OPACITY);

    private boolean     d_visible        = true;
    private Color       d_color          = null;
    /**
     * Holds 1 - opacity, so the default 0.0 means opacity 1.0.
     */
    private float       d_transparency   = 0.0f;

    public AEgressComp(String name)
    {
        super(name);
    }

    @Override
    public void restoreFrom(Object restoreObj)
    {
        // restoreObj must be an AEgressComp, normally one returned by getRestoreObj, or the cast
        // throws ClassCastException.
        AEgressComp other = (AEgressComp) restoreObj;
        pauseUpdates();
        setName(other.getSetName());
        setVisible(other.isVisible());
        setColor(other.getColor());
        setOpacity(other.getOpacity());
        resumeUpdates();
    }
    
    @Override
    public Object getRestoreObj()
    {
      try
      {
        // Any exception from clone, including the checked CloneNotSupportedException, leaves
        // unchanged through sneakyThrow, so no throws clause is needed.
        return clone();
      }
      catch (Exception e)
      {
        throw sneakyThrow(e);
      }
    }

    
    @Override
    public boolean propEquals(Object obj)
    {
        if (obj == this)
          return true;
        if (!(obj instanceof AEgressComp))
          return false;
        AEgressComp other = (AEgressComp) obj;
        // The result combines the inherited comparison with theUtil.equal on the two colors.
        return super.propEquals(other) &&
               theUtil.equal(d_color, other.d_color);
    }

    @Override
    public Collection<Pair<IEgressComp, ConflictType>> getConflicts()
    {
        return Collections.emptyList();
    }

    @Override
    public Color getColor()
    {
        return d_color;
    }

    @Override
    public void setColor(Color col)
    {
        // An event fires only when the color actually changes.
        if (!theUtil.equal(d_color, col)) {
            d_color = col;
            changedEvt();
        }
    }

    @Override
    public void setOpacity(float opacity)
    {
        // For example, opacity 0.75 is stored as transparency 0.25; setting 0.75 again hits the
        // exact float match and returns without an event.
        float trans = 1f - opacity;
        if (trans == d_transparency)
            return;
        d_transparency = trans;
        changedEvt();
    }

    @Override
    public float getOpacity()
    {
        return 1f - d_transparency;
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Unlike color and opacity, this fires a VISIBILITY-tagged event on every call, even when
        // the value is unchanged.
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }

    @Override
    public boolean isVisible()
    {
        return d_visible;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void setProperty(Object type, T value)
    {
      // Keys are matched by identity, so callers must pass the exact constant objects;
      // unrecognised keys are ignored. Opacity arrives as an IOpacity wrapper rather than a float,
      // mirroring getProperty.
      if (type == MerlinData.VISIBILITY)
        setVisible((Boolean) value);
      else if (type == NAME)
        setName((String) value);
      else if (type == MerlinData.COLOR)
        setColor((Color) value);
      else if (type == MerlinData.OPACITY)
        setOpacity( ((IOpacity) value).getValue() );
    }

    @Override
    public Object getProperty(Object type)
    {
      // Unrecognised keys return the NOT_SUPPORTED marker instead of null.
      if (type == MerlinData.VISIBILITY)
        return isVisible();
      else if (type == NAME)
        return getName();
      else if (type == MerlinData.COLOR)
        return getColor();
      else if (type == MerlinData.OPACITY)
        return new Opacity(getOpacity());
      else
        return NOT_SUPPORTED;
    }
    
    @Override
    public Set<Object> getPropTypes(int mode)
    {
      return PROP_TYPES;
    }

    /** Rethrows the given throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
      // The cast to T is erased, so the throwable is rethrown as is; the RuntimeException return
      // type lets callers write throw sneakyThrow(e).
      throw (T) thrown;
    }
}
