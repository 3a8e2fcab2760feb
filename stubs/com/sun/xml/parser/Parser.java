/*
 * Stand-in for Sun's old SAX 1 XML parser (com.sun.xml.parser.Parser), which no registry serves.
 * It hands the SAX 1 calls on to the JDK's own SAX 2 parser through XMLReaderAdapter.
 */
package com.sun.xml.parser;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

public class Parser extends XMLReaderAdapter
{
	public Parser() throws SAXException
	{
		super();
	}
}
