/*
 * Checks that MinnaBook reads chapter details from a book file written by BookWriter, that its
 * search returns typed hits, and that WordMarkDAO stores word marks in a database that outlives
 * the DAO object. The book is a single shared instance, so openSample reopens it on a fresh sample
 * before every test. Each later openBook call replaces whatever the previous call loaded.
 */
package com.ixterex.minnajapanreg;

import static com.ixterex.utility.BookWriter.leaf;
import static com.ixterex.utility.BookWriter.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixterex.utility.BookWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MinnaBookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared across tests, so each test relies on openSample to load a known book first.
	 */
	private final MinnaBook book = MinnaBook.getSharedInstance();

	@Before
	public void openSample() throws Exception {
		File f = tmp.newFile("minna.syd");
		// The chapter counts, names and search hits expected below all come from this sample.
		BookWriter.writeSample(f, 1);
		assertTrue(book.openBook(f.getPath()));
	}

	@Test
	public void chapterListHoldsEachChapterAndOpenFailureEmptiesIt() throws Exception {
		ArrayList<ChapterInfo> chapters = book.getArrayOfChapterInfo();
		// The sample has two chapters, and list position matches chapterIndex, so get(1) is the
		// chapter with index 1.
		assertEquals(2, chapters.size());
		ChapterInfo second = chapters.get(1);
		assertEquals(1, second.chapterIndex);
		assertEquals("Lesson 2", second.chapterName);
		assertEquals("wavetime=0:05:0-0:10:0", second.chapterTInfo);
		assertEquals(Arrays.asList("This and that", "Whose is it"), second.arrayOfStudyGoals);

		File noGoals = tmp.newFile("nogoals.syd");
		// This book's only chapter has a TINFO leaf and no goals, and the test expects its goal
		// list to be null rather than empty.
		BookWriter.write(noGoals, node("ROOT", node("Empty", leaf("TINFO", "wavetime=0:00:0-0:01:0"))), 1, 0);
		assertTrue(book.openBook(noGoals.getPath()));
		assertEquals(1, book.getArrayOfChapterInfo().size());
		assertEquals("Empty", book.getArrayOfChapterInfo().get(0).chapterName);
		assertNull(book.getArrayOfChapterInfo().get(0).arrayOfStudyGoals);

		// A failed open must leave nothing from the book loaded before it, so the chapter list and
		// the search results both come back empty.
		assertFalse(book.openBook(new File(tmp.getRoot(), "missing.syd").getPath()));
		assertTrue(book.getArrayOfChapterInfo().isEmpty());
		assertTrue(book.getArrayOfSearchData("tanaka").isEmpty());
	}

	@Test
	public void searchFindsEachTypeByTextOrNameIgnoringCase() {
		// Each hit is written as type/chapter/item. An upper-case word matches lower-case text,
		// and hits come in this order across three types.
		assertEquals(Arrays.asList("0/0/0", "1/0/0", "2/0/0", "2/1/1"), hits("TANAKA"));
		assertEquals(Arrays.asList("0/1/1"), hits("whose IS"));
		assertEquals(Arrays.asList("1/1/0"), hits("at the SHOP"));
		assertTrue(book.getArrayOfSearchData("zebra").isEmpty());
		// An empty word gives null, not an empty list, so callers must check for null before
		// looping.
		assertNull(book.getArrayOfSearchData(""));
	}

	/**
	 * Turns the hits for a word into type/chapter/item strings, so a whole result can be compared
	 * with one assertEquals.
	 */
	private ArrayList<String> hits(String word) {
		ArrayList<String> out = new ArrayList<>();
		for (BookmarkInfo b : book.getArrayOfSearchData(word))
			out.add(b.bookmarkType + "/" + b.chapterIndex + "/" + b.itemIndex);
		return out;
	}

	@Test
	public void wordMarksUpdateOneRowPerWordAndAreKept() {
		WordMarkDAO dao = new WordMarkDAO(RuntimeEnvironment.getApplication());
		dao.open();
		assertTrue(dao.setWordMarkValue(0, "gakusei", 1));
		assertTrue(dao.setWordMarkValue(0, "sensei", 1));
		assertTrue(dao.setWordMarkValue(1, "hon", 1));
		// The upper-case word writes over the row stored for the lower-case one, so unit 0 ends
		// with one marked word.
		assertTrue(dao.setWordMarkValue(0, "SENSEI", 0));
		assertEquals(0, dao.getWordMarkValue(0, "sensei"));
		assertEquals(1, dao.getWordMarkValue(0, "Gakusei"));
		assertEquals(1, dao.getMarkedWordCount(0));
		assertEquals(1, dao.getMarkedWordCount(1));
		// Marks are kept per first argument, so a word marked only in unit 0 reads as 0 in unit 1.
		assertEquals(0, dao.getWordMarkValue(1, "gakusei"));
		assertNull(dao.getRecord(0, "kasa"));
		// An empty word is refused and not stored.
		assertFalse(dao.setWordMarkValue(0, "", 1));
		dao.close();

		// A new DAO still sees the rows written above, so marks are kept in the database and not
		// in the DAO object.
		WordMarkDAO reopened = new WordMarkDAO(RuntimeEnvironment.getApplication());
		reopened.open();
		WordMarkEntry entry = reopened.getRecord(0, "gakusei");
		assertEquals(1, entry.markValue);
		assertTrue(entry.rowId > 0);
		assertEquals(1, reopened.getMarkedWordCount(0));
		reopened.close();
		// After close, a read gives 0 and a write returns false, with no exception from either.
		assertEquals(0, reopened.getWordMarkValue(0, "gakusei"));
		assertFalse(reopened.setWordMarkValue(0, "kasa", 1));
	}
}
