/*
 * Robolectric tests that drive a chapter's screens through their views. openChapter starts the
 * main screen, taps a catalog row and returns the ContentActivity, and each test then clicks
 * buttons, taps rows and follows Screens.next to the screen each tap starts. Playback is checked
 * on the MediaPlayer read from the screen's private field, with elapse moving the main looper
 * clock on. Pages are read as the last HTML each WebView was loaded with, and button images as the
 * resource each background was created from.
 */
package com.ixterex.minnajapanreg;

import static com.ixterex.utility.BookWriter.leaf;
import static com.ixterex.utility.BookWriter.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixterex.utility.BookWriter;
import com.ixterex.utility.FileUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChapterScreensTest {

	/**
	 * The study-goal tab shows first; the loop then clicks every tab button and checks its
	 * fragment. The loop ends on the study-goal tab, so the count of 2 and the vocabulary button's
	 * image are read with that tab selected.
	 */
	@Test
	public void chapterTabsShowTheirLists() {
		ContentActivity content = openChapter(0);
		assertEquals("Lesson 1", ((TextView) content.findViewById(R.id.textview_title)).getText().toString());
		assertTrue(tab(content) instanceof StudyGoalFragment);
		assertEquals(R.drawable.j_bu_01b, bg(content.findViewById(R.id.btn_studygoal)));
		int[] ids = {R.id.btn_voc, R.id.btn_conversation, R.id.btn_shorttalk, R.id.btn_studygoal};
		Class<?>[] types = {VocabularyFragment.class, ConversationFragment.class, ShortTalkFragment.class,
				StudyGoalFragment.class};
		for (int i = 0; i < ids.length; i++) {
			View button = content.findViewById(ids[i]);
			assertTrue(button.isEnabled());
			button.performClick();
			Screens.idle();
			assertTrue(types[i].isInstance(tab(content)));
		}
		assertEquals(R.drawable.j_bu_02a, bg(content.findViewById(R.id.btn_voc)));
		assertEquals(2, tabList(content).getCount());
	}

	@Test
	public void chapterAudioPlaysOnlyItsSection() throws Exception {
		// The second chapter's audio starts at 5000, not 0, so play seeks to where that chapter's
		// section begins.
		ContentActivity content = openChapter(1);
		MediaPlayer player = player(content);
		View play = content.findViewById(R.id.btn_play);
		play.performClick();
		Screens.idle();
		assertEquals(R.drawable.contentmenu_btn_pause, bg(play));
		assertTrue(player.isPlaying());
		assertEquals(5000, player.getCurrentPosition());

		// After 2000 of playing, pausing leaves the position at 7000 or later, and more elapsed
		// time must not move it; resuming continues from that same position.
		elapse(2000);
		play.performClick();
		assertEquals(R.drawable.contentmenu_btn_play, bg(play));
		assertFalse(player.isPlaying());
		int pausedAt = player.getCurrentPosition();
		assertTrue(pausedAt >= 7000);
		elapse(1000);
		assertEquals(pausedAt, player.getCurrentPosition());
		play.performClick();
		assertTrue(player.isPlaying());
		assertEquals(pausedAt, player.getCurrentPosition());
		// Stop resets the button image and rewinds to the section start of 5000.
		content.findViewById(R.id.btn_stop).performClick();
		Screens.idle();
		assertEquals(R.drawable.contentmenu_btn_play, bg(play));
		assertEquals(5000, player.getCurrentPosition());

		// Without repeat, playback still runs after 4000 but has stopped after 5500 in all and
		// rewound to 5000, so the section ends inside that window.
		play.performClick();
		elapse(4000);
		assertTrue(player.isPlaying());
		elapse(1500);
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.contentmenu_btn_play, bg(play));
		assertEquals(5000, player.getCurrentPosition());

		// With repeat on, 6000 of playing is longer than that window, yet the player still runs
		// with its position back between 5000 and 10000, so the section loops instead of stopping.
		View repeat = content.findViewById(R.id.btn_repeat);
		repeat.performClick();
		assertEquals(R.drawable.j_repeat_01b, bg(repeat));
		play.performClick();
		elapse(6000);
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.contentmenu_btn_pause, bg(play));
		int position = player.getCurrentPosition();
		assertTrue(position >= 5000 && position < 10000);
	}

	@Test
	public void audioPlaysAgainAfterTheFileEnds() {
		// Screens.playToFileEndAndAgain runs on the chapter's play button, then on the play button
		// of the screen opened from row 0 of the study-goal, conversation and short-talk tabs.
		ContentActivity content = openChapter(0);
		Screens.playToFileEndAndAgain(content, R.id.btn_play);
		int[] tabs = {R.id.btn_studygoal, R.id.btn_conversation, R.id.btn_shorttalk};
		Class<?>[] screens = {StudyGoalActivity.class, ConversationActivity.class, ShortTalkActivity.class};
		for (int i = 0; i < tabs.length; i++) {
			content.findViewById(tabs[i]).performClick();
			Screens.idle();
			Screens.tapRow(tabList(content), 0);
			Screens.playToFileEndAndAgain(Screens.next(content, (Class<Activity>) screens[i]), R.id.btn_content_play);
		}
	}

	@Test
	public void missingContentDisablesTabsAndAudio() throws Exception {
		// Writes minna.syd into the external storage path before the main screen starts; the title
		// check shows this book is the one opened, with one chapter holding a STYLES leaf and a
		// goal without wavetime tags.
		File book = new File(FileUtility.getExternalStoragePath(RuntimeEnvironment.getApplication()), "minna.syd");
		BookWriter.write(book, node("BOOK", leaf("STYLES", ".jp{}"),
				node("Lesson 9", leaf("Plain goal", "<p>No audio here.</p>"))), 1, 0);
		ContentActivity content = openChapter(0);
		assertEquals("Lesson 9", ((TextView) content.findViewById(R.id.textview_title)).getText().toString());
		assertTrue(content.findViewById(R.id.btn_studygoal).isEnabled());
		// Vocabulary, conversation and short-talk buttons are disabled and show the images listed
		// here, while study goal stays enabled.
		int[] ids = {R.id.btn_voc, R.id.btn_conversation, R.id.btn_shorttalk};
		int[] images = {R.drawable.j_bu_02c, R.drawable.j_bu_03c, R.drawable.j_bu_04c};
		for (int i = 0; i < ids.length; i++) {
			assertFalse(content.findViewById(ids[i]).isEnabled());
			assertEquals(images[i], bg(content.findViewById(ids[i])));
		}
		// With no timing in the chapter, play leaves the button image unchanged and the player
		// idle.
		View play = content.findViewById(R.id.btn_play);
		play.performClick();
		Screens.idle();
		assertEquals(R.drawable.contentmenu_btn_play, bg(play));
		assertFalse(player(content).isPlaying());

		Screens.tapRow(tabList(content), 0);
		StudyGoalActivity goals = Screens.next(content, StudyGoalActivity.class);
		assertEquals("Study Goal 1/1", title(goals));
		// The goal page hides its play button, and the Explain page loads an empty body.
		assertEquals(View.INVISIBLE, goals.findViewById(R.id.btn_content_play).getVisibility());
		assertTrue(html(page(goals, 0)).contains("No audio here."));
		goals.onOptionsItemSelected(new RoboMenuItem(R.id.action_explain));
		ExplainActivity explain = Screens.next(goals, ExplainActivity.class);
		assertTrue(html(explain.findViewById(R.id.content_webview)).endsWith("<body></body></html>"));
	}

	@Test
	public void studyGoalPages() throws Exception {
		// Tapping row 1 opens the pager on its second page, so the title reads 2/2.
		ContentActivity content = openChapter(0);
		Screens.tapRow(tabList(content), 1);
		StudyGoalActivity goals = Screens.next(content, StudyGoalActivity.class);
		ViewPager pager = goals.findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Study Goal 2/2", title(goals));
		View add = goals.findViewById(R.id.btn_content_bookmark);
		View del = goals.findViewById(R.id.btn_content_delbookmark);
		// Adding a bookmark swaps the add and delete buttons, shows the bookmark image on page 1
		// and stores the bookmark Screens.bookmark(0, 0, 1) builds.
		add.performClick();
		assertEquals(View.VISIBLE, del.getVisibility());
		assertEquals(View.INVISIBLE, add.getVisibility());
		assertEquals(View.VISIBLE, pageView(goals, 1).findViewById(R.id.imageview_bookmark).getVisibility());
		assertTrue(BookmarkHelper.getSharedInstance().isBookmarkExist(Screens.bookmark(0, 0, 1)));

		// Page 0 has no bookmark, so the add button shows again; bookmark state follows the
		// current page.
		pager.setCurrentItem(0);
		Screens.idle();
		assertEquals("Study Goal 1/2", title(goals));
		assertEquals(View.VISIBLE, add.getVisibility());
		MediaPlayer player = player(goals);
		View play = goals.findViewById(R.id.btn_content_play);
		// Play on page 0 starts at 200 and has stopped within 1500, with the button image back to
		// play.
		play.performClick();
		Screens.idle();
		assertEquals(R.drawable.btn_content_pause, bg(play));
		assertEquals(200, player.getCurrentPosition());
		elapse(1500);
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.btn_content_play, bg(play));
		assertTrue(html(page(goals, 0)).contains("voctime://mebook/?1000#1600"));
		// The link's two numbers are a start and an end: tapping ?1000#1600 seeks to 1000, and
		// playback has stopped 700 later.
		tapLink(page(goals, 0), "voctime://mebook/?1000#1600");
		Screens.idle();
		assertTrue(player.isPlaying());
		assertEquals(1000, player.getCurrentPosition());
		elapse(700);
		assertFalse(player.isPlaying());
		// Play starts again, then changing page must stop the player and reset its image; play on
		// page 1 then starts at 1600.
		play.performClick();
		pager.setCurrentItem(1);
		Screens.idle();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.btn_content_play, bg(play));
		play.performClick();
		Screens.idle();
		assertEquals(1600, player.getCurrentPosition());
		play.performClick();

		// Page 1 starts at 140%; one click raises every page to 160%, and three more reach 120%,
		// saved as FontIndex 0 in GlobalSettings.
		View font = goals.findViewById(R.id.btn_content_font);
		assertTrue(html(page(goals, 1)).contains("font-size:140%"));
		font.performClick();
		assertTrue(html(page(goals, 0)).contains("font-size:160%"));
		assertTrue(html(page(goals, 1)).contains("font-size:160%"));
		font.performClick();
		font.performClick();
		font.performClick();
		assertTrue(html(page(goals, 1)).contains("font-size:120%"));
		assertEquals(0, goals.getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE).getInt("FontIndex", -1));

		// A new study-goal screen opened from the same content screen reads the saved font size
		// and the stored bookmark; deleting it there hides the page's bookmark image and removes
		// the record.
		Screens.tapRow(tabList(content), 1);
		StudyGoalActivity again = Screens.next(content, StudyGoalActivity.class);
		assertTrue(html(page(again, 1)).contains("font-size:120%"));
		View delAgain = again.findViewById(R.id.btn_content_delbookmark);
		assertEquals(View.VISIBLE, delAgain.getVisibility());
		delAgain.performClick();
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_content_bookmark).getVisibility());
		assertEquals(View.INVISIBLE, pageView(again, 1).findViewById(R.id.imageview_bookmark).getVisibility());
		assertFalse(BookmarkHelper.getSharedInstance().isBookmarkExist(Screens.bookmark(0, 0, 1)));
	}

	@Test
	public void explanationMatchesTheGoal() {
		ContentActivity content = openChapter(1);
		Screens.tapRow(tabList(content), 1);
		StudyGoalActivity goals = Screens.next(content, StudyGoalActivity.class);
		goals.onOptionsItemSelected(new RoboMenuItem(R.id.action_explain));
		ExplainActivity explain = Screens.next(goals, ExplainActivity.class);
		// Reads the raw HTML the Explain WebView was last loaded with.
		String text = shadowOf((WebView) explain.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(text.contains("A の B means"));
		assertFalse(text.contains("これ is near"));
	}

	@Test
	public void conversationPages() throws Exception {
		ContentActivity content = openChapter(0);
		content.findViewById(R.id.btn_conversation).performClick();
		Screens.idle();
		Screens.tapRow(tabList(content), 1);
		ConversationActivity talk = Screens.next(content, ConversationActivity.class);
		ViewPager pager = talk.findViewById(R.id.viewpager);
		assertEquals("Conversation 2/2", title(talk));
		pager.setCurrentItem(0);
		Screens.idle();
		assertEquals("Conversation 1/2", title(talk));

		MediaPlayer player = player(talk);
		View play = talk.findViewById(R.id.btn_content_play);
		// Page 0's play starts at 4000 and has stopped after 800; the link ?4300#4600 then seeks
		// to 4300, shows the pause image and has stopped after 500 more.
		play.performClick();
		Screens.idle();
		assertEquals(R.drawable.btn_content_pause, bg(play));
		assertEquals(4000, player.getCurrentPosition());
		elapse(800);
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.btn_content_play, bg(play));
		tapLink(page(talk, 0), "voctime://mebook/?4300#4600");
		Screens.idle();
		assertEquals(4300, player.getCurrentPosition());
		assertEquals(R.drawable.btn_content_pause, bg(play));
		elapse(500);
		assertFalse(player.isPlaying());

		// Robolectric resets preferences per test, so from the default one click gives 160% and
		// stores FontIndex 2, while studyGoalPages stores 120% as 0.
		talk.findViewById(R.id.btn_content_font).performClick();
		assertTrue(html(page(talk, 1)).contains("font-size:160%"));
		assertEquals(2, talk.getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE).getInt("FontIndex", -1));

		// Conversation bookmarks are built as Screens.bookmark(1, 0, 0) for page 0, against (0, 0,
		// 1) for the second study-goal page.
		talk.findViewById(R.id.btn_content_bookmark).performClick();
		assertEquals(View.VISIBLE, pageView(talk, 0).findViewById(R.id.imageview_bookmark).getVisibility());
		assertTrue(BookmarkHelper.getSharedInstance().isBookmarkExist(Screens.bookmark(1, 0, 0)));
		talk.findViewById(R.id.btn_content_delbookmark).performClick();
		assertFalse(BookmarkHelper.getSharedInstance().isBookmarkExist(Screens.bookmark(1, 0, 0)));

		// Toggling extension adds a rule hiding .box01 to every page and toggling chinese one
		// hiding .trl; a second toggle of each removes its rule.
		String hideBox = ".dialogue .box01{display:none;}";
		String hideTrl = ".dialogue .trl{display:none;}";
		assertFalse(html(page(talk, 0)).contains(hideBox));
		talk.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_extension));
		assertTrue(html(page(talk, 0)).contains(hideBox));
		assertTrue(html(page(talk, 1)).contains(hideBox));
		assertFalse(html(page(talk, 0)).contains(hideTrl));
		talk.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_chinese));
		assertTrue(html(page(talk, 1)).contains(hideTrl));
		talk.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_extension));
		talk.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_chinese));
		assertFalse(html(page(talk, 1)).contains(hideBox));
		assertFalse(html(page(talk, 1)).contains(hideTrl));
	}

	/**
	 * Starts the main screen, whose content frame holds the chapter catalog, taps the given row
	 * and returns the ContentActivity that tap started.
	 */
	private static ContentActivity openChapter(int row) {
		MainActivity main = Screens.startMain();
		ListView catalog = main.getFragmentManager().findFragmentById(R.id.content_frame).getView()
				.findViewById(R.id.listview1);
		Screens.tapRow(catalog, row);
		return Screens.next(main, ContentActivity.class);
	}

	private static Fragment tab(ContentActivity content) {
		return content.getFragmentManager().findFragmentById(R.id.layout_content);
	}

	private static ListView tabList(ContentActivity content) {
		return tab(content).getView().findViewById(R.id.listview1);
	}

	/**
	 * The resource id the view's background drawable was created from, as recorded by its
	 * Robolectric shadow.
	 */
	private static int bg(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static String title(AppCompatActivity activity) {
		return activity.getSupportActionBar().getTitle().toString();
	}

	private static View pageView(AppCompatActivity activity, int index) {
		ViewPager pager = activity.findViewById(R.id.viewpager);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
	}

	private static WebView page(AppCompatActivity activity, int index) {
		return pageView(activity, index).findViewById(R.id.content_webview);
	}

	/**
	 * The data of the most recent loadDataWithBaseURL call, so it reflects the latest reload after
	 * a font or toggle change.
	 */
	private static String html(WebView webView) {
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Hands the URL to the WebView's client as a link tap would, and requires the client to report
	 * that it handled the URL itself.
	 */
	private static void tapLink(WebView webView, String url) {
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
	}


	/** The screen's player is a private field; the shadow player tells its position. */
	private static MediaPlayer player(Activity activity) throws Exception {
		// getDeclaredField looks only at the runtime class, so the field must be declared on that
		// activity class, not on a superclass.
		Field field = activity.getClass().getDeclaredField("mMediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(activity);
	}

	/**
	 * Runs the main looper for that span, executing each task due within it and advancing the
	 * clock the timing checks rely on.
	 */
	private static void elapse(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
