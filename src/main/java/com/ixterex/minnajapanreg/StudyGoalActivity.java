/*
 * Shows one chapter's study goals as swipeable pages, each a StudyGoalPageFragment built in
 * onCreate from the chapter's goal texts looked up through SydWrapper, with an optional audio
 * begin and end time parsed from each goal's topic data. One MediaPlayer over a single asset file
 * plays sub-ranges: it seeks to a begin time, then a Handler polls the position every 50 ms and
 * pauses at the interval end. The bookmark and note buttons act on the page at mStudyGoalIndex,
 * which onPageSelected keeps current. refreshPageUI and refreshNoteUI resync the buttons, title
 * and mCrrNoteInfo after a page change and after NoteActivity returns, and font size cycles
 * through a fixed table that is stored in shared preferences.
 */
package com.ixterex.minnajapanreg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixterex.utility.SyItem;
import com.ixterex.utility.SyTreeNode;
import com.ixterex.utility.SydWrapper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements ContentPageDelegate, whose playIntervalAudio below lets a caller play one sub-range
 * of the shared audio; each page fragment is given this activity as its delegate.
 */
public class StudyGoalActivity extends AppCompatActivity
	implements ContentPageDelegate
{
	/**
	 * Request code matched in onActivityResult to refresh the note state after NoteActivity
	 * closes.
	 */
	private static final int REQUESTCODE_NOTE = 1001;
	private static final String GLOBAL_SETTINGS = "GlobalSettings";
	private static final String PREF_FONT_INDEX = "FontIndex";
	/**
	 * Font sizes indexed by mCrrFontIndex; the default index 1 gives 140, and the font button
	 * steps the index modulo 5, so after 200 it wraps back to 120.
	 */
	private static final int[] _fontSize ={ 120, 140, 160, 180, 200 };
	private int mCrrFontIndex = 1;
	/**
	 * Starts at 1 and becomes the chapter's study goal count once the chapter node is found; it is
	 * the title's denominator and the range check in onPageSelected.
	 */
	private int mNumberOfStudyGoals;
	private int mStudyGoalIndex;
	private int mChapterIndex;
	private ChapterInfo mChapterInfo;
	private ArrayList<Fragment> mArrayOfPageFragment;
	/**
	 * Note for the current page, set by refreshNoteUI; when no note is saved it holds a blank
	 * placeholder, so the note button always has fields to send.
	 */
	private NoteInfo mCrrNoteInfo;

	// Audio
	private static final int PLAYER_TIME_QUERY = 201;
	/**
	 * Delay in milliseconds between position polls, so playback can overrun an interval end by up
	 * to about this much.
	 */
	private static final long TIME_QUERY_INTERVAL = 50;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Begin and end of the current page's range in MediaPlayer milliseconds, where both zero means
	 * the page has no audio. mAudioIntervalEndTime is the end the poll loop actually stops at, and
	 * playIntervalAudio can set it on its own.
	 */
	private int mAudioBeginTime, mAudioEndTime, mAudioIntervalEndTime;
	/**
	 * True only between onPrepared and the next completion; play requests are ignored while it is
	 * false.
	 */
	boolean mAudioInitialized = false;
	boolean mIsPlayingAudio = false;
	private ImageButton mBtnPlayStop;
	/**
	 * Created during field initialisation on the UI thread, so messages and the player calls they
	 * make run on the main looper.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Each message reads the position and reposts itself while onAudioTime says the
			// interval is still running. Nothing is reposted once the player is not playing, so
			// the loop ends by itself after a pause or stop.
			if(msg.what == PLAYER_TIME_QUERY)
			{
				if (mMediaPlayer.isPlaying())
				{
					int currentTime = mMediaPlayer.getCurrentPosition();
					if (onAudioTime(currentTime))
					{
						sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
					}
					else
					{
						// Pause rather than stop, so the player stays prepared and the next seekTo
						// and start work without preparing again.
						mMediaPlayer.pause();

						// reset the play/stop toggle button
						if (mIsPlayingAudio)
						{
							mIsPlayingAudio = false;
							mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
						}
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_goal);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.title_activity_study_goal));
		}

        SharedPreferences globalSettings = getSharedPreferences(GLOBAL_SETTINGS, Context.MODE_PRIVATE);
        mCrrFontIndex = globalSettings.getInt(PREF_FONT_INDEX, 1);

		// StudyGoalFragment sends these extras from a list click, using keys with the same values.
		mChapterIndex = getIntent().getIntExtra("ChapterIndex", 0);
		mStudyGoalIndex = getIntent().getIntExtra("StudyGoalIndex", 0);
		mNumberOfStudyGoals = 1;

		MinnaBook book = MinnaBook.getSharedInstance();
		mChapterInfo = book.getArrayOfChapterInfo().get(mChapterIndex);

		BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
		NoteHelper noteHelper = NoteHelper.getSharedInstance();

		mArrayOfPageFragment = new ArrayList<Fragment>();
		if (null != mChapterInfo && null != mChapterInfo.arrayOfStudyGoals)
		{
			SydWrapper syd = SydWrapper.getSharedInstance();
			String studyGoalContent, text;
			SyTreeNode<SyItem> chapterNode = null;
			chapterNode = syd.findChapterNode(mChapterInfo.chapterName);
			if (null != chapterNode)
			{
				SyTreeNode<SyItem> studyGoalNode;
				mNumberOfStudyGoals = mChapterInfo.arrayOfStudyGoals.size();
				for (int idx = 0; idx < mNumberOfStudyGoals; idx++)
				{
					text = mChapterInfo.arrayOfStudyGoals.get(idx);
					studyGoalNode = syd.findStudyGoal(text, chapterNode);
					if(studyGoalNode != null)
					{
						studyGoalContent = syd.getTopicData(studyGoalNode);
						// Element 0 is handed to the page unchanged. Elements 1 and 2 are parsed
						// as begin and end times only when the list has more than two entries;
						// otherwise both stay 0 and the play button is hidden for that page.
						ArrayList<String> wavetimeData = GlobalHelper.getSharedInstance().parsingWaveTimeText(studyGoalContent);
						if(wavetimeData != null && wavetimeData.size() > 0)
						{
							int beginTime = 0;
							int endTime = 0;
							if(wavetimeData.size() > 2)
							{
								beginTime = Integer.parseInt(wavetimeData.get(1));
								endTime = Integer.parseInt(wavetimeData.get(2));
							}
							BookmarkInfo bookmarkInfo = new BookmarkInfo();
							bookmarkInfo.bookmarkType = BookmarkInfo.BOOKMARK_TYPE_STUDY_GOALS;
							bookmarkInfo.chapterIndex = mChapterIndex;
							bookmarkInfo.itemIndex = idx;

							// A bookmark is keyed by type, chapter and item index, the same triple
							// the add and delete buttons build, so lookups match.
							boolean bookmarkExist = bookmarkHelper.isBookmarkExist(bookmarkInfo);
							// Note type 0 is the study-goal type used here, in refreshNoteUI and
							// in onActivityResult.
							boolean noteExist = (noteHelper.getNote(0, mChapterIndex, idx)) != null;
							StudyGoalPageFragment tabFragment = new StudyGoalPageFragment();
							tabFragment.setStudyGoalPageDelegate(this);
							tabFragment.setStudyGoalPageInfo(mChapterIndex, idx, text, wavetimeData.get(0), beginTime, endTime, bookmarkExist, noteExist, _fontSize[mCrrFontIndex]);
							mArrayOfPageFragment.add(tabFragment);
						}
					}
				}
			}
		}

		mPageAdapter = new StudyGoalPageAdapter(getSupportFragmentManager(), mArrayOfPageFragment);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		if (null != viewPager) {
			viewPager.setAdapter(mPageAdapter);
		}
		// The page is set before the listener is attached, so onPageSelected does not fire for the
		// first page. That is why the next lines load its audio range by hand and refreshPageUI is
		// called explicitly below.
		viewPager.setCurrentItem(mStudyGoalIndex);

		mAudioEndTime = mAudioBeginTime = 0;
		StudyGoalPageFragment tabFragment = (StudyGoalPageFragment) mArrayOfPageFragment.get(mStudyGoalIndex);
		if (tabFragment != null)
		{
			mAudioBeginTime = tabFragment.getAudioBeginTime();
			mAudioEndTime = tabFragment.getAudioEndTime();
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// Check if this is the page you want.
				if (0 <= position && position < mNumberOfStudyGoals) {
					mStudyGoalIndex = position;

					// Stops the previous page's playback, pausing and cancelling the poll, before
					// the range switches to the new page.
					if (mIsPlayingAudio)
						onPlayStop();

					mAudioEndTime = mAudioBeginTime = 0;
					StudyGoalPageFragment tabFragment = (StudyGoalPageFragment) mArrayOfPageFragment.get(mStudyGoalIndex);
					if (tabFragment != null)
					{
						mAudioBeginTime = tabFragment.getAudioBeginTime();
						mAudioEndTime = tabFragment.getAudioEndTime();
					}

					refreshPageUI();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
			}
		});

		// update the current state
		refreshPageUI();

		// refreshPageUI finds the play button by id itself, so it does not depend on this field
		// being assigned yet.
		mBtnPlayStop = (ImageButton) findViewById(R.id.btn_content_play);
		mBtnPlayStop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onPlayStop();
			}
		});

		ImageButton btnSizeFont = (ImageButton)findViewById(R.id.btn_content_font);
		btnSizeFont.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int count = _fontSize.length;
				// Example: index 4 becomes (4 + 1) % 5 = 0, so every page is set to 120.
				mCrrFontIndex = (mCrrFontIndex + 1) % count;
				for(int i=0; i< mArrayOfPageFragment.size(); i++) {
					((StudyGoalPageFragment) mArrayOfPageFragment.get(i)).changeFontSize(_fontSize[mCrrFontIndex]);
				}

				// save the font size
				SharedPreferences globalSettings = getSharedPreferences(GLOBAL_SETTINGS, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = globalSettings.edit();
				editor.putInt(PREF_FONT_INDEX, mCrrFontIndex);
				// commit writes synchronously, so the index is stored before the click handler
				// returns.
				editor.commit();
			}
		});

		// Preparation runs asynchronously, and play requests are ignored until onPrepared sets
		// mAudioInitialized.
		initAudioPlayer();

		final ImageButton btnAddBookmark = (ImageButton)findViewById(R.id.btn_content_bookmark);
		final ImageButton btnDelBookmark = (ImageButton)findViewById(R.id.btn_content_delbookmark);
		ImageButton btnNote = (ImageButton)findViewById(R.id.btn_content_note);

		btnAddBookmark.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// display bookmark in the fragment
				StudyGoalPageFragment fragment = (StudyGoalPageFragment)mArrayOfPageFragment.get(mStudyGoalIndex);
				fragment.showBookmark();
				btnAddBookmark.setVisibility(View.INVISIBLE);
				btnDelBookmark.setVisibility(View.VISIBLE);

				// save bookmark
				BookmarkInfo bookmarkInfo = new BookmarkInfo();
				bookmarkInfo.bookmarkType = BookmarkInfo.BOOKMARK_TYPE_STUDY_GOALS;
				bookmarkInfo.chapterIndex = mChapterIndex;
				bookmarkInfo.itemIndex = mStudyGoalIndex;

				BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
				// The file is rewritten only when addBookmark returns true.
				if(bookmarkHelper.addBookmark(bookmarkInfo))
				{
					bookmarkHelper.saveBookmarksToFile();
				}
			}
		});

		btnDelBookmark.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// hide bookmark in the fragment
				StudyGoalPageFragment fragment = (StudyGoalPageFragment)mArrayOfPageFragment.get(mStudyGoalIndex);
				fragment.hideBookmark();
				btnAddBookmark.setVisibility(View.VISIBLE);
				btnDelBookmark.setVisibility(View.INVISIBLE);

				// remove bookmark
				BookmarkInfo bookmarkInfo = new BookmarkInfo();
				bookmarkInfo.bookmarkType = BookmarkInfo.BOOKMARK_TYPE_STUDY_GOALS;
				bookmarkInfo.chapterIndex = mChapterIndex;
				bookmarkInfo.itemIndex = mStudyGoalIndex;

				BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
				// The file is rewritten only when removeBookmark returns true.
				if(bookmarkHelper.removeBookmark(bookmarkInfo))
				{
					bookmarkHelper.saveBookmarksToFile();
				}
			}
		});

		btnNote.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(StudyGoalActivity.this, NoteActivity.class);
				Bundle bundle = new Bundle();
				// mCrrNoteInfo was set by refreshPageUI during onCreate and after each page
				// change, so it describes the current page.
				bundle.putInt(NoteActivity.NOTE_NOTE_TYPE, mCrrNoteInfo.noteType);
				bundle.putInt(NoteActivity.NOTE_CHAPTER_INDEX, mCrrNoteInfo.chapterIndex);
				bundle.putInt(NoteActivity.NOTE_ITEM_INDEX, mCrrNoteInfo.itemIndex);
				bundle.putString(NoteActivity.NOTE_NOTE_TITLE, mCrrNoteInfo.noteTitle);
				bundle.putString(NoteActivity.NOTE_NOTE_DATA, mCrrNoteInfo.noteData);

				intent.putExtras(bundle);
				startActivityForResult(intent, REQUESTCODE_NOTE);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stopping also cancels the pending poll, so the Handler does not touch the player after
		// it is released.
		if(mMediaPlayer != null)
		{
			if(mMediaPlayer.isPlaying())
			{
				mMediaPlayer.stop();
				mHandler.removeMessages(PLAYER_TIME_QUERY);
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.study_goal, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch(id)
		{
			// The Up button and the back key both go through exit, so audio stops before the
			// activity finishes.
			case android.R.id.home:
				exit();
				return true;

			case R.id.action_explain:
				Intent intent = new Intent(this, ExplainActivity.class);

				Bundle bundle = new Bundle();
				// Passes the chapter and current goal using the key names shared with
				// StudyGoalFragment.
				bundle.putInt(StudyGoalFragment.CHAPTER_INDEX_KEY, mChapterIndex);
				bundle.putInt(StudyGoalFragment.STUDY_GOAL_INDEX_KEY, mStudyGoalIndex);

				intent.putExtras(bundle);
				startActivity(intent);

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed here so exit can stop the audio first.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit()
	{
		if(mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			mMediaPlayer.stop();
			mHandler.removeMessages(PLAYER_TIME_QUERY);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUESTCODE_NOTE)
		{
			// NoteActivity may have added or deleted the note, so the note is reloaded and the
			// page's note button toggled, whatever resultCode is.
			refreshNoteUI();
			boolean noteExist = NoteHelper.getSharedInstance().getNote(0, mChapterIndex, mStudyGoalIndex) != null;
			StudyGoalPageFragment fragment = (StudyGoalPageFragment) mArrayOfPageFragment.get(mStudyGoalIndex);
			if (noteExist)
			{
				fragment.showNoteButton();
			} else
			{
				fragment.hideNoteButton();
			}
		}
	}

	private void refreshPageUI()
	{
		// setup play button
		ImageButton btnPlay = (ImageButton) findViewById(R.id.btn_content_play);
		// The play button is hidden when both ends are 0, which means the page has no audio range.
		if (btnPlay != null) btnPlay.setVisibility((mAudioBeginTime == 0 && mAudioEndTime == 0) ? View.INVISIBLE : View.VISIBLE);

		// update title
		ActionBar actionBar = getSupportActionBar();
		// For example, index 2 of 7 goals gives the tab_studygoal text followed by "3/7".
		actionBar.setTitle(String.format("%s %d/%d", getResources().getString(R.string.tab_studygoal), mStudyGoalIndex + 1, mNumberOfStudyGoals));

		final ImageButton btnAddBookmark = (ImageButton)findViewById(R.id.btn_content_bookmark);
		final ImageButton btnDelBookmark = (ImageButton)findViewById(R.id.btn_content_delbookmark);

		StudyGoalPageFragment fragment = (StudyGoalPageFragment)mArrayOfPageFragment.get(mStudyGoalIndex);
		if(fragment != null) {
			// Reads the bookmark state held by the page fragment, not by BookmarkHelper, and shows
			// exactly one of the add and delete buttons.
			boolean bookmarkExist = fragment.isBookmarkExist();
			if(bookmarkExist)
			{
				btnAddBookmark.setVisibility(View.INVISIBLE);
				btnDelBookmark.setVisibility(View.VISIBLE);
			}else
			{
				btnAddBookmark.setVisibility(View.VISIBLE);
				btnDelBookmark.setVisibility(View.INVISIBLE);
			}
		}

		refreshNoteUI();
	}

	private void refreshNoteUI()
	{
		StudyGoalPageFragment fragment = (StudyGoalPageFragment)mArrayOfPageFragment.get(mStudyGoalIndex);
		// getNote returns the saved note or null; null is replaced by a blank note titled with the
		// page text for NoteActivity to start from.
		mCrrNoteInfo = NoteHelper.getSharedInstance().getNote(0, mChapterIndex, mStudyGoalIndex);
		if(mCrrNoteInfo == null)
		{
			mCrrNoteInfo = new NoteInfo();
			mCrrNoteInfo.noteType = 0;
			mCrrNoteInfo.chapterIndex = mChapterIndex;
			mCrrNoteInfo.itemIndex = mStudyGoalIndex;

			if(fragment != null) {
				mCrrNoteInfo.noteTitle = fragment.getTitleText();
			}else
			{
				mCrrNoteInfo.noteTitle = null;
			}
			mCrrNoteInfo.noteData = null;
		}
	}

	/**
	 * Serves the prebuilt fragments by position from the same list the activity indexes with
	 * mStudyGoalIndex.
	 */
	public class StudyGoalPageAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments;

		public StudyGoalPageAdapter(FragmentManager fm, ArrayList<Fragment> fragments)
		{
			super(fm);
			mFragments = fragments;
		}

		@Override
		public Fragment getItem(int i) {
			return mFragments.get(i);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
	}
	private StudyGoalPageAdapter mPageAdapter;

	// Audio
	private boolean initAudioPlayer()
	{
		// A single asset file, named by a string resource, holds the audio for all pages; each
		// page plays its own sub-range.
		String filename = getString(R.string.mp3_filename);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try
		{
			AssetManager assetMgr = getAssets();
			AssetFileDescriptor descriptor = assetMgr.openFd(filename);
			mMediaPlayer.setDataSource(descriptor.getFileDescriptor(),
				descriptor.getStartOffset(), descriptor.getLength());
			// The descriptor can be closed once setDataSource returns, because the player keeps
			// its own reference.
			descriptor.close();
			// Returns at once; onPrepared sets mAudioInitialized when the player is ready.
			mMediaPlayer.prepareAsync();
		}
		catch(IllegalArgumentException e)
		{
			// Failures are only printed; mAudioInitialized then stays false, so play requests do
			// nothing.
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mAudioInitialized = true;
				mMediaPlayer.seekTo(0);
			}
		});

		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// After stop, the player is prepared again; play waits for onPrepared.
				mMediaPlayer.stop();
				mAudioInitialized = false;
				mMediaPlayer.prepareAsync();
				if (mIsPlayingAudio)
				{
					mIsPlayingAudio = false;
					mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
				}
			}
		});

		return true;
	}

	/**
	 * Returns true while the position is strictly below the interval end. With an end of 5000, a
	 * position of 4990 keeps playing and 5000 stops it.
	 */
	private boolean onAudioTime(int time)
	{
		// keep playing the current interval until its end time
		if(time < mAudioIntervalEndTime)
			return true;
		return false;
	}

	private void onPlayStop()
	{
		// Toggle off: reset the button, pause and cancel the pending poll.
		if(mIsPlayingAudio)
		{
			mIsPlayingAudio = false;
			mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
			if(mMediaPlayer.isPlaying())
			{
				mMediaPlayer.pause();
				mHandler.removeMessages(PLAYER_TIME_QUERY);
			}
		}else
		{
			if(mMediaPlayer != null && mAudioInitialized)
			{
				mIsPlayingAudio = true;
				mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);
				if(mMediaPlayer.isPlaying())
				{
					mMediaPlayer.pause();
					mHandler.removeMessages(PLAYER_TIME_QUERY);
				}

				// With a range of 12000 to 15500, playback starts at 12000 and the poll pauses it
				// within about 50 ms after 15500.
				mMediaPlayer.seekTo(mAudioBeginTime);
				mAudioIntervalEndTime = mAudioEndTime;
				mMediaPlayer.start();
				mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
			}
		}
	}

	@Override
	public void playIntervalAudio(int beginTime, int intervalEndTime)
	{
		// While already playing, only the start point and end are moved. The poll loop is still
		// running, so no new message is sent.
		if(mIsPlayingAudio)
		{
			if (mMediaPlayer.isPlaying())
			{
				mMediaPlayer.seekTo(beginTime);
			}

			mAudioIntervalEndTime = intervalEndTime;
			return;
		}

		// From idle this follows the same start sequence as onPlayStop, but uses the caller's
		// range instead of the page's.
		if(mMediaPlayer != null && mAudioInitialized)
		{
			mIsPlayingAudio = true;
			mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);
			if(mMediaPlayer.isPlaying())
			{
				mMediaPlayer.pause();
				mHandler.removeMessages(PLAYER_TIME_QUERY);
			}

			mMediaPlayer.seekTo(beginTime);
			mAudioIntervalEndTime = intervalEndTime;
			mMediaPlayer.start();
			mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
		}
	}

	// Video
	private String getCurrentVideoFilename()
	{
		return null;
	}
}
