/*
 * Keeps the bookmark list in memory behind a shared instance and stores it in a file with Java
 * object serialization. loadBookmarksFromFile must run first, because it records the file name
 * that saveBookmarksToFile writes to; without that name, saving returns false. Add and remove
 * calls change the list and set a modified flag, and saving is skipped until at least one change
 * has been made. Bookmarks are matched by type, chapter index and item index together, not by
 * object identity.
 */
package com.ixterex.minnajapanreg;

import com.ixterex.utility.FileUtility;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class BookmarkHelper {

	/**
	 * This instance is created when the class loads, but the public constructor still allows
	 * separate instances with their own lists.
	 */
	private static BookmarkHelper _sharedInstance = new BookmarkHelper();
	
	public static BookmarkHelper getSharedInstance() {
		return _sharedInstance;
	}
	
	public BookmarkHelper() {
		mBookmarkFilename = null;
		mArrayOfBookmarks = new ArrayList<BookmarkInfo>();
		mIsModified = false;
	}
	
	public boolean loadBookmarksFromFile(String filename) {
		// The name is kept even when the file does not exist, so a later save can create the file.
		mBookmarkFilename = new String(filename);
		// The list is cleared before reading, so a missing file or a failed read leaves it empty.
		mArrayOfBookmarks.clear();
		
		if (FileUtility.isFileExist(filename) == false)
			return false;
		
		boolean bResult = false;
		
		try {
			FileInputStream inputFileStream = new FileInputStream(filename);
		      try {
		    	  ObjectInputStream inputObjectStream = new ObjectInputStream(inputFileStream);
		    	  // The deserialized object replaces the list through an unchecked cast, so the
		    	  // element type is not verified here.
		    	  mArrayOfBookmarks = (ArrayList<BookmarkInfo>) inputObjectStream.readObject();
		    	  bResult = true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				inputFileStream.close();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	public boolean saveBookmarksToFile() {
		if ((null == mBookmarkFilename) || (mBookmarkFilename.length() == 0))
			return false;
		
		// Once set, the flag is not cleared by a save, so every later save writes again.
		if (!mIsModified)
			return false;
		
		if (null == mArrayOfBookmarks)
			return false;

		boolean bResult = false;
		try {
			FileOutputStream outputFileStream = new FileOutputStream(mBookmarkFilename);
			try {
				ObjectOutputStream objectStream = new ObjectOutputStream(outputFileStream);
				objectStream.writeObject(mArrayOfBookmarks);
				// Closing the object stream flushes its buffered data before the finally block
				// closes the file stream.
				objectStream.close();
			} finally {
				outputFileStream.close();
			}
			
			// This is reached only when neither writing nor closing threw an IOException.
			bResult = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	public int getNumberOfBookmarks() {
		return (mArrayOfBookmarks == null) ? 0 : mArrayOfBookmarks.size();
	}
	
	public boolean addBookmark(BookmarkInfo bookmarkInfo) {
	    if (null == bookmarkInfo)
	        return false;
	    
	    boolean bIsExist = false;
	    for (BookmarkInfo aBookmarkInfo : mArrayOfBookmarks) {
	        if ( (aBookmarkInfo.bookmarkType == bookmarkInfo.bookmarkType) &&
	             (aBookmarkInfo.chapterIndex == bookmarkInfo.chapterIndex) &&
	             (aBookmarkInfo.itemIndex == bookmarkInfo.itemIndex)) {
	            bIsExist = true;
	            break;
	        }
	    }
	    
	    // A duplicate leaves the list unchanged and returns false.
	    if (bIsExist)
	        return false;
	    
	    // Inserting at index 0 keeps the newest bookmark first, which is the order
	    // BookmarkFragment shows.
	    mArrayOfBookmarks.add(0, bookmarkInfo);
	    mIsModified = true;
	    
	    return true;
	}
	
	public boolean removeBookmark(BookmarkInfo bookmarkInfo) {
	    if (null == bookmarkInfo)
	        return false;
	    
	    boolean bRemoveOK = false;
	    for (int index=0; index<mArrayOfBookmarks.size(); index++) {
	    	BookmarkInfo aBookmarkInfo = mArrayOfBookmarks.get(index);
	        if ( (aBookmarkInfo.bookmarkType == bookmarkInfo.bookmarkType) &&
	             (aBookmarkInfo.chapterIndex == bookmarkInfo.chapterIndex) &&
	             (aBookmarkInfo.itemIndex == bookmarkInfo.itemIndex)) {
	        	// Only the first match is removed, and the break stops the loop right after the
	        	// list shifts.
	        	mArrayOfBookmarks.remove(index);
	            mIsModified = true;
	        	bRemoveOK = true;
	            break;
	        }
	    }
	    
	    return bRemoveOK;
	}
	
	public boolean removeBookmarkAtIndex(int index) {
		if (null == mArrayOfBookmarks)
			return false;
		
		// The range check makes a bad index return false instead of throwing.
		if (index < 0 || index >= mArrayOfBookmarks.size()) {
			return false;
		}

		mArrayOfBookmarks.remove(index);
		mIsModified = true;
		
		return true;
	}
	
	public boolean isBookmarkExist(BookmarkInfo bookmarkInfo) {
	    if (null == bookmarkInfo)
	        return false;
	    
	    for (BookmarkInfo aBookmarkInfo : mArrayOfBookmarks) {
	        if ( (aBookmarkInfo.bookmarkType == bookmarkInfo.bookmarkType) &&
	             (aBookmarkInfo.chapterIndex == bookmarkInfo.chapterIndex) &&
	             (aBookmarkInfo.itemIndex == bookmarkInfo.itemIndex)) {
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	public BookmarkInfo getBookmark(int position) {
		// There is no bounds check here, so an out-of-range position throws
		// IndexOutOfBoundsException.
		return mArrayOfBookmarks.get(position);
	}
	
	private String mBookmarkFilename;
	private ArrayList<BookmarkInfo> mArrayOfBookmarks;
	private boolean mIsModified;
	
}
