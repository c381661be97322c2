/*
 * Carries the settings for one geometry import: the model data, the source file, and a new-model
 * flag that decides which materials are visible. The material cache is built lazily on the first
 * getMaterialCache call. setNewModel or reset drops it, so the next call rebuilds it from the
 * current material tree.
 */
package merlin.actions.importgeom;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Filters;

public class ImportOptions {
	
	public final MerlinData md;
	public File file;
	
	private boolean d_newModel;
	
	private MaterialCache d_matCache;
	
	public ImportOptions(MerlinData md) {
		this.md = md;
		
		d_newModel = true;
	}
	
	public synchronized MaterialCache getMaterialCache() {
		if (d_matCache==null) {
			Predicate<Material> accept = d_newModel ?
					(m) -> md.materials.isPermanent(m) : Filters.acceptAll();
			Collection<Material> mats = MerlinUtil.flatten(md.materials.getChildren(),Material.class,accept);
			d_matCache = new MaterialCache(mats);
		}
		return d_matCache;
	}
	
	public void setNewModel(boolean newModel) {
		// Returning early when the flag is unchanged keeps an already built cache.
		if (newModel==d_newModel) return;
		d_newModel = newModel;
		
		// invalidate material cache
		synchronized(this) { d_matCache = null; }
	}
	public boolean getNewModel() { return d_newModel; }
	
	public void reset(File file) throws IOException {
		this.file = file;
		d_matCache = null;
	}
	
	public void cleanup() {
		file = null;
	}
}
