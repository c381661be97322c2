/*
 * Deduplicates materials by pseudo-equality: add returns an equal material already known, from the
 * initial collection or an earlier add, or registers the new one, and getAddedMaterials lists only
 * newly registered materials in add order.
 */
package merlin.data.material;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaterialCache {
	private Map<HashMaterial, Material>	d_matMap	= new HashMap<HashMaterial, Material>();
	private final List<Material>		d_oldMats;
	private final List<Material>		d_newMats;

	public MaterialCache(Collection<? extends Material> mats) {
		d_oldMats = new ArrayList<Material>(mats);
		d_newMats = new ArrayList<Material>();
		d_matMap = null;
	}

	public Material add(Material mat) {
		// The map is built on the first add, from the initial materials.
		if (d_matMap == null) {
			d_matMap = new HashMap<HashMaterial, Material>();
			for (Material oldMat : d_oldMats)
				d_matMap.put(new HashMaterial(oldMat), oldMat);
		}
		HashMaterial key = new HashMaterial(mat);
		Material oldMat = d_matMap.get(key);
		if (oldMat == null) {
			d_matMap.put(key, (oldMat = mat));
			d_newMats.add(mat);
		}
		return oldMat;
	}

	public List<Material> getAddedMaterials() {
		return d_newMats;
	}

}
