/*
 * Static string helpers: parsing yes/true flags, uppercase hex encoding of bytes, and removing
 * ".." segments from a path.
 */
package vti.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class StringUtils
{
	private StringUtils()
	{}


	/**
	 * Only y, yes, t and true, in any case, count as true; every other value is false.
	 */
	public static boolean s2Bool(String bool)
	{
		bool = bool.toLowerCase();
		return bool.equals("y") || bool.equals("yes") || bool.equals("t") || bool.equals("true");
	}


	private static char hexChar(int n)
	{
		// Digits above 9 map to uppercase A to F.
		if (n < 10)
			return (char) ((n) + '0');

		// Hex chars -> A - F

		return (char) (n - 10 + 'A');
	}


	public static String toHex(byte[] bytes)
	{

		StringBuffer res = new StringBuffer();

		for (int i=0; i < bytes.length; ++i) {
			// Negative bytes are brought into 0..255 first, so -1 becomes 255 and prints as "FF".
			int b = bytes[i]; if (b < 0) b += 256;

			int top = b >> 4;
			res.append(hexChar(top));

			int bot = b & 0x0f;
			res.append(hexChar(bot));
		}

		return res.toString();
	}


	/**
	 * Removes .. segments from path
	 * Returns null if path climbs past top
	 */
	public static String canonicalPath(String path)
	{
		ArrayList res = new ArrayList();

		// Separators are returned as tokens, so the result keeps each original slash or backslash.
		StringTokenizer st = new StringTokenizer(path, "\\/", true);

		int i = 0;
		boolean skip = false;

		while (st.hasMoreTokens()) {
			String tok = st.nextToken();

			if (skip) {
				skip = false;
				continue;
			}
			
			// Each ".." drops the preceding name and its separator and skips the separator after
			// it. For "a/b/../c" the list is [a,/,b,/], becomes [a,/], and adding c gives "a/c".
			if (tok.equals("..")) {
				// With fewer than two tokens kept there is no name to drop: "../x" and "/.." both
				// give null.
				if (i < 2)
					return null;
				res.remove(--i);
				res.remove(--i);
				skip = true;
			}
			else {
				res.add(tok);
				++i;
			}
		}

		StringBuffer buf = new StringBuffer();

		for (Iterator iter = res.iterator(); iter.hasNext();)
			buf.append(iter.next());

		return buf.toString();
	}
}
