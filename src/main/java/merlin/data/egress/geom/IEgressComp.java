/*
 * Contract for egress geometry components, joining the egress object and inferno component
 * contracts. It holds display color and opacity, hands out the connectors tied to a component, and
 * reports conflicts with other components, each tagged by kind.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Collection;

import merlin.data.egress.IEgressObj;
import merlin.io.inferno.IInfernoComp;

import thunderheadeng.util.Pair;

public interface IEgressComp extends IEgressObj, IInfernoComp
{
	public static enum ConflictType { EDGE, NON_MANIFOLD };
	
	/**
	 * Model ids: 0 marks non-boundary geometry and 1 boundary geometry; custom ids start at 100.
	 */
	public static final int
		MODELID_NON_BOUNDARY = 0,
		MODELID_BOUNDARY = 1,
		MODELID_CUSTOM_BEGIN = 100;

	
	/************* COMPONENT IMPLEMENTATION **************/
	
	public Color getColor();
	public void setColor(Color color);
	
	public float getOpacity();
	public void setOpacity(float opacity);
	
	/**
	 * Adds connectors to the caller's collection instead of returning one, so any supertype
	 * collection can gather them.
	 */
	public void getConnectors(Collection<? super IEgressConnector> dest);
	
	public Collection<Pair<IEgressComp, ConflictType>> getConflicts();

}
