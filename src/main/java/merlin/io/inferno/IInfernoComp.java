/*
 * Implementers append their geometry, scaled by the given factor, to the caller's list.
 */
package merlin.io.inferno;

import java.util.List;

public interface IInfernoComp
{
	public void getInfernoGeom(List<InfernoGeom> result, double inCompScale);
}
