/*
 * A named material that pairs colour, texture and fade attributes per channel with a physical
 * width and height. It supports three kinds of persistence. Java serialization goes through
 * writeObject/readObject. XML property files are written by save and read by load, which first
 * converts version 0 files to the current layout in loadProps. equals is identity-based, while
 * pseudoEquals/pseudoHashCode give the value comparison used by HashMaterial. The generic property
 * interface exposes only NAME.
 */
package merlin.data.material;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TeciProps.Prop;

public class Material extends NamedMerlinObj implements IMaterial, ICompElement {
	static private final long	serialVersionUID	= 1L;

	/**
	 * The ordinal of each constant is the number stored under PROP_VERSION, and curr() returns the
	 * last constant, so appending a constant changes what save writes; loadProps converts anything
	 * below VERSION_0001.
	 */
	private enum PropVersion {
		VERSION_0000,
		VERSION_0001;

		public static PropVersion curr() {
			return values()[values().length - 1];
		}
	}

	// a pattern for saving and loading to file
	private static final TeciProps.Prop<Integer>	PROP_VERSION		= new TeciProps.Prop<Integer>("version", 0);
	/**
	 * There is no default here; when a file lacks a name, load falls back to the first part of the
	 * file name.
	 */
	private static final TeciProps.Prop<String>		PROP_MAT_NAME		= new TeciProps.Prop<String>("name", String.class);
	/**
	 * The 1 metre default serves both as the constructor default and as the fallback when
	 * converting old files.
	 */
	private static final TeciProps.Prop<UnitDouble>	PROP_WIDTH			= new TeciProps.Prop<UnitDouble>("width", new UnitDouble(1.0,
																				SI.METER));
	private static final TeciProps.Prop<UnitDouble>	PROP_HEIGHT			= new TeciProps.Prop<UnitDouble>("height", new UnitDouble(1.0,
																				SI.METER));
	private static final TeciProps.Prop<String>		PROP_DIFFUSE_TEX	= new TeciProps.Prop<String>("diffuse.tex", String.class);
	/**
	 * Colours are stored as a packed ARGB int built by encodeARGB and read back by loadColorProp.
	 */
	private static final TeciProps.Prop<Integer>	PROP_DIFFUSE_COLOR	= new TeciProps.Prop<Integer>("diffuse.color", Integer.class);
	private static final TeciProps.Prop<Double>		PROP_DIFFUSE_FADE	= new TeciProps.Prop<Double>("diffuse.fade", 1.0);
	private static final TeciProps.Prop<String>		PROP_SPECULAR_TEX	= new TeciProps.Prop<String>("specular.tex", String.class);
	private static final TeciProps.Prop<Integer>	PROP_SPECULAR_COLOR	= new TeciProps.Prop<Integer>("specular.color", Integer.class);
	private static final TeciProps.Prop<Double>		PROP_SPECULAR_FADE	= new TeciProps.Prop<Double>("specular.fade", 1.0);
	private static final TeciProps.Prop<String>		PROP_NORMAL_TEX		= new TeciProps.Prop<String>("normal.tex", String.class);

	// only read when converting old material files
	private static final TeciProps.Prop<String>		PROP_UNITS = new TeciProps.Prop<String>("length_unit", SI.METER.toString());

	/**
	 * Holds only NAME and is returned by getPropTypes for every index.
	 */
	public static final Set<Object>					ALL_PROPS			= Sets.fromArrayLHS(new Object[] { NAME });

	private UnitDouble								d_width;
	private UnitDouble								d_height;

	/**
	 * May be any IMatAttrs, but only a MatAttrs instance is deep-copied by clone or has its images
	 * replaced by setImages.
	 */
	private IMatAttrs								d_material;

	public Material(String name, IMatAttrs geom) {
		this(name, geom, PROP_WIDTH.defVal, PROP_HEIGHT.defVal);
	}

	public Material(String name, IMatAttrs geom, UnitDouble width, UnitDouble height) {
		super(name);
		d_material = geom;
		d_width = width;
		d_height = height;
	}

	@Override
	public boolean equals(Object obj) {
		// Identity only; value comparison goes through pseudoEquals or a HashMaterial key.
		return obj == this;
	}

	@Override
	public Material clone() {
		try {
			// Only d_material is replaced afterwards, and only when it is a MatAttrs; every other
			// reference stays as super.clone left it.
			Material clone = (Material) super.clone();
			clone.d_material = d_material instanceof MatAttrs ? ((MatAttrs) d_material).clone() : d_material;
			return clone;
		} catch (Throwable t) {
			// Rethrows the caught throwable unchanged, including checked ones such as
			// CloneNotSupportedException, without wrapping.
			throw sneakyThrow(t);
		}
	}

	public boolean pseudoEquals(Material mat) {
		// Null gives false; otherwise names must match exactly, width and height within 1e-12, and
		// attributes per MatUtil.pseudoEquals.
		return mat == this || (mat != null && getName().equals(mat.getName())
				&& d_width.epsilonEquals(mat.d_width, 1e-12) && d_height.epsilonEquals(mat.d_height, 1e-12) && MatUtil
				.pseudoEquals(d_material, mat.d_material));
	}

	public int pseudoHashCode() {
		// Sums hashes of the same four parts pseudoEquals compares, so HashMaterial keys group
		// materials by name, size and attributes.
		return getName().hashCode() + d_width.hashCode() + d_height.hashCode() + MatUtil.pseudoHashCode(d_material);
	}

	/**
	 * Images come in MatChannel declaration order, with untextured channels skipped; setImages
	 * depends on this same order.
	 */
	public List<Image> getImages() {
		List<Image> images = new ArrayList<Image>();
		for (MatChannel chn : MatChannel.values()) {
			Texture tex = d_material.getTexture(chn);
			if (tex != null)
				images.add(tex.image);
		}
		return images;
	}

	/**
	 * Expects the list in getImages order, one image per textured channel; for example, with two
	 * textured channels, images 0 and 1 go to them in channel order. Each new Texture keeps the
	 * old mode, wrap and border colour. An empty list or a non-MatAttrs attribute set leaves
	 * everything unchanged and fires no event, and a list shorter than the textured-channel count
	 * fails in images.get.
	 */
	public void setImages(List<Image> images) throws IOException {
		if (images.isEmpty() || !(d_material instanceof MatAttrs))
			return;
		MatAttrs attrs = (MatAttrs) d_material;
		int idx = 0;
		for (MatChannel chn : MatChannel.values()) {
			Texture oldTex = d_material.getTexture(chn);
			if (oldTex != null) {
				Image image = images.get(idx++);
				attrs.setTexture(chn, new Texture(image, oldTex.mode, oldTex.wrap, oldTex.borderColor));
			}
		}
		// Fired once, after all textures have been replaced.
		changedEvt();
	}

	public void setAttributes(IMatAttrs attrs) {
		d_material = attrs;
		changedEvt();
	}

	@Override
	public IMatAttrs getAttributes() {
		return d_material;
	}

	public BufferedImage getBufferedImage(MatChannel chn) {
		Texture tex = d_material.getTexture(chn);
		// Returns null for a channel without a texture.
		return tex != null ? tex.image.toBufferedImage() : null;
	}

	public UnitDouble getWidth() {
		return d_width;
	}

	protected void setWidth(UnitDouble width) {
		d_width = width;
		changedEvt();
	}

	public UnitDouble getHeight() {
		return d_height;
	}

	protected void setHeight(UnitDouble height) {
		d_height = height;
		changedEvt();
	}

	public void setSize(UnitDouble width, UnitDouble height) {
		// Fires a change event only when a dimension differs by equals, unlike setWidth/setHeight,
		// which always fire.
		if (!(d_width.equals(width) && d_height.equals(height))) {
			d_width = width;
			d_height = height;
			changedEvt();
		}
	}

	/**
	 * Channels without textures are ignored, so a material with no textures is valid.
	 */
	public boolean isValid() {
		for (MatChannel chn : MatChannel.values()) {
			Texture tex = d_material.getTexture(chn);
			if (tex != null && !tex.image.isValid())
				return false;
		}
		return true;
	}

	/**
	 * Redraws the image onto a new TYPE_INT_RGB image of the same size, so the result has no alpha
	 * channel; null in gives null out.
	 */
	public static BufferedImage makeSafe(BufferedImage image) {
		if (image == null)
			return null;
		BufferedImage safeImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = safeImage.createGraphics();
		g.drawImage(image, null, 0, 0);
		g.dispose();
		return safeImage;
	}

	@Override
	public String toString() {
		// Only channels MatUtil reports as supported appear, each with its colour and texture when
		// present.
		StringBuffer sb = new StringBuffer("[[Texture]");
		for (MatChannel chn : MatChannel.values()) {
			// skip unsupported channels
			if (!MatUtil.isSupported(d_material, chn))
				continue;
			Color col = d_material.getColor(chn);
			Texture tex = d_material.getTexture(chn);
			sb.append(chn.name());
			sb.append(": ");
			if (col != null) {
				sb.append("color=");
				sb.append(col.toString());
				sb.append(" ");
			}
			if (tex != null) {
				sb.append("tex=");
				// Only the last path element is shown, without directories.
				sb.append(new File(tex.image.getFilename()).getName());
				sb.append(" ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Writes a version int, then attributes, width and height; readObject must read them in
	 * exactly this order.
	 */
	private void writeObject(ObjectOutputStream str) throws IOException {
		final int version = 1;
		str.writeInt(version);

		// The flag is set before d_material, the only object written here that holds textures, is
		// written; without an IPropertySet stream, writing continues after the message.
		if (str instanceof IPropertySet)
			((IPropertySet) str).set(Texture.PROP_CACHE_IN_STREAM, true);
		else
			System.err.println("Texture not saved with material: ObjectOutputStream was not an IPropertySet.");

		switch (version) {
			case 1:
				str.writeObject(d_material);
				str.writeObject(d_width);
				str.writeObject(d_height);
				break;
		}

	}

	/**
	 * Reads fields in the order writeObject wrote them; the int is consumed to keep the stream
	 * aligned.
	 */
	private void readObject(ObjectInputStream str) throws IOException, ClassNotFoundException {
		// version number is read but not checked
		str.readInt();
		d_material = (IMatAttrs) str.readObject();
		d_width = (UnitDouble) str.readObject();
		d_height = (UnitDouble) str.readObject();
	}

	/**
	 * Writes name, current version, size, and per channel the colour, texture path and fade, as
	 * XML to folder/filename. Texture paths are stored relative to folder so that load can resolve
	 * them against the same folder.
	 */
	public void save(File folder, String filename) throws IOException {
		TeciProps props = new TeciProps();
		props.set(PROP_MAT_NAME, getName());
		props.set(PROP_VERSION, PropVersion.curr().ordinal());
		props.set(PROP_WIDTH, getWidth());
		props.set(PROP_HEIGHT, getHeight());
		saveChannelProp(folder, props, MatChannel.DIFFUSE, PROP_DIFFUSE_COLOR, PROP_DIFFUSE_TEX, PROP_DIFFUSE_FADE);
		saveChannelProp(folder, props, MatChannel.SPECULAR, PROP_SPECULAR_COLOR, PROP_SPECULAR_TEX, PROP_SPECULAR_FADE);
		// Ignore color property for bump/normal (for now)
		saveTextureProp(folder, props, MatChannel.NORMAL, PROP_NORMAL_TEX);
		File propFile = new File(folder, filename);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(propFile);
			props.storeToXML(fos, null);
		} catch (Throwable t) {
			// Any failure surfaces as an IOException, the only checked type declared; other
			// throwables are wrapped.
			if (t instanceof IOException) {
				throw (IOException) t;
			} else {
				throw new IOException(t);
			}
		} finally {
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * Fade is always written, while colour and texture are written only when present.
	 */
	private void saveChannelProp(File folder, TeciProps props, MatChannel channel, Prop<Integer> colorKey, Prop<String> textureKey,
			Prop<Double> fadeKey) throws IOException {
		saveColorProp(props, channel, colorKey);
		saveTextureProp(folder, props, channel, textureKey);
		props.set(fadeKey, d_material.getFade(channel));
	}

	private void saveColorProp(TeciProps props, MatChannel channel, Prop<Integer> colorKey) {
		Color diffuseColor = d_material.getColor(channel);
		if (diffuseColor != null)
			props.set(colorKey, encodeARGB(diffuseColor));
	}

	/**
	 * Packs alpha into the top byte, then red, green and blue; for example, opaque red
	 * (255,0,0,255) becomes 0xFFFF0000, which is -65536 as an int.
	 */
	private static int encodeARGB(Color color) {
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		int a = color.getAlpha();
		return ((a << 24) & 0xFF000000) | ((r << 16) & 0x00FF0000) | ((g << 8) & 0x0000FF00) | ((b << 0) & 0x000000FF);
	}

	private void saveTextureProp(File folder, TeciProps props, MatChannel channel, Prop<String> textureKey) throws IOException {
		Texture texture = d_material.getTexture(channel);
		if (texture != null) {
			File texFile = new File(texture.image.getFilename());
			props.set(textureKey, FilenameManager.getRelativeFilename(folder, texFile, false, true));
		}
	}

	/**
	 * loadProps has already upgraded old files, so only current keys are read here; a missing or
	 * unreadable texture leaves that channel without one.
	 */
	public static Material load(File folder, String filename) throws IOException {
		TeciProps props = loadProps(new File(folder, filename));

		String name = props.getString(PROP_MAT_NAME);
		if (name == null)
			// fallback:  default to filename
			name = FilenameManager.splitFilename(filename)[0];
		UnitDouble width = props.getUnitDouble(PROP_WIDTH);
		UnitDouble height = props.getUnitDouble(PROP_HEIGHT);

		MatAttrs matAttrs = new MatAttrs();
		loadChannelProp(matAttrs, folder, props, MatChannel.DIFFUSE, PROP_DIFFUSE_COLOR, PROP_DIFFUSE_TEX, PROP_DIFFUSE_FADE);
		loadChannelProp(matAttrs, folder, props, MatChannel.SPECULAR, PROP_SPECULAR_COLOR, PROP_SPECULAR_TEX, PROP_SPECULAR_FADE);
		// Ignore color property for bump/normal (for now)
		matAttrs.setTexture(MatChannel.NORMAL, loadTextureProp(folder, props, PROP_NORMAL_TEX));
		return new Material(name, matAttrs, width, height);
	}

	/**
	 * Any parsing failure propagates, and the stream is closed in the finally block either way.
	 */
	private static TeciProps loadProps(File file) throws IOException {
		// type unsafe: props objects after version 1 use strictly typed values ...
		// but, version 0 props are serialized asciiz strings, which are parsed to other types
		// the alternative is to have two classes to load version 0 materials
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			TeciProps props = new TeciProps();
			props.loadFromXML(is);

			// handle conversion of older materials
			if (props.getInt(PROP_VERSION) < PropVersion.VERSION_0001.ordinal()) {
				// The material name is taken from the file name.
				String string = FilenameManager.splitFilename(file.getName())[0];
				props.set(PROP_MAT_NAME, string);

				// read off units & scale dim's
				Unit unit = getLenUnit(props);
				double width = props.getDouble((String) PROP_WIDTH.key, PROP_WIDTH.defVal.getValue(unit));
				double height = props.getDouble((String) PROP_HEIGHT.key, PROP_HEIGHT.defVal.getValue(unit));
				props.set(PROP_WIDTH, new UnitDouble(width, unit));
				props.set(PROP_HEIGHT, new UnitDouble(height, unit));
				// Removed so the obsolete key is not carried into the converted props.
				props.remove(PROP_UNITS);

				// convert old texture props to channel based ones
				props.set(PROP_VERSION, PropVersion.curr().ordinal());
				// Old files name their single texture after the material file, so it becomes the
				// diffuse texture, and both diffuse and specular colours are set to white.
				string = FilenameManager.splitFilename(file.getName())[0];
				props.set(PROP_DIFFUSE_TEX, string);
				props.set(PROP_DIFFUSE_COLOR, encodeARGB(Color.WHITE));
				props.set(PROP_SPECULAR_COLOR, encodeARGB(Color.WHITE));
			}

			return props;
		} finally {
			if (is != null)
				is.close();
		}
	}

	/**
	 * "0" maps to metre, "1" to foot, and anything else is parsed as a unit name. An unparseable
	 * or non-length unit prints a message and falls back to metre, as does a missing value.
	 */
	private static Unit getLenUnit(TeciProps props) {
		String lenUnitStr = props.getString(PROP_UNITS);
		Unit unit = SI.METER;
		if (lenUnitStr != null) {
			if (lenUnitStr.equals(Integer.toString(0)))
				unit = SI.METER;
			else if (lenUnitStr.equals(Integer.toString(1)))
				unit = NonSI.FOOT;
			else
				try {
					unit = Unit.valueOf(lenUnitStr);
					if (!UnitDouble.areCompatible(unit, SI.METER)) {
						String errStr = String.format(Intl.intl("Incompatible unit: %s"), lenUnitStr);
						System.err.println(errStr);
						unit = SI.METER;
					}
				} catch (IllegalArgumentException e) {
					String errStr = String.format(Intl.intl("Unrecognized unit: %s"), lenUnitStr);
					System.err.println(errStr);
				}
		}
		return unit;
	}

	/**
	 * A missing colour or texture is passed on to the channel as null.
	 */
	private static void loadChannelProp(MatAttrs material, File folder, TeciProps props, MatChannel channel, Prop<Integer> colorKey,
			Prop<String> textureKey, Prop<Double> fadeKey) {
		material.setColor(channel, loadColorProp(props, colorKey));
		material.setTexture(channel, loadTextureProp(folder, props, textureKey));
		material.setFade(channel, props.getDouble(fadeKey));
	}

	private static Texture loadTextureProp(File folder, TeciProps props, Prop<String> textureKey) {
		String textureFilename = props.getString(textureKey);
		if (textureFilename == null)
			return null;
		// The path is resolved against folder, matching the relative path save stored; a null
		// image yields no texture.
		Image image = ImageManager.getImage(new File(folder, textureFilename).getAbsolutePath(), 3, 0);
		if (image == null)
			return null;
		// Mode, wrap and border are not persisted, so every loaded texture uses Texture.repeated,
		// whatever the texture was when saved.
		return Texture.repeated(image);
	}

	private static Color loadColorProp(TeciProps props, Prop<Integer> colorKey) {
		Integer argb = (Integer) props.get(colorKey);
		// Passing true keeps the alpha byte that encodeARGB packed.
		return argb == null ? null : new Color(argb, true);
	}

	@Override
	public Object getProperty(Object key) {
		// Only NAME is supported; any other key returns NOT_SUPPORTED.
		return key == NAME ? getName() : NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object key, T val) {
		// Keys other than NAME are ignored.
		if (key == NAME)
			setName((String) val);
	}

	@Override
	public Set<Object> getPropTypes(int index) {
		return ALL_PROPS;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
