/*
 * Stores query-string pairs as Properties: fromString splits on '&' then '=' and puts each pair,
 * and toString joins all property names, defaults included, back into '&'-separated name=value
 * text, with no decoding or escaping.
 */
package vti.cgi.util;

public class Query extends java.util.Properties
{

	public Query()
	{
	}

	public Query(java.util.Properties defaultProperty)
	{
		super(defaultProperty);
	}

	public Query(String qs)
	{
		fromString(qs);
	}

	public Query(java.util.Properties defaultProperty, String qs)
	{
		super(defaultProperty);
		fromString(qs);
	}

	public String toString() 
	{
		StringBuffer buffer = new StringBuffer(1024);
		java.util.Enumeration e = propertyNames();
		while (e.hasMoreElements()) 
			{
				String name = (String)e.nextElement();
				String value = getProperty(name);
				buffer.append(name);
				buffer.append('=');
				if (value.length() > 0)
					buffer.append(value);
				if (e.hasMoreElements())
					buffer.append('&');
			}
		return buffer.toString();
	}

	public void fromString(String qs)
	{
		String  name;
		String  value;
		java.util.StringTokenizer propertyTokens;
		java.util.StringTokenizer queryTokens;

		if (qs == null)
			return;

		queryTokens = new java.util.StringTokenizer(qs, "&");
		while (queryTokens.hasMoreTokens()) 
			{	
				value = "";
				propertyTokens = new java.util.StringTokenizer(queryTokens.nextToken(), "=");
				if (propertyTokens.hasMoreTokens()) 
					{
						name = propertyTokens.nextToken();
						if (propertyTokens.hasMoreTokens()) 
							value = propertyTokens.nextToken("").substring(1);
						put(name, value);
					}
			}
	}

}
