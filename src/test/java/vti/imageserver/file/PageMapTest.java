/*
 * Checks PageMap, which reads pages.txt in a folder into a two-way mapping between physical and
 * logical page numbers, with optional labels, and writes it back with save. read writes the file
 * and then builds the map from the folder, and saved saves and returns the file text, so each test
 * works on the temporary root alone.
 */
package vti.imageserver.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vti.Scans;

public class PageMapTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	PageMap read(String text) throws Exception
	{
		Scans.write(new File(tmp.getRoot(), "pages.txt"), text);
		return new PageMap(tmp.getRoot());
	}

	String saved(PageMap map) throws Exception
	{
		map.save();
		return new String(Files.readAllBytes(new File(tmp.getRoot(), "pages.txt").toPath()));
	}

	@Test
	public void rangeLineAddsAnEntryForEachLogicalPage() throws Exception
	{
		// A line holds the physical page, a space, a logical page or range, and an optional tab
		// and label; CRLF line ends are accepted.
		PageMap map = read("1 1\r\n3 5-7\tIntro\r\n");
		assertEquals(3, map.toPhysical(5));
		assertEquals(3, map.toPhysical(7));
		// A physical page mapped to a range turns back into the first logical page of that range.
		assertEquals(5, map.toLogical(3));
		assertEquals("Intro", map.getLabel(3));
		assertNull(map.getLabel(1));
		// A page not in the file maps to itself.
		assertEquals(8, map.toPhysical(8));
	}

	@Test
	public void badFirstFieldSkipsItsLineButBadRangeStopsReading() throws Exception
	{
		// The lone 7 adds nothing and 1 2 is kept; the three-part range 1-2-3 ends reading, so 4 9
		// is never read.
		PageMap map = read("7\n1 2\n3 1-2-3\n4 9\n");
		assertEquals(1, map.toPhysical(2));
		assertEquals(7, map.toLogical(7));
		// Hence 7 and 9 both map to themselves.
		assertEquals(9, map.toPhysical(9));
	}

	@Test
	public void setReplacesInPhysicalOrderAndSaveMergesRanges() throws Exception
	{
		PageMap map = read("1 1\n3 3\tEnd\n4 4\n");
		map.set(2, 10, 12, "Chapter");
		// A range from 6 down to 5 is empty, so physical 4 loses its entry and is not saved.
		map.set(4, 6, 5);
		// set keeps entries in physical order, so 2 lands between 1 and 3, and save writes 10, 11
		// and 12 back as one range with its label.
		assertEquals("1 1\n2 10-12\tChapter\n3 3\tEnd\n", saved(map));
		map.set(3, 20, 20, "");
		// An empty label is saved without the tab.
		assertEquals("1 1\n2 10-12\tChapter\n3 20\n", saved(map));

		// A write that fails, here on a full disk, keeps the old file.
		File full = new File("/dev/full");
		Assume.assumeTrue(full.exists());
		// save writes through pages.tmp, so linking that name to /dev/full makes the write fail
		// for lack of space; Assume skips the check where /dev/full is missing.
		Files.createSymbolicLink(new File(tmp.getRoot(), "pages.tmp").toPath(), full.toPath());
		map.set(5, 5, 5);
		try {
			map.save();
			fail();
		} catch (IOException e) {
			// The failed save throws IOException, and the map itself still answers.
			assertEquals(5, map.toPhysical(5));
		}
		// pages.txt still holds the last saved text, without page 5.
		assertEquals("1 1\n2 10-12\tChapter\n3 20\n",
			new String(Files.readAllBytes(new File(tmp.getRoot(), "pages.txt").toPath())));
	}
}
