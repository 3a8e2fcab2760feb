/*
 * Exercises the small vti utilities each on fixed input: the HTML table tag, path normalisation,
 * LRU eviction, sorting of three kinds of collection, byte packing, time stamps and line-ending
 * translation.
 */
package vti.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.Test;

import vti.html.HTMLStream;
import vti.io.TextInputStream;

/**
 * The small utilities that the jobs rest on.
 */
public class UtilTest
{
	@Test
	public void tableTagSetsItsExtraAttributesApart()
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		HTMLStream html = new HTMLStream(buf);
		// Attributes passed as null are left out, and the extra attribute string follows BORDER.
		html.StartTable(null, null, null, "1", null, "ALIGN=\"center\"");
		html.close();
		assertEquals("<TABLE BORDER=\"1\" ALIGN=\"center\">", buf.toString().trim());
	}

	@Test
	public void canonicalPathDropsTheSegmentBeforeDotDot()
	{
		assertEquals("/a/c/d.tif", StringUtils.canonicalPath("/a/b/../c/d.tif"));
		assertEquals("/c", StringUtils.canonicalPath("/a/b/../../c"));
		// A ".." that climbs above the root gives null.
		assertNull(StringUtils.canonicalPath("/a/../../b"));
	}

	@Test
	public void lruMapDropsTheLeastRecentlyUsed()
	{
		LruMap map = new LruMap(2);
		map.put("a", "1");
		map.put("b", "2");
		// Reading "a" makes it the most recently used, so putting "c" into the map of two evicts
		// "b".
		map.get("a");
		map.put("c", "3");
		assertNull(map.get("b"));
		assertEquals("1", map.get("a"));
		assertEquals("3", map.get("c"));
		assertEquals(2, map.size());
	}

	@Test
	public void sortsArraysVectorsAndEnumerations()
	{
		// "Zulu" is the only capitalised word, so it sorts last when case is ignored and first in
		// natural order.
		String[] words = "kilo bravo Zulu alpha mike echo delta lima golf charlie hotel".split(" ");
		String[] sorted = words.clone();
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		String[] a = words.clone();
		Sort.sort(a, new StringCompare(true));
		assertArrayEquals(sorted, a);

		Vector v = new Vector(Arrays.asList(words));
		Sort.sort(v, new StringCompare(true));
		assertArrayEquals(sorted, v.toArray());

		// sorted is now in natural order, which the Enumeration sort with a plain StringCompare
		// must match.
		Arrays.sort(sorted);
		assertArrayEquals(sorted, Collections.list(
			Sort.sort(Collections.enumeration(Arrays.asList(words)), new StringCompare())).toArray());
	}

	@Test
	public void numConvertPacksBothByteOrders()
	{
		NumConvert big = new NumConvert(true), little = new NumConvert(false);
		// The byte 0xf4 is negative, so any sign extension would corrupt the higher bytes of the
		// result.
		byte[] bytes = {1, 2, 3, (byte) 0xf4, 5, 6, 7, 8};
		assertEquals(0x010203f4, big.pack4Int(bytes));
		// The result 0xf4030201 is a negative int, because the little-endian top byte is 0xf4.
		assertEquals(0xf4030201, little.pack4Int(bytes));
		assertEquals(0x0102, big.pack2Short(bytes));
		assertEquals(0x010203f405060708L, big.pack8Long(bytes));
		assertEquals(0x08070605f4030201L, little.pack8Long(bytes));
		assertArrayEquals(new byte[] {1, 2, 3, (byte) 0xf4}, big.intPack4(0x010203f4));
		assertArrayEquals(new byte[] {(byte) 0xf4, 3}, little.shortPack2((short) 0x03f4));
		// The short -1 has the bits 0xffff, which read as 65535.
		assertEquals(65535, big.shortToUnsignedInt((short) -1));
	}

	@Test
	public void timeStampsStrictlyIncrease()
	{
		// Each of 1000 consecutive calls must return more than the call before it.
		long last = TimeStamp.getTime();
		for (int i = 0; i < 1000; i++) {
			long t = TimeStamp.getTime();
			assertTrue(t > last);
			last = t;
		}
	}

	@Test
	public void textInputStreamMakesEachCrAndLfALineSeparator() throws Exception
	{
		InputStream in = new TextInputStream(new ByteArrayInputStream("a\r\nb\rc".getBytes()));
		StringBuilder text = new StringBuilder();
		for (int c; (c = in.read()) >= 0;)
			text.append((char) c);
		String sep = System.getProperty("line.separator");
		// In "a\r\nb\rc", the CR and LF of a CRLF each become a separator, giving two between "a"
		// and "b".
		assertEquals("a" + sep + sep + "b" + sep + "c", text.toString());
	}
}
