/*
 * Loads a document directory's settings from doc.scan, or from doc.scn when doc.scan is missing.
 * Each line is read as a lowercased key followed by a value. The page images are listed on first
 * need: initScans runs lazily from isMultiFile, scanName and numPages. It uses the optional
 * "images" key to choose the image directory, then sorts the image names. The page map is also
 * built only when first asked for, and save writes the properties back to the file they came from.
 */
package vti.imageserver.file;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;

import vti.util.Sort;
import vti.util.StringCompare;

public class Document extends java.util.Properties {

	private PageMap pageMap;
	protected File docDir;
	private File imageDir;
	private File path;
	/**
	 * -1 means the scans are not listed yet; initScans fills this once and returns early on every
	 * later call.
	 */
	private int numPages = -1;
	private String[] scanNames;
	/**
	 * Set only when the directory holds a single image file that contains more than one image;
	 * scanName then returns that one file for every page.
	 */
	private boolean multiFile;

	private static ImageFilenameFilter imageFilter = new ImageFilenameFilter();
	private static StringCompare stringCompare = new StringCompare(true);

	/**
	 * Leaves docDir and path unset; a subclass must set docDir itself before initScans runs.
	 */
	protected Document() {}

	public Document(File dir) {
		docDir = dir;
		imageDir = dir;
		path = new File(dir, "doc.scan");
		if (!path.exists())
			path = new File(dir, "doc.scn");
		FileInputStream is = null;
		try {
			if (path.exists()) {
				is = new FileInputStream(path);
				DataInputStream str = new DataInputStream(is);
				String line;
				do {
					String key = null;
					String val = null;
					line = str.readLine();
					if (line != null) {
						int i = line.indexOf(' ');
						if (i >= 0) {
							key = line.substring(0, i).toLowerCase();
							while (i < line.length() && line.charAt(i) == ' ') i++;
							val = line.substring(i);
						} else {
							key = line.toLowerCase();
							val = "";
						}
						// A key repeated later in the file replaces the earlier value.
						put(key, val);
					}
				} while (line != null);
				str.close();
			}
		} catch (IOException ex) {
			// On a read failure, the lines read before it stay in the properties, and the error is
			// only printed.
			if (is != null) try {is.close();} catch (Exception e){}
			System.out.println("ioException reading"+ path);
		}
	}

	protected void initScans() throws IOException {
		if (numPages != -1) return;
		String imgd = getProperty("images");
		if (imgd == null)
			imageDir = docDir;
		else
			imageDir = new File(docDir, imgd);
		scanNames = imageDir.list(imageFilter);
		Sort.sort(scanNames, stringCompare);
		numPages = scanNames.length;
		// With a single file, the page count becomes that file's image count, e.g. a TIFF holding
		// 12 images gives 12 pages.
		if (numPages == 1) {
			numPages = ImageFile.getImageFile(new File(imageDir, scanNames[0])).numImages();
			if (numPages > 1) multiFile = true;
		}
	}

	public boolean isMultiFile() throws IOException {
		initScans();
		return multiFile;
	}

	public String scanName(int i) throws IOException {
		initScans();
		if (multiFile)
			return scanNames[0];
		// Pages are numbered from 1, so page 1 is scanNames[0].
		return scanNames[i-1];
	}

	public File directory() {
		// Before initScans has run, this is still docDir, even if an "images" key names another
		// directory.
		return imageDir;
	}

	public PageMap pageMap() {
		if (pageMap == null)
			pageMap = new PageMap(docDir);
		return pageMap;
	}

	public int numPages() throws IOException {
		initScans();
		return numPages;
	}

	public void save() throws IOException {
		BufferedWriter wr = new BufferedWriter(new FileWriter(path));
		// Keys come out in hash-table order, so the written lines need not keep the order they
		// were read in.
		Enumeration keyList = keys();
		while (keyList.hasMoreElements()) {
			String key = (String)keyList.nextElement();
			wr.write(key);
			wr.write(" ");
			wr.write(getProperty(key));
			wr.newLine();
		}
		wr.close();
	}
}
