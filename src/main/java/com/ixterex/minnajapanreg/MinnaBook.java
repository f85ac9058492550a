package com.ixterex.minnajapanreg;

import com.ixterex.utility.SyItem;
import com.ixterex.utility.SyTreeNode;
import com.ixterex.utility.SydWrapper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The open course book: its chapter list, built once when the book is opened, and the word search
 * over study goals, conversations and short talks.
 */
public class MinnaBook {
	private static MinnaBook _sharedInstance = new MinnaBook();

	public static MinnaBook getSharedInstance() {
		return _sharedInstance;
	}

	private ArrayList<ChapterInfo> mArrayOfChapterInfo = new ArrayList<ChapterInfo>();

	/**
	 * Opens the book file and builds the chapter list; false when the file can't be opened.
	 */
	public boolean openBook(String filename) {
		SydWrapper sydWrapper = SydWrapper.getSharedInstance();
		ArrayList<ChapterInfo> arrayOfChapterInfo = new ArrayList<ChapterInfo>();
		if (!sydWrapper.openSydFile(filename)) {
			mArrayOfChapterInfo = arrayOfChapterInfo;
			return false;
		}

		ArrayList<String> chapterNames = sydWrapper.getArrayOfChapterNames();
		if (chapterNames != null) {
			for (int i = 0; i < chapterNames.size(); i++) {
				ChapterInfo chapterInfo = new ChapterInfo();
				chapterInfo.chapterIndex = i;
				chapterInfo.chapterName = chapterNames.get(i);
				chapterInfo.chapterTInfo = sydWrapper.getChapterInfoData(i);
				chapterInfo.arrayOfStudyGoals = sydWrapper.getArrayOfStudyGoals(sydWrapper.findChapterNodeWithIndex(i));
				arrayOfChapterInfo.add(chapterInfo);
			}
		}
		mArrayOfChapterInfo = arrayOfChapterInfo;
		return true;
	}

	public ArrayList<ChapterInfo> getArrayOfChapterInfo() {
		return mArrayOfChapterInfo;
	}

	/**
	 * Every study goal (type 0), conversation (1) and short talk (2) whose name or text holds the
	 * word, ignoring case; itemIndex is the position in the list the item comes from. Null for an
	 * empty word.
	 */
	public ArrayList<BookmarkInfo> getArrayOfSearchData(String word) {
		if (word == null || word.length() == 0) {
			return null;
		}

		String lowerWord = word.toLowerCase(Locale.ROOT);
		SydWrapper sydWrapper = SydWrapper.getSharedInstance();
		ArrayList<BookmarkInfo> results = new ArrayList<BookmarkInfo>();
		for (int i = 0; i < mArrayOfChapterInfo.size(); i++) {
			SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNodeWithIndex(i);
			if (chapterNode == null) {
				continue;
			}

			addMatches(results, lowerWord, BookmarkInfo.BOOKMARK_TYPE_STUDY_GOALS, i, chapterNode,
					sydWrapper.getArrayOfStudyGoals(chapterNode));
			SyTreeNode<SyItem> conversationNode = sydWrapper.findConversationNode(chapterNode);
			addMatches(results, lowerWord, BookmarkInfo.BOOKMARK_TYPE_CONVERSATION, i, conversationNode,
					sydWrapper.getArrayOfConversations(conversationNode));
			SyTreeNode<SyItem> shortTalkNode = sydWrapper.findShortTalkNode(chapterNode);
			addMatches(results, lowerWord, BookmarkInfo.BOOKMARK_TYPE_SHORTTALK, i, shortTalkNode,
					sydWrapper.getArrayOfShortTalks(shortTalkNode));
		}
		return results;
	}

	private void addMatches(ArrayList<BookmarkInfo> results, String lowerWord, int type, int chapterIndex,
			SyTreeNode<SyItem> parentNode, ArrayList<String> names) {
		if (names == null) {
			return;
		}

		SydWrapper sydWrapper = SydWrapper.getSharedInstance();
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			String text = sydWrapper.getTopicData(sydWrapper.findChildLeaf(name, parentNode));
			if (name.toLowerCase(Locale.ROOT).contains(lowerWord)
					|| (text != null && text.toLowerCase(Locale.ROOT).contains(lowerWord))) {
				BookmarkInfo bookmarkInfo = new BookmarkInfo();
				bookmarkInfo.bookmarkType = type;
				bookmarkInfo.chapterIndex = chapterIndex;
				bookmarkInfo.itemIndex = i;
				results.add(bookmarkInfo);
			}
		}
	}
}
