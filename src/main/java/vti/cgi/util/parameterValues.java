/*
 * Reads and edits a raw query string kept in qS, not in the inherited Properties table: set, add
 * and remove rewrite the string, and the getters re-split it on '&' and '=' on each call, taking a
 * value as all text after the first '='.
 */
package vti.cgi.util;

public class parameterValues extends java.util.Properties
{
	private String qS;

	public parameterValues(String parameterString)
	{
		qS = parameterString;
	}

	public String getParameterString()
	{
		return qS;
	}

	public String toString()
	{
		return qS;
	}

	public void setParameter(String name, String value)
	{
		if (qS == null)
			qS = "";
		// Prefixing both sides with '&' makes the match start on a whole name, and the index found
		// in the prefixed text is where that name starts in qS: for "a=1&b=2" and b, start is 4.
		int start = ("" + '&' + qS).indexOf("" + '&' + name + '=');
		int end;
		String out;
		if (start < 0)
			{
				// The '&' is left out while qS holds no pair yet, so an empty string becomes just
				// "name=value".
				if (qS.indexOf("=") != -1)
					qS += "&";
				qS += name + "=" + value;
				return ;
			}
		end = qS.indexOf("&", start);
		out = qS.substring(0, start) + name + "=" + value;
		if (end != -1)
			out += qS.substring(end, qS.length());
		qS = out;
	}

	public void addParameter(String name, String value)
	{
		// if there is no parameter string yet, start from the beginning
		if (qS == null) 
			qS = name + "=" + value;
		else
			qS += "&" + name + "=" + value;
	}
	
	public void removeParameter(String name)
	{
		int last = 0, current = 0;
		String startMatch = "&" + name + "=";
		String out = "";
		// Padding with '&' lets every pair match as "&name="; the loop copies the text between
		// matches and skips each matched pair, so removing b from "a=1&b=2&c=3" yields "&a=1&c=3&"
		// before the ends are trimmed.
		qS = "&" + qS + "&";	
		while ((current = qS.indexOf(startMatch, last)) != -1)
			{
				out += qS.substring(last, current);
				last = qS.indexOf("&", current + 1);
			}
		if (last < qS.length())
			out += qS.substring(last, qS.length());
		if (out.length() > 1)
			out = out.substring(1, out.length() - 1);
		else
			out = "";
		qS = out;
	}
	
	public String getParameterValue(String name)
	{
		
		if (name == null)
			return null;
		java.util.StringTokenizer tok = new java.util.StringTokenizer(qS, "&");
		while (tok.hasMoreTokens())
			{
				String s = tok.nextToken();
				java.util.StringTokenizer s2 = new java.util.StringTokenizer(s, "=");
				if (s2.hasMoreTokens() && (s2.nextToken().equals(name)))
					return (s2.hasMoreTokens() ? s2.nextToken("").substring(1) : "" );
			}
		return null;		
	}

	public String[] getParameterValues(String name)
	{
		if (name == null)
			return null;
		java.util.Vector v = new java.util.Vector();
		java.util.StringTokenizer tok = new java.util.StringTokenizer(qS, "&");
		while (tok.hasMoreTokens())
			{
				String tmpString = null, key = "";
				String s = tok.nextToken();
				java.util.StringTokenizer s2 = new java.util.StringTokenizer(s, "=");
				if (s2.hasMoreTokens())
					{
						key = s2.nextToken();
						tmpString = (s2.hasMoreTokens() ? s2.nextToken("").substring(1) : "" );
						if (key.equals(name))
							v.addElement(tmpString);
					}
			}
		String[] returnArray = new String[v.size()];
		v.copyInto(returnArray);
		return returnArray;
	}
}
