/*
 * Writes the mesh input file and the visualization file for a geometry file, then a UTF-8 results
 * template. The template's key=value lines hold the current version and the paths of the
 * animation, mesh and imported-geometry files, each relative to the template.
 */
package merlin.io.inferno;

import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.actions.WriteVis;
import merlin.data.MerlinData;
import merlin.io.IOUtil;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.TeciProps;

public class PFRWriter
{
	public static void createResultsFiles(MerlinData data, File geomFile, String outFnBase, InfernoUtil.KBInfo kbInfo, Param param) throws IOException
	{
		File visFn = InfernoUtil.getVisFn(geomFile, outFnBase);
		File inputFn = InfernoUtil.getInputFn(geomFile, outFnBase);

		WriteMesh.writeInputFile(data, inputFn.getAbsolutePath(), kbInfo, param);
		// If the visualization write fails, visFn becomes null, so getPath returns null and set
		// leaves out the imported-geometry entry.
		if ( !WriteVis.writeVis(data, visFn))
			visFn = null;

		//********RESULTS TEMPLATE FILE*******
		File props = new File(param.out_results);
		// These output locations come from param, not from outFnBase.
		File occAnim = new File(param.out_occ_time_history);
		File geomAnim = new File(param.out_geom_time_history);

		// LinkedHashMap keeps the lines in insertion order, with the version first.
		Map<String, String> propMap = new LinkedHashMap<>();
		set(propMap, PFRFile.VERSION, PFRFile.Version.curr().ordinal());
		set(propMap, PFRFile.OCC_ANIM_PROP, getPath(props, occAnim));
		set(propMap, PFRFile.GEOM_ANIM_PROP, getPath(props, geomAnim));
		set(propMap, PFRFile.MESH_PROP, getPath(props, inputFn));
		set(propMap, PFRFile.IMPORT_GEOM_PROP, getPath(props, visFn));

		try (PrintWriter writer = IOUtil.newPrintWriterUTF8(props))
		{
			for (Map.Entry<String, String> entry : propMap.entrySet())
				writer.printf("%s=%s\n", entry.getKey(), entry.getValue());
		}
	}

	private static <T> void set(Map<String, String> props, TeciProps.Prop<T> key, T value)
	{
		// A null value is skipped, so that key is left out of the file.
		if (value != null)
			props.put(key.key.toString(), value.toString());
	}

	private static String getPath(File props, File file)
	{
		if (file == null)
			return null;
		return FilenameManager.getRelativeFilename(props, file, true, true);
	}
}
