/*
 * Contract for deserialized geometry that converts into a component element, using a shared
 * property pool.
 */
package merlin.legacy.v0013.data.geom;

import merlin.data.ICompElement;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

public interface IGeom {
  ICompElement fromLegacy(HashPool<IPrimProps> propPool);
}
