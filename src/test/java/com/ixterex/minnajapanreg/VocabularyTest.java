/*
 * Walks the vocabulary screens of the first lesson in Robolectric: the word list, the flash cards
 * and the multiple-choice test. Each test reaches its screen through the catalog and the content
 * tab. It then checks taps, audio positions and the dialogs at the end. It also checks what
 * survives rebuilding the activity from its own intent: word marks, the card filter and the test's
 * progress. TRL maps the lesson's four words to their translations so the right answer row can be
 * found.
 */
package com.ixterex.minnajapanreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixterex.utility.FileUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VocabularyTest {
	/**
	 * Keys must match the words exactly as the test screen shows them, since rightRow and the
	 * resume check look them up here.
	 */
	private static final Map<String, String> TRL = Map.of("わたし", "I, me", "がくせい", "student",
			"なまえ", "name", "せんせい", "teacher");

	/** Catalog row "Lesson 1" → vocabulary tab → mode row (0 list, 1 cards, 2 test). */
	private static <T extends Activity> T openVoc(int mode, Class<T> type) {
		// The first catalog row is the lesson, and the vocabulary button puts its tab into
		// layout_content; idling first lets that fragment's view exist before its list is tapped.
		MainActivity main = Screens.startMain();
		Screens.tapRow(main.findViewById(R.id.listview1), 0);
		ContentActivity content = Screens.next(main, ContentActivity.class);
		content.findViewById(R.id.btn_voc).performClick();
		Screens.idle();
		View tab = content.getFragmentManager().findFragmentById(R.id.layout_content).getView();
		Screens.tapRow(tab.findViewById(R.id.listview1), mode);
		return Screens.next(content, type);
	}

	private static <T extends Activity> T again(T activity) {
		// A new instance built from the old intent sees only what the screen saved to preferences,
		// files or the mark store, not fields of the old instance.
		T fresh = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup().get();
		Screens.idle();
		return fresh;
	}

	private static View row(ListView list, int pos) {
		// A null convertView makes the adapter build a fresh row, so tags and colours are read as
		// the adapter sets them now.
		return list.getAdapter().getView(pos, null, list);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void play(MediaPlayer player, int from, int to) {
		// Expects playback running at from (within 1 ms), advances the main looper by the span
		// plus 100 ms, then expects it stopped near to (within 60 ms); for 2800 to 3200 it idles
		// 500 ms.
		assertTrue(player.isPlaying());
		assertEquals(from, player.getCurrentPosition(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(to - from + 100));
		assertFalse(player.isPlaying());
		assertEquals(to, player.getCurrentPosition(), 60);
	}

	@Test
	public void vocListShowsWordsPlaysThemAndKeepsStars() {
		VocListActivity voc = openVoc(0, VocListActivity.class);
		ListView list = voc.findViewById(R.id.listview1);
		assertEquals(4, list.getAdapter().getCount());
		// Row text joins the kana, the kanji in brackets, the tone mark and the translation.
		assertEquals("せんせい【先生】\u2462 teacher", ((TextView) row(list, 3).findViewById(R.id.textViewName)).getText().toString());
		// Reads the activity's private player by reflection so its positions can be checked.
		MediaPlayer player = ReflectionHelpers.getField(voc, "mMediaPlayer");

		// Tapping the second word plays only its clip, 2800 to 3200; the play button then plays
		// the whole list from 2400 to 4000.
		Screens.tapRow(list, 1);
		play(player, 2800, 3200);
		voc.findViewById(R.id.btn_content_play).performClick();
		Screens.idle();
		play(player, 2400, 4000);

		// Starring the first word stores mark 1 for unit 0; setting a mark for unit 1 is a
		// separate entry and also reads back as 1.
		row(list, 0).findViewById(R.id.btn_star).performClick();
		WordMarkDAO marks = WordMarkDAO.getSharedInstance();
		assertEquals(1, marks.getWordMarkValue(0, "わたし"));
		assertTrue(marks.setWordMarkValue(1, "わたし", 1));
		assertEquals(1, marks.getWordMarkValue(1, "わたし"));
		// The rebuilt list tags only the starred row with "Mark", and clicking that star again
		// clears the unit 0 mark to 0.
		ListView reopened = again(voc).findViewById(R.id.listview1);
		View star = row(reopened, 0).findViewById(R.id.btn_star);
		assertEquals("Mark", star.getTag());
		assertNull(row(reopened, 1).findViewById(R.id.btn_star).getTag());
		star.performClick();
		assertEquals(0, marks.getWordMarkValue(0, "わたし"));
	}

	@Test
	public void vocAudioPlaysAgainAfterTheFileEnds() {
		// Runs the same audio check once for each screen, in the mode order openVoc uses (0 list,
		// 1 cards, 2 test).
		Class<?>[] screens = {VocListActivity.class, VocMemoActivity.class, VocTestActivity.class};
		for (int mode = 0; mode < screens.length; mode++)
			Screens.playToFileEndAndAgain(openVoc(mode, (Class<Activity>) screens[mode]), R.id.btn_content_play);
	}

	@Test
	public void vocTestStartsOverWhenItsSavedOrderIsUnreadable() throws Exception {
		VocTestActivity test = openVoc(2, VocTestActivity.class);
		// After one step forward, the unit 0 saved question order is overwritten with three bytes
		// that are not a valid saved order.
		test.findViewById(R.id.btn_next_arrow).performClick();
		Files.write(Paths.get(FileUtility.getExternalStoragePath(test) + "VocTestUnit0_QOrder.ser"), new byte[] {1, 2, 3});
		VocTestActivity resumed = again(test);
		// The rebuilt screen must still show four answers and one of the lesson's words, meaning
		// it began a new test instead of failing.
		assertEquals(4, ((ListView) resumed.findViewById(R.id.listview1)).getAdapter().getCount());
		assertTrue(TRL.containsKey(text(resumed, R.id.textViewName)));
	}

	@Test
	public void flashCardsRevealNextAndEnd() {
		VocMemoActivity memo = openVoc(1, VocMemoActivity.class);
		// The answer stays hidden until the question mark is pressed, which also loads the kanji
		// and the translation into the web view.
		View answer = memo.findViewById(R.id.layout_answer);
		WebView web = memo.findViewById(R.id.content_webview);
		assertEquals("わたし", text(memo, R.id.textViewName));
		assertEquals(View.INVISIBLE, answer.getVisibility());
		memo.findViewById(R.id.btn_question_mark).performClick();
		assertEquals(View.VISIBLE, answer.getVisibility());
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("私") && html.contains("I, me"));

		View next = memo.findViewById(R.id.btn_next_arrow);
		// Each step hides the answer again and loads the next word's page.
		next.performClick();
		assertEquals("がくせい", text(memo, R.id.textViewName));
		assertEquals(View.INVISIBLE, answer.getVisibility());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("student"));
		next.performClick();
		next.performClick();
		assertEquals("せんせい", text(memo, R.id.textViewName));
		// Stepping past the fourth word shows the last-word dialog, and its neutral button
		// finishes the activity.
		next.performClick();
		assertEquals(memo.getString(R.string.msg_reach_last_voc), latestDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Screens.idle();
		assertTrue(memo.isFinishing());
	}

	@Test
	public void flashCardFilterShowsOnlyMarkedOrUnmarkedAndIsKept() {
		VocMemoActivity memo = openVoc(1, VocMemoActivity.class);
		// Marks なまえ in unit 0, so the filter has one marked and three unmarked words.
		WordMarkDAO.getSharedInstance().setWordMarkValue(0, "なまえ", 1);
		View next = memo.findViewById(R.id.btn_next_arrow);
		RoboMenuItem toggle = new RoboMenuItem(R.id.action_toggle_voc_mark);

		// The first toggle shows marked words only, so なまえ is the only card and next reaches the
		// marked end.
		memo.onOptionsItemSelected(toggle);
		assertEquals("なまえ", text(memo, R.id.textViewName));
		next.performClick();
		assertEquals(memo.getString(R.string.msg_reach_last_marked_voc), latestDialogMessage());

		// The second toggle shows unmarked words only; the card moves to せんせい, next reaches the
		// unmarked end, and the filter is stored as 2.
		memo.onOptionsItemSelected(toggle);
		assertEquals("せんせい", text(memo, R.id.textViewName));
		next.performClick();
		assertEquals(memo.getString(R.string.msg_reach_last_unmarked_voc), latestDialogMessage());
		assertEquals(2, memo.getSharedPreferences("VocMemoActivity", Context.MODE_PRIVATE).getInt("MarkFilter", -1));

		// A rebuilt screen starts again at the first word but keeps the unmarked filter, so two
		// steps skip なまえ: わたし, がくせい, せんせい.
		VocMemoActivity kept = again(memo);
		assertEquals("わたし", text(kept, R.id.textViewName));
		next = kept.findViewById(R.id.btn_next_arrow);
		next.performClick();
		next.performClick();
		assertEquals("せんせい", text(kept, R.id.textViewName));
	}

	@Test
	public void vocTestMarksAnswersCountsAndResumes() {
		VocTestActivity test = openVoc(2, VocTestActivity.class);
		ListView answers = test.findViewById(R.id.listview1);
		View correctIcon = test.findViewById(R.id.imageview_correct_icon);
		View wrongIcon = test.findViewById(R.id.imageview_wrong_icon);
		assertEquals(4, answers.getAdapter().getCount());

		String first = text(test, R.id.textViewName);
		int right = rightRow(answers, first);
		// A right answer shows the correct icon and colours its row with the correct colour.
		Screens.tapRow(answers, right);
		assertEquals(View.VISIBLE, correctIcon.getVisibility());
		assertEquals(View.INVISIBLE, wrongIcon.getVisibility());
		assertEquals(test.getColor(R.color.voc_test_answer_item_correct), color(answers, right));

		test.findViewById(R.id.btn_next_arrow).performClick();
		String second = text(test, R.id.textViewName);
		assertNotEquals(first, second);
		assertEquals(View.INVISIBLE, correctIcon.getVisibility());
		right = rightRow(answers, second);
		// Picks the row after the right one, wrapping from 3 to 0, so the tap is always wrong.
		int wrong = (right + 1) % 4;
		Screens.tapRow(answers, wrong);
		// A wrong tap colours the chosen row as wrong and also colours the right row as correct.
		assertEquals(View.VISIBLE, wrongIcon.getVisibility());
		assertEquals(test.getColor(R.color.voc_test_answer_item_wrong), color(answers, wrong));
		assertEquals(test.getColor(R.color.voc_test_answer_item_correct), color(answers, right));

		test.findViewById(R.id.btn_next_arrow).performClick();
		String third = text(test, R.id.textViewName);
		// The expected statistics are built before rebuilding: 4, 2, 1 and 1 fill the format after
		// one right and one wrong answer.
		String stats = String.format(test.getString(R.string.msg_voc_test_statistic), 4, 2, 1, 1);
		VocTestActivity resumed = again(test);
		// The rebuilt screen resumes at the third question with the same counts.
		assertEquals(third, text(resumed, R.id.textViewName));
		resumed.findViewById(R.id.btn_test_statistic).performClick();
		assertEquals(stats, latestDialogMessage());

		// The positive button of the statistics dialog restarts the test, bringing back the first
		// question and the counts 4, 0, 0, 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals(first, text(resumed, R.id.textViewName));
		resumed.findViewById(R.id.btn_test_statistic).performClick();
		assertEquals(String.format(test.getString(R.string.msg_voc_test_statistic), 4, 0, 0, 0), latestDialogMessage());
	}

	private static int rightRow(ListView answers, String word) {
		for (int i = 0; i < answers.getAdapter().getCount(); i++) {
			// The right row is the one whose text ends in ")" followed by the word's translation
			// from TRL.
			if (((TextView) row(answers, i)).getText().toString().endsWith(")" + TRL.get(word))) return i;
		}
		throw new AssertionError("no answer for " + word);
	}

	private static int color(ListView answers, int pos) {
		// The current text colour is what the screen changes to show a right or wrong answer.
		return ((TextView) row(answers, pos)).getCurrentTextColor();
	}
}
