/*
 * Writes small document folders into a temporary directory and checks what Document and
 * XMLDocument read from them. Properties come from a plain doc.scan or an XML doc.scn, and page
 * counts and scan names come from the image files found. XMLDocument is fetched through the static
 * getXMLDocument, which the last test calls twice on one folder to see that a changed file is read
 * again.
 */
package vti.imageserver.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vti.Scans;

/**
 * Document, read from a plain doc.scan, and XMLDocument, read from an XML doc.scn.
 */
public class DocumentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsLowercasedKeysAndRoundTrips() throws Exception
	{
		File dir = tmp.getRoot();
		// Each line is a key followed by the rest of the line; the key's case varies here to show
		// that it is lowercased.
		Scans.write(new File(dir, "doc.scan"), "Title   Annual  report\nZOOM 2\nflag\n");
		Document doc = new Document(dir);
		// Only the separator after the key is dropped; the two spaces inside the value are kept.
		assertEquals("Annual  report", doc.getProperty("title"));
		assertEquals("2", doc.getProperty("zoom"));
		// A key with no value reads as the empty string.
		assertEquals("", doc.getProperty("flag"));
		doc.put("brightness", "3.0");
		doc.save();
		// save writes the added property, and reading the folder again gives an equal Document.
		assertEquals(doc, new Document(dir));
	}

	@Test
	public void loneMultiImageFileMakesAMultiFileDocument() throws Exception
	{
		File dir = tmp.getRoot();
		Scans.tiff(new File(dir, "scan.tif"), 3, 8, 8);
		Document doc = new Document(dir);
		// With one image file and no doc.scan, pages are counted inside that file: three.
		assertEquals(3, doc.numPages());
		assertTrue(doc.isMultiFile());
		// In a multi-file document every page number names the same file.
		assertEquals("scan.tif", doc.scanName(3));

		Scans.tiff(new File(dir, "Z.tif"), 1, 8, 8);
		Scans.write(new File(dir, "notes.txt"), "");
		doc = new Document(dir);
		// With two image files, each file is one page whatever its own page count, and notes.txt
		// is not counted.
		assertEquals(2, doc.numPages());
		assertFalse(doc.isMultiFile());
		// Names are sorted without regard to case.
		assertEquals("scan.tif", doc.scanName(1));
		// A case-sensitive sort would put Z before s; ignoring case puts scan.tif first.
		assertEquals("Z.tif", doc.scanName(2));
	}

	@Test
	public void xmlAttributesAndElementsBecomeProperties() throws Exception
	{
		File dir = tmp.getRoot();
		// Zoom is an attribute and Title an element, and both names come out lowercased.
		Scans.write(new File(dir, "doc.scn"), "<doc Zoom=\"2\"><Title>Annual report</Title>"
			+ "<images>pages</images></doc>");
		Scans.tiff(new File(dir, "pages/p1.tif"), 1, 8, 8);
		XMLDocument doc = XMLDocument.getXMLDocument(dir);
		assertEquals("2", doc.getProperty("zoom"));
		assertEquals("Annual report", doc.getProperty("title"));
		// The images element names the pages folder, so pages are counted there rather than beside
		// doc.scn.
		assertEquals(1, doc.numPages());
		assertEquals(new File(dir, "pages"), doc.directory());
	}

	@Test
	public void changedXmlFileIsReadAgain() throws Exception
	{
		File dir = tmp.getRoot();
		File scn = Scans.doc(dir, "First");
		assertEquals("First", XMLDocument.getXMLDocument(dir).getProperty("title"));
		Scans.doc(dir, "Second");
		// Moving the modification time five seconds on makes the rewrite visible even where the
		// file system keeps only whole seconds.
		scn.setLastModified(scn.lastModified() + 5000);
		assertEquals("Second", XMLDocument.getXMLDocument(dir).getProperty("title"));
	}
}
