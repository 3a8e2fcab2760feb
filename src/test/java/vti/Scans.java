package vti;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import imagedaemon.ImageDaemonServer;

/**
 * Writes the scans and document folders that the tests read.
 */
public class Scans
{
	/**
	 * A bilevel TIFF of the given number of pages, each w x h at 300 dpi, compressed as a fax.
	 */
	public static File tiff(File file, int pages, int w, int h) throws IOException
	{
		file.getParentFile().mkdirs();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		writer.setOutput(out);
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType("CCITT T.6");
		writer.prepareWriteSequence(null);
		for (int i = 0; i < pages; i++) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
			TIFFDirectory dir = TIFFDirectory.createFromMetadata(
				writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param));
			dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(
				BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][] {{300, 1}}));
			writer.writeToSequence(new IIOImage(img, null, dir.getAsMetadata()), param);
		}
		writer.endWriteSequence();
		out.close();
		writer.dispose();
		return file;
	}


	/**
	 * A document folder: dir/doc.scn in XML with its title.
	 */
	public static File doc(File dir, String title) throws IOException
	{
		return write(new File(dir, "doc.scn"), "<doc><title>" + title + "</title></doc>");
	}


	public static File write(File file, String text) throws IOException
	{
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		return file;
	}


	/**
	 * Starts the image daemon stand-in on the port and waits until it answers.
	 */
	public static void startImageDaemon(int port)
	{
		new Thread(() -> {
			try {
				ImageDaemonServer.main(new String[] {String.valueOf(port)});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		if (!eventually(() -> !refused(port)))
			throw new IllegalStateException("The image daemon does not answer on port " + port);
	}


	/**
	 * True once nothing answers on the port.
	 */
	public static boolean closes(int port)
	{
		return eventually(() -> refused(port));
	}


	static boolean refused(int port)
	{
		try {
			new Socket(InetAddress.getLoopbackAddress(), port).close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}


	/**
	 * Waits up to ten seconds for the condition.
	 */
	public static boolean eventually(BooleanSupplier condition)
	{
		try {
			for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
				Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		return condition.getAsBoolean();
	}
}
