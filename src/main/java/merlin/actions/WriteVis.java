/*
 * Writes the scene's background images and imported geometry into one binary file, and saves the
 * images they use as separate files in the same directory. writeVis holds a read lock on the data
 * while it writes a version int, then the image section from writeBGImages, then the geometry
 * section from writeGeom, all to one DataOutputStream. Every image goes through writeImage, which
 * keeps an existing equal file or picks another name. writeGeom numbers each distinct material,
 * writes that material table, then passes the geometry to GeomWriter through ObjectWriter, which
 * writes material references as those numbers.
 */
package merlin.actions;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Map;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.gui.guiUtil;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.image.Image;
import thunderheadeng.io.DataOutputProxy;
import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.scene3d.GeomWriter;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;

public class WriteVis extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new WriteVis(), Intl.intl("Save Imported Geometry file...,-,Write Imported Geometry file"));

	public static final int CURR_VERSION = 1;

	/**
	 * @param file
	 *            File to write the vis data to.
	 * @param data
	 *            MerlinData to write to the file.
	 * @return True on success, false on failure, such as if there is nothing to write or the file or directory can not be written to.
	 */
	public static boolean writeVis(MerlinData data, File file) {
		// The matching endRead sits in the outer finally, so the lock is released on the early
		// return, on success and on failure.
		data.beginRead();
		try {
			Collection<BGImage> images = data.sceneGeom.getDeepMembers(BGImage.class);
			Collection<ImportedGeom> geoms = data.sceneGeom.getDeepMembers(ImportedGeom.class);
			// With nothing to write, no file is created and the caller sees the same false as for
			// an I/O failure.
			if(images.isEmpty() && geoms.isEmpty())
				return false;

			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
				out.writeInt(CURR_VERSION);
				writeBGImages(file, out, images);
				writeGeom(file, out, geoms);
				return true;
			} catch(Exception e) {
				e.printStackTrace();
				// Any exception becomes false, including ones thrown while saving image files, and
				// whatever bytes were already written stay in the file.
				return false;
			} finally {
				if(out != null) {
					try {
						out.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			data.endRead();
		}
	}

	/**
	 * Section layout: the image count, then for each image its NUL-terminated name and 16 floats
	 * of its transform. Failures surface as IOException, so the return value is always true.
	 */
	private static boolean writeBGImages(File origFile, DataOutputStream out, Collection<BGImage> images) throws IOException {
		File parentDir = origFile.getParentFile();

		out.writeInt(images.size());

		for(BGImage bgImg : images) {
			// The image file is saved before its record is written, so the recorded name is the
			// one actually used on disk.
			String imagePath = writeImage(parentDir, bgImg.getName(), bgImg.getImage());
			Matrix4d xform = bgImg.getLWXform();

			writeString(out, imagePath);
			// The matrix is written row by row, with each double narrowed to float.
			for(int row = 0; row < 4; ++row)
				for(int col = 0; col < 4; ++col)
					out.writeFloat((float)xform.getElement(row, col));
		}

		return true;
	}

	/**
	 * Write the given image into the given directory. If an equal image with the same name already exists there, the write is skipped; if a different one exists, an
	 * alternate name is used.
	 * 
	 * @param parentDir
	 *            The directory files are written in.
	 * @return The file name of the image, including the extension. Just the file name only.
	 */
	public static String writeImage(File parentDir, String objName, Image image) {
		// Only the last path component is kept, so images always land directly in parentDir
		// whatever their source folder.
		String filename = new File(image.getFilename()).getName();
		File file = new File(parentDir, filename);

		// If the file doesn't exist, create it, as we can write it with no confusion.
		if(!file.exists()) {
			System.out.printf("Saving image %s...", filename);
			image.save(file.getAbsolutePath(), 1);
			System.out.println("Done");
		} else if(getWriteAlternateImage(image, file)) {
			// If the file does exist, but isn't the same, then create a different file
			String newFilename = String.format("%d-%dx%d.png", objName.hashCode(), image.getWidth(), image.getHeight());
			File newFile = new File(parentDir, newFilename);

			System.out.printf("A file called \"%s\" already exists! Using alternate name \"%s\"%n", filename, newFilename);
			image.save(newFile.getPath(), 1);

			filename = newFilename;
		}

		return filename;
	}

	/**
	 * Returns false only when the existing file loads and pseudoEquals the image. A load failure
	 * counts as a different image, so the alternate file is written.
	 */
	private static boolean getWriteAlternateImage(Image image, File file) {
		String filePath = file.getPath();
		IStreamSrc src = FileSystem.INSTANCE.getStreamSrc(filePath, 3);

		try {
			Image oldImage = Image.load(filePath, src);

			if(image.pseudoEquals(oldImage)) {
				System.out.printf("Image \"%s\" already exists and is equal. Write skipped.%n", file.getName());
				return false;
			}

			return true;

		} catch(IOException e) {
			e.printStackTrace();
			return true;
		}
	}

	private static void writeGeom(File origFile, DataOutputStream out, Collection<ImportedGeom> importedGeom) throws IOException {
		// The map compares materials by identity and keeps insertion order. Ids 0, 1, 2 and so on
		// therefore match the order the loop below writes them, and two equal but distinct
		// material objects get separate ids.
		Map<IMaterial, Integer> matIds = new LinkedIdentityHashMap<IMaterial, Integer>();

		// go through all tracked geom and get all materials
		for(ImportedGeom geom : importedGeom) {
			IGeom igeom = geom.getGeom();
			IPropsSrc props = geom.getDisplayProps();

			int numPrims = igeom.getNumPrims(7);
			for(int i = 0; i < numPrims; ++i) {
				// for each primitive get the material and add it to the map
				IMaterial material = props.get(i).getMaterial();
				// Null materials get no id, and ObjectWriter writes them as -1.
				if(material != null && matIds.get(material) == null)
					matIds.put(material, matIds.size());
			}
		}

		File parentDir = origFile.getParentFile();

		out.writeInt(matIds.size());

		// Each material is written as diffuse colour and texture, then specular colour and
		// texture, then the normal texture.
		for(IMaterial m : matIds.keySet()) {
			IMatAttrs attrs = m.getAttributes();

			Pair<Color, Texture> diff = MatUtil.getChannel(attrs, MatChannel.DIFFUSE);
			writeColor(out, diff.v1);
			writeTexture(parentDir, out, diff.v2);

			Pair<Color, Texture> spec = MatUtil.getChannel(attrs, MatChannel.SPECULAR);
			writeColor(out, spec.v1);
			writeTexture(parentDir, out, spec.v2);

			writeTexture(parentDir, out, attrs.getTexture(MatChannel.NORMAL));
		}

		out.flush();

		ObjectWriter objOut = new ObjectWriter(out, matIds);
		objOut.writeInt(GeomWriter.CURR_VERSION);
		objOut.writeInt(importedGeom.size());

		for(ImportedGeom iGeom : importedGeom) {
			GeomWriter.write(objOut, iGeom.getGeom(), iGeom.getDisplayProps(), iGeom.getUV(), 0.01, 0.1);
		}
	}

	/**
	 * One byte per channel in RGBA order. Components are 0 to 255, so writeByte's low eight bits
	 * carry them whole.
	 */
	private static void writeColor(DataOutput out, Color c) throws IOException {
		out.writeByte(c.getRed());
		out.writeByte(c.getGreen());
		out.writeByte(c.getBlue());
		out.writeByte(c.getAlpha());
	}

	private static void writeTexture(File parentDir, DataOutput out, Texture tex) throws IOException {
		// The flag tells a reader whether texture data follows.
		out.writeBoolean(tex != null);

		if(tex != null) {
			String filename = new File(tex.image.getFilename()).getName();
			// The texture's own file name is passed as objName, so any alternate name is derived
			// from it.
			writeString(out, writeImage(parentDir, filename, tex.image));
			// Mode and wrap are stored as enum ordinals, so reordering either enum changes what
			// existing files mean.
			out.writeInt(tex.mode.ordinal());
			out.writeInt(tex.wrap.ordinal());

			if(tex.wrap.requiresBorderColor) {
				writeColor(out, tex.borderColor);
			}
		}
	}

	private static void writeString(DataOutput out, String str) throws IOException {
		// writeChars writes two bytes per char, and the trailing char 0 marks the end.
		out.writeChars(str);
		out.writeChar(0);
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// The suggested name comes from the data with the "geom" extension, and the last directory
		// is remembered under "LastDir.Open".
		File file = guiUtil.getSaveFile(app, data, "LastDir.Open", data.getNewFilename("geom"), "geom", Intl.intl("Egress Geom Files"));
		if(file == null)
			return;

		if(!writeVis(data, file))
			app.error(Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), file.getAbsolutePath()));
	}

	/**
	 * GeomWriter writes through this ObjectOutput. Primitive writes pass straight to the wrapped
	 * stream, and object writes carry only materials, as their table indices.
	 */
	private static class ObjectWriter extends DataOutputProxy implements ObjectOutput {
		private final Map<IMaterial, Integer> matIds;

		public ObjectWriter(DataOutput out, Map<IMaterial, Integer> matIds) {
			super(out);
			this.matIds = matIds;
		}

		@Override
		public void writeObject(Object obj) throws IOException {
			if(obj == null) {
				// -1 cannot clash with a real id, because ids start at 0.
				writeInt(-1);
			} else {
				// These asserts run only with assertions enabled. Without them, a non-material
				// throws ClassCastException and an unknown material throws NullPointerException
				// when unboxed.
				assert obj instanceof IMaterial;
				IMaterial m = (IMaterial)obj;
				Integer id = matIds.get(m);
				assert id != null;
				writeInt(id);
			}
		}

		@Override
		public void flush() throws IOException {
			// Forwards only when the wrapped output supports flushing, and is otherwise a no-op.
			if(getOutput() instanceof Flushable)
				((Flushable)getOutput()).flush();
		}

		@Override
		public void close() throws IOException {
			if(getOutput() instanceof Closeable)
				((Closeable)getOutput()).close();
		}
	}
}
