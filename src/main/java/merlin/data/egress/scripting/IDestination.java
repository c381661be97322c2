package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/**
 * Something that a route web can end on.
 */
public interface IDestination 
{
	public IUnreachable getUnreachable(IEgressComp compToTest); // returns an error if it cannot be reached
	/**
	 * Wildcard allows any component subtype; callers cannot add elements through it.
	 */
	public Collection<? extends IEgressComp> getExitComponents(); // returns where this destination is connected to
}
