/*
 * Checks LinkMap, the list of HotLink rectangles read from a page's link map text. The tests cover
 * which lines it keeps, how it saves them and prints them as an HTML map, how it finds the link
 * under a point, and how it scales between scan and screen pixels. Maps come from a byte stream
 * or, in the last test, from the map or .map folder beside a scan.
 */
package vti.imageserver.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vti.Scans;

public class LinkMapTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static LinkMap read(String text)
	{
		return new LinkMap(new ByteArrayInputStream(text.getBytes()));
	}

	static HotLink link(LinkMap map, int i)
	{
		return (HotLink) map.elementAt(i);
	}

	@Test
	public void keepsOnlyLinesOfSixTokens()
	{
		// Only the first and last lines give six tokens (rect, the quoted URL and four numbers); a
		// quoted URL with a space makes seven, a single corner makes four, and the empty line
		// makes none.
		LinkMap map = read("rect \"a.html\" 1,2 3,4\nrect \"a b.html\" 1,2 3,4\n"
			+ "rect \"c.html\" 1,2\n\nrect \"d.html\" 5,6 7,8\n");
		assertEquals(2, map.size());
		assertEquals("d.html", link(map, 1).url);
		// x2 and y2 are the second corner, 7,8.
		assertEquals(7, link(map, 1).x2);
		assertEquals(8, link(map, 1).y2);
	}

	@Test
	public void savesPageNumbersOrPrefixedUrlsByItsFlag()
	{
		LinkMap map = read("rect \"./doc.scan?pg=12\" 1,2 3,4\nrect \"007\" 5,6 7,8\n"
			+ "rect \"x.html\" 0,0 1,1\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.setFilePageNumbers(true);
		map.save(out);
		// With the flag on, a pg= URL is saved as its bare number, 007 and x.html are kept as
		// read, and the quotes are dropped.
		assertEquals("rect 12 1,2 3,4\nrect 007 5,6 7,8\nrect x.html 0,0 1,1\n", out.toString());
		out = new ByteArrayOutputStream();
		map.setFilePageNumbers(false);
		map.save(out);
		// With the flag off, a bare number is saved as ./doc.scan?pg= followed by the number read
		// as an integer, so 007 becomes 7.
		assertEquals("rect ./doc.scan?pg=12 1,2 3,4\nrect ./doc.scan?pg=7 5,6 7,8\n"
			+ "rect x.html 0,0 1,1\n", out.toString());
	}

	@Test
	public void writesTheHtmlMapToARawStream()
	{
		LinkMap map = read("rect \"a.html\" 8,8 16,16\n");
		map.setRatio(4);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.outputHTML(out, "m");
		// At ratio 4 the corners 8 and 16 come out as 1 and 3; \r is stripped so the check does
		// not depend on the line end that is written.
		assertEquals("<MAP NAME=\"m\">\n<AREA SHAPE=\"rect\" COORDS=\"1,1,3,3\" HREF = \"a.html\""
			+ " TARGET=\"_top\">\n</MAP>\n", out.toString().replace("\r", ""));
	}

	@Test
	public void findsTheFirstLinkHoldingThePointEdgesIncluded()
	{
		LinkMap map = read("rect \"a\" 10,10 20,20\nrect \"b\" 15,15 30,30\n");
		// Edges count as inside: 10,20 lies on the edges of a.
		assertSame(link(map, 0), map.findLink(10, 20));
		// 15,15 lies in both rectangles, and the first one read wins.
		assertSame(link(map, 0), map.findLink(15, 15));
		assertSame(link(map, 1), map.findLink(21, 30));
		assertNull(map.findLink(9, 15));
		// 25,31 lies one past the lower edge of b.
		assertNull(map.findLink(25, 31));
	}

	@Test
	public void convertsToAndFromScreenByItsRatio()
	{
		LinkMap map = new LinkMap();
		map.setRatio(4);
		// At ratio 4, both 100 and 103 give 24, so the remainder is dropped.
		assertEquals(24, map.toScreen(100));
		assertEquals(24, map.toScreen(103));
		// fromScreen(24) gives 100, not 96, so it is not a plain multiply by 4.
		assertEquals(100, map.fromScreen(24));
	}

	@Test
	public void readsThePageMapPreferringDotMap() throws Exception
	{
		File scan = Scans.tiff(new File(tmp.getRoot(), "scan.tif"), 2, 8, 8);
		Scans.write(new File(tmp.getRoot(), "map/scan.2.txt"), "rect \"map\" 1,2 3,4\n");
		Scans.write(new File(tmp.getRoot(), "map/scan.1.txt"), "rect \"first\" 1,2 3,4\n");
		// Index 1 reads scan.2.txt, so file numbers count from one.
		assertEquals("map", link(new LinkMap(scan, 1), 0).url);
		Scans.write(new File(tmp.getRoot(), ".map/scan.2.txt"), "rect \"dot\" 1,2 3,4\n");
		// Once .map holds the file, it is read instead of the one in map.
		assertEquals("dot", link(new LinkMap(scan, 1), 0).url);
		// Index 0 names scan.1.txt, which is only in map; the empty result shows that the .map
		// folder is chosen as a whole.
		assertEquals(0, new LinkMap(scan, 0).size());

		// Reading a map leaves no file open.
		File fds = new File("/proc/self/fd");
		Assume.assumeTrue(fds.isDirectory());
		// The entries of /proc/self/fd are this process's open descriptors; Assume skips the check
		// where that folder does not exist.
		int open = fds.list().length;
		for (int i = 0; i < 20; i++)
			new LinkMap(scan, 1);
		// A leaked stream on each read would add 20; the margin allows for descriptors the JVM
		// opens meanwhile.
		assertTrue(fds.list().length < open + 20);
	}
}
