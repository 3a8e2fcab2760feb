package vti.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for the copying of whole files
 */

public class CopyFile
{

	/* size of the block used to move the data */
	private static final int bufSize = 16*1024;


	private CopyFile()
	{}


	/**
	 * Copies an InputStream into an OutputStream using a buffer.
	 * Does not close either stream.
	 */
	public static long copy(InputStream in, OutputStream out)
	throws IOException
	{
		long result = 0;

		byte buf[] = new byte[bufSize];

		int n;

		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			result += n;
		}

		out.flush();

		return result;
	}


	/**
	 * Copies an InputStream into two OutputStreams at once.
	 */
	public static long copy(InputStream in, OutputStream out1, OutputStream out2)
	throws IOException
	{
		long result = 0;

		byte buf[] = new byte[bufSize];

		int n;

		while ((n = in.read(buf)) > 0) {
			out1.write(buf, 0, n);
			out2.write(buf, 0, n);
			result += n;
		}

		out1.flush();
		out2.flush();

		return result;
	}


	/**
	 * Copy a file
	 */
	public static long copy(String src, String dest)
	throws FileNotFoundException, IOException
	{
		FileInputStream  in;
		FileOutputStream out = null;

		in  = new FileInputStream(src);
		try {
			out = new FileOutputStream(dest);

			return copy(in, out);
		} finally {
			in.close();
			if (out != null) out.close();
		}
	}



	/**
	 * Copy a File
	 */
	public static long copy(File src, File dest)
	throws FileNotFoundException, IOException
	{
		return copy(src.toString(), dest.toString());
	}


	/**
	 * Copy a file to an OutputStream
	 */
	public static long copy(String src, OutputStream out)
	throws FileNotFoundException, IOException
	{
		long result;
		FileInputStream src_s = new FileInputStream(src);
		try {
			result = copy(src_s, out);
		} finally {
			src_s.close();
		}
		return result;
	}


	/**
	 * Copy a File to an OutputStream
	 */
	public static long copy(File src, OutputStream out)
	throws FileNotFoundException, IOException
	{
		return copy(src.toString(), out);
	}
}
