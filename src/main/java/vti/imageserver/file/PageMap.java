/*
 * Maps physical page numbers to logical page numbers and optional labels. The three parallel
 * vectors share one index, and each index holds a single logical page. The constructor reads
 * pages.txt, where each line is "physical begin[-end]", optionally followed by a tab and a label.
 * set replaces all entries for one physical page and marks the map dirty. save then merges runs
 * back into ranges, writes them to pages.tmp and renames that file over pages.txt.
 */
package vti.imageserver.file;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class PageMap {

	/**
	 * The three vectors always keep the same length, because every add, insert and remove touches
	 * all three at the same index.
	 */
	Vector physicalPages = new Vector(0, 100);
	Vector logicalPages = new Vector(0, 100);
	Vector labels = new Vector(0, 100);
	File mapPath;
	File tmpPath;
	/**
	 * Set by set and cleared only after a save whose writes and rename both succeed.
	 */
	boolean unsavedChanges = false;

	public PageMap(File docDir) {
		mapPath = new File(docDir, "pages.txt");
		tmpPath = new File(docDir, "pages.tmp");
		FileInputStream is;
		try {
			is = new FileInputStream(mapPath);
		} catch (IOException e) {
			// A missing or unreadable pages.txt leaves the map empty, so toPhysical and toLogical
			// return their defaults.
			return;
		}
		DataInputStream str = new DataInputStream(
									new vti.io.TextInputStream(is));
		try {
			while (true) {
				String line = str.readLine();
				if (line == null) break;
				if (line.length() <= 0) continue;
				StringTokenizer st = new StringTokenizer(line, "\t", false);
				// A line such as "3 5-7\tPreface" splits into the range text "3 5-7" and the label
				// "Preface".
				String rangeString = st.nextToken();
				String label = null;
				if (st.hasMoreTokens()) label = st.nextToken();
				st = new StringTokenizer(rangeString, " ", false);
				if (st.countTokens() != 2) {
					System.err.println("Malformed line in "+mapPath+": "+line);
					continue;
				}
				int physical;
				try {
					physical = new Integer(st.nextToken()).intValue();
				} catch (NumberFormatException e) {
					System.err.println("Malformed line in "+mapPath+": "+line);
					continue;
				}
				st = new StringTokenizer(st.nextToken(), "-", false);
				int rangeSize = st.countTokens();
				if (rangeSize < 1 || rangeSize > 2) {
					System.err.println("Malformed line in "+mapPath+": "+line);
					// Unlike the other malformed cases, a bad range stops reading entirely, so any
					// later lines are not loaded.
					break;
				}
				// A non-numeric range bound throws NumberFormatException out of the constructor,
				// after the finally block has closed the stream.
				int begin = new Integer(st.nextToken()).intValue();
				int end;
				if (rangeSize == 1)
					end = begin;
				else
					end = new Integer(st.nextToken()).intValue();
				// Each logical page gets its own entry: "3 5-7" adds (3,5), (3,6) and (3,7) with
				// the same label, and an end below begin adds nothing.
				for (int i = begin; i <= end; i++) {
					physicalPages.addElement(new Integer(physical));
					logicalPages.addElement(new Integer(i));
					labels.addElement(label);
				}
			}
		} catch (IOException ex) {
			System.err.println("ioException reading"+ mapPath);
		} finally {
			try {
				str.close();
			} catch (IOException ex) {}
		}
	}

	public void save() throws IOException {
		if (!unsavedChanges) return;
		PrintStream str = new PrintStream(new BufferedOutputStream(new FileOutputStream(tmpPath)));
		int total = physicalPages.size();
		for (int i = 0; i < total; i++) {
			Integer physical = (Integer)physicalPages.elementAt(i);
			int begin = ((Integer)logicalPages.elementAt(i)).intValue();
			int end = begin;
			// Adjacent entries with the same physical page whose logical pages ascend by one are
			// merged into one "begin-end" line. The label written is the one on the last merged
			// entry.
			while (i+1 < total && physical.equals(physicalPages.elementAt(i+1))
					&& ((Integer)logicalPages.elementAt(i+1)).intValue() == end+1)
				end = ((Integer)logicalPages.elementAt(++i)).intValue();
			// E.g. entries (3,5), (3,6), (3,7), (4,8) are written as "3 5-7" and "4 8".
			str.print(physical.intValue()+" "+begin);
			if (end > begin)
				str.print("-"+end);
			String label = (String)labels.elementAt(i);
			if (label != null)
				str.print("\t"+label);
			str.println();
		}
		str.close();
		// PrintStream keeps write errors to itself, so the old file stays unless they all succeeded.
		if (str.checkError())
			throw new IOException("Can't write "+tmpPath);
		// The old file is removed first because renameTo does not replace an existing file on
		// every platform; if the rename then fails, the data is left in pages.tmp only.
		mapPath.delete();
		if (!tmpPath.renameTo(mapPath))
			throw new IOException("Can't write "+mapPath);
		unsavedChanges = false;
	}

	public int toPhysical(int logical) {
		return toPhysical(logical, logical);
	}

	public int toPhysical(int logical, int def) {
		// indexOf returns the first match, so if several physical pages claim one logical number,
		// the earliest entry wins.
		int i = logicalPages.indexOf(new Integer(logical));
		if (i >= 0)
			return ((Integer)physicalPages.elementAt(i)).intValue();
		return def;
	}

	public int toLogical(int physical) {
		return toLogical(physical, physical);
	}

	public int toLogical(int physical, int def) {
		// A physical page mapped to a range returns its first stored logical number, e.g. 3 mapped
		// to 5-7 gives 5.
		int i = physicalPages.indexOf(new Integer(physical));
		if (i >= 0)
			return ((Integer)logicalPages.elementAt(i)).intValue();
		return def;
	}

	public String getLabel(int physical) {
		int i = physicalPages.indexOf(new Integer(physical));
		if (i >= 0)
			return (String)labels.elementAt(i);
		return null;
	}

	public void set(int physical, int first, int last) {
		set(physical, first, last, null);
	}

	public void set(int physical, int first, int last, String label) {
		Integer iphysical = new Integer(physical);
		// Empty labels are stored as null so that save writes no tab for them.
		if (label != null && label.length() == 0) label = null;
		int i;
		// If the entries are in ascending physical order, this stops at the first entry for this
		// page, all of that page's old entries are consecutive from here, and the new ones keep
		// the order.
		for (i = 0; i < physicalPages.size(); i++) {
			if (((Integer)physicalPages.elementAt(i)).intValue() >= physical) break;
		}
		while (i < physicalPages.size()
				&& physicalPages.elementAt(i).equals(iphysical)) {
			physicalPages.removeElementAt(i);
			logicalPages.removeElementAt(i);
			labels.removeElementAt(i);
		}
		// Inserts first..last in ascending order, with i++ stepping past each new entry; first >
		// last just removes the page's entries.
		for (int n = first; n <= last; n++) {
			physicalPages.insertElementAt(iphysical, i);
			labels.insertElementAt(label, i);
			logicalPages.insertElementAt(new Integer(n), i++);
		}
		// Marked dirty even when the new entries equal the old ones.
		unsavedChanges = true;
	}
}
