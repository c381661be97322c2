package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IRestorable;
import merlin.geom.IMerlinGeomSrc;

public interface IEgressObj
  extends 
    IMerlinObj, 
    INamed, 
    IRestorable,
    ICompElement,
    IMerlinGeomSrc
{
  /**
   * @return An array containing all IEgressObj Class types which we allow connections 
   * with
   */
  public Class<? extends IEgressObj>[] getTopoTypes();
  
  /**
   * @return A collection of the connections we have
   */
  public Collection<? extends IEgressObj> getConnections();
  
  /**
   * If we have fewer than the allowed max connections, return true; 
   */
  public boolean hasOpenSpots(Class<? extends IEgressObj> type);
  
  /**
   * Disconnects this IEgressObj from the one passed to this method
   */
  public void disconnectFrom(IEgressObj obj);
  
  /**
   * Connects this IEgressObj to the one passed to this method, only if we have space
   * for an additional connection.
   * 
   * Ideally this method should be called in pairs, with each object connecting to one another; ie: 
   * object1.connectTo(object2);
   * object2.connectTo(object1);
   */
  public void connectTo(IEgressObj obj);
  
  /**
   * Writes connection topology
   */
  public void writeTopology(ObjectOutputStream os)throws IOException;
  
  /**
   * Reads connection topology
   */
  public void readTopology(ObjectInputStream is)throws IOException,
      ClassNotFoundException;
  
  /**
   * Connection topology has been fully restored; Perform any topology updates here
   */
  public boolean updateTopo();
  
}//end of IEgressObj interface
