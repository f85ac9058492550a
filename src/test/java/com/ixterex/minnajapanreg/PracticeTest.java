/*
 * Opens the practice page from MainActivity's menu, steps through the questions of a set, and
 * shows an answer. It then checks that the arrows are enabled or disabled at each end, and that
 * the position is kept for each set when the set is opened again.
 */
package com.ixterex.minnajapanreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
	private static String question(PracticeActivity practice) {
		return ((TextView) practice.findViewById(R.id.questionTextView)).getText().toString();
	}

	@Test
	public void practiceStepsThroughSetShowsAnswerAndKeepsPosition() {
		MainActivity main = Screens.startMain();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_practice));
		Screens.idle();
		// The practice page lists its sets in the main activity's content_frame fragment.
		ListView sets = main.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.listview1);
		assertEquals(2, sets.getAdapter().getCount());
		assertEquals("Set 1", sets.getAdapter().getItem(0));
		assertEquals("Set 2", sets.getAdapter().getItem(1));

		Screens.tapRow(sets, 0);
		PracticeActivity practice = Screens.next(main, PracticeActivity.class);
		View prev = practice.findViewById(R.id.btn_prev_arrow);
		View next = practice.findViewById(R.id.btn_next_arrow);
		WebView answer = practice.findViewById(R.id.answer_webview);
		assertEquals("Set 1", ((TextView) practice.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals("I am Tanaka.", question(practice));
		// On the first question only the next arrow is enabled.
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());

		practice.findViewById(R.id.btn_show_answer).performClick();
		// Showing the answer loads it as HTML into the web view, and moving to the next question
		// loads empty data, which clears it.
		assertTrue(shadowOf(answer).getLastLoadDataWithBaseURL().data.contains("わたしは たなかです。"));
		next.performClick();
		assertEquals("I am a student.", question(practice));
		assertEquals("", shadowOf(answer).getLastLoadDataWithBaseURL().data);
		assertTrue(prev.isEnabled());
		next.performClick();
		assertEquals("Are you a teacher?", question(practice));
		// On the last question next is disabled, and clicking it anyway leaves the question
		// unchanged.
		assertFalse(next.isEnabled());
		next.performClick();
		assertEquals("Are you a teacher?", question(practice));

		// Opening set 1 again resumes at the last question shown instead of starting over.
		Screens.tapRow(sets, 0);
		PracticeActivity reopened = Screens.next(main, PracticeActivity.class);
		prev = reopened.findViewById(R.id.btn_prev_arrow);
		next = reopened.findViewById(R.id.btn_next_arrow);
		assertEquals("Are you a teacher?", question(reopened));
		assertFalse(next.isEnabled());
		// Two steps back from question 3 reach question 1, where prev turns disabled again.
		prev.performClick();
		prev.performClick();
		assertEquals("I am Tanaka.", question(reopened));
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());

		// Set 2 opens at its own first question, so the kept position belongs to set 1 only.
		Screens.tapRow(sets, 1);
		assertEquals("This is a book.", question(Screens.next(main, PracticeActivity.class)));
	}
}
