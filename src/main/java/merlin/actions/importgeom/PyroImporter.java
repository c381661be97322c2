package merlin.actions.importgeom;

import java.io.File;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import pyroloader.IPyroDataStore;

public class PyroImporter {
	/** Import a Pyro data store as a geometry composite object.
	 * @param path The input path associated with the data store.
	 * @param options The import options object.
	 * @param data The Pyro data store. */
	public static IImporter.Result importPyroData(
			MerlinApp app,
			String path,
			ImportOptions options,
			IPyroDataStore data)
	{
		System.out.println("PyroSim Revision: " + data.getPyroSimRevision());
		data.printSummary(System.out);
		PyroGeomConverter converter = new PyroGeomConverter(options, data);
		
		GeomComposite<ICompElement> rv = new GeomComposite<>(new File(path).getName());
		// grids
		{
			List<ICompElement> grids = converter.convertGrids();
		    if(!grids.isEmpty()){
		    	GeomComposite<ICompElement> gridsComp = new GeomComposite<>(Intl.intl("Grids"));
		    	gridsComp.addAll(grids);
		    	rv.add(gridsComp);
		    }
		}
		// objects
	    rv.add(converter.convertObjects(Intl.intl("Model")));
	    System.out.println("success!!!");
		return new IImporter.Result(rv);
	}
}
