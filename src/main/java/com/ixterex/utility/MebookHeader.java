/*
 * Parses a Mebook header at a given file offset, read with the US-ASCII charset. It checks the
 * "SY" tag, then reads the content ID, version, mode and chapter-count fields and the title and ID
 * strings into public fields. It then computes where the book data starts: past a further 62 bytes
 * and one 40-byte block per chapter. Both load variants return that start's distance from the
 * offset, return 0 after an I/O error, and throw on a missing tag.
 */
package com.ixterex.utility;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MebookHeader {
	/*=================================================================================================
		Public Field
	==================================================================================================*/
	public String mContentID;
	public long mDataPosition;
	public int mMajorVersion;
	public int mMinorVersion;
	public int mUIMode;
	public int mEncodeMode;
	public int mTrialDays;
	public int mChapterCount;

	public String mTitleName;
	public String mBookID;
	public String mSubID;
	/*=================================================================================================
		Public Method
	==================================================================================================*/
	public MebookHeader() {};
	/**
	 * Opens its own stream, which try-with-resources closes on every exit, including the
	 * MebookException for a missing tag.
	 */
	public long load (String mebookFile, long offset) throws MebookException {

		try (SyInputStream syin = new SyInputStream(mebookFile)) {
			syin.setCharsetName("US-ASCII");
			syin.seek(offset);

			//load Tag
			if (syin.readFixedString(SY_TAG.length()).compareTo(SY_TAG) != 0) {
				throw new MebookException ("Not a Mebook");
			}
			
			//load property
			mContentID = syin.readFixedString(CONTENTID_LENGTH);
			mMajorVersion = syin.readDigit(2);
			mMinorVersion = syin.readDigit(2);
			mUIMode = syin.readDigit(2);
			mEncodeMode = syin.readDigit(2);
			mTrialDays = syin.readDigit(2);
			// Four bytes between the trial days and the chapter count are skipped unread.
			syin.seek(syin.getFilePointer()+4);
			mChapterCount = syin.readDigit(4);

			mTitleName = syin.readFixedString2(TITLENAME_LENGTH);
			mBookID = syin.readFixedString(BOOKID_LENGTH);
			mSubID = syin.readFixedString(SUBID_LENGTH);

			// if chapter count==0, DataPosition still skips one chapter info block (40 bytes)
			int chapterTemp = (mChapterCount==0) ? 1:mChapterCount;
			// With 3 chapters and the pointer at P after the sub ID, data starts at P + 62 + 120.
			mDataPosition = syin.getFilePointer() + 62 + chapterTemp * CHAPTER_INFO_SIZE;
			return mDataPosition - offset;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an I/O error has been printed; callers then see a length of 0.
		return 0;
	}

	/**
	 * Reads through the caller's stream and leaves it open, positioned after the sub ID. The one
	 * exception is a wrong tag, where the stream is closed before throwing.
	 */
	public long load(SyInputStream syin, long offset) throws MebookException {
		try {
			syin.setCharsetName("US-ASCII");
			syin.seek(offset);

			//load Tag
			if (syin.readFixedString(SY_TAG.length()).compareTo(SY_TAG) != 0) {
				syin.close();
				throw new MebookException ("Not a Mebook");
			}

			//load property
			mContentID = syin.readFixedString(CONTENTID_LENGTH);
			mMajorVersion = syin.readDigit(2);
			mMinorVersion = syin.readDigit(2);
			mUIMode = syin.readDigit(2);
			mEncodeMode = syin.readDigit(2);
			mTrialDays = syin.readDigit(2);
			syin.seek(syin.getFilePointer()+4);
			mChapterCount = syin.readDigit(4);

			mTitleName = syin.readFixedString2(TITLENAME_LENGTH);
			mBookID = syin.readFixedString(BOOKID_LENGTH);
			mSubID = syin.readFixedString(SUBID_LENGTH);

			// if chapter count==0, DataPosition still skips one chapter info block (40 bytes)
			int chapterTemp = (mChapterCount==0) ? 1:mChapterCount;
			mDataPosition = syin.getFilePointer() + 62 + chapterTemp * CHAPTER_INFO_SIZE;

			return mDataPosition - offset;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Field lengths passed to the string readers.
	 */
	static final String SY_TAG = "SY";
	static final int CONTENTID_LENGTH = 10;

	static final int TITLENAME_LENGTH = 48;
	static final int BOOKID_LENGTH = 12;
	static final int SUBID_LENGTH = 8;
	static final int SDSERIALNO_LENGTH = 8;
	static final int SIZE = 200;
	static final int CHAPTER_INFO_SIZE = 40;
}
