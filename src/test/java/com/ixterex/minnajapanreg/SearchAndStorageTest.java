/*
 * Covers two parts of the app. Search types a word on the search page, checks the listed rows, and
 * checks which page each row opens and with which extras. Storage options checks that the spinner
 * offers a second volume only while it is mounted, and that a choice is stored through
 * StorageHelper. ShadowCardContext adds the card directory that Robolectric's own context does not
 * report.
 */
package com.ixterex.minnajapanreg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchAndStorageTest {

	@Test
	public void searchListsMatchesAndOpensThem() {
		MainActivity main = Screens.startMain();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		SearchActivity search = Screens.next(main, SearchActivity.class);
		EditText edit = search.findViewById(R.id.search_edit_text);
		// The spaces around the word still give the four matches below, so the search ignores
		// them.
		edit.setText(" Tanaka ");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screens.idle();

		ListView list = search.findViewById(R.id.listview_search_result);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.textview_maintitle)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.textview_subtitle)).getText());
		}
		// Each row shows the matched item's name over its chapter name, in the same order as the
		// book search.
		assertEquals(Arrays.asList("Saying your name / Lesson 1", "At school / Lesson 1", "About me / Lesson 1",
				"The umbrella / Lesson 2"), rows);

		Screens.tapRow(list, 0);
		// Only the intent is checked here; the activity is not built.
		Intent goal = shadowOf(search).getNextStartedActivity();
		assertEquals(StudyGoalActivity.class.getName(), goal.getComponent().getClassName());
		// A study goal hit opens StudyGoalActivity with its chapter and goal index, while a
		// conversation hit opens ConversationActivity.
		assertEquals(0, goal.getIntExtra("ChapterIndex", -1));
		assertEquals(0, goal.getIntExtra("StudyGoalIndex", -1));
		Screens.tapRow(list, 1);
		Intent talk = shadowOf(search).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), talk.getComponent().getClassName());
		assertEquals(0, talk.getIntExtra(ConversationFragment.CONVERSATION_INDEX_KEY, -1));
		// Row 3 is the short talk at item 1 of chapter 1, and the opened pager starts on that item
		// instead of item 0.
		Screens.tapRow(list, 3);
		ShortTalkActivity shortTalk = Screens.next(search, ShortTalkActivity.class);
		assertEquals(1, shortTalk.getIntent().getIntExtra(ShortTalkFragment.CHAPTER_INDEX_KEY, -1));
		assertEquals(1, ((ViewPager) shortTalk.findViewById(R.id.viewpager)).getCurrentItem());
	}

	private static Spinner openStorageOptions(MainActivity main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_storage_options));
		Screens.idle();
		return main.findViewById(R.id.spinner);
	}

	/** Robolectric gives one external files dir only; this adds a card volume's dir when the test sets one. */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowCardContext extends ShadowContextImpl {
		/**
		 * Static, so it keeps its value between uses. Null means no card, and then the shadow
		 * reports only the usual directories.
		 */
		static File card;

		@Implementation
		@Override
		protected File[] getExternalFilesDirs(String type) {
			File[] dirs = super.getExternalFilesDirs(type);
			// The primary directory stays first, and the card directory is added second.
			return card == null ? dirs : new File[] {dirs[0], new File(card, "Android/data/files")};
		}
	}

	@Test
	@Config(shadows = ShadowCardContext.class)
	public void storageOptionsOfferSecondaryOnlyWhenMounted() {
		// Cleared first so that a card set elsewhere does not add a second option.
		ShadowCardContext.card = null;
		MainActivity main = Screens.startMain();
		Spinner spinner = openStorageOptions(main);
		assertEquals(1, spinner.getCount());
		assertEquals("Primary storage", spinner.getItemAtPosition(0));

		// Once the card is mounted and reported, reopening the page gives two options, and
		// choosing the second stores index 1.
		File card = ShadowEnvironment.addExternalDir("card");
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		ShadowCardContext.card = card;
		spinner = openStorageOptions(main);
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		Screens.idle();
		assertEquals(1, StorageHelper.getAppStorageIndex(main));

		// After unmounting, only primary is offered again, and the selection goes back to 0.
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_UNMOUNTED);
		spinner = openStorageOptions(main);
		assertEquals(1, spinner.getCount());
		assertEquals(0, spinner.getSelectedItemPosition());
	}
}
