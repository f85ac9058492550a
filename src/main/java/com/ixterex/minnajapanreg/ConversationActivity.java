/*
 * Shows the conversations of one chapter as swipeable pages and plays each page's slice of a
 * single bundled audio asset. onCreate reads the chapter and starting page from the Intent, builds
 * one page fragment per parsed conversation, and wires up the pager, the toolbar buttons and the
 * MediaPlayer. Each page change reloads that page's begin and end times and refreshes the bookmark
 * and note controls. Playback is bounded by polling: after start, mHandler checks the position
 * every 50 ms and pauses once it reaches mAudioIntervalEndTime. Pages call back through
 * ContentPageDelegate to play a shorter interval, and the note button hands mCrrNoteInfo to
 * NoteActivity, whose return refreshes the page's note marker.
 */
package com.ixterex.minnajapanreg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

public class ConversationActivity extends AppCompatActivity implements ContentPageDelegate {

    // Private
    private static final String GLOBAL_SETTINGS = "GlobalSettings";
    private static final String PREF_FONT_INDEX = "FontIndex";
    private static final int REQUESTCODE_NOTE   = 1001;
    /**
     * Text sizes that the font button cycles through; mCrrFontIndex indexes this array unchecked,
     * so the saved index must stay within 0..4, and the default index 1 gives 140.
     */
    private static final int[] _fontSize = { 120, 140, 160, 180, 200 };

	
	private int mCrrFontIndex = 1;
	private boolean mShowExtension = true;
	private boolean mShowChinese = true;
	
	private int mChapterIndex;	// Home list of chapters
	private int mConversationIndex;	// Chapter list of conversations
	/**
	 * Count of conversation names found for the chapter; it stays 1 if any lookup fails, and it
	 * bounds the indexes accepted by onPageSelected.
	 */
	private int mNumberOfConversations;
	private ChapterInfo mChapterInfo;
	/**
	 * Same list instance the pager adapter holds; the activity keeps it so font, toggle and
	 * bookmark changes can be pushed to every page directly.
	 */
	private ArrayList<Fragment> mArrayOfPageFragment;
	private ConversationPageAdapter mPageAdapter;
	/**
	 * Note for the current page, rebuilt by refreshNoteUI on every page refresh and sent to
	 * NoteActivity by the note button; it is non-null after the first refresh in onCreate.
	 */
	private NoteInfo mCrrNoteInfo;

	// ---------- Audio ------------
	private static final int PLAYER_TIME_QUERY  = 201;
	/**
	 * Polling period in milliseconds, so the pause can land up to about one interval past the end
	 * time; an end of 15000 may stop near 15050.
	 */
	private static final long TIME_QUERY_INTERVAL = 50L;
	
	private int mAudioBeginTime;
	private int mAudioEndTime;
	/**
	 * End position at which the poll loop stops; onPlayStop copies it from mAudioEndTime, and
	 * playIntervalAudio sets it from endMsec.
	 */
	private int mAudioIntervalEndTime;
	
	private MediaPlayer mMediaPlayer = null;
	/**
	 * True only between onPrepared and the next completion; play requests are ignored while it is
	 * false.
	 */
	boolean mAudioInitialized = false;
	/**
	 * Mirrors the play/pause button image; the poll loop, the completion listener and onPlayStop
	 * change the flag and the image together.
	 */
	boolean mIsPlayingAudio = false;
	private ImageButton mBtnPlayStop;
	

	/**
	 * Created during construction on the main thread, so its messages run on the same thread as
	 * the click and player listeners that touch these fields.
	 */
	private Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
		{
        	switch (msg.what) 
        	{
				case PLAYER_TIME_QUERY:
					// If playback was paused or stopped elsewhere, no new message is posted, so
					// the loop ends quietly.
					if (mMediaPlayer.isPlaying())
					{
						int currentTime = mMediaPlayer.getCurrentPosition();
						// Reposts itself while the position is below the interval end; otherwise
						// it pauses and resets the button, so an end of 15000 with a position of
						// 15020 pauses.
						if (onAudioTime(currentTime))
						{
							sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
						}
						else
						{
							// Turn off isPlaying flag to avoid replay by mistake
							mMediaPlayer.pause();
							if (mIsPlayingAudio)
							{
								mIsPlayingAudio = false;
								mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
							}
						}
					}
				break;

				default:
				break;
        	}
        }

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.activity_conversation);

		// Add custom toolbar
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    
	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null)
	    {
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setTitle(getResources().getString(R.string.title_activity_conversation));
	    }

		// Load the font settings
	    SharedPreferences settings = getSharedPreferences(GLOBAL_SETTINGS, Context.MODE_PRIVATE);
	    // Falls back to index 1 when no size has been saved yet.
	    mCrrFontIndex = settings.getInt(PREF_FONT_INDEX, 1);
		
		mChapterIndex = getIntent().getIntExtra(ConversationFragment.CHAPTER_INDEX_KEY, 0);
		mConversationIndex = getIntent().getIntExtra(ConversationFragment.CONVERSATION_INDEX_KEY, 0);
		mNumberOfConversations = 1; // At least one conversation
		
		MinnaBook myMinnaBook = MinnaBook.getSharedInstance();
		ArrayList<ChapterInfo> aryOfChapterInfo = myMinnaBook.getArrayOfChapterInfo();
		// The chapter index comes straight from the Intent and must be a valid position in the
		// book's chapter list.
		mChapterInfo = aryOfChapterInfo.get(mChapterIndex);
		
		BookmarkHelper bmHelper = BookmarkHelper.getSharedInstance();
		NoteHelper noteHelper = NoteHelper.getSharedInstance();
		
		// Prepare an array of fragment for paging
		mArrayOfPageFragment = new ArrayList<Fragment>();
		
		// Prepare the stuff
		if (mChapterInfo != null)
		{
			SydWrapper mySydWrapper = SydWrapper.getSharedInstance();
			// The chapter, its conversation group and each conversation leaf are looked up in
			// turn; a null at any step leaves the pager with no pages.
			SyTreeNode<SyItem> chapterNode = mySydWrapper.findChapterNode(mChapterInfo.chapterName);
			if (chapterNode != null)
			{
				SyTreeNode<SyItem> conversationNode = mySydWrapper.findConversationNode(chapterNode);
				if (conversationNode != null)
				{
					ArrayList<String> listOfConversation = mySydWrapper.getArrayOfConversations(conversationNode);
					if (listOfConversation != null)
					{
						mNumberOfConversations = listOfConversation.size();
						
						for (int i=0; i<mNumberOfConversations; i++)
						{
							// Load conversation text
							String conversationName = listOfConversation.get(i);
							SyTreeNode<SyItem> crrConversationNode = mySydWrapper.findConversationLeaf(conversationName, conversationNode);
							if (crrConversationNode != null)
							{
								String concatenatedText = mySydWrapper.getTopicData(crrConversationNode);
								GlobalHelper myHelper = GlobalHelper.getSharedInstance();
								ArrayList<String> aryOfWaveTimeText = myHelper.parsingWaveTimeText(concatenatedText);
								// A page is added only when the leaf exists and parsing yields
								// text, so the fragment list can be shorter than
								// mNumberOfConversations and page i may then not be conversation
								// i.
								if (aryOfWaveTimeText != null && aryOfWaveTimeText.size()>0)
								{
									// Retrieve conversation text
									String conversationText = aryOfWaveTimeText.get(0);
									// Retrieve conversation time
									int beginTime = 0;
									int endTime = 0;
									// Begin and end are read only when both are present; otherwise
									// the page keeps a 0..0 interval, and parseInt throws on a
									// non-numeric value.
									if (aryOfWaveTimeText.size() > 2)
									{
										String strBeginTime = aryOfWaveTimeText.get(1);
										beginTime = Integer.parseInt(strBeginTime);
										
										String strEndTime = aryOfWaveTimeText.get(2);
										endTime = Integer.parseInt(strEndTime);
									}
									
									BookmarkInfo bmInfo = new BookmarkInfo();
									bmInfo.bookmarkType = BookmarkInfo.BOOKMARK_TYPE_CONVERSATION;
									bmInfo.chapterIndex = mChapterIndex;
									bmInfo.itemIndex = i;
									// The bookmark and note flags are read once here and kept by
									// each fragment; later changes reach the fragment through its
									// show and hide methods.
									boolean isBookmarkExist = bmHelper.isBookmarkExist(bmInfo);
									NoteInfo noteInfo = noteHelper.getNote(1, mChapterIndex, i); // 1 for conversation
									boolean isNoteExist = (noteInfo != null);
									
									// Prepare a page and add to the adapter
									ConversationPageFragment cpFragment = new ConversationPageFragment();
									cpFragment.setConversationPageDelegate(this);
							    	// The delegate lets the page call playIntervalAudio on this
							    	// activity.
							    	cpFragment.setConversationPageInfo(mChapterIndex, i,
							    			conversationName, conversationText,
							    			beginTime, endTime,
							    			isBookmarkExist, isNoteExist,
							    			_fontSize[mCrrFontIndex], mShowExtension, mShowChinese);
							    	mArrayOfPageFragment.add(cpFragment);
								}
							}

						}
					}						
				}
			}

		}
		
		// Setup the conversation page adapter
		mPageAdapter = new ConversationPageAdapter(getSupportFragmentManager(), mArrayOfPageFragment);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		if (viewPager != null)
		{
			viewPager.setAdapter(mPageAdapter);
		}
	    // The listener is attached only after this call, so onPageSelected does not run for the
	    // starting page, and its audio times and UI are set up by hand below.
	    viewPager.setCurrentItem(mConversationIndex);
	    
	    // Setup initial audio time according to current index
	    mAudioEndTime = 0;
	    mAudioBeginTime = 0;
	    
	    ConversationPageFragment cpFragment = (ConversationPageFragment)mArrayOfPageFragment.get(mConversationIndex);
	    if (cpFragment != null)
	    {
	    	mAudioBeginTime = cpFragment.getAudioBeginTime();
	    	mAudioEndTime = cpFragment.getAudioEndTime();
	    }
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				
			}

			@Override
			public void onPageSelected(int pageIndex)
			{
				// Rejects indexes outside the conversation count before the fragment list is read.
				if (pageIndex < 0 || pageIndex >= mNumberOfConversations) return;
				
				mConversationIndex = pageIndex;
				// When page changed, stop the audio if it is playing
		    	if (mIsPlayingAudio) onPlayStop();
				
				// The times are reset first, so a missing fragment leaves a 0..0 interval.
				mAudioBeginTime = mAudioEndTime = 0;
			    ConversationPageFragment cpFragment = (ConversationPageFragment)mArrayOfPageFragment.get(mConversationIndex);
			    if (cpFragment != null)
			    {
			    	mAudioBeginTime = cpFragment.getAudioBeginTime();
			    	mAudioEndTime = cpFragment.getAudioEndTime();
			    }
				
			    // Reset UI
		    	refreshPageUI();
			}
	    });
	    
	    // This first refresh also fills mCrrNoteInfo, which the note button reads.
	    refreshPageUI();
	    
	    // Setup the play button
	    mBtnPlayStop = (ImageButton)findViewById(R.id.btn_content_play);
	    mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) 
	    	{
	    		onPlayStop();
	    	}
	    });

	    // Setup the font button
	    ImageButton btnFont = (ImageButton)findViewById(R.id.btn_content_font);
	    btnFont.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) 
	    	{
	    		int numberOfFontSizes = _fontSize.length;
	    		// Wraps around the array, so a click at index 4 goes back to 0, which is size 120.
	    		mCrrFontIndex = (mCrrFontIndex + 1) % numberOfFontSizes;

	    		// Update all pages
    			for (int i=0; i<mArrayOfPageFragment.size(); i++)
    			{
    		    	ConversationPageFragment cpFragment = (ConversationPageFragment)mArrayOfPageFragment.get(i);
    				cpFragment.changeFontSize(_fontSize[mCrrFontIndex]);
    			}

	    		 // Save config changes
    			SharedPreferences settings = getSharedPreferences(GLOBAL_SETTINGS, Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = settings.edit();
	    	    editor.putInt(PREF_FONT_INDEX, mCrrFontIndex);
	    	    // commit writes synchronously, so the new index is stored before the click handler
	    	    // returns.
	    	    editor.commit();

	    	}
	  
	    });
	    
	    // Setup the audio player
	    initAudioPlayer();
	    
	    // Setup the bookmark button
	    final ImageButton btnAddBookmark = (ImageButton)findViewById(R.id.btn_content_bookmark);
	    final ImageButton btnDelBookmark = (ImageButton)findViewById(R.id.btn_content_delbookmark);
	    ImageButton btnNote = (ImageButton)findViewById(R.id.btn_content_note);

	    // Add bookmark
	    btnAddBookmark.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) 
	    	{
	    		ConversationPageFragment cpFragment = (ConversationPageFragment)mArrayOfPageFragment.get(mConversationIndex);
		    	// Marks the page first, then swaps the buttons, then stores the bookmark; the file
		    	// is rewritten only when addBookmark reports a change.
		    	cpFragment.showBookmark();
	    		
		    	// Show delete bookmark button
		    	btnAddBookmark.setVisibility(View.INVISIBLE);
		    	btnDelBookmark.setVisibility(View.VISIBLE);
		    	
	    		// Save the bookmark
	    		BookmarkInfo bmInfo = new BookmarkInfo();
	    		bmInfo.bookmarkType = BookmarkInfo.BOOKMARK_TYPE_CONVERSATION;
	    		bmInfo.chapterIndex = mChapterIndex;
	    		bmInfo.itemIndex = mConversationIndex;
				BookmarkHelper bmHelper = BookmarkHelper.getSharedInstance();	
				if (bmHelper.addBookmark(bmInfo))
				{
					bmHelper.saveBookmarksToFile();
				}

	    	}
	  
	    });	

	    // Delete bookmark
	    btnDelBookmark.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) 
	    	{
	    		ConversationPageFragment cpFragment = (ConversationPageFragment)mArrayOfPageFragment.get(mConversationIndex);
		    	cpFragment.hideBookmark();
	    		
		    	// Show add bookmark button
		    	btnAddBookmark.setVisibility(View.VISIBLE);
		    	btnDelBookmark.setVisibility(View.INVISIBLE);
		    	
	    		// Delete the bookmark
	    		BookmarkInfo bmInfo = new BookmarkInfo();
	    		bmInfo.bookmarkType = BookmarkInfo.BOOKMARK_TYPE_CONVERSATION;
	    		bmInfo.chapterIndex = mChapterIndex;
	    		bmInfo.itemIndex = mConversationIndex;
				BookmarkHelper bmHelper = BookmarkHelper.getSharedInstance();	
				// Mirrors the add path: the file is rewritten only when removeBookmark reports a
				// change.
				if (bmHelper.removeBookmark(bmInfo))
				{
					bmHelper.saveBookmarksToFile();
				}

	    	}
	  
	    });	
	    
	    // Add note to conversations
	    btnNote.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) 
	    	{
	    		Intent noteActivityIntent = new Intent(ConversationActivity.this, NoteActivity.class);
	    		Bundle b = new Bundle();
	    		// Sends the current page's note fields; for a page with no stored note, these come
	    		// from the blank NoteInfo built in refreshNoteUI.
	    		b.putInt(NoteActivity.NOTE_NOTE_TYPE, mCrrNoteInfo.noteType);
	    		b.putInt(NoteActivity.NOTE_CHAPTER_INDEX, mCrrNoteInfo.chapterIndex);
	    		b.putInt(NoteActivity.NOTE_ITEM_INDEX, mCrrNoteInfo.itemIndex);
	    		b.putString(NoteActivity.NOTE_NOTE_TITLE, mCrrNoteInfo.noteTitle);
	    		b.putString(NoteActivity.NOTE_NOTE_DATA, mCrrNoteInfo.noteData);
	    		noteActivityIntent.putExtras(b);
	    		// The result is handled in onActivityResult under REQUESTCODE_NOTE.
	    		startActivityForResult(noteActivityIntent, REQUESTCODE_NOTE);
	    	}
	  
	    });	
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		// Pending polls need removing only while playing, because the loop stops on its own
		// otherwise; the player is then released and the field cleared.
		if (mMediaPlayer != null)
		{
			if (mMediaPlayer.isPlaying())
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
		getMenuInflater().inflate(R.menu.conversation, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) 
	{
	    // Handle menu item selection
	    switch (menuItem.getItemId()) 
	    {
	    
			case android.R.id.home:
			    // Up navigation goes through exit, so the audio stops before the activity
			    // finishes.
			    exit();
				return true;
				
			case R.id.action_toggle_extension:
			{
				// Each toggle flips its flag, swaps the menu icon and applies the new state to
				// every page.
				mShowExtension = !mShowExtension;
				
				// Update button state
				if (mShowExtension)
					menuItem.setIcon(R.drawable.content_bt_ps01a);
				else
					menuItem.setIcon(R.drawable.content_bt_ps01);
				
				// Update all pages
				for (int i=0; i<mArrayOfPageFragment.size(); i++)
				{
			    	ConversationPageFragment cpFragment = (ConversationPageFragment)mArrayOfPageFragment.get(i);
					cpFragment.showHideExtension(mShowExtension);
				}
			}
			return true;
			
			case R.id.action_toggle_chinese:
			{
				mShowChinese = !mShowChinese;
				
				// Update button state
				if (mShowChinese)
					menuItem.setIcon(R.drawable.content_bt_chinese01a);
				else
					menuItem.setIcon(R.drawable.content_bt_chinese01);
				
				// Update all pages
				for (int i=0; i<mArrayOfPageFragment.size(); i++)
				{
			    	ConversationPageFragment cpFragment = (ConversationPageFragment)mArrayOfPageFragment.get(i);
					cpFragment.showHideChinese(mShowChinese);
				}
			}
			return true;
			
			default:
			    return super.onOptionsItemSelected(menuItem);
	    }
	}

	@Override
	// Override system back key
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // The back key takes the same stop-and-finish path as Up.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	    	exit();
	    	return true;
	    } 
	    else 
	    {
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	/**
	 * Stops playback and polling but leaves the release to onDestroy, which finish leads to.
	 */
	private void exit()
	{
		// Stop audio player
		if (mMediaPlayer != null)
		{
			if (mMediaPlayer.isPlaying())
			{
				mMediaPlayer.stop();
				mHandler.removeMessages(PLAYER_TIME_QUERY);
			}
		}

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) 
		{

			case REQUESTCODE_NOTE:
			{
				// Runs for any result code, so a cancelled edit also reloads the note state from
				// NoteHelper.
				refreshNoteUI();
				
				// Check if the note exist (1 for conversation)
				boolean isNoteExist = false;
				NoteHelper noteHelper = NoteHelper.getSharedInstance();
				// Looks the note up by the same type, chapter and page as refreshNoteUI; the
				// page's note button is then shown or hidden to match.
				if (noteHelper.getNote(1, mChapterIndex, mConversationIndex) != null)
				{
					isNoteExist = true;
				}
				
				ConversationPageFragment cpFragment = (ConversationPageFragment)mArrayOfPageFragment.get(mConversationIndex);
				if (isNoteExist)
				{
					cpFragment.showNoteButton();
				}
				else
				{
					cpFragment.hideNoteButton();
				}
			}
	
		}
	}
	
	// Private methods
	private void refreshPageUI()
	{
		// Show the conversation position in the title
		getSupportActionBar().setTitle(String.format("%s %d/%d", getResources().getString(R.string.tab_conversation),
				mConversationIndex+1, mNumberOfConversations));
    	
    	// Refresh bookmark button label
		ImageButton btnAddBookmark = (ImageButton)findViewById(R.id.btn_content_bookmark);
	    // Exactly one of the two bookmark buttons is visible, and the page's own bookmark flag
	    // decides which one.
	    final ImageButton btnDelBookmark = (ImageButton)findViewById(R.id.btn_content_delbookmark);
		
    	ConversationPageFragment cpFragment = (ConversationPageFragment)mArrayOfPageFragment.get(mConversationIndex);
    	if (cpFragment != null)
    	{
    		boolean isBookmarkExist = cpFragment.isBookmarkExist();		
    		if (isBookmarkExist)
    		{
    	    	btnAddBookmark.setVisibility(View.INVISIBLE);
    	    	btnDelBookmark.setVisibility(View.VISIBLE);
    		} 
    		else
    		{
    	    	btnAddBookmark.setVisibility(View.VISIBLE);
    	    	btnDelBookmark.setVisibility(View.INVISIBLE);
    		}
    	}
    	
    	// Keeps mCrrNoteInfo in step with the page now shown.
    	refreshNoteUI();
	}
	
	private void refreshNoteUI()
	{
		ConversationPageFragment cpFragment = (ConversationPageFragment)mArrayOfPageFragment.get(mConversationIndex);
		NoteHelper noteHelper = NoteHelper.getSharedInstance();
		mCrrNoteInfo = noteHelper.getNote(1, mChapterIndex, mConversationIndex); // 1 for conversation
    	// With no stored note, a blank one is built for this page, titled with the page title, so
    	// the note button always has fields to send.
    	if (mCrrNoteInfo == null)
    	{
    		mCrrNoteInfo = new NoteInfo();
    		mCrrNoteInfo.noteType = 1;
    		mCrrNoteInfo.chapterIndex = mChapterIndex;
    		mCrrNoteInfo.itemIndex = mConversationIndex;
			if (cpFragment != null)
			{
				mCrrNoteInfo.noteTitle = cpFragment.getTitleText();
			} else
			{
				mCrrNoteInfo.noteTitle = null;
			}
    		mCrrNoteInfo.noteData = null;
    	}
	}
	
	// Initialize audio player
	private boolean initAudioPlayer()
	{
	    // Every page plays from this one asset, each using its own begin and end offsets.
	    String fileName = getString(R.string.mp3_filename);
	    
	    // Create a new MediaPlayer
	    mMediaPlayer = new MediaPlayer();
	    
	    // Set the audio type to stream
	    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    
	    try 
	    { 
		     AssetFileDescriptor afd = getAssets().openFd(fileName); 
		     
		     // The asset's start offset and length are passed so the player reads only this
		     // asset's bytes from the descriptor.
		     mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		     afd.close();
		     
		     // Prepare the media player does not block the caller thread
		     // and let caller thread (main thread here) continue
		     mMediaPlayer.prepareAsync();
	    } 
	    catch (IllegalArgumentException e) 
	    {
	    	// Failures are only logged; onPrepared then never runs, mAudioInitialized stays false,
	    	// and play requests do nothing.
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

	     // When the file is ready, mediaPlayer will call back
	     mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	         public void onPrepared(MediaPlayer player) {
	        	 mAudioInitialized = true;
	        	 // Rewinds once prepared; each play request still seeks to its own begin time.
	        	 mMediaPlayer.seekTo(0);
	         }
	     });

	     // When file player is completed
	     mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	         public void onCompletion(MediaPlayer mp) {
	        	 // After stop() the player is prepared again; play waits for onPrepared.
	        	 mMediaPlayer.stop();
	        	 // Play stays blocked until the new preparation finishes and onPrepared sets the
	        	 // flag again.
	        	 mAudioInitialized = false;
	        	 mMediaPlayer.prepareAsync();
	        	 if (mIsPlayingAudio)
	        	 {
	        		 mIsPlayingAudio = false;
	        		 mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
	        	 }
	         }
	     });
	    
		// Returns true on every path; the caller ignores the result.
		return true;
	}
	
	private boolean onAudioTime(int currentTime)
	{
		// Keep querying until the interval end time is reached
		boolean runPlayerQuery = true;

		// Stops once the position reaches the end, so an untimed page with end 0 pauses on the
		// first poll.
		if (currentTime >= mAudioIntervalEndTime)
		{
			runPlayerQuery = false;
		}
				
		return runPlayerQuery;
	}
	
	private void onPlayStop()
	{
		// Toggle playback of the current conversation's audio
		if (mIsPlayingAudio)
		{
			mIsPlayingAudio = false;
			mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);

			// Pausing keeps the player prepared, so the next play only has to seek to the begin
			// time.
			if (mMediaPlayer.isPlaying())
			{
				mMediaPlayer.pause();
				mHandler.removeMessages(PLAYER_TIME_QUERY);
			}
		}
		else 
		{
			// Ignored until the player is prepared; after that it restarts from the page's begin
			// time, so begin 12000 and end 15000 plays about three seconds.
			if (mMediaPlayer != null && mAudioInitialized)
			{
				mIsPlayingAudio = true;
				mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);
				
				if (mMediaPlayer.isPlaying()) 
				{
					mMediaPlayer.pause();
					mHandler.removeMessages(PLAYER_TIME_QUERY);
				}
				
				// Seek to begin time of current Chapter and Content
				mMediaPlayer.seekTo(mAudioBeginTime);
				mAudioIntervalEndTime = mAudioEndTime;
				
				mMediaPlayer.start();
				// Starts the poll loop at once; each message then reposts itself every
				// TIME_QUERY_INTERVAL.
				mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
			}
		}
	}
	
	// ContentPageDelegate
	@Override
	public void playIntervalAudio(int beginMsec, int endMsec)
	{
		// While already playing, only the seek target and the end move; the running poll loop
		// picks up the new end, so no second loop is posted.
		if (mIsPlayingAudio)
		{
			// Seek to the interval begin
			if (mMediaPlayer.isPlaying())
			{
				mMediaPlayer.seekTo(beginMsec);
			}
			mAudioIntervalEndTime = endMsec;
		}
		else 
		{
			// Otherwise behaves like the play branch of onPlayStop, but uses the caller's
			// interval.
			if (mMediaPlayer != null && mAudioInitialized)
			{
				mIsPlayingAudio = true;
				mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);
				
				if (mMediaPlayer.isPlaying()) 
				{
					mMediaPlayer.pause();
					mHandler.removeMessages(PLAYER_TIME_QUERY);
				}
				
				// Seek to the interval begin
				mMediaPlayer.seekTo(beginMsec);
				mAudioIntervalEndTime = endMsec;
				
				mMediaPlayer.start();
				mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
			}
		}

	}
	
	// ConversationPageAdapter class
	public class ConversationPageAdapter extends FragmentPagerAdapter
	{
		/**
		 * Same list instance as mArrayOfPageFragment, so the pages the activity updates are the
		 * ones the pager shows.
		 */
		private ArrayList<Fragment> mFragments;
		
		public ConversationPageAdapter(FragmentManager fm, ArrayList<Fragment> fragments)
		{
			super(fm);
			
			mFragments = fragments;
		}

	    @Override
	    public Fragment getItem(int itemIndex)
	    {
	        // Hands back the prebuilt fragment instead of creating a new one.
	        return mFragments.get(itemIndex);
	    }

	    @Override
	    public int getCount() 
	    {
	        return mFragments.size();
	    }
	    
	}

}
