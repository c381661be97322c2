/*
 * Defines the numbered revisions of the model file format and reads and writes whole models
 * through MerlinOOS and MerlinOIS streams over buffered file streams. Version constants are
 * ordered by num, which all comparisons and lookups use, and the last declared constant is the
 * current one. openModel rejects unreadable revisions, asks before reading a newer file, and
 * records a topology-reset flag that callers read afterwards through isTopologyResetNeeded.
 */
package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.WarningReport;

public class MerlinIO
{
	public static final int FS_OPTIONS = 3;

	public static final int TECI_VERSION = 13;

	public static enum Version
	{
		/**
		 * Gets an explicit number; constants without one take num from the trailing digits of
		 * their name, so VER_0012 gets 12 and VER_0100 gets 100.
		 */
		VER_ALPHA       (0),
		VER_0001,
		VER_0002,
		VER_0003,
		VER_0004,
		VER_0005,
		VER_0006,
		VER_0007,
		VER_0008,
		VER_0009		("2009.1.0408"),
		VER_0010,
		VER_0011,
		VER_0012		("2009.2.1018"),
		VER_0013		("Internal"),
		VER_0014		("Internal"),
		VER_0015,
		VER_0016		("up to 2011.0.0214 (Beta)"),
		VER_0017,
		VER_0018		("up through 2011.0.0419 (Beta)"),
		VER_0019,
		VER_0020,
		VER_0021,
		VER_0022,
		VER_0023,
		VER_0024,
		VER_0025,
		VER_0026		("2012.1.0802"),
		VER_0027,
		VER_0028,
		VER_0029,
		VER_0030		("2013.1.0730"),
		VER_0031,
		VER_0032		("2013.1.1011"),
		VER_0033,

		/**
		 * Numbering jumps from 33 to 100 here, so these rank later than VER_0033.
		 */
		VER_0100,
		VER_0101,
		VER_0102;


		/**
		 * Relies on declaration order, so a new constant must be appended last to become current.
		 */
		public static Version curr()
		{
			return values()[values().length - 1];
		}


		public final String version;

		public final int num;


		Version() throws InvalidParameterException
		{
			this(null, null);
		}

		Version(Integer num)
		{
			this(null, num);
		}

		Version(String version) throws InvalidParameterException
		{
			this(version, null);
		}

		Version(String version, Integer num)
		{
			this.version = version;
			// An explicit num wins; otherwise a name without trailing digits makes parseNum throw
			// while the enum initializes.
			this.num = num != null ? num : parseNum(name());
		}


		/**Parses the trailing digits of the given name as the version number */
		private static int parseNum(String name) throws InvalidParameterException
		{
			// Walks back to the first non-digit, then steps forward one; for "VER_0009" i stops at
			// '_' (index 3) and becomes 4, giving "0009", which is 9.
			int i = name.length() - 1;
			for ( ; i >= 0; i--)
			{
				if ( !Character.isDigit(name.charAt(i)))
				{
					i++; break;
				}
			}

			// i below zero means the name was all digits; i equal to the length means it ends in a
			// non-digit.
			if (i < 0 || i >= name.length())
				throw new InvalidParameterException();
			else
				return Integer.parseInt(name.substring(i));
		}


		public boolean isPrior(Version ver)
		{
			if (num < ver.num)
				return true;
			else
				return false;
		}

		public boolean isPrior(int cycle)
		{
			if (num < cycle)
				return true;
			else
				return false;
		}

		public boolean isVersion(Version ver)
		{
			if (num == ver.num)
				return true;
			else
				return false;
		}

		public boolean isVersion(int cycle)
		{
			if (num == cycle)
				return true;
			else
				return false;
		}

		public boolean isLater(Version ver)
		{
			if (num > ver.num)
				return true;
			else
				return false;
		}

		public boolean isLater(int cycle)
		{
			if (num > cycle)
				return true;
			else
				return false;
		}

		/**
		 * Returns the first constant with that num, or null.
		 */
		public static Version getVersion(int num)
		{
			for (Version ver : Version.values())
			{
				if (ver.num == num)
					return ver;
			}

			return null;
		}
	}


	public static class OpenResult
	{
		public final MerlinData data;
		public final WarningReport<? extends IWarning> warnings;


		public OpenResult(MerlinData data, WarningReport<? extends IWarning> warnings)
		{
			this.data = data;
			this.warnings = warnings;
		}
	}


	public static class BadVersionException extends Exception
	{
		public final boolean tooNew;


		public BadVersionException(String msg, boolean tooNew)
		{
			super(msg);

			this.tooNew = tooNew;
		}
	}


	/**
	 * Keeps its value from the previous open unless a new model is read successfully.
	 */
	private boolean d_topologyResetNeeded = false;


	public boolean isTopologyResetNeeded()
	{
		return d_topologyResetNeeded;
	}


	public void writeModel(String filename, MerlinData data) throws IOException
	{
		MerlinOOS oos = null;
		try
		{
			FileOutputStream fos = new FileOutputStream(filename);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			oos = new MerlinOOS(bos);

			oos.writeModel(data);
			// Nulling oos after closing keeps finally from closing twice; on an exception finally
			// closes and only prints its own failure, so the first exception still propagates.
			oos.close();
			oos = null;
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (oos != null) oos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}


	public OpenResult openModel(Component parent, String filename) throws IOException, CancelledException, BadVersionException
	{
		MerlinOIS ois = null;
		try
		{
			FileInputStream fis = new FileInputStream(filename);
			BufferedInputStream bis = new BufferedInputStream(fis);
			ois = new MerlinOIS(bis);

			// The too-old check runs first and reports tooNew as false.
			if ( !ois.canOpenVersion() )
				throw new BadVersionException(String.format(Intl.intl("The file was made with an old version of %s."), "Pathfinder"), false);

			// Any answer but Yes, including closing the dialog, cancels the open.
			if (ois.isNewer() && JOptionPane.showConfirmDialog(parent, String.format(Intl.intl("This file was created with %s, which is newer\nthan this version.  Would you like to try to open it anyway?\nNOTE: Some newer features may be lost if the file is resaved."), "Pathfinder " + ois.getRevision()), String.format(Intl.intl("Newer %s File"), "Pathfinder"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				throw CancelledException.INSTANCE;

			MerlinData data = ois.readModel();

			d_topologyResetNeeded = ois.isTopologyResetNeeded();

			return new OpenResult(data, ois.getWarnings());
		} catch (Throwable e)
		{
			if (e instanceof BadVersionException)
				throw (BadVersionException) e;
			if (e instanceof CancelledException)
				throw (CancelledException) e;
			// Once the stream is open and the file is newer, any other failure is reported as a
			// version problem with tooNew true.
			if (ois != null && ois.isNewer())
				throw new BadVersionException(String.format(Intl.intl("The file was made with a newer version of %s."), "Pathfinder"), true);
			if (e instanceof IOException)
				throw (IOException) e;
			// Wraps non-IO throwables so callers see only the declared exceptions.
			throw new IOException(e);

		} finally
		{
			try
			{
				if (ois != null)
					ois.close();
			}catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
}
