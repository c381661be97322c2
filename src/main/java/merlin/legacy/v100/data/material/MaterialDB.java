/*
 * Reads a leading int and then a collection of Materials from the stream. It returns a new
 * merlin.data.material.MaterialDB named by Intl.intl("Materials") that holds each Material in
 * iteration order.
 */
package merlin.legacy.v100.data.material;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.material.Material;

public class MaterialDB extends AMerlinObj {
	public static merlin.data.material.MaterialDB readObject(ObjectInputStream in) throws IOException,
		ClassNotFoundException {

		// skip the stream version
		in.readInt();

		Collection<Material> src = (Collection<Material>) in.readObject();

		merlin.data.material.MaterialDB dst = new merlin.data.material.MaterialDB(Intl.intl("Materials"));
		for (Material m : src)
			dst.add(m);

		return dst;
	}
}
