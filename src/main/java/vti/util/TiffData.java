/*
 * Plain holder for image size, resolution, compression and text tag values.
 */
package vti.util;

class TiffData
{
	public TiffData()
	{
	}

	String name;

	int width = 0;
	int height = 0;
	int xRes = 0;
	int yRes = 0;

	int Compression = 0;

	String description;
	String Copyright;
	String DateTime;
	String HostComputer;
	String Make;
	String Model;
}
