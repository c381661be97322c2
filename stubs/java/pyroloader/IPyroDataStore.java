/* Stand-in for the vendor's PyroSim loader library (not available): the loaded model. */
package pyroloader;

import java.io.PrintStream;
import java.util.Collection;

public interface IPyroDataStore {
    String getPyroSimRevision();

    void printSummary(PrintStream out);

    Collection<IPyroSurface> getSurfaces();

    Collection<IPyroGeomSrc> getGeomObjs();
}
