/*
 * Reads items from a file through SyInputStream. readSyItem parses a fixed header into a SyItem,
 * then loads or skips the leaf data according to flag bits, leaving the stream at the byte after
 * the item.
 */
package com.ixterex.utility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class SyItemInputStream extends SyInputStream
{
	public SyItemInputStream(String path) throws FileNotFoundException
	{
		super(path);
	}

	/**
	 * Must start at an item header; returns false on an empty ID, an invalid header or truncated
	 * data, and rethrows I/O errors.
	 */
	boolean readSyItem(SyItem si, int flag) throws IOException
	{
		try
		{
			si.mID = readFixedString(SyItem.SY_TAG_LEN*2);
			if(si.mID==null || si.mID.length()==0)
				return false;

			si.mHdSize = readInt();
			si.mFlag = readInt();
			si.mItem = readInt();
			si.mValue = readInt();
			si.mSize = readInt();

			// Recorded before the data is read or skipped.
			si.mPosition = getFilePointer();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		}

		if(!SyItem.isValidate(si))
			return false;

		// Nodes return here without consuming any data bytes.
		if(SyItem.isNode(si))
			return true;

		// 0x200: always skip leaf data; 0x100: always read it;
		// 0x400: read only matching type; 0x800: read only non-matching type
		if((flag & SyBook.BT_HEAD_ONLY)!=0)
			skipBytes(si.mSize);
		else if((flag&SyBook.BT_ALL)!=0
				|| ((flag&SyBook.BT_DATA_INCLUDE)!=0 && SyItem.isType(si,flag))
				|| ((flag&SyBook.BT_DATA_EXCLUDE)!=0 && !SyItem.isType(si, flag)))
		{
			si.mLeafData = readLeafData(si.mSize);
			if(si.mLeafData == null)
				return false;
		}
		else
			skipBytes(si.mSize);

		return true;
	}

	private byte[] readLeafData(int size) throws IOException
	{
		// Starts at most 8192 bytes and doubles up to size, so a huge mSize is not allocated
		// before data arrives; e.g. size 20000 grows 8192, 16384, 20000.
		byte[] data = new byte[Math.min(size, 8192)];
		byte[] chunk = new byte[Math.min(size, 8192)];
		int total = 0;
		while(total < size)
		{
			if(size - total < chunk.length)
				chunk = new byte[size - total];
			int n = read(chunk);
			// End of stream before size bytes yields null, which makes readSyItem return false.
			if(n <= 0)
				return null;
			if(total + n > data.length)
				data = Arrays.copyOf(data, (int)Math.min((long)size, Math.max((long)data.length * 2, (long)total + n)));
			System.arraycopy(chunk, 0, data, total, n);
			total += n;
		}
		return data;
	}

	/**
	 * Reverses byte order, e.g. 0x11223344 becomes 0x44332211.
	 */
	public static final int swabInt(int v)
	{
		return (v >>> 24) | (v << 24) | ((v << 8) & 0x00ff0000) | ((v >> 8) & 0x0000ff00);
	}
}
