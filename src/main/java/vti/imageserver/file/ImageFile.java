/*
 * Caches facts about image files in a shared LruMap keyed by File, and re-reads an entry whenever
 * the file's modification time changes. For .tif and .tiff files, TiffInfo supplies the image
 * count, size and resolution. Any other file counts as one image and keeps zero size and
 * resolution.
 */
package vti.imageserver.file;

import java.io.File;
import java.io.IOException;

import vti.util.LruMap;
import vti.util.TiffInfo;

/**
 * Some info about an image file.
 */
public class ImageFile {

	private static LruMap cache = new LruMap(1000);

	private long lastModified;
	private int numImages;
	private int xResolution;
	private int yResolution;
	private int width;
	private int height;

	private ImageFile(File f) throws IOException {
		update(f);
	}

	private void update(File f) throws IOException {
		long lm = f.lastModified();
		// A new object starts with lastModified 0, so its first update reads the file unless
		// lastModified() also returns 0, as it does for a missing file.
		if (lastModified != lm) {
			lastModified = lm;
			String name = f.getName();
			// The suffix starts at the last dot; a name with no dot makes substring(-1) throw
			// StringIndexOutOfBoundsException.
			String suffix = name.substring(name.lastIndexOf('.')).toLowerCase();
			if (suffix.equals(".tif")||suffix.equals(".tiff")) {
				TiffInfo info = new TiffInfo(f);
				numImages = info.count();
				width = info.width();
				height = info.height();
				xResolution = info.xResolution();
				yResolution = info.yResolution();
			} else {
				numImages = 1;
			}
		}
	}

	public int numImages() {
		return numImages;
	}

	public int xResolution() {
		return xResolution;
	}

	public int yResolution() {
		return yResolution;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public static ImageFile getImageFile(String pathName) throws IOException {
		return getImageFile(new File(pathName));
	}

	/**
	 * Get an ImageFile object from the cache. Create one if not in cache.
	 */
	public static synchronized ImageFile getImageFile(File pathName) throws IOException {
		// Synchronized so that concurrent callers for one path share a single cached object, which
		// is refreshed in place on a hit.
		ImageFile imageFile = (ImageFile)cache.get(pathName);
		if (imageFile == null) {
			imageFile = new ImageFile(pathName);
			cache.put(pathName, imageFile);
		} else {
			imageFile.update(pathName);
		}
		return imageFile;
	}
}
