package vti.util;

/**
 * Standard Base64 encoding, with '=' padding.
 */

public class Base64Converter
{
	private Base64Converter()
	{}


	public static byte[] toBase64(byte[] bytes)
	{
		return java.util.Base64.getEncoder().encode(bytes);
	}
}
