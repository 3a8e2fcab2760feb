/*
 * Accepts names whose last dot-separated part is tif, tiff, jp, jpg, jpeg or vgf, ignoring case.
 */
package vti.imageserver.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

public class ImageFilenameFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		StringTokenizer st = new StringTokenizer(name, ".");
		// The tokenizer skips empty parts, so ".tif" yields one token and is rejected.
		if (st.countTokens() <= 1) return false;
		String extension = null;
		while (st.hasMoreTokens())
			extension = st.nextToken();
		extension = extension.toLowerCase();
		return extension.equals("tif") || extension.equals("tiff") || extension.equals("jp")
				|| extension.equals("jpg") || extension.equals("jpeg") || extension.equals("vgf");
	}
}
