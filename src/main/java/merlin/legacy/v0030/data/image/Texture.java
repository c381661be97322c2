/*
 * Reads an image with its width and height by hand, then resolves into a Material named after the
 * image's file. The Material uses white MatAttrs with the image as a repeated texture.
 */
package merlin.legacy.v0030.data.image;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.material.Material;

import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.units.UnitDouble;

public class Texture implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Image d_image;
	protected UnitDouble d_width;
	protected UnitDouble d_height;

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// skip the stream version
		in.readInt();
		d_image = (Image) in.readObject();
		d_width = (UnitDouble) in.readObject();
		d_height = (UnitDouble) in.readObject();
	}

	private Object readResolve() throws ObjectStreamException {
		return new Material(d_image.getFilename(), new MatAttrs(Color.WHITE,
			thunderheadeng.scene3d.geom.Texture.repeated(d_image), 1), d_width, d_height);
	}
}
