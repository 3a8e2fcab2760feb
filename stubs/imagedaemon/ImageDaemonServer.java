/*
 * Stand-in for the image daemon server (ImageDaemonServer), which is not part of this project: it
 * converts scanned pages into images for its client, vti.imageserver.ImageDaemon, over a socket.
 * Written from what the client sends and reads; the images are read, scaled, brightened, turned
 * and written with javax.imageio. One connection is one request, and connections are served
 * concurrently.
 *
 * Start: java -cp target/classes imagedaemon.ImageDaemonServer [port]   (8020 by default)
 */
package imagedaemon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageDaemonServer implements Runnable
{
	/** A text request ends when its fields are all there or the client pauses this long (ms). */
	static final int PAUSE = 200;

	private final ServerSocket server;
	private final Socket socket;

	ImageDaemonServer(ServerSocket server, Socket socket)
	{
		this.server = server;
		this.socket = socket;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8020;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("ImageDaemonServer listening on port " + port);
		while (!server.isClosed()) {
			try {
				new Thread(new ImageDaemonServer(server, server.accept())).start();
			} catch (SocketException e) {
				// closed by a crash request
			}
		}
	}

	public void run()
	{
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			socket.setSoTimeout(PAUSE);
			int c = in.read();
			// Properties.store starts with a comment line; a text request starts with its code.
			if (c == '#')
				serve(readParams(in), in, answer);
			else
				serve(readText(c, in), in, answer);
			answer.writeTo(socket.getOutputStream());
		} catch (Exception e) {
			// A request that can't be served is answered with nothing.
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** The parameters up to the 0x04 byte; a payload may follow. */
	static Properties readParams(InputStream in) throws IOException
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for (int c = in.read(); c != 0x04; c = in.read()) {
			if (c < 0)
				throw new EOFException();
			head.write(c);
		}
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(head.toByteArray()));
		return props;
	}

	/** code "name" fields...: returns the code, the name (null for uf) and the fields. */
	static String[] readText(int c, InputStream in) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			for (; c >= 0; c = in.read()) {
				buf.write(c);
				// The data of pf follows its name; the last field of the others ends where the
				// bytes sent end.
				String s = buf.toString();
				if (complete(s) && (s.startsWith("pf") || in.available() == 0))
					break;
			}
		} catch (SocketTimeoutException e) {
			// the client paused: what has come is the whole request
		}
		String s = buf.toString();
		int q = s.indexOf('"'), end = s.indexOf('"', q + 1);
		List<String> request = new ArrayList<String>();
		request.add(s.substring(0, 2));
		request.add(end < 0 ? null : s.substring(q + 1, end));
		String fields = s.substring(end < 0 ? 2 : end + 1).replace('\0', ' ').trim();
		if (fields.length() > 0)
			request.addAll(Arrays.asList(fields.split(" +")));
		return request.toArray(new String[0]);
	}

	static boolean complete(String s)
	{
		if (s.startsWith("uf"))
			return s.length() >= 3;
		int end = s.indexOf('"', s.indexOf('"') + 1);
		if (end < 0)
			return false;
		String code = s.substring(0, 2);
		if (code.equals("pf"))
			return s.endsWith("\0");
		int fields = code.equals("df") ? 6 : code.equals("tn") || code.equals("ds") ? 5
			: code.equals("mg") ? 2 : 0;
		String rest = s.substring(end + 1).trim();
		return (rest.length() == 0 ? 0 : rest.split(" +").length) >= fields;
	}

	void serve(Properties props, InputStream in, OutputStream out) throws Exception
	{
		String method = props.getProperty("method");
		if (method == null || method.equals("ds")) {
			// A page as the viewer shows it: the link map's ratio, brightness and rotation.
			BufferedImage img = page(new File(props.getProperty("fp")), i(props.getProperty("in", "0")),
				i(props.getProperty("rs", "0")), 80, d(props.getProperty("br", "0")),
				i(props.getProperty("rt", "0")));
			if (method == null)
				write(img, "GIF", out);
			else
				line(out, img.getWidth() + " " + img.getHeight());
		} else if (method.equals("crash"))
			server.close();
		else
			serve(new String[] {method, props.getProperty("fp")}, in, out);
	}

	void serve(String[] r, InputStream in, OutputStream out) throws Exception
	{
		String code = r[0];
		File file = r[1] == null ? null : new File(r[1]);
		if (code.equals("df"))
			write(page(file, 0, i(r[2]), i(r[3]), d(r[4]), quarters(r[5])), r[6], out);
		else if (code.equals("tn")) {
			// Scaled before it is brightened, so that a bilevel scan is brightened in colour.
			BufferedImage img = rotate(read(file, 0), quarters(r[5]));
			write(brighten(scale(img, fit(img.getWidth(), img.getHeight(), i(r[2]), i(r[3]))),
				d(r[4])), r[6], out);
		} else if (code.equals("ds")) {
			ImageReader reader = reader(file);
			try {
				int w = reader.getWidth(0), h = reader.getHeight(0);
				double s = fit(w, h, i(r[2]), i(r[5]));
				line(out, dim(w, s) + " " + dim(h, s));
			} finally {
				close(reader);
			}
		} else if (code.equals("cp")) {
			ImageReader reader = reader(file);
			try {
				line(out, String.valueOf(reader.getNumImages(true)));
			} finally {
				close(reader);
			}
		} else if (code.equals("mg"))
			write(merge(file, i(r[2]), i(r[3])), "GIF", out);
		else if (code.equals("uf")) {
			File f = File.createTempFile("image", ".tmp", new File(System.getProperty("user.dir")));
			line(out, f.getPath());
		} else if (code.equals("pf")) {
			socket.setSoTimeout(0);
			OutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[16 * 1024];
			for (int n; (n = in.read(buf)) > 0;)
				fos.write(buf, 0, n);
			fos.close();
		} else if (code.equals("rm"))
			file.delete();
		else if (code.equals("mt") && file.exists())
			line(out, String.valueOf(file.lastModified()));
		else
			throw new IOException("Can't serve " + code);
	}

	static int i(String s)
	{
		return Integer.parseInt(s);
	}

	static double d(String s)
	{
		return Double.parseDouble(s);
	}

	static int quarters(String degrees)
	{
		return (int) Math.round(Double.parseDouble(degrees) / 90);
	}

	static void line(OutputStream out, String s) throws IOException
	{
		out.write((s + "\n").getBytes());
	}

	/**
	 * Page index of the file reduced by x itself when y is 0, else by round(x resolution / y) - x,
	 * as the viewer computes it for its link map, kept within 1..32; then brightened and turned.
	 */
	static BufferedImage page(File file, int index, int x, int y, double brightness, int quarters)
		throws IOException
	{
		ImageReader reader = reader(file);
		BufferedImage img;
		int ratio;
		try {
			ratio = y == 0 ? x : (int) (resolution(reader) / (double) y + .5) - x;
			img = reader.read(index);
		} finally {
			close(reader);
		}
		img = scale(img, 1.0 / Math.max(1, Math.min(32, ratio)));
		return rotate(brighten(img, brightness), quarters);
	}

	/** The first image's TIFF XResolution, truncated; 0 for other files. */
	static int resolution(ImageReader reader) throws IOException
	{
		IIOMetadata meta = reader.getImageMetadata(0);
		NodeList fields = ((Element) meta.getAsTree(meta.getNativeMetadataFormatName()))
			.getElementsByTagName("TIFFField");
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			if (field.getAttribute("number").equals("282")) {
				String[] v = ((Element) field.getElementsByTagName("TIFFRational").item(0))
					.getAttribute("value").split("/");
				return (int) (Float.parseFloat(v[0]) / Float.parseFloat(v[1]));
			}
		}
		return 0;
	}

	static ImageReader reader(File file) throws IOException
	{
		ImageInputStream in = ImageIO.createImageInputStream(file);
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		if (!readers.hasNext()) {
			in.close();
			throw new IOException("Not an image: " + file);
		}
		ImageReader reader = readers.next();
		reader.setInput(in);
		return reader;
	}

	static void close(ImageReader reader) throws IOException
	{
		((ImageInputStream) reader.getInput()).close();
		reader.dispose();
	}

	static BufferedImage read(File file, int page) throws IOException
	{
		ImageReader reader = reader(file);
		try {
			return reader.read(page);
		} finally {
			close(reader);
		}
	}

	static void write(BufferedImage img, String format, OutputStream out) throws IOException
	{
		if (!ImageIO.write(img, format, out))
			throw new IOException("Can't write " + format);
	}

	static int dim(int n, double scale)
	{
		return Math.max(1, (int) Math.round(n * scale));
	}

	/** The scale that fits w x h within maxX x maxY, keeping its aspect. */
	static double fit(int w, int h, int maxX, int maxY)
	{
		return Math.min(maxX / (double) w, maxY / (double) h);
	}

	static BufferedImage scale(BufferedImage img, double scale)
	{
		int w = dim(img.getWidth(), scale), h = dim(img.getHeight(), scale);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(img.getScaledInstance(w, h, Image.SCALE_AREA_AVERAGING), 0, 0, null);
		g.dispose();
		return out;
	}

	/** Each unit adds 10 to every colour channel, within 0..255. */
	static BufferedImage brighten(BufferedImage img, double brightness)
	{
		int delta = (int) Math.round(brightness * 10);
		if (delta == 0)
			return img;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y), out = 0;
				for (int shift = 0; shift < 24; shift += 8)
					out |= Math.max(0, Math.min(255, (rgb >> shift & 0xff) + delta)) << shift;
				img.setRGB(x, y, out);
			}
		return img;
	}

	/** Turned clockwise by the given number of quarter turns. */
	static BufferedImage rotate(BufferedImage img, int quarters)
	{
		int q = (quarters % 4 + 4) % 4;
		if (q == 0)
			return img;
		int w = img.getWidth(), h = img.getHeight();
		BufferedImage out = new BufferedImage(q == 2 ? w : h, q == 2 ? h : w, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.translate(q == 3 ? 0 : out.getWidth(), q == 1 ? 0 : out.getHeight());
		g.transform(AffineTransform.getQuadrantRotateInstance(q));
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return out;
	}

	/**
	 * Every page of every file that the name's wildcard matches, in name order, each scaled to
	 * pageHgt pixels high (-1: as it is), stacked top to bottom with spaceHgt pixels between.
	 */
	static BufferedImage merge(File pattern, int pageHgt, int spaceHgt) throws IOException
	{
		File dir = pattern.getAbsoluteFile().getParentFile();
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern.getName());
		String[] names = dir.list();
		Arrays.sort(names);
		List<BufferedImage> pages = new ArrayList<BufferedImage>();
		int w = 0, h = -spaceHgt;
		for (String name : names) {
			if (!matcher.matches(Paths.get(name)))
				continue;
			ImageReader reader = reader(new File(dir, name));
			try {
				for (int i = 0; i < reader.getNumImages(true); i++) {
					BufferedImage page = reader.read(i);
					if (pageHgt >= 0)
						page = scale(page, pageHgt / (double) page.getHeight());
					pages.add(page);
					w = Math.max(w, page.getWidth());
					h += page.getHeight() + spaceHgt;
				}
			} finally {
				close(reader);
			}
		}
		if (pages.isEmpty())
			throw new IOException("No pages match " + pattern);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		int y = 0;
		for (BufferedImage page : pages) {
			g.drawImage(page, 0, y, null);
			y += page.getHeight() + spaceHgt;
		}
		g.dispose();
		return out;
	}
}
