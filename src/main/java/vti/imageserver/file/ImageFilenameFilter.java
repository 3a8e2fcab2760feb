package vti.imageserver.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

public class ImageFilenameFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		StringTokenizer st = new StringTokenizer(name, ".");
		// Needs a name part before the extension. Empty tokens are dropped, so "tif" and ".tif"
		// are both rejected. The extension match ignores case.
		if (st.countTokens() <= 1) return false;
		String nd = null;
		while (st.hasMoreTokens())
			nd = st.nextToken();
		nd = nd.toLowerCase();
		return nd.equals("tif") || nd.equals("tiff") || nd.equals("jp")
				|| nd.equals("jpg") || nd.equals("jpeg") || nd.equals("vgf");
	}
}
