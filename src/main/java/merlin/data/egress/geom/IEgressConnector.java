/*
 * Contract for connectors between occupiable components, such as passages and exits. A connector
 * lists the components it links, tells whether it is an exit, and gives its width and flow rate.
 * For each linked component it gives extra room geometry and shared edges.
 */
package merlin.data.egress.geom;

import java.util.Collection;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.units.UnitDouble;

public interface IEgressConnector extends IEgressComp
{
	/**
	 * Property keys are plain strings made by the static helpers below; TRAVEL_DIR's string reads
	 * ONEWAY_DIR, so code matching on the text must use that.
	 */
	public static final Object FLOWRATE = begin$FLOWRATE(), TRAVEL_DIR = begin$TRAVEL_DIR(), STATE = begin$STATE();
	
	
	public abstract IEgressOccupiable[] getConnectedComps();
	public abstract boolean isExit();
	public abstract UnitDouble getUDWidth();
	/**
	 * Extra room geometry is looked up per linked component, as are the shared edges below.
	 */
	public abstract EgressRoom getExtraGeom(IEgressOccupiable comp);
	
	/*************** PROPERTIES ****************/
	
	public abstract IEgressFlowrate getFlowrate();
	public abstract void setFlowrate(IEgressFlowrate flowrate);
	
	/*************** DISPLAY OBJ IMPLEMENTATION **************/

	public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable comp);

	static Object begin$FLOWRATE() { return "IEgressConnector.FLOWRATE"; }
	static Object begin$TRAVEL_DIR() { return "IEgressConnector.ONEWAY_DIR"; }
	static Object begin$STATE() { return "IEgressConnector.STATE"; }
    

    

}
