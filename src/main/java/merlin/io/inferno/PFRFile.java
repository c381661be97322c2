/*
 * Defines the version enum and property keys of a results template file. VERSION defaults to V00,
 * so a file without that key is read as the oldest format.
 */
package merlin.io.inferno;

import thunderheadeng.util.TeciProps;

public class PFRFile
{
	public enum Version
	{
		V00,
		V01;

		public static Version curr()
		{
			// Returns the last constant, so a newly appended version becomes current.
			return values()[values().length-1];
		}
	}


	public static final TeciProps.Prop<Integer> VERSION = new TeciProps.Prop<>("Version", Version.V00.ordinal());
	public static final TeciProps.Prop<String> OCC_ANIM_PROP = new TeciProps.Prop<>("AnimFile", "");
	public static final TeciProps.Prop<String> GEOM_ANIM_PROP = new TeciProps.Prop<>("GeomAnimFile", "");
	public static final TeciProps.Prop<String> MESH_PROP = new TeciProps.Prop<>("MeshFile", "");
	public static final TeciProps.Prop<String> IMPORT_GEOM_PROP = new TeciProps.Prop<>("ImportedGeomFile", "");
}
