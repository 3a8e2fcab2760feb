/*
 * Runs an ImageDaemon client against a daemon server started on a free loopback port for each
 * test, with a fresh cache folder set through the static setCache and a three-page 1800x2200 scan
 * at 300 dpi. Results are checked by decoding the returned image bytes into a width x height
 * string. stop crashes the server and waits until the port refuses connections, so the next test
 * does not meet the old server. Tests that crash it themselves make the second crash fail, and
 * stop ignores that failure.
 */
package vti.imageserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vti.Scans;
import vti.util.TimeStamp;

/**
 * Each ImageDaemon call against the image daemon stand-in, on a three-page 300 dpi scan.
 */
public class ImageDaemonTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	int port;
	ImageDaemon daemon;
	File cache;
	String scan;

	@Before
	public void start() throws Exception
	{
		// Binding port 0 asks the system for a free port; it is closed again so the daemon server
		// can bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		Scans.startImageDaemon(port);
		daemon = new ImageDaemon(InetAddress.getLoopbackAddress(), port);
		cache = tmp.newFolder("cache");
		// The cache folder is set on the class, not on this client, so every ImageDaemon uses the
		// folder of the current test.
		ImageDaemon.setCache(cache);
		scan = Scans.tiff(new File(tmp.getRoot(), "scan.tif"), 3, 1800, 2200).getPath();
	}

	@After
	public void stop()
	{
		try {
			daemon.crash();
		} catch (IOException e) {
			// already stopped
		}
		Scans.closes(port);
	}

	static String size(ByteArrayOutputStream out) throws IOException
	{
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		return img.getWidth() + "x" + img.getHeight();
	}

	/**
	 * Pairs are read as name, value, name, value; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	static Properties props(String... pairs)
	{
		Properties props = new Properties();
		for (int i = 0; i < pairs.length; i += 2)
			props.put(pairs[i], pairs[i + 1]);
		return props;
	}

	@Test
	public void convertsPages() throws Exception
	{
		// 300 dpi / 80 rounds to 4; less the resolution step 1 gives a third of the size.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		daemon.convert(scan, out, 1, 0.0);
		assertEquals("600x733", size(out));

		out = new ByteArrayOutputStream();
		daemon.convert(scan, out, 100, 100, 0.0, 0);
		// Fitting 1800x2200 into 100x100 keeps the aspect: 2200 sets the scale, and 1800 times
		// 100/2200 is 81.8, rounded to 82.
		assertEquals("82x100", size(out));

		out = new ByteArrayOutputStream();
		daemon.convert(scan, props("rs", "0", "rt", "1", "in", "2"), out);
		// rs=0 gives the quarter size 450x550, rt=1 turns the page so it becomes 550x450, and in=2
		// picks the third page.
		assertEquals("550x450", size(out));
	}

	@Test
	public void cachesPagesAndLooksAhead() throws Exception
	{
		Properties props = props("rs", "0", "in", "0");
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		// Cache files appear in the background: one for this request and one for the page after
		// it, looked ahead.
		daemon.convert(scan, "n", props, first, TimeStamp.getTime());
		// Cache keys are 22 characters; names being written are longer.
		assertTrue(Scans.eventually(() -> cache.list((dir, name) -> name.length() == 22).length == 2));
		// With the server stopped, the next answers can only come from the cache.
		daemon.crash();
		assertTrue(Scans.closes(port));

		ByteArrayOutputStream again = new ByteArrayOutputStream();
		// The repeated request returns exactly the bytes of the first one.
		daemon.convert(scan, null, props, again, TimeStamp.getTime());
		assertArrayEquals(first.toByteArray(), again.toByteArray());
		ByteArrayOutputStream next = new ByteArrayOutputStream();
		daemon.convert(scan, null, props("rs", "0", "in", "1"), next, TimeStamp.getTime());
		// in=1 was never requested before the crash, so it came from the look-ahead; unturned at a
		// quarter size it is 450x550.
		assertEquals("450x550", size(next));
		// A daemon thread does not keep the JVM alive after the tests finish.
		assertTrue(daemon.lookAhead.isDaemon());
	}

	@Test
	public void reductionRatioAndResolutionAreCachedApart() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A ratio of 1 means no reduction, so the page comes back at the full 1800x2200.
		daemon.convertRatio(scan, null, out, 1, 0.0, 0, TimeStamp.getTime());
		assertEquals("1800x2200", size(out));
		out = new ByteArrayOutputStream();
		daemon.convert(scan, null, out, 1, 0.0, 0, TimeStamp.getTime());
		// The same number taken as a resolution step gives a third of the size; if both shared one
		// cache entry, this call would return 1800x2200 again.
		assertEquals("600x733", size(out));
	}

	@Test
	public void sizesAndCountsPages() throws Exception
	{
		// convertSize answers only the size, with no image; countPages finds all three pages.
		assertArrayEquals(new int[] {82, 100}, daemon.convertSize(scan, 100, 100));
		assertEquals(3, daemon.countPages(scan));
		// The properties form names the file in fp and gives the same turned quarter size as the
		// conversion above.
		assertArrayEquals(new int[] {550, 450},
			daemon.convertSize(props("fp", scan, "method", "ds", "rs", "0", "rt", "1")));
	}

	@Test
	public void mergesEveryPageOfTheMatchingFiles() throws Exception
	{
		Scans.tiff(new File(tmp.getRoot(), "more.tif"), 2, 900, 1100);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The * pattern matches scan.tif and more.tif, five pages in all; each page is fitted into
		// 100 and the pages are stacked with gaps of 10.
		daemon.mergePages(new File(tmp.getRoot(), "*.tif").getPath(), out, 100, 10);
		// Five pages 100 high plus four gaps of 10 make 540; every page is 9:11, so the width is
		// 82.
		assertEquals("82x540", size(out));
	}

	@Test
	public void managesFilesOnTheServer() throws Exception
	{
		// uniqueFile creates an empty file on the server and returns its path; deleteOnExit clears
		// the file if removeFile does not.
		File unique = new File(daemon.uniqueFile());
		unique.deleteOnExit();
		assertTrue(unique.exists());
		assertEquals(0, unique.length());
		daemon.putFile(unique.getPath(), "scan data".getBytes());
		// The write is waited for because it can finish after putFile returns.
		assertTrue(Scans.eventually(() -> unique.length() == 9));
		// getMtime answers the modification time in milliseconds, as text.
		assertEquals(String.valueOf(unique.lastModified()), daemon.getMtime(unique.getPath()));
		daemon.removeFile(unique.getPath());
		assertTrue(Scans.eventually(() -> !unique.exists()));
	}

	@Test
	public void crashStopsTheServer() throws Exception
	{
		daemon.crash();
		assertTrue(Scans.closes(port));
		// Every call then fails with the refused connection itself.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The ConnectException reaches the caller as it is, not wrapped in another exception.
		assertThrows(ConnectException.class, () -> daemon.convert(scan, out, 1, 0.0));
		assertThrows(ConnectException.class, () -> daemon.convert(props("fp", scan), out));
		assertThrows(ConnectException.class, () -> daemon.convert(scan, props(), out));
		assertThrows(ConnectException.class, () -> daemon.removeFile(scan));
		assertThrows(ConnectException.class, () -> daemon.uniqueFile());
		assertThrows(ConnectException.class, () -> daemon.putFile(scan, new byte[1]));
		assertThrows(ConnectException.class, () -> daemon.putFile(props(), new byte[1]));
		assertThrows(ConnectException.class, () -> daemon.paramsOnly(props()));
		assertThrows(ConnectException.class, () -> daemon.getMtime(scan));
		assertThrows(ConnectException.class, () -> daemon.getASCIIString(props()));
	}

	@Test
	public void missingImageIsAnsweredWithNothingAndNotCached() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A missing file raises no error and gives only an empty answer.
		daemon.convert(new File(tmp.getRoot(), "missing.tif").getPath(), null, props("rs", "0"), out,
			TimeStamp.getTime());
		assertEquals(0, out.size());
		// A failed conversion writes nothing to the cache.
		assertEquals(0, cache.list().length);
	}
}
