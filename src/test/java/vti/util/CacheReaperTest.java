/*
 * Tests CacheReaper on a temporary folder of files that each hold 1000 characters and are
 * back-dated by a given number of minutes. When the folder grows past the high mark, it is trimmed
 * oldest first until it is under the low mark.
 */
package vti.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vti.Scans;

public class CacheReaperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	void add(String name, long age) throws Exception
	{
		char[] kb = new char[1000];
		Arrays.fill(kb, 'x');
		// age is in minutes. The reaper picks the oldest files by their modification time.
		Scans.write(new File(tmp.getRoot(), name), new String(kb))
			.setLastModified(System.currentTimeMillis() - age * 60000);
	}

	String[] left()
	{
		String[] names = tmp.getRoot().list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void removesOldestFilesOnlyAboveTheHighMark() throws Exception
	{
		// About 2600 and 4200 bytes.
		CacheReaper reaper = new CacheReaper(tmp.getRoot(), .0025, .004);
		add("a", 5);
		add("b", 1);
		add("c", 4);
		add("d", 2);
		// Four files make about 4000 bytes, which is under the 4200 high mark, so none are
		// removed.
		reaper.run();
		assertArrayEquals(new String[] {"a", "b", "c", "d"}, left());
		add("e", 3);
		// Five files make about 5000 bytes. The oldest go first: a (5 min) leaves 4000, c (4)
		// leaves 3000 and e (3) leaves 2000, which is finally under 2600.
		reaper.run();
		assertArrayEquals(new String[] {"b", "d"}, left());

		// A cache folder that is gone has nothing to remove.
		new CacheReaper(new File(tmp.getRoot(), "gone"), .0025, .004).run();
	}
}
