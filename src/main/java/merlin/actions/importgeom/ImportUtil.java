package merlin.actions.importgeom;

import java.util.Collection;

import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.material.Material;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.geom.PropsUtil;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class ImportUtil {
	
	/**
	 * Test all geometries under given object and pull the referenced materials from them
	 * into the target collection.
	 */
	public static void getUsedMaterials(Collection<? extends IMerlinObj> coll, Collection<Material> target) {
		LinkedIdentityHashSet<Material> paint = new LinkedIdentityHashSet<Material>();
		for (ImportedGeom ig : MerlinUtil.flatten(coll, ImportedGeom.class)) {
			PropsUtil.getReferencedMaterials(ig.getGeom(),ig.getDisplayProps(),paint);
		}
		target.addAll(theUtil.filter(paint,Material.class));
	}
}
