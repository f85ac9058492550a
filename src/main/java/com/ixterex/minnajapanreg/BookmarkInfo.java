/*
 * A serializable record of one bookmark: its section type, its chapter, and the item index within
 * that section.
 */
package com.ixterex.minnajapanreg;

import java.io.Serializable;

@SuppressWarnings("serial")
public class BookmarkInfo implements Serializable {

	/**
	 * These values are stored in bookmarkType and choose the activity that opens.
	 */
	public final static int BOOKMARK_TYPE_STUDY_GOALS = 0;
	public final static int BOOKMARK_TYPE_CONVERSATION = 1;
	public final static int BOOKMARK_TYPE_SHORTTALK = 2;
	
	private final static long serialVersionUID = 20150413L;
	
	public int bookmarkType;
	public int chapterIndex;
	public int itemIndex;
}
