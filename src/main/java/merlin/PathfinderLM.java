/*
 * Provides one shared license manager for the application, created on first request.
 */
package merlin;

import java.util.Collections;

import thunderheadeng.license3.LicenseManager;

public class PathfinderLM extends LicenseManager {

  private static PathfinderLM d_instance = null;

  public PathfinderLM()
  {
      super("Pathfinder", "<>", "2014.08", Collections.emptySet());
  }

  /**
   * Synchronized so that concurrent first calls cannot each construct a separate instance.
   */
  public synchronized static PathfinderLM getInstance() {
    if(d_instance == null) {
    	d_instance = new PathfinderLM();
    }
    return d_instance;
  }

  
}
