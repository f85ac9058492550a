package com.ixterex.utility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

/**
 * Random-access reader of a book file, with the fixed-size string and digit fields its header and
 * items are made of.
 */
public class SyInputStream extends RandomAccessFile
{
	public String mFileName;
	/**
	 * Used by readFixedString(int) until setCharsetName is called.
	 */
	private String mCharsetName = "US-ASCII";

	public SyInputStream(String path) throws FileNotFoundException
	{
		super(path, "r");
		mFileName = path;
	}

	public void setCharsetName(String charsetName)
	{
		mCharsetName = charsetName;
	}

	/**
	 * Reads that many bytes and decodes them with the charset set, cut at the first NUL character.
	 * Returns an empty string at the end of the file.
	 */
	public String readFixedString(int bytes) throws IOException
	{
		return readFixedString(bytes, mCharsetName);
	}

	/**
	 * The title field of the header: UTF-16LE up to the first NUL character.
	 */
	public String readFixedString2(int bytes) throws IOException
	{
		return readFixedString(bytes, "UTF-16LE");
	}

	/**
	 * Reads n ASCII digits as a number; other characters count as nothing.
	 */
	public int readDigit(int n) throws IOException
	{
		byte[] buf = new byte[n];
		// readFully throws EOFException on a short read, unlike readFixedString, which returns "".
		readFully(buf);
		int value = 0;
		for (byte b : buf) {
			// Non-digits are skipped, so " 1 2" reads as 12. More than nine digits can overflow
			// int.
			if (b >= '0' && b <= '9')
				value = value * 10 + (b - '0');
		}
		return value;
	}

	private String readFixedString(int bytes, String charsetName) throws IOException
	{
		byte[] buf = new byte[bytes];
		int total = 0;
		// read may return fewer bytes than asked, so it loops until the field is full or the file
		// ends.
		while (total < bytes) {
			int n = read(buf, total, bytes - total);
			if (n <= 0)
				break;
			total += n;
		}
		// The file pointer has still moved past the bytes that were read.
		if (total < bytes)
			return "";

		String str;
		try {
			str = new String(buf, charsetName);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name comes back as an IOException, so callers handle a single
			// exception type.
			throw new IOException(e);
		}
		int end = str.indexOf('\0');
		return (end < 0) ? str : str.substring(0, end);
	}
}
