/*
 * Loads a results template's properties, first as UTF-8 text. Unless that read yields V01 or
 * later, the file is read again with the older byte-stream loading.
 */
package merlin.io.inferno;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import thunderheadeng.util.TeciProps;

public class PFRReader
{
	public static TeciProps read(File file) throws IOException
	{
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"))))
		{
			TeciProps props = new TeciProps();
			props.load(reader);

			// A version below V01 falls through to the second read, whose result replaces the
			// UTF-8 one.
			if (getVersion(props).compareTo(PFRFile.Version.V01) >= 0)
				return props;
		}

		//Try old encoding
		try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file)))
		{
			TeciProps props = new TeciProps();
			props.load(bis);

			return props;
		}
	}

	public static PFRFile.Version getVersion(TeciProps props)
	{
		// A negative or out-of-range number maps to V00 rather than failing.
		int ver = props.getInt(PFRFile.VERSION);
		if (ver >= 0 && ver < PFRFile.Version.values().length)
			return PFRFile.Version.values()[ver];
		else
			return PFRFile.Version.V00;
	}
}
