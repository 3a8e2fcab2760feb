package vti.cgi.util;

/**
 * Undoes java.net.URLEncoder.encode: '+' becomes a space and %XX the byte it names.
 */
public class URLDecoder
{
	public static String decode(String s)
	{
		return s == null ? null : java.net.URLDecoder.decode(s);
	}
}
