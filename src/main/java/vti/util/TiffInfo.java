/*
 * Reads a TIFF file's header and follows its chain of image file directories, keeping one TiffData
 * record per directory with the width, height, resolution and text tags it finds. The constructor
 * picks a NumConvert from the byte-order mark and hands each directory entry to processTag.
 * processTag dispatches by tag number to GetIntValue, GetFloatValue or GetStringValue. The helpers
 * that read an offset seek away and restore the file pointer, so the entry loop keeps reading in
 * sequence. The accessors read the collected list afterwards; the forms without an index use the
 * first directory.
 */
package vti.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class TiffInfo
{
	/**
	 * One TiffData per directory, in file order, so index 0 is the first directory in the chain.
	 */
	Vector TiffDatas = new Vector();

	public TiffInfo(File file) throws IOException
	{
		this(file.toString());
	}
	
	private String GetStringValue(RandomAccessFile in, NumConvert tifConverter, int elemType, int valueCount, byte[] data) throws IOException
	{
		// Text of up to four bytes, its zero included, is held in the value field itself.
		if(valueCount <= 4)
		{
			StringBuffer str = new StringBuffer(4);
			for(int i = 0; i < valueCount && data[i] != 0; i++)
				str.append((char)data[i]);
			return str.toString();
		}
		// Otherwise the value field is a file offset; bytes are read from there up to a zero byte.
		int offset = tifConverter.pack4Int(data);
		// The saved position is restored below, so the caller's entry loop resumes right after
		// this entry's value field.
		long pointer = in.getFilePointer();
		in.seek(offset);
		StringBuffer str = new StringBuffer(32);
		byte b = in.readByte();
		while(b != 0)
		{			
			str.append((char)b);
			b = in.readByte();
		}
		in.seek(pointer);
		return str.toString();
	}
	
	/**
	 * Reads a rational value: the value field holds an offset to two four-byte integers, numerator
	 * then denominator, so 300 and 1 give 300.0. elemType is not consulted.
	 */
	private float GetFloatValue(RandomAccessFile in, NumConvert tifConverter, int elemType, byte[] data) throws IOException
	{
		int offset = tifConverter.pack4Int(data);
		byte[] buf = new byte[4];
		long pointer = in.getFilePointer();
		in.seek(offset);
		in.readFully(buf);
		int numerator = tifConverter.pack4Int(buf);
		in.readFully(buf);
		int denominator = tifConverter.pack4Int(buf);
		in.seek(pointer);
		// Float division means a zero denominator yields Infinity or NaN instead of throwing.
		return numerator/(float)denominator;
	}

	/**
	 * Reads a value held in the value field itself. Type 3 reads two bytes as unsigned, type 4
	 * reads all four, and type 1 reads the first byte; any other type gives 0.
	 */
	private int GetIntValue(RandomAccessFile in, NumConvert tifConverter, int elemType, byte[] data) throws IOException
	{
		if(elemType == 3)
			return tifConverter.shortToUnsignedInt(tifConverter.pack2Short(data));
		else if(elemType == 4)
			return tifConverter.pack4Int(data);
		else if(elemType == 1)
			return data[0] & 0xff;
		else
			return 0;
	}
	
	/**
	 * Returns whether the tag number was recognised; the constructor ignores this result, and
	 * unknown tags leave data unchanged.
	 */
	private boolean processTag(RandomAccessFile in, NumConvert tifConverter, TiffData data, int id, int elemType, int valueCount, byte[] buf) throws IOException
	{
		boolean result = true;
		switch(id)
		{
			case 256:
				data.width = GetIntValue(in, tifConverter, elemType, buf);
				break;
			case 257:
				data.height = GetIntValue(in, tifConverter, elemType, buf);
				break;
			case 269:
				data.name = GetStringValue(in, tifConverter, elemType, valueCount, buf);
				break;
			case 270:
				data.description = GetStringValue(in, tifConverter, elemType, valueCount, buf);
				break;
			case 282:
				// The rational is truncated to int, so 72.5 becomes 72.
				data.xRes = (int)GetFloatValue(in, tifConverter, elemType, buf);
				break;
			case 283:
				data.yRes = (int)GetFloatValue(in, tifConverter, elemType, buf);
				break;
			case 271:
				data.Make = GetStringValue(in, tifConverter, elemType, valueCount, buf);
				break;
			case 272:
				data.Model = GetStringValue(in, tifConverter, elemType, valueCount, buf);
				break;
			case 306:
				data.DateTime = GetStringValue(in, tifConverter, elemType, valueCount, buf);
				break;
			case 316:
				data.HostComputer = GetStringValue(in, tifConverter, elemType, valueCount, buf);
				break;
			case 33432:
				data.Copyright = GetStringValue(in, tifConverter, elemType, valueCount, buf);
				break;
			default:
				result = false;
		}
		return result;
	}

	public TiffInfo(String FileName) throws IOException
	{
		RandomAccessFile in = null;
		byte[] longBuffer = new byte[4];
		byte[] shortBuffer = new byte[2];

		try
		{
			in = new RandomAccessFile(FileName, "r");
			// The first header byte picks the byte order: 'I' or 'M'. Anything else returns with
			// no records, so count() is 0 and the accessors give 0 or null.
			in.readFully(shortBuffer);
			NumConvert tifConverter;
			if(shortBuffer[0] == 'I')
				tifConverter = new NumConvert(false);
			else if(shortBuffer[0] == 'M')
				tifConverter = new NumConvert(true);
			else
				return;
			// The two-byte version field is read and not checked.
			in.readFully(shortBuffer);
	
			// The header ends with the offset of the first directory.
			in.readFully(longBuffer);
			int offset = tifConverter.pack4Int(longBuffer);
			// Offsets already seen end the walk, so a chain that points back to an earlier
			// directory stops instead of looping forever.
			Set visitedOffsets = new HashSet();
			while(offset != 0)
			{
				if(!visitedOffsets.add(Integer.valueOf(offset)))
					break;
				TiffData data = new TiffData();
				in.seek(offset); //goto IFD;
				in.readFully(shortBuffer);
				// The entry count is read as unsigned, giving 0 to 65535 entries.
				int tagCount = tifConverter.shortToUnsignedInt(tifConverter.pack2Short(shortBuffer));
				for(int i=0; i<tagCount; i++)
				{
					in.readFully(shortBuffer);
					int tagId = tifConverter.shortToUnsignedInt(tifConverter.pack2Short(shortBuffer));
					in.readFully(shortBuffer);
					int elemType = tifConverter.shortToUnsignedInt(tifConverter.pack2Short(shortBuffer));
					// The count field: the number of values, which tells text held in the value field.
					in.readFully(longBuffer);
					int valueCount = tifConverter.pack4Int(longBuffer);
					in.readFully(longBuffer);
					// Each 12-byte entry holds an id, a type, a count and a four-byte value field,
					// and the value field is passed on raw.
					processTag(in, tifConverter, data, tagId, elemType, valueCount, longBuffer);
				}
				TiffDatas.addElement(data);
				// After the entries comes the next directory's offset; zero ends the chain.
				in.readFully(longBuffer);
				offset = tifConverter.pack4Int(longBuffer);
			}
		}
		finally
		{
			// Closing happens on the early return and on exceptions alike.
			if(in != null)
				in.close();
		}
	}

	public int count()
	{
		return TiffDatas.size();
	}
	
	public int width()
	{
		return width(0);
	}
	
	public int height()
	{
		return height(0);
	}
	
	public int xResolution()
	{
		return xResolution(0);
	}
	
	public int yResolution()
	{
		return yResolution(0);
	}
	
	public String ImageDescription()
	{
		return ImageDescription(0);
	}
	
	public String DocumentName()
	{
		return DocumentName(0);
	}

	public String Copyright()
	{
		return Copyright(0);
	}
	
	public String DateTime()
	{
		return DateTime(0);
	}
	
	public String HostComputer()
	{
		return HostComputer(0);
	}
	
	public String Make()
	{
		return Make(0);
	}

	public String Model()
	{
		return Model(0);
	}
	
	public int width(int index)
	{
		// Only the upper bound is checked, so an index at or past count() gives 0, while a
		// negative index reaches elementAt.
		if(index < TiffDatas.size())
			return ((TiffData)TiffDatas.elementAt(index)).width;
		return 0;
	}
	
	public int height(int index)
	{
		if(index < TiffDatas.size())
			return ((TiffData)TiffDatas.elementAt(index)).height;
		return 0;
	}
	
	public int xResolution(int index)
	{
		if(index < TiffDatas.size())
			return ((TiffData)TiffDatas.elementAt(index)).xRes;
		return 0;
	}
	
	public int yResolution(int index)
	{
		if(index < TiffDatas.size())
			return ((TiffData)TiffDatas.elementAt(index)).yRes;
		return 0;
	}
	
	public String ImageDescription(int index)
	{
		if(index < TiffDatas.size())
			return ((TiffData)TiffDatas.elementAt(index)).description;
		return null;
	}
	
	public String DocumentName(int index)
	{
		if(index < TiffDatas.size())
			return ((TiffData)TiffDatas.elementAt(index)).name;
		return null;
	}

	public String Copyright(int index)
	{
		if(index < TiffDatas.size())
			return ((TiffData)TiffDatas.elementAt(index)).Copyright;
		return null;
	}
	
	public String DateTime(int index)
	{
		if(index < TiffDatas.size())
			return ((TiffData)TiffDatas.elementAt(index)).DateTime;
		return null;
	}
	
	public String HostComputer(int index)
	{
		if(index < TiffDatas.size())
			return ((TiffData)TiffDatas.elementAt(index)).HostComputer;
		return null;
	}
	
	public String Make(int index)
	{
		if(index < TiffDatas.size())
			return ((TiffData)TiffDatas.elementAt(index)).Make;
		return null;
	}

	public String Model(int index)
	{
		if(index < TiffDatas.size())
			return ((TiffData)TiffDatas.elementAt(index)).Model;
		return null;
	}

}
