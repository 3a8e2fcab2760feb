/*
 * Converts between Java's signed short, int and long values and 2-, 4- and 8-byte arrays in the
 * byte order chosen at construction. Each byte is first widened to 0..255 by byteToUnsignedInt, so
 * sign bits do not spread when bytes are OR-ed together.
 */
package vti.util;

public class NumConvert
{
	boolean bigEndian;

	public NumConvert(boolean bigEndian)
	{
		this.bigEndian = bigEndian;
	}


	/**
	 * Example: -1 becomes 65536 - 1 = 65535.
	 */
	public int shortToUnsignedInt(short n)
	{
		if (n < 0)
			return 65536 + n;
		else
			return n;
	}


	/**
	 * Example: -128 becomes 256 - 128 = 128.
	 */
	public int byteToUnsignedInt(byte b)
	{
		if (b < 0)
			return 256 + b;
		else
			return b;
	}


	public short pack2Short(byte bv[])
	{
		// Arrays shorter than 2 bytes give 0. Longer arrays use only their first two bytes.
		if (bv.length < 2)
			return 0;

		int res = 0;

		int i2[] = new int[2];

		for (int i = 0; i < 2; ++i)
			i2[i] = byteToUnsignedInt(bv[i]);

		// Example: bytes 0x12, 0x34 give 0x1234 big-endian and 0x3412 little-endian.
		if (bigEndian)
			res = (i2[0] << 8) | i2[1];
		else
			res = i2[0] | (i2[1] << 8);

		// The cast restores the sign: big-endian 0xFF, 0xFE gives 0xFFFE, which becomes -2.
		return (short) res;
	}


	public byte[] shortPack2(short n)
	{
		byte bv[] = new byte[2];

		if (bigEndian) {
			// The shift keeps the sign, so masking with 0xff is needed to keep only the intended
			// byte.
			bv[0] = (byte) ((n >> 8) & 0xff);
			bv[1] = (byte) (n & 0xff);
		}
		else {
			bv[0] = (byte) (n & 0xff);
			bv[1] = (byte) ((n >> 8) & 0xff);
		}

		return bv;
	}


	public int pack4Int(byte bv[])
	{
		if (bv.length < 4)
			return 0;

		int res = 0;

		int i4[] = new int[4];

		for (int i = 0; i < 4; ++i)
			i4[i] = byteToUnsignedInt(bv[i]);

		// The top byte shifted by 24 can set the sign bit: big-endian 0x80, 0, 0, 0 gives
		// Integer.MIN_VALUE.
		if (bigEndian)
			res = (i4[0] << 24) | (i4[1] << 16) | (i4[2] << 8) |  i4[3];
		else
			res = i4[0] | (i4[1] << 8) | (i4[2] << 16) |  (i4[3] << 24);

		return res;
	}


	public byte[] intPack4(int n)
	{
		byte bv[] = new byte[4];

		if (bigEndian) {
			bv[0] = (byte) ((n >> 24) & 0xff);
			bv[1] = (byte) ((n >> 16) & 0xff);
			bv[2] = (byte) ((n >> 8) & 0xff);
			bv[3] = (byte) (n & 0xff);
		}
		else {
			bv[0] = (byte) (n & 0xff);
			bv[1] = (byte) ((n >> 8) & 0xff);
			bv[2] = (byte) ((n >> 16) & 0xff);
			bv[3] = (byte) ((n >> 24) & 0xff);
		}

		return bv;
	}


	public long pack8Long(byte bv[])
	{
		if (bv.length < 8)
			return 0;

		long res = 0;

		// long elements, so that shifts of 32 and more are not wrapped
		long i8[] = new long[8];

		for (int i = 0; i < 8; ++i)
			i8[i] = byteToUnsignedInt(bv[i]);

		if (bigEndian)
			res = (i8[0] << 56) | (i8[1] << 48) | (i8[2] << 40) |  (i8[3] << 32) |
				  (i8[4] << 24) | (i8[5] << 16) | (i8[6] <<  8) |   i8[7];
		else
			res = (i8[7] << 56) | (i8[6] << 48) | (i8[5] << 40) |  (i8[4] << 32) |
				  (i8[3] << 24) | (i8[2] << 16) | (i8[1] <<  8) |   i8[0];

		return res;
	}


}
