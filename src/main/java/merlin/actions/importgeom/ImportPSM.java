/*
 * Imports FDS input files and PyroSim files by picking a loader method from the path's extension.
 * It loads the data through a PyroLoader taken from a bundled library jar and passes the loaded
 * store to PyroImporter. Loader cancellation becomes CancelledException. Other failures are
 * rethrown as IOException, unwrapping a cause that already is one. No wizard card is offered, so
 * the default options are used as built.
 */
package merlin.actions.importgeom;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CancelledException;
import merlin.data.MerlinData;

import pyroloader.IPyroDataStore;
import pyroloader.PyroLoadOptions;
import pyroloader.PyroLoader;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.io.FilenameManager;

/**
 * Import action for PyroSim data files.
 */
public class ImportPSM implements IImporter<ImportOptions> {
	
	@Override
	public String[] getFileFilters() {
		// Pairs of extension and translated description; the extensions match those checked in
		// read.
		return new String[] {
			"data",Intl.intl("FDS4 Input File"),
			"fds", Intl.intl("FDS6 Input File"),
			"psm", Intl.intl("PyroSim File")
		};
	}

	@Override
	public ImportOptions getDefaultOptions(MerlinData md, String extension) {
		return new ImportOptions(md);
	}

	@Override
	public AWizardCard<ImportOptions> getCard(ImportOptions opts) {
		return null;
	}

	@Override
	public Result read(MerlinApp app, String path, ImportOptions opts) throws IOException, CancelledException {
		try {
			String ext = FilenameManager.getExtension(path);
			// The extension comparison ignores case, so a path ending in .FDS goes to importFDS;
			// any other extension gives Result.EMPTY without loading anything.
			if ( ext.equalsIgnoreCase("data") ||
				 ext.equalsIgnoreCase("fds") ) return importFDS(app,path,opts);
			if ( ext.equalsIgnoreCase("psm") ) return importPSM(app,path,opts);
			
			return Result.EMPTY;
		}
		catch (CancelledException ex) {
			// Rethrown before the generic handler so that cancellation is not wrapped as an
			// IOException.
			throw ex;
		}
		catch (Exception ex) {
			if (ex instanceof IOException) throw (IOException)ex;
			if (ex.getCause() instanceof IOException) throw (IOException)ex.getCause();
			throw new IOException(ex);
		}
	}
	
	private static Result importPSM(MerlinApp app, String path, ImportOptions opts) throws Exception,CancelledException {
		System.out.println("importing PSM file: "+path);
		try {
			IPyroDataStore psm = getPyroLoader(app)
					.loadPyroSim(MerlinApp.getApp().getActiveFrame(),path,getPyroLoadOptions());
			Result ir = PyroImporter.importPyroData(app,path,opts,psm);
			return ir;
		}
		catch (CancellationException ex) {
			// The loader's CancellationException is mapped to the shared CancelledException
			// instance, which read passes through unchanged.
			throw CancelledException.INSTANCE;
		}
	}
	
	private static Result importFDS(MerlinApp app, String path, ImportOptions opts) throws Exception,CancelledException {
		System.out.println("importing FDS file: "+path);
		try {
			IPyroDataStore psm = getPyroLoader(app)
					.loadFDS(MerlinApp.getApp().getActiveFrame(),path,getPyroLoadOptions());
			Result ir = PyroImporter.importPyroData(app,path,opts,psm);
			return ir;
		}
		catch (CancellationException ex) {
			throw CancelledException.INSTANCE;
		}
	}
	
	private static PyroLoader getPyroLoader(MerlinApp app) {
		return PyroLoader.get(app.getResourceFile("lib/pyrosim-lite/pyrosim.jar"));
	}
	
	private static PyroLoadOptions getPyroLoadOptions() {
		PyroLoadOptions opt = new PyroLoadOptions();
		{
			MerlinApp app = MerlinApp.getApp();
			opt.setApplicationData(app.getAppName(),app.getInstallDir(),app.getActiveFrame());
			// The loader is asked to cut holes and is told which geometry types PyroGeomConverter
			// supports.
			opt.setCutHoles(true);
			opt.setSupportedGeomTypes(PyroGeomConverter.getSupportedPyroGeomTypes());
		}
		return opt;
	}
}
