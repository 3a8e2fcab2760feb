package vti.imageserver.file;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Map of rectangular hot links on a page image.
 */
public class LinkMap extends java.util.Vector {

	private int ratio = 1;
	private boolean filePageNumbers = false;
	private String pagePrefix = "./doc.scan?pg=";

	private java.io.File mapPath;

	public LinkMap() {
		super(0, 50);
	}

	public LinkMap(java.io.File scanFile, int i) {
		this(scanFile, i, false);
	}

	/**
	 * scanFile is a page image file. Its map is looked up in a sibling ".map" or "map"
	 * directory. For scan.tif holding several images with i=0, the map is map/scan.1.txt. If there
	 * is no map file, the list stays empty.
	 */
	public LinkMap(java.io.File scanFile, int i, boolean filePageNumbers) {
		this();
		try {
			String scanDir = scanFile.getParent();
			String name = scanFile.getName();
			String prefix = name.substring(0,name.lastIndexOf('.'));
			File mapDir = new File(scanDir, ".map");
			if (!mapDir.exists()) mapDir = new File(scanDir, "map");
			String extension = "";
			// if more than one image in file, add image number
			if (ImageFile.getImageFile(scanFile).numImages() > 1)
				extension = '.' + Integer.toString(i+1);
			mapPath = new java.io.File(mapDir, prefix + extension + ".txt");
			InputStream in = new FileInputStream(mapPath);
			try {
				init(in, filePageNumbers);
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {}
	}

	public LinkMap(InputStream lStr) {
		this(lStr, false);
	}

	public LinkMap(InputStream lStr, boolean filePageNumbers) {
		this();
		init(lStr, filePageNumbers);
	}

	private void init(InputStream lStr, boolean filePageNumbers) {
		DataInputStream str = new DataInputStream(lStr);
		try {
			while (true) {
				String line = str.readLine();
				if (line == null) break;
				// Expects lines like: rect "url" x1,y1 x2,y2. A line must split into exactly six
				// tokens or it is skipped, so a url containing a space or comma is dropped.
				// Non-numeric coordinates throw NumberFormatException.
				StringTokenizer st = new StringTokenizer(line, " ,\"", false);
				if (st.countTokens() == 6) {
					HotLink link = new HotLink();
					st.nextToken(); //drop "rect"
					link.url = st.nextToken();
					// The flag given here applies only while reading. save uses the field set by
					// setFilePageNumbers.
					if (filePageNumbers) link.url = toPageNumber(link.url);
					link.x1 = new Integer(st.nextToken()).intValue();
					link.y1 = new Integer(st.nextToken()).intValue();
					link.x2 = new Integer(st.nextToken()).intValue();
					link.y2 = new Integer(st.nextToken()).intValue();
					this.addElement(link);
				}
			}
		} catch (IOException ex) {
			System.out.println("ioException!");
		}
	}

	public void save(java.io.OutputStream out) {
		PrintStream str = new PrintStream(new BufferedOutputStream(out));
		java.util.Enumeration links = elements();
		while (links.hasMoreElements()) {
			HotLink link = (HotLink)links.nextElement();
			str.print("rect ");
			// With file page numbers, prefixed URLs are written as bare numbers. Otherwise, bare
			// numbers are expanded into prefixed URLs.
			if (filePageNumbers)
				str.print(toPageNumber(link.url));
			else
				str.print(fromPageNumber(link.url));
			str.print(' ');
			str.print(link.x1);
			str.print(',');
			str.print(link.y1);
			str.print(' ');
			str.print(link.x2);
			str.print(',');
			str.println(link.y2);
		}
		// Closing the PrintStream also closes out.
		str.close();
	}

	public void save() throws IOException {
		// mapPath is set only by the File constructors.
		save(new java.io.FileOutputStream(mapPath));
	}

	public void outputHTML(java.io.OutputStream out, String name) {
		java.io.PrintWriter writer = new java.io.PrintWriter(out);
		outputHTML(writer, name);
		writer.flush();
	}

	public void outputHTML( java.io.PrintWriter out, String name) {
		out.println("<MAP NAME=\"" + name + "\">");
		java.util.Enumeration links = elements();
		while (links.hasMoreElements()) {
			HotLink link = (HotLink)links.nextElement();
			out.print("<AREA SHAPE=\"rect\" COORDS=\"");
			out.print(toScreen(link.x1) + "," + toScreen(link.y1) + ",");
			out.print(toScreen(link.x2) + "," + toScreen(link.y2)  + "\" ");
			out.print("HREF = \"" + link.url + "\"");
			out.println(" TARGET=\"_top\">");
		}
		out.println("</MAP>");
	}

	public HotLink findLink(int x, int y) {
		java.util.Enumeration e = elements();
		while (e.hasMoreElements()) {
			HotLink link = (HotLink)e.nextElement();
			// Edges count as inside. With overlapping links, the first in list order wins.
			if (x >= link.x1 && x <= link.x2 && y >= link.y1 && y <= link.y2)
				return link;
		}
		return null;
	}

	public void setRatio(int i) {
		ratio = i;
	}

	public int getRatio() {
		return ratio;
	}

	/**
	 * Convert from full page to screen coordinates
	 */
	public int toScreen( int i ) {
		// ratio must be non-zero. With ratio 4, 100 maps to 24 and fromScreen(24) gives 100 back.
		// But 103 also maps to 24, so the remainder is lost.
		return (i / ratio) - 1;
	}

	public int fromScreen( int i ) {
		return (i + 1) * ratio;
	}

	/**
	 * Set prefix string for page number URLs
	 */
	public void setPagePrefix(String prefix) {
		pagePrefix = prefix;
	}

	public String getPagePrefix() {
		return pagePrefix;
	}

	/**
	 * Convert URL to page number. Accept either a URL with the page prefix
	 * or a bare page number.
	 */
	private String toPageNumber(String key) {
		// With the default prefix, "./doc.scan?pg=12" becomes "12".
		if (key.startsWith(pagePrefix)) {
			return key.substring(pagePrefix.length());
		}
		return key;
	}

	/**
	 * Create a URL from a page number
	 */
	private String fromPageNumber(String key) {
		try {
			// Leading zeros are dropped: "007" becomes "./doc.scan?pg=7". Non-numeric keys are
			// returned unchanged.
			Integer i = Integer.valueOf(key);
			return pagePrefix + i.toString();
		} catch (NumberFormatException ex) {
			return key;
		}
	}

	public void setFilePageNumbers(boolean filePageNumbers) {
		this.filePageNumbers = filePageNumbers;
	}

	public synchronized Object clone() {
		// Each HotLink is cloned so edits to the copy leave this map untouched.
		LinkMap o = (LinkMap)super.clone();	// does a shallow copy
		for (int i=0; i<size(); i++)
			o.setElementAt(((HotLink)elementAt(i)).clone(), i);
		return o;
	}

}
