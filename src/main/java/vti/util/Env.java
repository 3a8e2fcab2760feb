/*
 * Reads environment variables through a native library named Env when it loads, and otherwise
 * falls back to system properties of the same name.
 */
package vti.util;

public class Env
{
	private static boolean use_native = true;

	static {
		try {
			System.loadLibrary("Env");
			use_native = true;
		}
		catch (UnsatisfiedLinkError e) {
			use_native = false;
		}
		catch (UnknownError e) {
			use_native = true;
		}
	}

	private Env()
	{
	}


	public static String getenv(String name)
	{
		if (use_native)
			return native_getenv(name);
		else
			return System.getProperty(name);
	}


	private static native String native_getenv(String name);
}
