/*
 * Runs the CGI Doc main against a temporary document folder that holds a titled doc.scn, a
 * three-page 1800x2200 scan and a link map for the second page, then checks the HTML it prints.
 * page puts the request into system properties and swaps System.out for a buffer, so calls must
 * stay on one thread and the stream must be restored. line picks single lines out of the result so
 * that link targets can be checked one button at a time.
 */
package vti.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vti.Scans;

/**
 * The CGI harness, started as its main is: the request in system properties, the page on
 * standard output.
 */
public class DocTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File docs;

	@Before
	public void makeDocument() throws Exception
	{
		docs = tmp.newFolder("docs");
		Scans.doc(docs, "Scan");
		Scans.tiff(new File(docs, "scan.tif"), 3, 1800, 2200);
		// The map file of the second page, which is read when pg=2 is shown.
		Scans.write(new File(docs, "map/scan.2.txt"), "rect \"pg3.html\" 100,200 400,600\n");
	}

	String page(File doc, String query) throws Exception
	{
		// PATH_INFO is built from the parent folder name and the file name, so docs/doc.scn is
		// requested as /docs/doc.scn, the URL path the page then links to.
		System.setProperty("PATH_INFO", "/" + doc.getParentFile().getName() + "/" + doc.getName());
		System.setProperty("PATH_TRANSLATED", doc.getPath());
		System.setProperty("QUERY_STRING", query);
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			Doc.main(new String[0]);
		} finally {
			// Restoring in finally keeps later output visible even when main throws.
			System.setOut(stdout);
		}
		return buf.toString();
	}

	static String line(String page, String part)
	{
		for (String line : page.split("\n"))
			if (line.contains(part))
				return line;
		// An empty result makes a following matches or contains check fail, where null would throw
		// a NullPointerException instead.
		return "";
	}

	@Test
	public void buttonsLinkTheNeighbouringPages() throws Exception
	{
		String page = page(new File(docs, "doc.scn"), "fr=1&pg=2");
		assertTrue(page.contains("<TITLE>Scan pg 2</TITLE>"));
		// The regex accepts pg=1 after ? or ; and before & or a quote, so the check holds wherever
		// pg sits among the parameters.
		assertTrue(line(page, "Previous Page").matches(".*[?;]pg=1[&\"].*"));
		assertTrue(line(page, "Next Page").matches(".*[?;]pg=3[&\"].*"));

		page = page(new File(docs, "doc.scn"), "fr=1&pg=3");
		// On the last page the next button is the disabled icon and no Next Page link is written.
		assertTrue(page.contains("/imgsrv/icons/next_d.gif"));
		assertFalse(page.contains("Next Page"));
	}

	@Test
	public void imageFrameMapsTheLinksToScreen() throws Exception
	{
		// The working directory is not the image folder.
		String page = page(new File(docs, "doc.scn"), "fr=2&pg=2");
		// in counts pages from zero, so pg=2 asks for in=1.
		assertTrue(page.contains("<IMG src=\"/docs/scan.tif?rs=0&br=0.0&rt=0&in=1\"  USEMAP=\"#scanmap\""));
		assertTrue(page.contains("<MAP NAME=\"scanmap\">"));
		// The rectangle 100,200 to 400,600 in scan pixels appears as 24,49,99,149 on screen.
		assertTrue(page.contains("COORDS=\"24,49,99,149\" HREF = \"pg3.html\""));
	}

	@Test
	public void folderOfDocumentsListsThemByTitle() throws Exception
	{
		File lib = tmp.newFolder("lib");
		Scans.doc(lib, "Library");
		Scans.doc(new File(lib, "a"), "Zeta");
		Scans.doc(new File(lib, "b"), "alpha");
		// This document sits two levels down and is still listed; entries come sorted by title
		// without regard to case: alpha, Beta, Zeta.
		Scans.doc(new File(lib, "c/xml"), "Beta");
		String page = page(new File(lib, "doc.scn"), "");
		List<String> entries = new ArrayList<String>();
		// Group 1 is the link path before its query and group 2 the link text; requiring ?rp=
		// picks only the entries that carry a referrer.
		Matcher m = Pattern.compile("<A HREF=\"([^?\"]*)\\?rp=[^\"]*\">([^<]*)</A>").matcher(page);
		while (m.find())
			entries.add(m.group(2) + " " + m.group(1));
		assertEquals("[alpha /lib/b/doc.scn, Beta /lib/c/xml/doc.scn, Zeta /lib/a/doc.scn]",
			entries.toString());
		// The page file name of the request names the sub-documents' page file too.
		page = page(new File(lib, "x\"y.scn"), "");
		// The quote in the name must come out as &quot; so that it does not end the HREF
		// attribute.
		assertTrue(page.contains("<A HREF=\"/lib/a/xml/x&quot;y.scn?rp="));
	}
}
