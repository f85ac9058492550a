/*
 * Holds one tagged entry, as filled in by SyItemInputStream.readSyItem: a header (tag ID, header
 * size, flag, item count, value, data size, file position) plus optional leaf bytes. The low four
 * bits of mFlag select the entry's type. The static predicates test those bits, and isValidate
 * checks the header fields. toString, toDrawable and toBitmap turn the leaf bytes into text or an
 * image according to that type.
 */
package com.ixterex.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.UnsupportedEncodingException;

public class SyItem
{
	/**
	 * File offset just past the header, where this item's leaf data starts; set by readSyItem
	 * whether or not the data is then read.
	 */
	public long mPosition;
	public String mID;
	public int mHdSize;
	public int mFlag;
	/**
	 * Item count; for nodes isValidate caps it at MAX_CHILD_ITEM, and SyItem(int) sets it
	 * directly.
	 */
	public int mItem;
	public int mValue;	
	public int mSize;

	/**
	 * Not filled by readSyItem; transient keeps it out of Java serialization.
	 */
	public transient int mItemCount;

	public byte[] mLeafData;

	/**
	 * The ID occupies twice this many bytes in the stream, i.e. 128.
	 */
	static final int SY_TAG_LEN = 64;
	static final int MAX_CHILD_ITEM = 10000;

	/**
	 * Every valid header must report exactly this size.
	 */
	static final int SY_HD_SIZE = 148;

	/**
	 * Only the low four bits encode the type, so higher flag bits never affect type tests.
	 */
	static final int TAG_FLAG_TYPE_MASK = 0xF;
	static final int TAG_FLAG_TYPE_NODE = 0;
	static final int TAG_FLAG_TYPE_TXT = 1;
	static final int TAG_FLAG_TYPE_WCHAR = 4;
	static final int TAG_FLAG_TYPE_JPG = 8;
	public static final int TAG_FLAG_TYPE_BMP = 10;
	static final int TAG_FLAG_TYPE_TABLE= 9;
	static final int TAG_FLAG_TYPE_WORD = 2;
	static final int TAG_FLAG_TYPE_LONG = 3;
	static final int TAG_FLAG_TYPE_DIB = 5;
	static final int TAG_FLAG_TYPE_BYTE = 6;
	static final int TAG_FLAG_TYPE_STRUCT = 7;

	public static boolean isValidate(SyItem item)
	{
		if(item.mHdSize != SY_HD_SIZE)
			return false;
		
		// A negative count is invalid for any type, but the upper bound applies only to nodes.
		if(item.mItem < 0 || (isNode(item)&&(item.mItem > MAX_CHILD_ITEM)) )
			return false;
			
		if(item.mSize < 0)
			return false;
		
		return true;
	}
	
	public static boolean isType(SyItem item, int type)
	{
		// The requested type is masked too, so a combined flag such as 0x408 compares as 8 (JPG).
		return getSyType(item) == (type&TAG_FLAG_TYPE_MASK);
	}
	
	public static boolean isNode(SyItem item)
	{
		return isType(item, TAG_FLAG_TYPE_NODE);
	}
	
	public static boolean isWchar(SyItem item)
	{
		return isType(item, TAG_FLAG_TYPE_WCHAR);
	}
	
	public static boolean isTxt(SyItem item)
	{
		return isType(item, TAG_FLAG_TYPE_TXT);
	}
	
	public static boolean isJpg(SyItem item)
	{
		return isType(item, TAG_FLAG_TYPE_JPG);
	}
	
	public static boolean isByte(SyItem item)
	{
		return isType(item, TAG_FLAG_TYPE_BYTE);
	}

	public static boolean isDIB(SyItem item)
	{
		return isType(item, TAG_FLAG_TYPE_DIB);
	}
	
	public static boolean isBmp(SyItem item)
	{
		return isType(item, TAG_FLAG_TYPE_BMP);
	}
	
	public static int getSyType(SyItem item)
	{
		return (item.mFlag&TAG_FLAG_TYPE_MASK);
	}

	/**
	 * Defaults to TXT, so toString will decode the bytes as Big5.
	 */
	public SyItem(byte[] data)
	{
		mLeafData = data;
		mFlag = TAG_FLAG_TYPE_TXT;
	}

	public SyItem() {}
	
	public SyItem(byte[] data, int flag )
	{
		mLeafData = data;
		mFlag = flag;
	}

	/**
	 * Copies only the type flag and item count from si; ID, sizes and position stay unset.
	 */
	public SyItem(byte[] data, SyItem si)
	{
		mLeafData = data;
		mFlag = si.mFlag;
		mItem = si.mItem;
	}

	public SyItem(int count)
	{
		mItem = count;
	}

	@Override
	public final String toString()
	{
		String charset = null;
		String text = null;
		// UTF-16LE for WCHAR and Big5 for TXT; every other type returns the tag ID instead of
		// decoded text.
		if (isWchar(this))
			charset =  "UTF-16LE";
		else if(isTxt(this))
			charset =  "Big5";
		else
			return mID;

		try {
			text = new String(mLeafData, charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Null if the charset is unsupported.
		return text;
	}


	public final BitmapDrawable toDrawable() throws MebookException
	{
		// Empty data or any type other than JPG or BMP throws; DIB is rejected as well.
		if(mLeafData.length <= 0 || !(isJpg(this)||isBmp(this)))
			throw new MebookException();

		Bitmap bitmap = BitmapFactory.decodeByteArray(mLeafData, 0, mLeafData.length);
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Same checks as toDrawable, but returns the decoded Bitmap without wrapping it.
	 */
	public final Bitmap toBitmap() throws MebookException
	{
		if(mLeafData.length <= 0 || !(isJpg(this)||isBmp(this)))
			throw new MebookException();

		return BitmapFactory.decodeByteArray(mLeafData, 0, mLeafData.length);
	}
}
