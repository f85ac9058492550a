/*
 * Checks each helper that saves app state to a file in a temporary folder: bookmarks, notes,
 * practice positions, vocabulary test progress and video notes. Each test writes through one
 * helper and then reads the same file with a fresh helper, so what it compares is what reached the
 * file. The last test checks how StorageHelper chooses between the primary volume and a mounted
 * second one.
 */
package com.ixterex.minnajapanreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.ixterex.utility.FileUtility;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only type, chapter and item form a note's key; the title is fixed, and the text is what
	 * varies.
	 */
	private static NoteInfo note(int type, int chapter, int item, String text) {
		NoteInfo n = new NoteInfo();
		n.noteType = type;
		n.chapterIndex = chapter;
		n.itemIndex = item;
		n.noteTitle = "title";
		n.noteData = text;
		return n;
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	@Test
	public void bookmarksRefuseDuplicatesPutNewestFirstAndSaveOnlyWhenChanged() {
		String file = path("Bookmarks.ser");
		BookmarkHelper helper = new BookmarkHelper();
		// The load fails on a missing file but keeps the path. Saving with no changes then fails
		// and writes nothing, while the later save after changes creates the file.
		assertFalse(helper.loadBookmarksFromFile(file));
		assertFalse(helper.saveBookmarksToFile());
		assertFalse(new File(file).exists());

		assertTrue(helper.addBookmark(Screens.bookmark(0, 1, 1)));
		assertTrue(helper.addBookmark(Screens.bookmark(1, 1, 1)));
		assertTrue(helper.addBookmark(Screens.bookmark(2, 0, 1)));
		// The same type, chapter and item are already stored, so the add is refused.
		assertFalse(helper.addBookmark(Screens.bookmark(1, 1, 1)));
		assertTrue(helper.removeBookmark(Screens.bookmark(0, 1, 1)));
		assertFalse(helper.removeBookmark(Screens.bookmark(0, 1, 1)));
		assertTrue(helper.saveBookmarksToFile());

		BookmarkHelper loaded = new BookmarkHelper();
		assertTrue(loaded.loadBookmarksFromFile(file));
		assertEquals(2, loaded.getNumberOfBookmarks());
		// The bookmark added last comes first, and the one removed above is gone.
		assertEquals(2, loaded.getBookmark(0).bookmarkType);
		assertEquals(1, loaded.getBookmark(1).bookmarkType);
		assertTrue(loaded.isBookmarkExist(Screens.bookmark(1, 1, 1)));
		// A different item index is a different bookmark.
		assertFalse(loaded.isBookmarkExist(Screens.bookmark(1, 1, 0)));
		// Nothing changed since loading, so there is nothing to save.
		assertFalse(loaded.saveBookmarksToFile());

		// A failed load also drops the bookmarks loaded before it.
		assertFalse(loaded.loadBookmarksFromFile(path("none.ser")));
		assertEquals(0, loaded.getNumberOfBookmarks());
	}

	@Test
	public void notesRefuseDuplicatesAndAnEmptyReplacementRemovesTheNote() {
		String file = path("Notes.ser");
		NoteHelper helper = new NoteHelper();
		assertFalse(helper.loadNotesFromFile(file));
		assertFalse(helper.saveNotesToFile());

		assertTrue(helper.addNote(note(0, 0, 1, "first")));
		assertTrue(helper.addNote(note(2, 0, 1, "second")));
		assertTrue(helper.addNote(note(1, 1, 0, "third")));
		// A note with an existing key is refused, and the stored text stays unchanged.
		assertFalse(helper.addNote(note(2, 0, 1, "again")));
		assertEquals("second", helper.getNote(2, 0, 1).noteData);
		// Only the key of the argument is used to find the note; its null noteData does not
		// matter, because the new text is passed separately.
		assertTrue(helper.replaceNote(note(0, 0, 1, null), "changed"));
		// Empty text removes the note, so a later replace with the same key finds nothing.
		assertTrue(helper.replaceNote(note(1, 1, 0, null), ""));
		assertFalse(helper.replaceNote(note(1, 1, 0, null), "gone"));
		assertTrue(helper.saveNotesToFile());

		NoteHelper loaded = new NoteHelper();
		assertTrue(loaded.loadNotesFromFile(file));
		assertEquals(2, loaded.getNumberOfNotes());
		// Notes are kept newest first: third, second, first. After third is removed, second comes
		// before first, which keeps its place when replaced.
		assertEquals("second", loaded.getNote(0).noteData);
		assertEquals("changed", loaded.getNote(1).noteData);
		assertNull(loaded.getNote(1, 1, 0));
		assertFalse(loaded.saveNotesToFile());

		assertFalse(loaded.loadNotesFromFile(path("none.ser")));
		assertEquals(0, loaded.getNumberOfNotes());
	}

	@Test
	public void practicePositionsAreKeptPerSet() {
		String file = path("PracticeStates.ser");
		PracticeStateHelper helper = new PracticeStateHelper();
		assertFalse(helper.loadPracticeStatesFromFile(file));
		// No save call follows, yet a fresh helper reads both values, so each set writes to the
		// file given to the load.
		helper.setCurrentPos("Set 1", 2);
		helper.setCurrentPos("Set 2", 1);

		PracticeStateHelper loaded = new PracticeStateHelper();
		assertTrue(loaded.loadPracticeStatesFromFile(file));
		assertEquals(2, loaded.getCurrentPos("Set 1"));
		assertEquals(1, loaded.getCurrentPos("Set 2"));
		// A set that was never stored reads as position 0.
		assertEquals(0, loaded.getCurrentPos("Set 3"));
	}

	@Test
	public void vocTestPositionAndCorrectCountAreKeptPerUnit() {
		String file = path("VocTestStates.ser");
		VocTestStateHelper helper = new VocTestStateHelper();
		assertFalse(helper.loadVocTestStatesFromFile(file));
		// Position and correct count are set separately for each unit index, with no save call.
		helper.setCurrentPos(0, 3);
		helper.setCorrectCount(0, 2);
		helper.setCurrentPos(1, 1);

		VocTestStateHelper loaded = new VocTestStateHelper();
		assertTrue(loaded.loadVocTestStatesFromFile(file));
		assertEquals(3, loaded.getCurrentPos(0));
		assertEquals(2, loaded.getCorrectCount(0));
		assertEquals(1, loaded.getCurrentPos(1));
		// Unit 1 had only a position set, so its correct count reads as 0.
		assertEquals(0, loaded.getCorrectCount(1));
	}

	@Test
	public void videoNotesAreKeptPerChapterAndAnEmptyNoteRemovesIt() {
		String file = path("VideoNotes.ser");
		VideoNoteHelper helper = new VideoNoteHelper();
		assertFalse(helper.loadNotesFromFile(file));
		helper.setNote(0, "watch again");
		helper.setNote(1, "short");
		// Setting empty text removes chapter 1's note, so only chapter 0's note is saved.
		helper.setNote(1, "");

		VideoNoteHelper loaded = new VideoNoteHelper();
		assertTrue(loaded.loadNotesFromFile(file));
		assertEquals(1, loaded.getNumberOfNotes());
		assertEquals("watch again", loaded.getNoteOfChapter(0));
		assertNull(loaded.getNoteOfChapter(1));
	}

	@Test
	public void storageIndexChoosesAMountedSecondaryVolumeElsePrimary() {
		Context app = RuntimeEnvironment.getApplication();
		String primary = FileUtility.getExternalStoragePath(app);
		File card = ShadowEnvironment.addExternalDir("card");
		// Only this wrapper reports the card as a second external files directory; the plain app
		// context reports just the primary one.
		Context withCard = new ContextWrapper(app) {
			@Override
			public File[] getExternalFilesDirs(String type) {
				return new File[] {getExternalFilesDir(type), card};
			}
		};
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		// The stored index starts at 0, and with index 0 the path is primary even when a card is
		// present.
		assertEquals(0, StorageHelper.getAppStorageIndex(app));
		assertEquals(primary, StorageHelper.getAppStoragePath(withCard));

		StorageHelper.setAppStorageIndex(app, 1);
		assertEquals(1, StorageHelper.getAppStorageIndex(app));
		// Index 1 falls back to primary when the context reports no second directory.
		assertEquals(primary, StorageHelper.getAppStoragePath(app));
		assertFalse(StorageHelper.isSecondaryStorageAvailable(app));
		assertTrue(StorageHelper.isSecondaryStorageAvailable(withCard));
		// The card path is returned with a trailing slash.
		assertEquals(card.getAbsolutePath() + "/", StorageHelper.getAppStoragePath(withCard));

		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_UNMOUNTED);
		assertFalse(StorageHelper.isSecondaryStorageAvailable(withCard));
		// Once the card is unmounted, index 1 falls back to primary.
		assertEquals(primary, StorageHelper.getAppStoragePath(withCard));
	}
}
