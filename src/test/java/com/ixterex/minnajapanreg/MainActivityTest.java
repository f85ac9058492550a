/*
 * Robolectric tests of the main screen: the chapter catalog, the pages its menu swaps into the
 * content frame, the screens those pages and menu items start, and bookmarks and notes kept across
 * a second start. Each test begins with Screens.startMain, and list rows are read and tapped
 * through the Screens helpers.
 */
package com.ixterex.minnajapanreg;

import static com.ixterex.utility.BookWriter.leaf;
import static com.ixterex.utility.BookWriter.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixterex.utility.BookWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The book seen here has two chapters; tapping row 1 passes ChapterIndex 1 and titles the
	 * content screen Lesson 2.
	 */
	@Test
	public void catalogListsChaptersAndOpensOne() {
		MainActivity main = Screens.startMain();
		Fragment shown = main.getFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(shown instanceof CatalogFragment);
		ListView list = shown.getView().findViewById(R.id.listview1);
		assertEquals(2, list.getCount());
		assertEquals("Lesson 1", Screens.rowText(list, 0, R.id.textview_chaptername));
		assertEquals("Lesson 2", Screens.rowText(list, 1, R.id.textview_chaptername));

		Screens.tapRow(list, 1);
		ContentActivity content = Screens.next(main, ContentActivity.class);
		assertEquals(1, content.getIntent().getIntExtra("ChapterIndex", -1));
		assertEquals("Lesson 2", ((TextView) content.findViewById(R.id.textview_title)).getText().toString());
	}

	@Test
	public void eachMenuChoiceShowsItsPage() {
		MainActivity main = Screens.startMain();
		int[] ids = {R.id.action_all_study_goal, R.id.action_practice, R.id.action_bookmark, R.id.action_note,
				R.id.action_storage_options, R.id.action_catalog};
		Class<?>[] pages = {AllStudyGoalFragment.class, PracticeFragment.class, BookmarkFragment.class,
				NoteFragment.class, StorageOptionsFragment.class, CatalogFragment.class};
		// Each choice must report itself handled and leave the listed fragment in the content
		// frame; the loop ends back on the catalog.
		for (int i = 0; i < ids.length; i++) {
			assertTrue(main.onOptionsItemSelected(new RoboMenuItem(ids[i])));
			Screens.idle();
			assertEquals(pages[i], main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
		}

		// Search and help start plain activities, while upgrade is started for a result, so it is
		// read from the for-result queue.
		ShadowActivity shadow = shadowOf(main);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		assertEquals(SearchActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		assertEquals(HelpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_upgrade));
		ShadowActivity.IntentForResult upgrade = shadow.getNextStartedActivityForResult();
		assertEquals(UpgradeActivity.class.getName(), upgrade.intent.getComponent().getClassName());
	}

	@Test
	public void allStudyGoalsListOpensTheTappedGoal() {
		MainActivity main = Screens.startMain();
		ListView list = Screens.page(main, R.id.action_all_study_goal);
		// Four goals are listed across the two chapters; row 3 is the second chapter's second
		// goal, so it opens with ChapterIndex 1, StudyGoalIndex 1 and the title 2/2.
		assertEquals(4, list.getCount());
		assertEquals("Saying your name", Screens.rowText(list, 0, R.id.textview_chaptername));
		assertEquals("Whose is it", Screens.rowText(list, 3, R.id.textview_chaptername));

		Screens.tapRow(list, 3);
		StudyGoalActivity goal = Screens.next(main, StudyGoalActivity.class);
		assertEquals(1, goal.getIntent().getIntExtra("ChapterIndex", -1));
		assertEquals(1, goal.getIntent().getIntExtra("StudyGoalIndex", -1));
		assertEquals("Study Goal 2/2", goal.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void startKeepsStoredBookAndAllGoalsSkipChapterWithoutGoals() throws Exception {
		// Writes a three-chapter book to the app storage path under the syd file name before
		// start; the catalog then lists those three chapters, so a book already stored there is
		// the one read.
		String goal = "<p>x<wavetime=0:00:1-0:00:5></wavetime></p>";
		BookWriter.Node root = node("ROOT",
				node("One", leaf("TINFO", "wavetime=0:00:0-0:01:0"), leaf("A1", goal), leaf("A2", goal)),
				node("Empty", leaf("TINFO", "wavetime=0:01:0-0:02:0")),
				node("Three", leaf("TINFO", "wavetime=0:02:0-0:03:0"), leaf("C1", goal), leaf("C2", goal), leaf("C3", goal)));
		android.content.Context context = RuntimeEnvironment.getApplication();
		BookWriter.write(new File(StorageHelper.getAppStoragePath(context) + context.getString(R.string.syd_filename)),
				root, 3, 1);

		MainActivity main = Screens.startMain();
		ListView catalog = main.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.listview1);
		assertEquals(3, catalog.getCount());
		assertEquals("Empty", Screens.rowText(catalog, 1, R.id.textview_chaptername));

		// The goal list holds the 5 goal leaves and skips the chapter with only TINFO, yet indexes
		// still count it: C3, row 4, maps to ChapterIndex 2 and StudyGoalIndex 2.
		ListView list = Screens.page(main, R.id.action_all_study_goal);
		assertEquals(5, list.getCount());
		assertEquals("A2", Screens.rowText(list, 1, R.id.textview_chaptername));
		assertEquals("C1", Screens.rowText(list, 2, R.id.textview_chaptername));
		assertEquals("C3", Screens.rowText(list, 4, R.id.textview_chaptername));
		Screens.tapRow(list, 4);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("ChapterIndex", -1));
		assertEquals(2, intent.getIntExtra("StudyGoalIndex", -1));
	}

	@Test
	public void bookmarkAndNoteAreListedAfterRestart() {
		MainActivity main = Screens.startMain();
		// Bookmarks the goal in row 3 of the all-goals list and writes a note on it, saved with
		// OK.
		Screens.tapRow(Screens.page(main, R.id.action_all_study_goal), 3);
		StudyGoalActivity goal = Screens.next(main, StudyGoalActivity.class);
		goal.findViewById(R.id.btn_content_bookmark).performClick();
		goal.findViewById(R.id.btn_content_note).performClick();
		NoteActivity note = Screens.next(goal, NoteActivity.class);
		((TextView) note.findViewById(R.id.edittext_note)).setText("umbrella words");
		note.findViewById(R.id.btn_ok).performClick();

		// A second MainActivity start lists one bookmark and one note, titled with the goal and
		// its chapter, and NoteHelper returns the saved text at index 0.
		MainActivity again = Screens.startMain();
		ListView bookmarks = Screens.page(again, R.id.action_bookmark);
		assertEquals(1, bookmarks.getCount());
		assertEquals("Whose is it", Screens.rowText(bookmarks, 0, R.id.textview_maintitle));
		assertEquals("Lesson 2", Screens.rowText(bookmarks, 0, R.id.textview_subtitle));
		ListView notes = Screens.page(again, R.id.action_note);
		assertEquals(1, notes.getCount());
		assertEquals("Whose is it", Screens.rowText(notes, 0, R.id.textview_maintitle));
		assertEquals("umbrella words", NoteHelper.getSharedInstance().getNote(0).noteData);
	}

	@Test
	public void practiceOffersTheKeyboardItem() {
		MainActivity main = Screens.startMain();
		// Row 1 of the practice page passes the set name "Set 2"; the keyboard item must be in the
		// built menu and be handled.
		Screens.tapRow(Screens.page(main, R.id.action_practice), 1);
		PracticeActivity practice = Screens.next(main, PracticeActivity.class);
		assertEquals("Set 2", practice.getIntent().getStringExtra(PracticeActivity.SET_NAME));
		Menu menu = new RoboMenu(practice);
		practice.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_practice_keyboard));
		assertTrue(practice.onOptionsItemSelected(menu.findItem(R.id.action_practice_keyboard)));
	}

	@Test
	public void helpPagerShowsSevenPages() {
		MainActivity main = Screens.startMain();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		HelpActivity help = Screens.next(main, HelpActivity.class);
		// The help pager has 7 pages, showing help_1 first and help_7 on the last page.
		ViewPager pager = help.findViewById(R.id.viewpager);
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(R.drawable.help_1, shownHelpImage(help, pager));
		pager.setCurrentItem(6);
		Screens.idle();
		assertEquals(R.drawable.help_7, shownHelpImage(help, pager));
	}

	private static int shownHelpImage(HelpActivity help, ViewPager pager) {
		// FragmentPagerAdapter tags each page fragment with android:switcher, the pager id and the
		// position, so this finds the page now shown; its page number argument is 1-based, one
		// more than the position.
		androidx.fragment.app.Fragment page = help.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + pager.getCurrentItem());
		assertEquals(pager.getCurrentItem() + 1, page.getArguments().getInt(HelpFragment.HELP_PAGE_NO_KEY));
		ImageView image = page.getView().findViewById(R.id.image_help_page);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
