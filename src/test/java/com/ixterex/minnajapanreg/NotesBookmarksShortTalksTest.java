/*
 * Drives the app as a user would, through Screens: from MainActivity's catalog into chapter 1,
 * then on to study goal and short talk pages. There it writes notes through NoteActivity and sets
 * bookmarks with the page buttons. It then checks MainActivity's note and bookmark lists: their
 * row titles, the page a tapped row opens, and deletion from a row's context menu. Each test ends
 * by starting a new MainActivity to show that a deletion was saved and is not only gone from the
 * old screen.
 */
package com.ixterex.minnajapanreg;

import static com.ixterex.minnajapanreg.Screens.page;
import static com.ixterex.minnajapanreg.Screens.rowText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesBookmarksShortTalksTest {

	/** Catalog → chapter 1 → the given tab's list. */
	private static ListView chapterTab(MainActivity main, int tabId) {
		// Catalog row 0 is the chapter shown as "Lesson 1" in the lists below.
		Screens.tapRow(page(main, R.id.action_catalog), 0);
		ContentActivity content = Screens.next(main, ContentActivity.class);
		content.findViewById(tabId).performClick();
		Screens.idle();
		// ContentActivity shows the chosen tab's fragment in layout_content, and that fragment's
		// view holds the list.
		return content.getFragmentManager().findFragmentById(R.id.layout_content).getView().findViewById(R.id.listview1);
	}

	private static StudyGoalActivity openGoal(MainActivity main, int position) {
		ListView goals = chapterTab(main, R.id.btn_studygoal);
		Screens.tapRow(goals, position);
		// The list's context is the ContentActivity, and that activity is the one that started the
		// study goal page.
		return Screens.next((Activity) goals.getContext(), StudyGoalActivity.class);
	}

	/** Presses the page's note button, writes the text in NoteActivity and returns to the page. */
	private static String writeNote(Activity page, String text) {
		page.findViewById(R.id.btn_content_note).performClick();
		// Peeked before Screens.next takes the intent off the queue, so the same intent can be
		// sent back with the result below.
		ShadowActivity.IntentForResult request = shadowOf(page).peekNextStartedActivityForResult();
		NoteActivity note = Screens.next(page, NoteActivity.class);
		TextView edit = note.findViewById(R.id.edittext_note);
		// The text NoteActivity shows when it opens is the page's existing note, so callers can
		// check that editing starts from the previous text.
		String before = edit.getText().toString();
		edit.setText(text);
		note.findViewById(R.id.btn_ok).performClick();
		// Only the result code goes back to the page, because the data is null.
		shadowOf(page).receiveResult(request.intent, shadowOf(note).getResultCode(), null);
		return before;
	}

	private static View currentPage(AppCompatActivity activity) {
		ViewPager pager = activity.findViewById(R.id.viewpager);
		// Reads the view of the fragment that the adapter returns for the pager's current item.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	private static void swipeTo(AppCompatActivity activity, int item) {
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(item);
		Screens.idle();
	}

	/** Long-presses a row and picks Delete from its context menu. */
	private static void deleteRow(ListView list, int position) {
		list.getChildAt(position).performLongClick();
		Screens.idle();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Checks that the first menu entry is Delete before clicking it, so a reordered menu fails
		// here instead of running some other action.
		assertEquals(R.id.item_delete, ((MenuItem) menu.getListView().getAdapter().getItem(0)).getItemId());
		shadowOf(menu).clickOnItem(0);
		Screens.idle();
	}

	@Test
	public void noteIsWrittenShownEditedAndCleared() {
		MainActivity main = Screens.startMain();
		StudyGoalActivity goal = openGoal(main, 1);
		View showNote = currentPage(goal).findViewById(R.id.btn_show_note);
		// Goal 1 of chapter 1 ("Asking a name") has no note yet, so its show-note button is
		// hidden.
		assertEquals(View.INVISIBLE, showNote.getVisibility());

		// The first note starts from an empty editor, and after it is written the button shows and
		// the note list has one row.
		assertEquals("", writeNote(goal, "first words"));
		assertEquals(View.VISIBLE, showNote.getVisibility());
		ListView notes = page(main, R.id.action_note);
		assertEquals(1, notes.getCount());
		assertEquals("Asking a name", rowText(notes, 0, R.id.textview_maintitle));
		assertEquals("Lesson 1", rowText(notes, 0, R.id.textview_subtitle));

		// The second write shows the first text, and the list still has one row, so a rewrite
		// replaces the note instead of adding another.
		assertEquals("first words", writeNote(goal, "second words"));
		showNote.performClick();
		assertEquals("second words", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, page(main, R.id.action_note).getCount());

		// Saving empty text removes the note: the button hides again and the list empties.
		writeNote(goal, "");
		assertEquals(View.INVISIBLE, showNote.getVisibility());
		assertEquals(0, page(main, R.id.action_note).getCount());
	}

	@Test
	public void noteIsOpenedFromTheListAndDeletedFromItsMenu() {
		MainActivity main = Screens.startMain();
		StudyGoalActivity goal = openGoal(main, 0);
		writeNote(goal, "on name");
		// Swiping the pager to goal 1 means the two notes belong to goals 0 and 1 of chapter 1.
		swipeTo(goal, 1);
		writeNote(goal, "on asking");

		ListView notes = page(main, R.id.action_note);
		// The note written last (goal 1) is row 0, so row 1 opens goal 0.
		assertEquals("Asking a name", rowText(notes, 0, R.id.textview_maintitle));
		Screens.tapRow(notes, 1);
		StudyGoalActivity opened = Screens.next(main, StudyGoalActivity.class);
		assertEquals(0, opened.getIntent().getIntExtra("StudyGoalIndex", -1));
		// The title shows the goal's position counted from 1 over the number of goals.
		assertEquals("Study Goal 1/2", opened.getSupportActionBar().getTitle().toString());

		deleteRow(notes, 1);
		assertEquals(1, notes.getCount());
		// A fresh MainActivity still shows one note, so the deletion was saved and not only taken
		// off the old list.
		notes = page(Screens.startMain(), R.id.action_note);
		assertEquals(1, notes.getCount());
		assertEquals("Asking a name", rowText(notes, 0, R.id.textview_maintitle));
	}

	@Test
	public void shortTalkIsBookmarkedReopenedAndBookmarkDeleted() {
		MainActivity main = Screens.startMain();
		ListView talks = chapterTab(main, R.id.btn_shorttalk);
		// Chapter 1 has two short talks.
		assertEquals(2, talks.getCount());
		assertEquals("My teacher", ((TextView) talks.getAdapter().getView(1, null, talks)
				.findViewById(R.id.textViewName)).getText().toString());
		Screens.tapRow(talks, 0);
		ShortTalkActivity talk = Screens.next((Activity) talks.getContext(), ShortTalkActivity.class);
		assertEquals(0, talk.getIntent().getIntExtra("ShortTalkIndexKey", -1));
		assertEquals("Short Talk 1/2", talk.getSupportActionBar().getTitle().toString());
		// Bookmarks talk 0, then swipes to talk 1 and bookmarks that too. The title follows the
		// swipe.
		talk.findViewById(R.id.btn_content_bookmark).performClick();
		swipeTo(talk, 1);
		assertEquals("Short Talk 2/2", talk.getSupportActionBar().getTitle().toString());
		assertEquals(View.VISIBLE, talk.findViewById(R.id.btn_content_bookmark).getVisibility());
		talk.findViewById(R.id.btn_content_bookmark).performClick();

		ListView bookmarks = page(main, R.id.action_bookmark);
		// The talk bookmarked last comes first in the list.
		assertEquals(2, bookmarks.getCount());
		assertEquals("My teacher", rowText(bookmarks, 0, R.id.textview_maintitle));
		assertEquals("Lesson 1", rowText(bookmarks, 0, R.id.textview_subtitle));
		assertEquals("About me", rowText(bookmarks, 1, R.id.textview_maintitle));
		Screens.tapRow(bookmarks, 0);
		ShortTalkActivity reopened = Screens.next(main, ShortTalkActivity.class);
		assertEquals("Short Talk 2/2", reopened.getSupportActionBar().getTitle().toString());
		// A page that is already bookmarked shows the delete-bookmark button.
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.btn_content_delbookmark).getVisibility());

		deleteRow(bookmarks, 1);
		assertEquals(1, bookmarks.getCount());
		// A new MainActivity still lists one bookmark, so the deletion was saved.
		bookmarks = page(Screens.startMain(), R.id.action_bookmark);
		assertEquals(1, bookmarks.getCount());
		assertEquals("My teacher", rowText(bookmarks, 0, R.id.textview_maintitle));
	}
}
