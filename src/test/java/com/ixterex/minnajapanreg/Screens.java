package com.ixterex.minnajapanreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/**
 * Starts the app as a user does and follows it from screen to screen.
 */
final class Screens {
	private Screens() {
	}

	/** Starts MainActivity, with every audio file known to the media player as a minute long. */
	static MainActivity startMain() {
		// This must be set before any player is prepared. Each source gets a 60000 ms duration and
		// no prepare delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Builds the activity that the given one started last, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// This removes the intent from the started list, so each call sees the next activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Taps a row of a list view. */
	static void tapRow(ListView listView, int position) {
		// A fresh row view from the adapter is enough, because performItemClick calls the listener
		// without the list being laid out.
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position,
				listView.getAdapter().getItemId(position));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses a page from MainActivity's menu and returns its list. */
	static ListView page(Activity main, int menuId) {
		main.onOptionsItemSelected(new RoboMenuItem(menuId));
		idle();
		return main.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.listview1);
	}

	static String rowText(ListView list, int position, int textId) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
	}

	static BookmarkInfo bookmark(int type, int chapter, int item) {
		BookmarkInfo info = new BookmarkInfo();
		info.bookmarkType = type;
		info.chapterIndex = chapter;
		info.itemIndex = item;
		return info;
	}

	/**
	 * Makes the audio file end 200 ms after the start of what the play button plays, plays it to
	 * that end, then checks that the next press plays it again from its start.
	 */
	static void playToFileEndAndAgain(Activity activity, int playId) {
		// The player is read by field name, so renaming mMediaPlayer in the activity breaks this
		// helper.
		MediaPlayer player = ReflectionHelpers.getField(activity, "mMediaPlayer");
		View play = activity.findViewById(playId);
		play.performClick();
		idle();
		play.performClick();
		// begin is where the player stands after the first two presses, taken as the start of what
		// play plays.
		int begin = player.getCurrentPosition();
		ShadowMediaPlayer.MediaInfo file = shadowOf(player).getMediaInfo();
		Map<Integer, Object> events = (Map) file.events;
		// The completion event is keyed by time, so moving it along with the duration ends the
		// file early: begin 5000 ends at 5200.
		events.put(begin + 200, events.remove(file.duration));
		file.duration = begin + 200;
		play.performClick();
		// 300 ms passes the 200 ms end, so completion has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(player.isPlaying());
		play.performClick();
		idle();
		assertTrue(player.isPlaying());
		// Playback may restart up to 20 ms away from begin.
		assertEquals(begin, player.getCurrentPosition(), 20);
	}
}
