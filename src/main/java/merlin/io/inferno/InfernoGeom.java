/*
 * Immutable record that ties a geometry to its type and its source component; toString adds the
 * source's name only when the source is INamed.
 */
package merlin.io.inferno;

import merlin.data.INamed;

import thunderheadeng.geometry.objs.IGeom;

public class InfernoGeom
{
	public final IInfernoComp source;
	public final IGeom geom;
	public final InfernoType type;

	public InfernoGeom(IInfernoComp source, InfernoType type, IGeom geom)
	{
		super();
		this.source = source;
		this.geom = geom;
		this.type = type;
	}

	@Override
	public String toString()
	{
		return type.toString() +": "+ (source instanceof INamed ? ((INamed)source).getName() : "");
	}
}
