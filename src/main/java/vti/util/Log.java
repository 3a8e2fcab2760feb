package vti.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Locale;

/**
 * Debugging log for various entitites that might want to
 * send in messages.
 */

public class Log
{
	public static final int UNKNOWN = 0;
	public static final int SERVLET = 1;
	public static final int SQL     = 2;
	public static final int ADMIN	= 3;
	public static final int TICKETS = 4;
	public static final int JSP     = 5;

	// Only messages whose level is lower than or equal to the
	// current log level, and whose id is activated, are written.
	private static PrintWriter log = null;
	private static int level = 0;

	private static final int idArrayLength = 64;

	public static synchronized void print(String s, int l, int id)
	{
		if (log == null || level < l ||
		    (idArray.get(id) == false)
		   )
			return;

		Date d = new Date();
		DateFormat df = null;
		DateFormat tf = null;

		df = DateFormat.getDateInstance(DateFormat.SHORT);
		tf = DateFormat.getTimeInstance(DateFormat.MEDIUM,Locale.UK);

		// print message preceded by an identifying string
		log.println(
			"[" +   Thread.currentThread().getName()
			    + "|" + l
			    + "|" + id
			    + "|" + df.format(d)
			    + "|" + tf.format(d)
		    + "]"
		    + s);
		// [Thread ID | level | id | date | time] message
	} // end static method print


	public static synchronized void setlevel(int l)
	{
		level = l;
	}



	public static synchronized void setfile(Writer w)
	{
	 // Create a new "stream" and enable autoflush with "true"
		log = new PrintWriter(w, true);
	}



	public static synchronized void setfile(OutputStream s)
	{
	 // Create a new "stream" and enable autoflush with "true"
		log = new PrintWriter(s, true);
	}



	public static synchronized void setfile(String filename)
	throws IOException
	{
	 // Construct a FileWriter object with an append value of false so
	 // that any prior contents of a file named filename will be ereased
		log = new PrintWriter(new FileWriter(filename,false),true);
	}


	public static synchronized void addtag(int idvalue)
	{
		if (idvalue < 0 || idvalue >= idArrayLength)
			return;
		idArray.set(idvalue);
	}


	public static synchronized void removetag(int idvalue)
	{
		if (idvalue < 0 || idvalue >= idArrayLength)
			return;
		idArray.clear(idvalue);
	}


	private static BitSet idArray = new BitSet(idArrayLength);
	static
	{
		// set default flags activated on writers
		idArray.set(UNKNOWN);
		idArray.set(ADMIN);
	}
}
