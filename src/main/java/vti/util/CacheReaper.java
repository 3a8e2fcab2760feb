package vti.util;

import java.io.File;
import java.util.Arrays;
import java.util.TimerTask;

/**
 * A task to be executed on a schedule to remove old files
 * from a cache, leaving enough room as specified in a lower
 * though for subsequent entries.  The main cache management
 * goal is to not remove more than necessary.  The cache may
 * hold other files, under an alternate directory, so this
 * is a non-commital cache management class.
 */

public class CacheReaper
extends TimerTask
{
	private File dir;
	private long low;
	private long high;

	private static class Entry
	implements Comparable
	{
		final File file;
		final long size;
		final long time;

		Entry(File file, long size, long time)
		{
			this.file = file;
			this.size = size;
			this.time = time;
		}

		public int compareTo(Object o)
		{
			Entry that = (Entry) o;

			if (this.time < that.time)
				return -1;

			if (this.time == that.time)
				return 0;

			return 1;
		}
	}

	/**
	 * Arguments are interpreted as megabytes (1024 * 1024 bytes)
	 */
	public CacheReaper(File dir, double low, double high)
	{
		init(dir, low, high);
	}


	/**
	 * Arguments are interpreted as megabytes (1024 * 1024 bytes)
	 */
	public CacheReaper(String dir, double low, double high)
	{
		init(new File(dir), low, high);
	}


	private void init(File dir, double low, double high)
	{
		this.dir = dir;

		this.low = (long) (low * 1024 * 1024);
		this.high = (long) (high * 1024 * 1024);
	}


	public void run()
	{
		String names[] = dir.list();
		// A missing or unreadable folder has nothing to trim; returning keeps the shared timer alive.
		if (names == null)
			return;
		int nf = names.length;

		Entry[] files = new Entry[nf];

		long total = 0;

		for (int i = 0; i < nf; ++i) {
			File file = new File(dir, names[i]);
			long size = file.length();
			total += size;
			files[i] = new Entry(file, size, file.lastModified());
		}

		if (total < high)
			return;

		// oldest files first
		Arrays.sort(files);

		for (int i = 0; i < nf; ++i) {
			if (total < low)
				break;

			Entry entry = files[i];

			if (entry.file.delete()) {
				total -= entry.size;
			}
		}
	}
}
