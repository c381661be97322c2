package merlin.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

public class IOUtil
{
	/**Creates a UTF-8 PrintWriter for the given file
	 * @param fileName the Path for the file to be used as a string
	 * @return The UTF-8 PrintWriter to be written to
	 * @throws IOException Pass through of IOExceptions */
	public static PrintWriter newPrintWriterUTF8(String fileName) throws IOException
	{
		return newPrintWriter(fileName, Charset.forName("UTF-8"));
	}

	/**Creates a UTF-8 PrintWriter for the given file
	 * @param file the File to be used
	 * @return The UTF-8 PrintWriter to be written to
	 * @throws IOException Pass through of IOExceptions */
	public static PrintWriter newPrintWriterUTF8(File file) throws IOException
	{
		return newPrintWriter(file, Charset.forName("UTF-8"));
	}

	/**Creates a PrintWriter for the given file with the given character set
	 * @param fileName the Path for the file to be used as a string
	 * @return The PrintWriter to be written to
	 * @throws IOException Pass through of IOExceptions */
	public static PrintWriter newPrintWriter(String fileName, Charset charset) throws IOException
	{
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), charset));
	}

	/**Creates a PrintWriter for the given file with the given character set
	 * @param file the File to be used
	 * @return The PrintWriter to be written to
	 * @throws IOException Pass through of IOExceptions */
	public static PrintWriter newPrintWriter(File file, Charset charset) throws IOException
	{
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
	}
}
