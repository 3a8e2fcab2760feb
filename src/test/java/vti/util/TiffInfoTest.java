/*
 * Checks TiffInfo and ImageFile against small TIFF files built by hand in a ByteBuffer, in both
 * byte orders. The tiff helper chains one IFD per width, height and resolution triple and then
 * appends their rationals.
 */
package vti.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vti.Scans;
import vti.imageserver.file.ImageFile;

/**
 * TiffInfo, and ImageFile that reads through it, on TIFF headers written byte by byte.
 */
public class TiffInfoTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One IFD for each width, height and resolution triple: the width a SHORT, the height a LONG
	 * and the resolution a RATIONAL of twice its value over 2. The last IFD points at next.
	 */
	File tiff(String name, ByteOrder order, int next, int... pages) throws Exception
	{
		// Each IFD takes 42 bytes: a 2-byte count, three 12-byte entries and a 4-byte next offset.
		// Rationals start after the 8-byte header and all IFDs, at 8 bytes each; for two pages
		// they start at 92 and the buffer holds 108 bytes.
		int n = pages.length / 3, rationals = 8 + n * 42;
		ByteBuffer b = ByteBuffer.allocate(rationals + n * 8).order(order);
		byte mark = (byte) (order == ByteOrder.BIG_ENDIAN ? 'M' : 'I');
		// The header is the order mark twice, the magic number 42 and the offset 8 of the first
		// IFD.
		b.put(mark).put(mark).putShort((short) 42).putInt(8);
		for (int i = 0; i < n; i++) {
			b.putShort((short) 3);
			// A SHORT value sits in the first two bytes of the 4-byte value field, padded with a
			// zero short.
			b.putShort((short) 256).putShort((short) 3).putInt(1).putShort((short) pages[3 * i]).putShort((short) 0);
			b.putShort((short) 257).putShort((short) 4).putInt(1).putInt(pages[3 * i + 1]);
			b.putShort((short) 282).putShort((short) 5).putInt(1).putInt(rationals + 8 * i);
			// The last IFD's next offset is the caller's next. A value of 8 points back at the
			// first IFD.
			b.putInt(i + 1 < n ? 8 + (i + 1) * 42 : next);
			// These absolute puts leave the position alone. The resolution is stored as (2 *
			// value) / 2.
			b.putInt(rationals + 8 * i, pages[3 * i + 2] * 2).putInt(rationals + 8 * i + 4, 2);
		}
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.array());
		out.close();
		return file;
	}

	@Test
	public void readsEveryIfdInBothByteOrders() throws Exception
	{
		for (ByteOrder order : new ByteOrder[] {ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
			// The width 40000 is written as a signed short, so reading 40000 back requires an
			// unsigned read. The height 70000 needs the LONG type.
			TiffInfo info = new TiffInfo(tiff(order + ".tif", order, 0, 40000, 70000, 300, 5, 6, 200));
			assertEquals(2, info.count());
			assertEquals(40000, info.width());
			assertEquals(70000, info.height());
			assertEquals(300, info.xResolution());
			assertEquals(5, info.width(1));
			assertEquals(200, info.xResolution(1));
			// An index past the last IFD gives 0.
			assertEquals(0, info.width(2));
		}
	}

	@Test
	public void cyclicIfdChainStops() throws Exception
	{
		// Here the second IFD points back to offset 8, so a count of 2 shows that a revisited IFD
		// ends the walk.
		assertEquals(2, new TiffInfo(tiff("cycle.tif", ByteOrder.BIG_ENDIAN, 8, 1, 1, 1, 2, 2, 2)).count());
	}

	@Test
	public void imageFileCountsTiffImagesAndOneForOtherFiles() throws Exception
	{
		// The upper-case .TIF name is still read as a TIFF.
		ImageFile tif = ImageFile.getImageFile(tiff("scan.TIF", ByteOrder.LITTLE_ENDIAN, 0, 10, 20, 300, 10, 20, 300));
		assertEquals(2, tif.numImages());
		assertEquals(10, tif.width());
		assertEquals(300, tif.xResolution());
		// A file that is not a TIFF counts as one image with width 0.
		ImageFile jpg = ImageFile.getImageFile(Scans.write(new File(tmp.getRoot(), "scan.jpg"), "data"));
		assertEquals(1, jpg.numImages());
		assertEquals(0, jpg.width());
	}

	@Test
	public void shortTextIsReadFromTheEntryItself() throws Exception
	{
		// Make "HP" (three bytes with its zero) sits in the value field; the description is at 38.
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 2);
		// With 6 bytes, more than 4, the description is stored at offset 38: an 8-byte header, a
		// 2-byte count, two 12-byte entries and a 4-byte next offset.
		b.putShort((short) 270).putShort((short) 2).putInt(6).putInt(38);
		// A count of 3 fits in the 4-byte field, so the text sits in the entry itself.
		b.putShort((short) 271).putShort((short) 2).putInt(3).put(new byte[] {'H', 'P', 0, 0});
		b.putInt(0).put("Scan\0".getBytes());
		File file = new File(tmp.getRoot(), "short.tif");
		Files.write(file.toPath(), b.array());
		TiffInfo info = new TiffInfo(file);
		assertEquals("HP", info.Make());
		assertEquals("Scan", info.ImageDescription());
	}
}
