/*
 * Runs SetLicense.main on a conf file in a temporary folder and checks what it reports on standard
 * error and what it leaves on disk. run swaps System.err for a buffer, restores it in finally and
 * returns the trimmed message.
 */
package vti.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vti.Scans;

/**
 * SetLicense started from the command line with a conf path, a serial and a key.
 */
public class SetLicenseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String run(String... args)
	{
		PrintStream stderr = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf));
		try {
			SetLicense.main(args);
		} finally {
			System.setErr(stderr);
		}
		return buf.toString().trim();
	}

	@Test
	public void replacesTheImageserverLineAndKeepsTheOldFile() throws Exception
	{
		String conf = "<?xml version=\"1.0\"?>\n  <imageserver serial=\"TRIAL\">\n"
			+ "<cache dir=\"cache\" size=\"50\"/>\n</imageserver>\n";
		File path = Scans.write(new File(tmp.getRoot(), "imageserver.xml"), conf);
		// The arguments are the conf path, the serial and the key, in that order.
		assertEquals("License file updated.", run(path.getPath(), "1234", "ABCD"));
		// The imageserver line is rewritten whole: its indentation goes, the serial is replaced
		// and a key attribute is added, while the other lines are unchanged.
		assertEquals("<?xml version=\"1.0\"?>\n<imageserver serial=\"1234\" key = \"ABCD\">\n"
			+ "<cache dir=\"cache\" size=\"50\"/>\n</imageserver>\n",
			new String(Files.readAllBytes(path.toPath())));
		// The text from before the change is kept beside the file, with .old added to its name.
		assertEquals(conf, new String(Files.readAllBytes(new File(path + ".old").toPath())));
	}

	@Test
	public void missingConfLeavesNoFileAndSaysWhy() throws Exception
	{
		File path = new File(tmp.getRoot(), "imageserver.xml");
		// The message names the missing path.
		assertTrue(run(path.getPath(), "1234", "ABCD").contains(path.getPath()));
		// No conf, no .old and no other file is created.
		assertEquals(0, tmp.getRoot().list().length);
	}
}
