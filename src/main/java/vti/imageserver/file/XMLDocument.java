/*
 * Reads document properties from an XML doc.scn with a SAX parser and keeps parsed documents in a
 * shared LruMap. getXMLDocument parses again when a cached entry is older than 60 seconds or the
 * file's modification time has changed. Handler stores the doc element's attributes under
 * lowercased names, and the text of other elements under the element's lowercased name.
 */
package vti.imageserver.file;

import java.io.File;
import java.io.IOException;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

import vti.util.LruMap;

/**
 * Get document properties from an XML doc.scn file.
 */
public class XMLDocument extends Document {

	private static LruMap cache = new LruMap(200);

	private long timeStamp = System.currentTimeMillis();
	/**
	 * In seconds; getXMLDocument multiplies it by 1000 to compare with timeStamp.
	 */
	private static final int CACHETIME = 60;

	private File path;
	private long fileTime;

	public XMLDocument(File dir) throws IOException, SAXException {
		// Only docDir is set, so the superclass constructor that reads a doc.scan file is not run.
		docDir = dir;
		path = new File(docDir, "doc.scn");
		// Recorded before parsing, so fileModified compares against the version that was parsed.
		fileTime = path.lastModified();
		Parser p = new com.sun.xml.parser.Parser();
		p.setDocumentHandler(new Handler(this));
		p.parse("file:"+path.toString());
	}

	public static synchronized XMLDocument getXMLDocument(java.io.File pathName)
			throws IOException, SAXException {
		XMLDocument doc = (XMLDocument)cache.get(pathName);
		if (doc != null
				&& (doc.timeStamp + CACHETIME*1000 < System.currentTimeMillis()
				|| doc.fileModified())) {
			cache.remove(doc);
			doc = null;
		}
		if (doc == null) {
			doc = new XMLDocument(pathName);
			cache.put(pathName, doc);
		}
		return doc;
	}

	public boolean fileModified() {
		return path.lastModified() != fileTime;
	}

	static class Handler extends HandlerBase {

		Document doc;
		String element;
		StringBuffer buf;

		Handler(Document d) {
			doc = d;
		}

		public void startElement(String e, AttributeList atts) throws SAXException {
			if (e.equals("doc")) {
				int size = atts.getLength();
				for (int i = 0; i < size; i++) {
					doc.put(atts.getName(i).toLowerCase(), atts.getValue(i));
				}
				buf = null;
			} else {
				buf = new StringBuffer();
			}
			element = e.toLowerCase();
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			if (buf != null)
				buf.append(ch, start, length);
		}

		public void endElement(String e) throws SAXException {
			// Only the innermost element's text is stored: an inner end tag clears buf, so the
			// enclosing element's end tag puts nothing. A repeated element name replaces the
			// earlier value.
			if (buf != null)
				doc.put(element, buf.toString());
			buf = null;
		}
	}
}
