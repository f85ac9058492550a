/*
 * Shows one chapter of the course, chosen by the "ChapterIndex" intent extra, with four content
 * tabs and a player for that chapter's section of a bundled MP3. onCreate looks up the chapter,
 * wires the tab buttons and parses the section's begin and end times. onPostCreate then shows the
 * current tab's fragment and starts preparing the MediaPlayer. Play, stop and the handler's 50 ms
 * polling loop share mMediaPlayer, mIsPlayingAudio and mAudioInitialized, and the polling pauses
 * or loops playback once the position reaches the end time. Back, onPause and onDestroy stop
 * polling or playback, and onDestroy releases the player.
 */
package com.ixterex.minnajapanreg;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixterex.utility.SyItem;
import com.ixterex.utility.SyTreeNode;
import com.ixterex.utility.SydWrapper;

import java.io.IOException;
import java.util.List;

public class ContentActivity extends AppCompatActivity {
    /**
     * The four content tabs; refreshCurrentTab maps each one to its own fragment, and
     * initTabHandlers maps each one to its own button and tab background.
     */
    private enum TAB_MODE {
        TAB_STUDYGOAL,
        TAB_VOC,
        TAB_CONVERSATION,
        TAB_SHORTTALK,
    };
    /**
     * Message code for the playback-position poll that mHandler handles.
     */
    private static final int PLAYER_TIME_QUERY = 201;
    /**
     * Delay in milliseconds between position polls, so the section end is caught within about 50
     * ms of being passed.
     */
    private static final long TIME_QUERY_INTERVAL = 50;
    /**
     * Chapter entry looked up in onCreate; its name and timing text drive the title, the tab
     * availability and the audio section.
     */
    private ChapterInfo mChapterInfo;
    private int mChapterIndex;
    //--- left box - audio controls
    private ImageButton mBtnPlayPause;
    private ImageButton mBtnStop;
    private ImageButton mBtnRepeat;
    //--- content pane - tab
    private TAB_MODE mTabMode = TAB_MODE.TAB_STUDYGOAL;
    //--- audio player
    private boolean mIsRepeat = false;
    /**
     * Null until initAudioPlayer runs in onPostCreate; released and cleared again in onDestroy.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Set only by onPrepared and cleared when a finished player is prepared again; while it is
     * false the play and stop buttons do nothing.
     */
    boolean mAudioInitialized = false;
    /**
     * Whether playback was started from this screen; it picks the play or pause icon and which
     * branch onPlayPause takes.
     */
    boolean mIsPlayingAudio = false;
    /**
     * Section bounds in milliseconds within the MP3, parsed from chapterTInfo; each stays 0 when
     * its part of the wavetime entry is not found.
     */
    private int mAudioBeginTime;
    private int mAudioEndTime;
    //--- enable chapter
    private boolean mIsVocAvailable = true;
    private boolean mIsConversationAvailable = true;
    private boolean mIsShortTalkAvailable = true;

    /**
     * Drives the polling loop: each PLAYER_TIME_QUERY message checks the position and reschedules
     * itself until the section end is reached.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYER_TIME_QUERY: {

                    // Ends the loop once the player has been paused or stopped elsewhere; the
                    // pause paths also remove queued polls.
                    if(!mMediaPlayer.isPlaying())
                        return;

                    int nCurrentTime = mMediaPlayer.getCurrentPosition();
                    // Still before mAudioEndTime, so poll again in 50 ms. With an end of 90000, a
                    // position of 89980 reschedules and 90010 falls through.
                    if(onAudioTime(nCurrentTime))
                        sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                    else {
                        // At the end with repeat on, jump back to the begin time and keep polling
                        // without pausing, so the section loops.
                        if(mIsRepeat) {
                            mMediaPlayer.seekTo(mAudioBeginTime);
                            sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                        } else {
                            // Without repeat, rewind to the begin time before pausing so the next
                            // play starts the section over, then switch the icon back to play.
                            mMediaPlayer.seekTo(mAudioBeginTime);
                            mMediaPlayer.pause();
                            if(mIsPlayingAudio) {
                                mIsPlayingAudio = false;
                                mBtnPlayPause.setBackgroundResource(R.drawable.contentmenu_btn_play);
                            }
                        }
                    }
                }
                break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // A missing extra falls back to chapter 0.
        Intent intent = getIntent();
        mChapterIndex = intent.getIntExtra("ChapterIndex", 0);
        MinnaBook minnabook = MinnaBook.getSharedInstance();
        List<ChapterInfo> chapterInfos = minnabook.getArrayOfChapterInfo();
        mChapterInfo = chapterInfos.get(mChapterIndex);
        //--- action bar
        if(null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.course));
        }
        //--- left menu - title
        TextView textviewTitle = (TextView)findViewById(R.id.textview_title);
        if(null != textviewTitle) {
            textviewTitle.setText(mChapterInfo.chapterName);
        }

        //--- set tab handlers
        mTabMode = TAB_MODE.TAB_STUDYGOAL;
        initTabHandlers();

        //--- audio time
        mAudioEndTime = 0;
        mAudioBeginTime = 0;

        // expected format: "wavetime=m:s:t-m:s:t" (t = tenths of a second)
        if(mChapterInfo.chapterTInfo != null) {
            String chTInfo = mChapterInfo.chapterTInfo;
            String szWaveTime = "wavetime=";
            int nWaveTime = chTInfo.indexOf(szWaveTime, 0);
            if(nWaveTime >= 0) {
                int n = nWaveTime + szWaveTime.length();
                int nm1 = chTInfo.indexOf(":", n);
                // indexOf returns -1 when the separator is absent, so each > 0 check skips the
                // rest of the parse.
                if(nm1 > 0) {
                    String szMin1 = chTInfo.substring(n, nm1);
                    int nMin1 = Integer.valueOf(szMin1.trim());
                    int ns1 = nm1 + 1;
                    int nm2 = chTInfo.indexOf(":", ns1);
                    if(nm2 > 0) {
                        String szS1 = chTInfo.substring(ns1, nm2);
                        int nSec1 = Integer.valueOf(szS1.trim());
                        int nt1 = nm2 + 1;
                        int nm3 = chTInfo.indexOf("-", nt1);
                        if(nm3 > 0) {
                            String sztm1 = chTInfo.substring(nt1, nm3);
                            int nt10th1 = Integer.valueOf(sztm1.trim());
                            // The begin time is stored before the end part is examined, so it can
                            // be non-zero while the end stays 0.
                            mAudioBeginTime = (nMin1 * 60 + nSec1) * 1000 + nt10th1 * 100;
                            int ns2 = nm3 + 1;
                            int nm4 = chTInfo.indexOf(":", ns2);
                            if(nm4 > 0) {
                                String szMin2 = chTInfo.substring(ns2, nm4);
                                int nMin2 = Integer.valueOf(szMin2.trim());
                                int ns21 = nm4 + 1;
                                int nm21 = chTInfo.indexOf(":", ns21);
                                if(nm21 > 0) {
                                    String szS21 = chTInfo.substring(ns21, nm21);
                                    int nSec2 = Integer.valueOf(szS21.trim());
                                    int nt2 = nm21 + 1;
                                    // Exactly one character after the last colon is read as the
                                    // tenths digit.
                                    String szTs21 = chTInfo.substring(nt2, nt2+1);
                                    int nT21 = Integer.valueOf(szTs21.trim());
                                    mAudioEndTime = (nMin2 * 60 + nSec2) * 1000 + nT21 * 100;
                                }
                            }
                        }
                    }
                }
            }
        }

        //--- play 
        mBtnPlayPause = (ImageButton)findViewById(R.id.btn_play);
        if(null != mBtnPlayPause) {
            mBtnPlayPause.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignored until the player has been prepared; passing false toggles
                        // playback without rewinding.
                        if(mAudioInitialized)
                            onPlayPause(false);
                    }
                }
            );
        }
        //--- stop
        mBtnStop = (ImageButton)findViewById(R.id.btn_stop);
        if(null != mBtnStop) {
            mBtnStop.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acts only while playing: it pauses and, through bTime0 = true, rewinds
                        // to the begin time so the next play starts the section over.
                        if(mAudioInitialized && mIsPlayingAudio)
                            onPlayPause(true);
                    }
                }
            );
        }
        //--- repeat
        mBtnRepeat = (ImageButton)findViewById(R.id.btn_repeat);
        if(null != mBtnRepeat) {
            mBtnRepeat.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //--- set repeat
                        mIsRepeat = (mIsRepeat) ? false : true;
                        //--- set image
                        mBtnRepeat.setBackgroundResource((mIsRepeat) ? R.drawable.j_repeat_01b : R.drawable.j_repeat_01a);
                    }
                }
            );
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment is shown first, then the player is created and prepareAsync started; play
        // stays disabled until onPrepared runs.
        refreshCurrentTab();
        initAudioPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops playback and cancels pending polls, then releases the native player and clears the
        // field.
        if(null != mMediaPlayer) {
            if(mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar up arrow closes the screen without stopping playback first; onDestroy
            // still stops and releases the player.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Audio keeps playing when the activity pauses with the screen off, for example after the
        // power button; otherwise leaving the screen pauses it through onPlayPause(false) and
        // keeps the position.
        if(mIsPlayingAudio) {
            //--- check system
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            // isInteractive exists from API 20 on; older versions fall back to isScreenOn.
            boolean isScreenOn = (Build.VERSION.SDK_INT >= 20) ? powerManager.isInteractive() : powerManager.isScreenOn();
            if(isScreenOn) {
                //--- stop play, leave screen
                onPlayPause(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled fully here, so the default back behaviour does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    /**
     * Stops a playing player and its polling, then finishes the activity; the player itself is
     * released in onDestroy.
     */
    private void exit() {

        if(null != mMediaPlayer) {
            if(mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        }

        finish();
    }

    /**
     * Builds a new fragment for mTabMode, passes it the chapter index under "ChapterIndex", and
     * puts it in layout_content. Every mode has a branch, so false would come only if none of them
     * matched.
     */
    private boolean refreshCurrentTab() {
        boolean bRslt = true;

        Fragment newFragment = null;
        if(TAB_MODE.TAB_STUDYGOAL == mTabMode) {
            newFragment = new StudyGoalFragment();
            Bundle args = new Bundle();
            args.putInt("ChapterIndex", mChapterIndex);
            newFragment.setArguments(args);
        } else if(TAB_MODE.TAB_VOC == mTabMode) {
            newFragment = new VocabularyFragment();
            Bundle args = new Bundle();
            args.putInt("ChapterIndex", mChapterIndex);
            newFragment.setArguments(args);
        } else if(TAB_MODE.TAB_CONVERSATION == mTabMode) {
            newFragment = new ConversationFragment();
            Bundle args = new Bundle();
            args.putInt("ChapterIndex", mChapterIndex);
            newFragment.setArguments(args);
        } else if(TAB_MODE.TAB_SHORTTALK == mTabMode) {
            newFragment = new ShortTalkFragment();
            Bundle args = new Bundle();
            args.putInt("ChapterIndex", mChapterIndex);
            newFragment.setArguments(args);
        }

        if(null != newFragment) {
            //--- add the fragment to the 'content' layout
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace removes the fragment already in layout_content, so only the current tab's
            // content is shown.
            fragmentTransaction.replace(R.id.layout_content, newFragment, "");
            fragmentTransaction.commit();
        } else
            bRslt = false;

        return bRslt;
    }
    /**
     * Marks the button of the current mode as selected, works out which optional tabs the chapter
     * has, disables the missing ones, and attaches the click listeners. Each listener returns at
     * once if its tab is already current. Otherwise it switches mTabMode, redraws the selection
     * and calls refreshCurrentTab.
     */
    private void initTabHandlers() {

        ImageButton btnStudyGoal = (ImageButton)findViewById(R.id.btn_studygoal);
        if(null != btnStudyGoal) {
            // resetTabBackground first sets all four tabs to their unselected a drawables, then
            // only the current tab gets its b drawables.
            if(TAB_MODE.TAB_STUDYGOAL == mTabMode) {
                resetTabBackground();
                btnStudyGoal.setBackgroundResource(R.drawable.j_bu_01b);
                RelativeLayout layoutStudyGoal = (RelativeLayout) findViewById(R.id.tab_bkgnd_studygoal);
                if (null != layoutStudyGoal) {
                    layoutStudyGoal.setBackgroundResource(R.drawable.j_tab_01b);
                }
            }
            btnStudyGoal.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(TAB_MODE.TAB_STUDYGOAL == mTabMode)
                            return;

                        mTabMode = TAB_MODE.TAB_STUDYGOAL;
                        resetTabBackground();
                        btnStudyGoal.setBackgroundResource(R.drawable.j_bu_01b);
                        RelativeLayout layoutStudyGoal = (RelativeLayout) findViewById(R.id.tab_bkgnd_studygoal);
                        if (null != layoutStudyGoal) {
                            layoutStudyGoal.setBackgroundResource(R.drawable.j_tab_01b);
                        }
                        refreshCurrentTab();
                    }
                }
            );
        }
        // Availability comes from the shared tree, looked up by chapter name; if no chapter node
        // is found, all three optional tabs are disabled.
        String szChapter = mChapterInfo.chapterName;
        SydWrapper sydWrapper = SydWrapper.getSharedInstance();
        SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNode(szChapter);
        SyTreeNode<SyItem> vocNode = null;
        SyTreeNode<SyItem> conversationNode = null;
        SyTreeNode<SyItem> shorttalkNode = null;
        if(null != chapterNode) {
            vocNode = sydWrapper.findVocNode(chapterNode);
            conversationNode = sydWrapper.findConversationNode(chapterNode);
            shorttalkNode = sydWrapper.findShortTalkNode(chapterNode);
        }
        mIsVocAvailable = (vocNode != null) ? true : false;
        mIsConversationAvailable = (conversationNode != null) ? true : false;
        mIsShortTalkAvailable = (shorttalkNode != null) ? true : false;
        //--- voc btn
        //   1) tab mode
        //   2) enable/disable
        ImageButton btnVoc = (ImageButton)findViewById(R.id.btn_voc);
        if(null != btnVoc) {

            if(TAB_MODE.TAB_VOC == mTabMode) {
                resetTabBackground();
                btnVoc.setBackgroundResource(R.drawable.j_bu_02b);
                RelativeLayout layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_voc);
                if(null != layout) {
                    layout.setBackgroundResource(R.drawable.j_tab_01b);
                }
            }
            // A disabled button shows its c drawable and does not fire its listener, so the tab
            // cannot be chosen.
            if(!mIsVocAvailable) {
                btnVoc.setEnabled(false);
                btnVoc.setBackgroundResource(R.drawable.j_bu_02c);
            }

            btnVoc.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(TAB_MODE.TAB_VOC == mTabMode)
                            return;

                        mTabMode = TAB_MODE.TAB_VOC;
                        resetTabBackground();
                        btnVoc.setBackgroundResource(R.drawable.j_bu_02b);
                        RelativeLayout layoutTabBkgnd = (RelativeLayout)findViewById(R.id.tab_bkgnd_voc);
                        if(null != layoutTabBkgnd) {
                            layoutTabBkgnd.setBackgroundResource(R.drawable.j_tab_01b);
                        }
                        refreshCurrentTab();
                    }
                }
            );
        }
        ImageButton btnConversation = (ImageButton)findViewById(R.id.btn_conversation);
        if(null != btnConversation) {

            if(TAB_MODE.TAB_CONVERSATION == mTabMode) {
                resetTabBackground();
                btnConversation.setBackgroundResource(R.drawable.j_bu_03b);
                RelativeLayout layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_conversation);
                if(null != layout) {
                    layout.setBackgroundResource(R.drawable.j_tab_01b);
                }
            }
            // Same rule as the vocabulary button: a missing conversation node disables this tab.
            if(!mIsConversationAvailable) {
                btnConversation.setEnabled(false);
                btnConversation.setBackgroundResource(R.drawable.j_bu_03c);
            }

            btnConversation.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(TAB_MODE.TAB_CONVERSATION == mTabMode)
                            return;

                        mTabMode = TAB_MODE.TAB_CONVERSATION;
                        resetTabBackground();
                        btnConversation.setBackgroundResource(R.drawable.j_bu_03b);
                        RelativeLayout layoutTabBkgnd = (RelativeLayout)findViewById(R.id.tab_bkgnd_conversation);
                        if(null != layoutTabBkgnd) {
                            layoutTabBkgnd.setBackgroundResource(R.drawable.j_tab_01b);
                        }
                        refreshCurrentTab();
                    }
                }
            );
        }
        ImageButton btnShortTalk = (ImageButton)findViewById(R.id.btn_shorttalk);
        if(null != btnShortTalk) {

            if(TAB_MODE.TAB_SHORTTALK == mTabMode) {
                resetTabBackground();
                btnShortTalk.setBackgroundResource(R.drawable.j_bu_04b);
                RelativeLayout layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_shorttalk);
                if(null != layout) {
                    layout.setBackgroundResource(R.drawable.j_tab_01b);
                }
            }
            // Same rule again: a missing short-talk node disables this tab.
            if(!mIsShortTalkAvailable) {
                btnShortTalk.setEnabled(false);
                btnShortTalk.setBackgroundResource(R.drawable.j_bu_04c);
            }
            btnShortTalk.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if(TAB_MODE.TAB_SHORTTALK == mTabMode)
                                return;

                            mTabMode = TAB_MODE.TAB_SHORTTALK;
                            resetTabBackground();
                            btnShortTalk.setBackgroundResource(R.drawable.j_bu_04b);
                            RelativeLayout layoutTabBkgnd = (RelativeLayout)findViewById(R.id.tab_bkgnd_shorttalk);
                            if(null != layoutTabBkgnd) {
                                layoutTabBkgnd.setBackgroundResource(R.drawable.j_tab_01b);
                            }
                            refreshCurrentTab();
                        }
                    }
            );
        }
    }
    /**
     * Returns all four buttons and tab backgrounds to their unselected look so the caller can
     * highlight one tab; any view that is not found is skipped.
     */
    private void resetTabBackground() {
        ImageButton btnStudyGoal = (ImageButton)findViewById(R.id.btn_studygoal);
        if(null != btnStudyGoal) {
            btnStudyGoal.setBackgroundResource(R.drawable.j_bu_01a);
        }
        ImageButton btnVoc = (ImageButton)findViewById(R.id.btn_voc);
        if(null != btnVoc) {
            btnVoc.setBackgroundResource(R.drawable.j_bu_02a);
        }
        ImageButton btnConversation = (ImageButton)findViewById(R.id.btn_conversation);
        if(null != btnConversation) {
            btnConversation.setBackgroundResource(R.drawable.j_bu_03a);
        }
        ImageButton btnShorttalk = (ImageButton)findViewById(R.id.btn_shorttalk);
        if(null != btnShorttalk) {
            btnShorttalk.setBackgroundResource(R.drawable.j_bu_04a);
        }
        RelativeLayout layoutTabS = (RelativeLayout)findViewById(R.id.tab_bkgnd_studygoal);
        if(null != layoutTabS) {
            layoutTabS.setBackgroundResource(R.drawable.j_tab_01a);
        }
        RelativeLayout layoutTabV = (RelativeLayout)findViewById(R.id.tab_bkgnd_voc);
        if(null != layoutTabV) {
            layoutTabV.setBackgroundResource(R.drawable.j_tab_01a);
        }
        RelativeLayout layoutTabC = (RelativeLayout)findViewById(R.id.tab_bkgnd_conversation);
        if(null != layoutTabC) {
            layoutTabC.setBackgroundResource(R.drawable.j_tab_01a);
        }
        RelativeLayout layoutTabSt = (RelativeLayout)findViewById(R.id.tab_bkgnd_shorttalk);
        if(null != layoutTabSt) {
            layoutTabSt.setBackgroundResource(R.drawable.j_tab_01a);
        }
    }

    //--- audio player
    private boolean initAudioPlayer() {
        // Every chapter opens the same asset and plays only its own begin-to-end section of it.
        String szMp3 = getString(R.string.mp3_filename);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Any failure is only printed. mAudioInitialized then stays false, so the play and stop
        // buttons do nothing, and the method still returns true.
        try {
            AssetFileDescriptor afdAudio = getAssets().openFd(szMp3);
            mMediaPlayer.setDataSource(afdAudio.getFileDescriptor(), afdAudio.getStartOffset(), afdAudio.getLength());
            afdAudio.close();
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The listeners are set after prepareAsync; the prepared callback arrives later through
        // the main thread's message loop. When preparing finishes, the player is parked at the
        // section start.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                mAudioInitialized = true;
                mMediaPlayer.seekTo(mAudioBeginTime);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Reached only when the file itself ends, for instance when the end time lies
                // beyond the audio; with repeat on, playback restarts at the section start.
                if(mIsRepeat) {
                    mMediaPlayer.seekTo(mAudioBeginTime);
                    mMediaPlayer.start();
                } else {
                    // The stopped player is prepared again; play waits for onPrepared.
                    mMediaPlayer.stop();
                    // Cleared so play is refused until onPrepared sets the flag again and seeks
                    // back to the begin time.
                    mAudioInitialized = false;
                    mMediaPlayer.prepareAsync();
                    if(mIsPlayingAudio) {
                        mIsPlayingAudio = false;
                        mBtnPlayPause.setBackgroundResource(R.drawable.contentmenu_btn_play);
                    }
                }
            }
        });

        return true;
    }
    private boolean onAudioTime(int nAudioTime) {
        // True while the position is before the section end; the end time itself counts as
        // reached.
        if(nAudioTime < mAudioEndTime)
            return true;

        return false;
    }
    /**
     * Returns at once when the end does not exceed the begin, so a chapter without parsed times
     * never plays. When playing, it pauses, and with bTime0 true it also rewinds to the begin
     * time. When not playing, it starts from the current position, which is the begin time after
     * preparing or a rewind, and starts polling.
     */
    private void onPlayPause(boolean bTime0) {
        //--- check section existence
        if(mAudioEndTime <= mAudioBeginTime)
            return;
        if(mIsPlayingAudio) {
            mIsPlayingAudio = false;
            mBtnPlayPause.setBackgroundResource(R.drawable.contentmenu_btn_play);
            // The flag and the icon are reset even if the player has already stopped by itself.
            if(mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                if(bTime0) {
                    mMediaPlayer.seekTo(mAudioBeginTime);
                }
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        } else if(mMediaPlayer != null) {
            //--- audio init
            if (!mAudioInitialized)
                return;
            // The icon flips to pause before start. Any playback running without the flag is
            // paused and its polls are dropped, so only one poll chain runs.
            mIsPlayingAudio = true;
            mBtnPlayPause.setBackgroundResource(R.drawable.contentmenu_btn_pause);
            if(mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
            mMediaPlayer.start();
            // The first poll runs right away, then every 50 ms until the end time or a pause.
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }
    }
}
