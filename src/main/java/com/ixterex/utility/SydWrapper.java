/*
 * Holds one opened book file behind a single shared instance. openSydFile reads a MebookHeader and
 * a SyWordBook tree from a SyInputStream and keeps that stream open for later reads. It also
 * caches the STYLES text, the NDIMG image node and a decoded FRMTBL integer table. The lookup
 * methods walk the tree's children, and most return null, false or -1 unless a book is open. Leaf
 * bytes are read from the stream on demand, passed through SyDecrypt.decrypt and cached in each
 * SyItem's mLeafData until they are freed or the book is closed. Text leaves are decoded as
 * UTF-16LE.
 */
package com.ixterex.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * All state lives in instance fields of the one object made in the static initializer, so opening
 * a book replaces it for every caller of getSharedInstance.
 */
public class SydWrapper {
	/**
	 * Load flags; openSydFile passes RWF_TYPE_ALL to the word book, and RWF_TYPE_MASK (15) covers
	 * the low four bits.
	 */
	public static final int RWF_TYPE_ALL = 0;
	public static final int RWF_TYPE_HEAD_ONLY = 1;
	public static final int RWF_TYPE_DATA_ONLY = 2;
	public static final int RWF_TYPE_MASK = 15;
	/**
	 * Tag IDs are matched against item IDs: openSydFile passes them to findNode, while the tree
	 * walks below compare ignoring case.
	 */
	public static final String TAG_TINFO = "TINFO";
	public static final String TAG_NDIMG = "NDIMG";
	public static final String TAG_FRMTBL = "FRMTBL";
	public static final String TAG_STYLES = "STYLES";
	private static SydWrapper _sharedInstance = null;
	
	static {
		// Created at class initialization and never reassigned here, so getSharedInstance does not
		// return null.
		_sharedInstance = new SydWrapper();
	}
	
	public static SydWrapper getSharedInstance() {
		return _sharedInstance;
	}
	
	/**
	 * Stays open while a book is open, because loadLeafData and getPictureImage read leaf bytes
	 * from it lazily.
	 */
	private SyInputStream mInputStream = null;
	private boolean mIsSydOpened = false;
	private SyWordBook<SyItem> mWordBook = null;
	private SyTreeNode<SyItem> mCssStylesNode = null;
	private SyTreeNode<SyItem> mImageNode = null;
	private SyTreeNode<SyItem> mFrameTableNode = null;
	/**
	 * Little-endian 32-bit values decoded from the FRMTBL leaf at open; null when there is no such
	 * leaf or no open book.
	 */
	private int[] mFrameTableArray = null;
	/**
	 * Set only after a successful open; getBookID and getCorrespondingMP3Filename derive their
	 * results from it.
	 */
	private String mSydFilename = null;
	
	public boolean isSydOpened() {
		return mIsSydOpened;
	}
	
	public SyWordBook<SyItem> getWordBook() {
		return mWordBook;
	}
	
	/**
	 * Closes any book already open before loading the new one. Returns true only when the header
	 * and word book both load; mIsSydOpened and the file name are set only then. A missing file or
	 * a format error leaves the flag false and the file closed.
	 */
	public boolean openSydFile(String filename) {
		if (filename == null)
		{
			return false;
		}
		
		if ( mIsSydOpened )
		{
			closeSydFile();
		}
		
		boolean result = false;
		try 
		{
			// A FileNotFoundException here skips to the outer catch with result still false, so
			// the close at the end resets state.
			mInputStream = new SyInputStream(filename);
			MebookHeader mbheader = new MebookHeader();
			
			try
			{
				mbheader.load(mInputStream, 0);
				// The anonymous subclass's getT returns a fresh SyItem on each call; the word book
				// is generic over its item type.
				SyWordBook<SyItem> wordbook = new SyWordBook<SyItem>(mbheader.mEncodeMode)
				{
					@Override
					public SyItem getT()
					{
						return new SyItem();
					}
				};
				
				result = wordbook.load(mInputStream, mbheader.mDataPosition, RWF_TYPE_ALL);
				if (result)
				{
					mWordBook = wordbook;
					
					// The styles leaf is read, decrypted and cached at open, so getCssStyleData
					// needs no further stream reads.
					mCssStylesNode = mWordBook.findNode(TAG_STYLES, SyBook.FIND_LEAF);
					if (mCssStylesNode != null)
					{
						SyItem item = mCssStylesNode.getData();
						byte[] byteArray = mWordBook.getLeafData(item, mInputStream);
						SyDecrypt.decrypt(mWordBook.mEncMode, byteArray);
						// A trailing NUL character (two zero bytes) in the style data is replaced by
						// a space so the terminator does not end up in the UTF-16LE string built by
						// getCssStyleData.
						if (byteArray != null && byteArray.length > 1 && byteArray[byteArray.length - 2] == 0
								&& byteArray[byteArray.length - 1] == 0) {
							byteArray[byteArray.length - 2] = ' ';
						}
						item.mLeafData = byteArray;
					}
					
					// Only the image node is kept; each picture under it is read and decoded on
					// request in getPictureImage.
					mImageNode = mWordBook.findNode(TAG_NDIMG, SyBook.FIND_NODE);
					
					mFrameTableNode = mWordBook.findNode(TAG_FRMTBL, SyBook.FIND_LEAF);
					if (mFrameTableNode != null) {
						SyItem item = mFrameTableNode.getData();
						byte[] byteArray = mWordBook.getLeafData(item, mInputStream);
						SyDecrypt.decrypt(mWordBook.mEncMode, byteArray);
						item.mLeafData = byteArray;
						
						// mItem is shifted right by two to get the number of 4-byte entries, then
						// clamped to what was actually read. Example: mItem 40 gives 10 entries,
						// but a 32-byte array limits this to 8; a negative count becomes 0.
						int count = item.mItem >> 2;
						int available = (byteArray != null) ? (byteArray.length >> 2) : 0;
						if (count < 0) {
							count = 0;
						}
						if (count > available) {
							count = available;
						}
						mFrameTableArray = new int[count];
						
						// each entry is a little-endian 32-bit integer
						int value;
						for (int i = 0; i < count; ++i) {
							int p = (i << 2);
							// Masking with 0xff stops sign extension of each byte. Example: bytes
							// 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000.
							value = (byteArray[p] & 0xff) |
									((byteArray[p + 1] & 0xff) << 8) |
									((byteArray[p + 2] & 0xff) << 16) |
									((byteArray[p + 3] & 0xff) << 24);
							
							mFrameTableArray[i] = value;
						}
					}
					
					
				}
			}
			catch (MebookException e)
			{
				// Thrown by the header or word-book load; a false result makes the close below
				// release the stream.
				e.printStackTrace();
				result = false;
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		if (result) {
			mIsSydOpened = true;
			mSydFilename = new String(filename);
		} else {
			// Releases the stream opened above and clears any word book or nodes set before the
			// failure.
			closeSydFile();
		}
		
		return result;
	}
	
	/**
	 * Clears the flag, word book and the style, image and frame-table fields before closing the
	 * stream, so nothing from the previous book is seen once it is closed.
	 */
	public void closeSydFile() {
		mIsSydOpened = false;
		mSydFilename = null;
		mWordBook = null;
		mCssStylesNode = null;
		mImageNode = null;
		mFrameTableNode = null;
		mFrameTableArray = null;
		// Close can run when nothing is open, for example after a failed open that never created
		// the stream.
		if (mInputStream != null)
		{
			try
			{
				mInputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			mInputStream = null;
		}
	}
	
	public String getSydFilename() {
		return mSydFilename;
	}
	
	/**
	 * Returns the text between the last slash and the last dot. Example: "/books/abc.syd" gives
	 * "abc".
	 */
	public String getBookID() {
		if (mSydFilename == null) {
			return null;
		}
		
		int dot = mSydFilename.lastIndexOf(".");
		int slash = mSydFilename.lastIndexOf("/");
		return mSydFilename.substring(slash + 1, dot);
	}
	
	/**
	 * Keeps the path and replaces the extension. Example: "/books/abc.syd" gives "/books/abc.mp3".
	 */
	public String getCorrespondingMP3Filename() {
		if (mSydFilename == null) {
			return null;
		}
		
		int dot = mSydFilename.lastIndexOf(".");
		return mSydFilename.substring(0, dot) + ".mp3";
	}
	
	/**
	 * Returns the field itself, not a copy, so changes a caller makes are seen by later callers.
	 */
	public int[] getFrameTableArray() {
		if (!mIsSydOpened) {
			return null;
		}
		
		return mFrameTableArray;
	}
	
	/**
	 * Decodes the bytes cached at open into a new String on each call; null when the book has no
	 * styles leaf.
	 */
	public String getCssStyleData() {
		if (mCssStylesNode == null) {
			return null;
		}
		
		String str = null;
		try {
			SyItem item = mCssStylesNode.getData();
			str = new String(item.mLeafData, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return str;
	}
	
	/**
	 * The image is looked up by name, below the NDIMG node only.
	 */
	public Bitmap getPictureImage(String imgName) {
		if (mImageNode == null) {
			return null;
		}
		
		Bitmap bitmap = null;
		
		SyTreeNode<SyItem> sn = mWordBook.findNode(mImageNode, imgName, SyBook.FIND_LEAF);
		
		if (sn != null) {
			SyItem item = sn.getData();
			byte[] byteArray = null;
			// Bytes read here are decrypted for this call only and are not stored in mLeafData.
			if (item.mLeafData == null) {
				byteArray = mWordBook.getLeafData(item, mInputStream);
			}
			
			if (byteArray != null) {
				SyDecrypt.decrypt(mWordBook.mEncMode, byteArray);
				// Decodes at most mSize bytes. Example: with mSize 5000 and 5008 bytes read, 5000
				// are decoded; a negative mSize gives 0.
				int length = Math.max(0, Math.min(item.mSize, byteArray.length));
				bitmap = BitmapFactory.decodeByteArray(byteArray, 0, length);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Lists the root's node children in tree order, skipping NDIMG; an empty result is returned as
	 * null.
	 */
	public ArrayList<String> getArrayOfChapterNames() {
		if (!mIsSydOpened) {
			return null;
		}
		
		SyTreeNode<SyItem> root = mWordBook.getRootNode();
		if (root == null) {
			return null;
		}
		
		ArrayList<String> names = new ArrayList<String>();
		for (SyTreeNode<SyItem> sn : root.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				if (item.mID.compareToIgnoreCase(TAG_NDIMG) == 0) {
					//skip the picture node
					continue;
				}
				names.add(item.mID);
			}
		}
		
		if (names.size() == 0) {
			names = null;
		}
		
		return names;
	}
	
	/**
	 * Finds the chapter by index, then its TINFO leaf, loads that leaf if needed, and decodes it
	 * as UTF-16LE.
	 */
	public String getChapterInfoData(int chapterIndex) {
		if (!mIsSydOpened) {
			return null;
		}
		
		SyTreeNode<SyItem> chapter = findChapterNodeWithIndex(chapterIndex);
		if (chapter == null) {
			return null;
		}
		
		SyTreeNode<SyItem> leaf = findChildLeaf(SydWrapper.TAG_TINFO, chapter);
		if (leaf == null) {
			return null;
		}
		
		boolean result = loadLeafData(leaf);
		if (!result) {
			return null;
		}
		
		byte[] byteArray = getLeafData(leaf);
		
		String str = null;
		try {
			str = new String(byteArray, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return str;
	}
	
	/**
	 * Checks only direct children, returning the first leaf whose ID matches ignoring case; node
	 * children are not searched.
	 */
	public SyTreeNode<SyItem> findChildLeaf(String tagString, SyTreeNode<SyItem> chapterNode) {
		if (!mIsSydOpened) {
			return null;
		}
		
		if (chapterNode == null) {
			return null;
		}
		
		for (SyTreeNode<SyItem> sn : chapterNode.getChildren()) {
			SyItem item = sn.getData();
			if (!SyItem.isNode(item)) {
				if (item.mID.compareToIgnoreCase(tagString) == 0) {
					return sn;
				}
			}
		}
		
		return null;
	}
	
	public SyTreeNode<SyItem> findChapterNode(String chapterName) {
		if (!mIsSydOpened) {
			return null;
		}
		
		SyTreeNode<SyItem> root = mWordBook.getRootNode();
		if (root == null) {
			return null;
		}
		
		for (SyTreeNode<SyItem> sn : root.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				if (item.mID.compareToIgnoreCase(chapterName) == 0) {
					return sn;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The index counts only node children other than NDIMG. Example: with root children [leaf,
	 * NDIMG, A, B], index 0 gives A and index 1 gives B.
	 */
	public SyTreeNode<SyItem> findChapterNodeWithIndex(int index) {
		if (!mIsSydOpened) {
			return null;
		}
		
		SyTreeNode<SyItem> root = mWordBook.getRootNode();
		if (root == null) {
			return null;
		}
		
		int m = 0;
		for (SyTreeNode<SyItem> sn : root.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				if (item.mID.compareToIgnoreCase(TAG_NDIMG) == 0) {
					//skip the picture node
					continue;
				}
				if (m == index) {
					return sn;
				} else {
					++m;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Counts the same way as findChapterNodeWithIndex, so the two agree; returns -1 when no book
	 * is open or the name is not found.
	 */
	public int getChapterIndex(String chapterName) {
		if (!mIsSydOpened) {
			return -1;
		}
		
		SyTreeNode<SyItem> root = mWordBook.getRootNode();
		if (root == null) {
			return -1;
		}
		
		int m = 0;
		for (SyTreeNode<SyItem> sn : root.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				if (item.mID.compareToIgnoreCase(TAG_NDIMG) == 0) {
					//skip the picture node
					continue;
				}
				
				if (item.mID.compareToIgnoreCase(chapterName) == 0) {
					return m;
				} else {
					++m;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Checks that a book is open before the recursive load, which itself reads through mWordBook.
	 */
	public boolean loadChapterData(SyTreeNode<SyItem> chapNode) {
		if (!mIsSydOpened) {
			return false;
		}
		
		if (chapNode == null) {
			return false;
		}
		
		return loadAllDataUnderNode(chapNode);
	}
	
	/**
	 * Depth-first over the subtree, loading every leaf. It returns true for any non-null node
	 * whatever the leaf loads return.
	 */
	public boolean loadAllDataUnderNode(SyTreeNode<SyItem> node) {
		if (node == null) {
			return false;
		}
		
		for (SyTreeNode<SyItem> sn : node.getChildren()) {
			SyItem item = sn.getData();
			
			if (SyItem.isNode(item)) {
				loadAllDataUnderNode(sn);
			} else {
				loadLeafData(sn);
			}
		}
		
		return true;
	}
	
	/**
	 * Reads and decrypts only when mLeafData is null, so repeat calls reuse the cache until
	 * freeAllDataUnderNode clears it.
	 */
	public boolean loadLeafData(SyTreeNode<SyItem> node) {
		if (node == null) {
			return false;
		}
		
		SyItem item = node.getData();
		if (SyItem.isNode(item)) {
			return false;
		}
		
		if (item.mLeafData == null) {
			byte[] byteArray = mWordBook.getLeafData(item, mInputStream);
			SyDecrypt.decrypt(mWordBook.mEncMode, byteArray);
			item.mLeafData = byteArray;
		}
		
		return true;
	}
	
	/**
	 * Returns only cached bytes: null until loadLeafData has run for this leaf, and null for a
	 * node.
	 */
	public byte[] getLeafData(SyTreeNode<SyItem> leafNode) {
		if (leafNode == null) {
			return null;
		}
		
		SyItem item = leafNode.getData();
		if (SyItem.isNode(item)) {
			return null;
		}
		
		return item.mLeafData;
	}
	
	public boolean freeChapterData(SyTreeNode<SyItem> chapNode) {
		if (!mIsSydOpened) {
			return false;
		}
		
		if (chapNode == null) {
			return false;
		}
		
		return freeAllDataUnderNode(chapNode);
	}
	
	/**
	 * Clears cached bytes of every leaf in the subtree so they can be reclaimed; the tree itself
	 * is kept and can be reloaded.
	 */
	public boolean freeAllDataUnderNode(SyTreeNode<SyItem> node) {
		if (node == null) {
			return false;
		}
		
		for (SyTreeNode<SyItem> sn : node.getChildren()) {
			SyItem item = sn.getData();
			
			if (SyItem.isNode(item)) {
				freeAllDataUnderNode(sn);
			} else {
				item.mLeafData = null;
			}
		}
		
		return true;
	}
	
	public boolean loadTopicData(SyTreeNode<SyItem> topicNode) {
		if (!mIsSydOpened) {
			return false;
		}
		
		if (topicNode == null) {
			return false;
		}
		
		return loadAllDataUnderNode(topicNode);
	}
	
	/**
	 * Loads the leaf on demand when it has no cached bytes, then decodes them as UTF-16LE.
	 */
	public String getTopicData(SyTreeNode<SyItem> topicNode) {
		if (!mIsSydOpened) {
			return null;
		}
		
		if (topicNode == null) {
			return null;
		}
		
		SyItem item = topicNode.getData();
		if (SyItem.isNode(item)) {
			return null;
		}
		
		if (item.mLeafData == null) {
			boolean ret = loadLeafData(topicNode);
			if (!ret) {
				return null;
			}
		}
		
		String str = null;
		try {
			str = new String(item.mLeafData, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return str;
	}
	
	/**
	 * Lists the IDs of direct leaf children except TINFO; null if none remain.
	 */
	public ArrayList<String> getArrayOfStudyGoals(SyTreeNode<SyItem> studyGuideNode) {
		if (!mIsSydOpened) {
			return null;
		}
		
		if (studyGuideNode == null) {
			return null;
		}
		
		ArrayList<String> names = new ArrayList<String>();
		
		for (SyTreeNode<SyItem> sn : studyGuideNode.getChildren()) {
			SyItem item = sn.getData();
			
			if (!SyItem.isNode(item)) {
				if (item.mID.compareToIgnoreCase(TAG_TINFO) == 0) {
					continue;
				}
				names.add(item.mID);
			}
		}
		
		if (names.size() == 0) {
			names = null;
		}
		
		return names;
	}
	
	/**
	 * Returns the first direct leaf child whose ID matches goalName ignoring case.
	 */
	public SyTreeNode<SyItem> findStudyGoal(String goalName, SyTreeNode<SyItem> studyGuideNode) {
		if (!mIsSydOpened) {
			return null;
		}
		
		if (studyGuideNode == null) {
			return null;
		}
		
		for (SyTreeNode<SyItem> sn : studyGuideNode.getChildren()) {
			SyItem item = sn.getData();
			
			if (SyItem.isNode(item)) {
				continue;
			} else {
				if (item.mID.compareToIgnoreCase(goalName) == 0) {
					return sn;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Lists the IDs of all direct leaf children, in order; null when there are none.
	 */
	public ArrayList<String> getArrayOfVocs(SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		ArrayList<String> names = new ArrayList<String>();
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				continue;
			}
			names.add(item.mID);
		}
		
		if (names.size() == 0) {
			return null;
		}
		
		return names;
	}
	
	/**
	 * Matches only a node child with ID "voc", ignoring case; a leaf with that ID is skipped.
	 */
	public SyTreeNode<SyItem> findVocNode(SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				if (item.mID.compareToIgnoreCase("voc") == 0) {
					return sn;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Searches direct leaf children only, returning the first case-insensitive match.
	 */
	public SyTreeNode<SyItem> findVocLeaf(String vocName, SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				continue;
			}
			
			if (item.mID.compareToIgnoreCase(vocName) == 0) {
				return sn;
			} else {
				continue;
			}
		}
		
		return null;
	}
	
	/**
	 * Lists the IDs of all direct leaf children; null when there are none.
	 */
	public ArrayList<String> getArrayOfConversations(SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		ArrayList<String> names = new ArrayList<String>();
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				continue;
			}
			names.add(item.mID);
		}
		
		if (names.size() == 0) {
			return null;
		}
		
		return names;
	}
	
	/**
	 * Matches only a node child with ID "dialogue", ignoring case.
	 */
	public SyTreeNode<SyItem> findConversationNode(SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				if (item.mID.compareToIgnoreCase("dialogue") == 0) {
					return sn;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Searches direct leaf children only, returning the first case-insensitive match.
	 */
	public SyTreeNode<SyItem> findConversationLeaf(String leafName, SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				continue;
			}
			
			if (item.mID.compareToIgnoreCase(leafName) == 0) {
				return sn;
			} else {
				continue;
			}
		}
		
		return null;
	}
	
	/**
	 * Lists the IDs of all direct leaf children; null when there are none.
	 */
	public ArrayList<String> getArrayOfShortTalks(SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		ArrayList<String> names = new ArrayList<String>();
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				continue;
			}
			names.add(item.mID);
		}
		
		if (names.size() == 0) {
			return null;
		}
		
		return names;
	}
	
	/**
	 * Matches only a node child with ID "shorttalk", ignoring case.
	 */
	public SyTreeNode<SyItem> findShortTalkNode(SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				if (item.mID.compareToIgnoreCase("shorttalk") == 0) {
					return sn;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Searches direct leaf children only, returning the first case-insensitive match.
	 */
	public SyTreeNode<SyItem> findShortTalkLeaf(String leafName, SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				continue;
			}
			
			if (item.mID.compareToIgnoreCase(leafName) == 0) {
				return sn;
			} else {
				continue;
			}
		}
		
		return null;
	}
	
	/**
	 * Lists the IDs of all direct leaf children; null when there are none.
	 */
	public ArrayList<String> getArrayOfExplains(SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		ArrayList<String> names = new ArrayList<String>();
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				continue;
			}
			names.add(item.mID);
		}
		
		if (names.size() == 0) {
			return null;
		}
		
		return names;
	}
	
	/**
	 * Matches only a node child with ID "setsumei", ignoring case.
	 */
	public SyTreeNode<SyItem> findExplainNode(SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				if (item.mID.compareToIgnoreCase("setsumei") == 0) {
					return sn;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Searches direct leaf children only, returning the first case-insensitive match.
	 */
	public SyTreeNode<SyItem> findExplainLeaf(String leafName, SyTreeNode<SyItem> studyGoalNode) {
		if (!mIsSydOpened) {
			return null;
		}
		if (studyGoalNode == null) {
			return null;
		}
		
		for (SyTreeNode<SyItem> sn : studyGoalNode.getChildren()) {
			SyItem item = sn.getData();
			if (SyItem.isNode(item)) {
				continue;
			}
			
			if (item.mID.compareToIgnoreCase(leafName) == 0) {
				return sn;
			} else {
				continue;
			}
		}
		
		return null;
	}
}
