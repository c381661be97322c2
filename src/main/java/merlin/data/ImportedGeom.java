/*
 * Holds a named piece of geometry with its per-primitive display properties and texture
 * coordinates, and exposes them through a generic keyed property interface. getProperty and
 * setProperty walk the primitives run by run, using the props source's uniform counts to skip
 * ahead. When material, colour or opacity changes, they rebuild a new props source with
 * PropsBuilder. Each setter defined here reports a change through changedEvt, and restoreFrom
 * pairs with getRestoreObj to snapshot and roll back every field. When colours or opacities differ
 * across primitives, private marker values carry the original props, so writing them back restores
 * the mix unchanged.
 */
package merlin.data;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Set;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.IUVObj;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UVEmpty;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.Sets;

public class ImportedGeom extends NamedMerlinObj implements IMerlinGeomSrc, ICompElement, IRestorable {

  static final long serialVersionUID = 1;

  /**
   * Bit in d_options; when set, getProperty(PROP_OPT_INCLUDE) reports false.
   */
  public static final int OPT_EXCLUDE_FROM_ROOM_EXTRACTION = 1 << 0;

  /**
   * Keys are compared by identity in getProperty and setProperty, so callers must pass these exact
   * constant objects.
   */
  public static final Object PROP_OPTIONS = "OPTIONS";
  public static final Object PROP_OPT_INCLUDE = "OPT_INCLUDE";
  public static final Object PROP_MATERIAL = "MATERIAL";
  public static final Object PROP_DISPLAY_PROPS = "DISPLAY_PROPS";
  public static final Object PROP_UV = "UV";

  /**
   * Keys advertised by getPropTypes; PROP_DISPLAY_PROPS is not listed, though getProperty and
   * setProperty still accept it.
   */
  public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(MerlinData.VISIBILITY,
                                                                  NAME,
                                                                  PROP_OPTIONS,
                                                                  PROP_OPT_INCLUDE,
                                                                  PROP_MATERIAL,
                                                                  PROP_UV,
                                                                  MerlinData.COLOR,
                                                                  MerlinData.OPACITY);

  /**
   * d_propsSrc is indexed by primitive, and every property walk is bounded by d_geom's primitive
   * count, so both must describe the same primitives.
   */
  private IGeom d_geom;
  private IPropsSrc d_propsSrc;
  private IUVObj d_uv;

  /**
   * Bit mask of OPT_ flags, read and written through setOptions, getOptions and PROP_OPTIONS.
   */
  private int d_options;

  private boolean d_visible;

  public ImportedGeom(String name){
    this(name, DisplayGeom.EMPTY);
  }

  public ImportedGeom(String name, DisplayGeom displayGeom){
    this(name, displayGeom.geom, displayGeom.texuv, displayGeom.props);
  }

  /**
   * Stores the given objects by reference and starts visible with no options set.
   */
  public ImportedGeom(String name, IGeom geom, IUVObj uv, IPropsSrc propsSrc){
    super(name);
    d_geom = geom;
    d_propsSrc = propsSrc;
    d_uv = uv;
    d_visible = true;

    d_options = 0;
  }

  /**
   * A stream with no uv value leaves d_uv null; substituting UVEmpty.OBJ keeps getUV and
   * getDisplayGeom from handing out null.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();

    if (d_uv == null){
      d_uv = UVEmpty.OBJ;
    }
  }

  /**
   * Sets or clears the bits in opt and fires changedEvt only if the mask changes; e.g. mask 0b10
   * with setOptions(true, 0b01) becomes 0b11 with one event, and a repeat call fires none.
   */
  public void setOptions(final boolean on, final int opt){
    int newOptions = on ? (d_options | opt) : (d_options & ~opt);
    if (newOptions == d_options) return;
    d_options = newOptions;
    changedEvt();
  }

  /**
   * True only when every bit of opt is set, so a multi-bit opt with one bit missing returns false.
   */
  public boolean getOptions(final int opt){
    return (d_options & opt) == opt;
  }

  /**
   * Any throwable from super.clone, including the checked CloneNotSupportedException, is rethrown
   * unchanged through sneakyThrow.
   */
  @Override
  public Object clone(){
    try{
      return (ImportedGeom)super.clone();
    } catch (Throwable e){
      throw sneakyThrow(e);
    }
  }

  /**
   * Ignores anything that is not an ImportedGeom. Only the name goes through its setter; the other
   * fields are assigned directly, all between pauseUpdates and resumeUpdates.
   */
  @Override
  public void restoreFrom(Object in){
    if (!(in instanceof ImportedGeom)){
      return;
    }
    final ImportedGeom inGeomMLayer = (ImportedGeom)in;

    pauseUpdates();
    setName(inGeomMLayer.getName());
    d_geom = inGeomMLayer.d_geom;
    d_propsSrc = inGeomMLayer.d_propsSrc;
    d_uv = inGeomMLayer.d_uv;
    d_visible = inGeomMLayer.d_visible;
    d_options = inGeomMLayer.d_options;
    resumeUpdates();
  }

  @Override
  public Object getRestoreObj(){
    return clone();
  }

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps atts) {
    return new DisplayGeom(d_geom, d_uv, d_propsSrc);
  }

  @Override
  public IGeom getGeom() {
    return d_geom;
  }

  @Override
  public void setGeom(IGeom geom) {
    d_geom = geom;
    changedEvt();
  }

  public void setDisplayProps(IPropsSrc props){
    d_propsSrc = props;
    changedEvt();
  }

  public IPropsSrc getDisplayProps(){
    return d_propsSrc;
  }

  public IUVObj getUV(){
    return d_uv;
  }

  public void setUV(IUVObj uv){
    d_uv = uv;
    changedEvt();
  }

  @Override
  public boolean isVisible(){
    return d_visible;
  }

  @Override
  public void setVisible(boolean vis){
    // Fires the VISIBILITY-tagged change even when the value is unchanged.
    d_visible = vis;
    changedEvt(MerlinData.VISIBILITY);
  }

  @Override
  public Set<Object> getPropTypes(int optionsFlags) {
    // Same set for any flags.
    return PROP_TYPES;
  }

  /**
   * An unrecognised key yields NOT_SUPPORTED rather than null.
   */
  @Override
  public Object getProperty(Object propType) {
    if (propType == MerlinData.VISIBILITY){
      return isVisible();
    } else if (propType == NAME){
      return getName();
    } else if (propType == PROP_OPTIONS){
      return d_options;
    } else if (propType == PROP_OPT_INCLUDE){
      // Reported as the inverse of the OPT_EXCLUDE_FROM_ROOM_EXTRACTION bit.
      return !getOptions(OPT_EXCLUDE_FROM_ROOM_EXTRACTION);
    } else if (propType == PROP_UV){
      return getUV();
    } else if (propType == PROP_DISPLAY_PROPS){
      return getDisplayProps();
    } else if (propType == PROP_MATERIAL) {
      // Expands the run-length props into one material per primitive; e.g. 5 primitives in runs of
      // 3 and 2 give [m0, m0, m0, m1, m1].
      final int numPrims = d_geom.getNumPrims(7);
      IMaterial[] materials = new IMaterial[numPrims];
      for (int find = 0; find < numPrims;){
        IMaterial material = d_propsSrc.get(find).getMaterial();
        int numUniform = d_propsSrc.getUniformCount(find, numPrims - find);
        // Arguments evaluate left to right, so the fill spans the old find up to the advanced
        // find, and this call is also the loop step.
        Arrays.fill(materials, find, find+=numUniform, material);
      }
      return materials;
    } else if (propType == MerlinData.COLOR){
      final int numPrims = d_geom.getNumPrims(7);
      if (numPrims == 0) return Color.WHITE;
      Color color = null;
      for (int find = 0; find < numPrims;){
        Color pcol = d_propsSrc.get(find).getColor();
        // Alpha is forced to 255, so runs differing only in alpha count as the same colour;
        // opacity is reported separately.
        pcol = new Color(pcol.getRed(), pcol.getGreen(), pcol.getBlue(), 255);
        if (color == null){
          color = pcol;
        } else {
          // At the first differing run, returns the first colour wrapped with the current props
          // source, so setProperty can put the mixed colours back.
          if (!color.equals(pcol)) return new NonUniformColor(color, d_propsSrc);
        }
        find += d_propsSrc.getUniformCount(find, numPrims - find);
      }
      return color;
    } else if (propType == MerlinData.OPACITY){
      final int numPrims = d_geom.getNumPrims(7);
      // With no primitives, reports opacity 0.
      if (numPrims == 0) return new Opacity(0f);
      Float opacity = null;
      for (int find = 0; find < numPrims;){
        float alpha = d_propsSrc.get(find).getColor().getAlpha() / 255f;
        if (opacity == null){
          opacity = alpha;
        } else {
          // Alphas are compared as exact floats of alpha/255, so any difference in the byte alpha
          // makes the result non-uniform.
          if (opacity != alpha) return new NonUniformOpacity(d_propsSrc);
        }
        find += d_propsSrc.getUniformCount(find, numPrims - find);
      }
      return new Opacity(opacity);
    } else {
      return NOT_SUPPORTED;
    }
  }

  /**
   * Casts value to the type each key implies, so a wrong type throws ClassCastException; an
   * unrecognised key is ignored.
   */
  @Override
  public<T> void setProperty(Object propType, T value) {
    if (propType == MerlinData.VISIBILITY){
      setVisible((Boolean)value);
    } else if (propType == NAME){
      setName((String)value);
    } else if (propType == PROP_OPTIONS){
      // Replaces the whole mask, unlike setOptions, which touches only the given bits.
      final int intValue = (Integer)value;
      if (intValue != d_options){
        d_options = intValue;
        changedEvt();
      }
    } else if (propType == PROP_OPT_INCLUDE){
      // Including means clearing the exclude bit, hence the negation.
      setOptions(!(Boolean)value, OPT_EXCLUDE_FROM_ROOM_EXTRACTION);
    } else if (propType == PROP_UV){
      setUV((IUVObj)value);
    } else if (propType == PROP_DISPLAY_PROPS){
      setDisplayProps((IPropsSrc) value);
    } else if (propType == PROP_MATERIAL){
      IMaterial[] materials = (IMaterial[])value;
      PropsBuilder propsBldr = new PropsBuilder();
      // A one-element array applies that material to every primitive; otherwise the array holds
      // one entry per primitive, as the assert checks.
      int numPrims = materials.length != 1 ? materials.length :
                     d_geom.getNumPrims(7);
      assert numPrims == d_geom.getNumPrims(7);
      for (int i = 0, numUniform = 0; i < numPrims; i+=numUniform){
        IPrimProps props = d_propsSrc.get(i);
        numUniform = d_propsSrc.getUniformCount(i, numPrims - i);
        if (materials.length == 1){
          if (props.getMaterial() != materials[0]){
            props = props.setMaterial(materials[0]);
          }
          // Broadcasting keeps each run whole, so the builder gets the same run lengths as the
          // source.
          propsBldr.add(props, numUniform);
        } else {
          // Per-primitive materials may differ within a run, so each primitive in it is added
          // separately.
          for (int j = i; j < i + numUniform; ++j){
            propsBldr.add((props.getMaterial() != materials[j]) ?
              props.setMaterial(materials[j]) : props);
          }
        }
      }
      setDisplayProps(propsBldr.finalizeProps());
    } else if (propType == MerlinData.COLOR){
      Color color = (Color)value;
      // The marker from getProperty restores the original props exactly instead of painting one
      // colour.
      if (color instanceof NonUniformColor){
        setDisplayProps(((NonUniformColor)color).originalProps);
      } else {
        PropsBuilder propsBldr = new PropsBuilder();
        int numPrims = d_geom.getNumPrims(7);
        for (int i = 0, numUniform = 0; i < numPrims; i+=numUniform){
          IPrimProps props = d_propsSrc.get(i);
          numUniform = d_propsSrc.getUniformCount(i, numPrims - i);
          Color existColor = props.getColor();
          int existAlpha = existColor.getAlpha();
          // Only RGB comes from the new colour; each run keeps its own alpha, and null means
          // white.
          Color newColor = color == null ? new Color(255,255,255,existAlpha) :
              new Color(color.getRed(), color.getGreen(), color.getBlue(), existAlpha);
          if (!newColor.equals(existColor)){
            // Runs whose colour already matches keep their props object.
            props = props.setColor(ColorPool.get(newColor));
          }
          propsBldr.add(props, numUniform);
        }
        setDisplayProps(propsBldr.finalizeProps());
      }
    } else if (propType == MerlinData.OPACITY){
      if (value instanceof NonUniformOpacity){
        setDisplayProps(((NonUniformOpacity)value).originalProps);
      } else {
        // The cast truncates: opacity 0.5 gives 127, not 128. Each run keeps its RGB and takes
        // this alpha.
        int newAlpha= (int)(255 * ((IOpacity)value).getValue());
        PropsBuilder propsBldr = new PropsBuilder();
        int numPrims = d_geom.getNumPrims(7);
        for (int i = 0, numUniform = 0; i < numPrims; i+=numUniform){
          IPrimProps props = d_propsSrc.get(i);
          numUniform = d_propsSrc.getUniformCount(i, numPrims - i);
          final Color existColor = props.getColor();
          if (newAlpha != existColor.getAlpha()){
            props = props.setColor(ColorPool.get(new Color(
                                       existColor.getRed(), existColor.getGreen(), existColor.getBlue(), newAlpha)));
          }
          propsBldr.add(props, numUniform);
        }
        setDisplayProps(propsBldr.finalizeProps());
      }
    }
  }

  // Rethrows any throwable unchanged, without declaring or wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Shows the first run's colour but carries the props it was read from, so setProperty(COLOR) can
   * tell a read-back mixed value from a real colour.
   */
  private static class NonUniformColor extends Color{
    public final IPropsSrc originalProps;
    public NonUniformColor(Color baseColor, IPropsSrc originalProps){
      super(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), baseColor.getAlpha());
      this.originalProps = originalProps;
    }
  }

  /**
   * Same role for opacity; getValue reports the alpha of primitive 0 only.
   */
  private static class NonUniformOpacity implements IOpacity{

    public final IPropsSrc originalProps;
    
    public NonUniformOpacity(IPropsSrc originalProps){
      this.originalProps = originalProps;
    }

    @Override
    public float getValue() {
      return originalProps.get(0).getColor().getAlpha()/255f;
    }
  }


}
