/*
 * Shows one chapter's vocabulary as flashcards, one word at a time, with the answer hidden until
 * the question-mark button is tapped. onCreate reads the chapter's word nodes through SydWrapper,
 * parses each into a VocInfo, and restores a mark filter (all, marked, unmarked) from
 * SharedPreferences. The next arrow and the toolbar toggle both move through the list with
 * getNextVocIndex, which checks each word's mark in WordMarkDAO. All audio comes from one asset
 * MP3. Each word has begin and end times in it, and a Handler polls the player position every 50
 * ms to pause at the word's end. The list must be built before the filter and start index are
 * chosen, and the player is prepared before the first refresh.
 */
package com.ixterex.minnajapanreg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixterex.utility.SyItem;
import com.ixterex.utility.SyTreeNode;
import com.ixterex.utility.SydWrapper;

import java.io.IOException;
import java.util.ArrayList;

public class VocMemoActivity extends AppCompatActivity {
    private static final String TAG = "VocMemoActivity";
    private static final String MARK_FILTER_KEY = "MarkFilter";

    /**
     * Taken from MinnaBook's shared chapter list at the intent's index; its chapterName is the key
     * used to find the chapter node.
     */
    private ChapterInfo mChapterInfo;
    /**
     * Passed to WordMarkDAO together with vocName to read or count marks for this chapter.
     */
    private int mChapterIndex;
    /**
     * Holds one entry for each word name whose leaf node was found; mCrrVocIndex and all
     * navigation index this list.
     */
    private ArrayList<VocInfo> mArrayOfVocInfos;
    /**
     * Raw names from the voc folder. Names without a leaf are skipped when building
     * mArrayOfVocInfos, so positions in the two lists need not line up.
     */
    private ArrayList<String> mArrayOfVocabularies;
    /**
     * Falls back to 0 even when the list is empty, so every reader bound-checks it first.
     */
    private int mCrrVocIndex;
    // 0: all vocs, 1: marked vocs only, 2: unmarked vocs only
    private int mVocMarkFilter = 0;

    private MediaPlayer mMediaPlayer = null;
    /**
     * Set in onPrepared and cleared on completion; start requests are ignored while it is false.
     */
    boolean mAudioInitialized = false;
    /**
     * Tracks the play/pause button state, which can differ from isPlaying() after the poller
     * pauses the player at a word's end.
     */
    boolean mIsPlayingAudio = false;
    /**
     * Begin and end times in milliseconds for the current word, copied from its VocInfo when the
     * play button is clicked.
     */
    private int mAudioBeginTime;
    private int mAudioEndTime;
    /**
     * Stop threshold the poller compares against. It is separate from mAudioEndTime so that
     * playIntervalAudio can move it while playback runs.
     */
    private int mAudioIntervalEndTime;

    private ImageButton mBtnPlayStop;
    private ImageButton mBtnQuestionMark;

    // Audio player time query
    private static final int PLAYER_TIME_QUERY = 201;
    private static final long TIME_QUERY_INTERVAL = 50; // 50 ms
    @SuppressWarnings("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PLAYER_TIME_QUERY) {
                // A new poll is only scheduled while the player is playing. Once it pauses, no
                // further message is sent and the loop ends by itself.
                if (mMediaPlayer.isPlaying()) {
                    int time = mMediaPlayer.getCurrentPosition();
                    // Example: with an interval end of 3200, a position of 3150 schedules another
                    // poll and 3210 pauses. The stop can overshoot by up to one 50 ms interval.
                    boolean isEnable = onAudioTime(time);
                    if (isEnable) {
                        // 50 ms later, query time.
                        sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                    } else {
                        // Pausing rather than stopping keeps the player prepared, so the next
                        // seekTo and start work without another prepareAsync.
                        mMediaPlayer.pause();
                        if (mIsPlayingAudio) {
                            mIsPlayingAudio = false;
                            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_memo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.title_activity_voc_memo));
        }

        Intent intent = getIntent();
        // A missing extra selects chapter 0.
        mChapterIndex = intent.getIntExtra("ChapterIndex", 0);
        mChapterInfo = MinnaBook.getSharedInstance().getArrayOfChapterInfo().get(mChapterIndex);

        mArrayOfVocInfos = new ArrayList<VocInfo>();
        VocInfo vocInfo;
        SydWrapper sydWrapper = SydWrapper.getSharedInstance();
        GlobalHelper gh = GlobalHelper.getSharedInstance();
        // If the chapter node or its voc folder is not found, the list stays empty and
        // mArrayOfVocabularies stays null.
        SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNode(mChapterInfo.chapterName);
        if (chapterNode != null) {
            SyTreeNode<SyItem> vocFolderNode = sydWrapper.findVocNode(chapterNode);
            if (vocFolderNode != null) {
                mArrayOfVocabularies = sydWrapper.getArrayOfVocs(vocFolderNode);
                for (String vocName : mArrayOfVocabularies) {
                    SyTreeNode<SyItem> vocNode = sydWrapper.findVocLeaf(vocName, vocFolderNode);
                    if (vocNode == null) {
                        continue;
                    }
                    vocInfo = new VocInfo();
                    vocInfo.vocName = vocName;

                    String item = sydWrapper.getTopicData(vocNode);
                    // The parsed list is read by position: begin time, end time, kanzi, tone,
                    // translation. A non-numeric time makes Integer.parseInt throw
                    // NumberFormatException.
                    ArrayList<String> vocContents = gh.parsingVocContent(item);
                    if (vocContents != null) {
                        vocInfo.beginningAudioTime = Integer.parseInt(vocContents.get(0));
                        vocInfo.endingAudioTime = Integer.parseInt(vocContents.get(1));
                        vocInfo.kanzi = vocContents.get(2);
                        vocInfo.tone = vocContents.get(3);
                        // Swaps one code point for another in the tone string before display.
                        if (vocInfo.tone.contains("\u24ea")) {
                            vocInfo.tone = vocInfo.tone.replace("\u24ea", "\u24de");
                        }
                        vocInfo.translation = vocContents.get(4);
                    }
                    // The entry is added even when parsing returned null, with null texts and zero
                    // times. refreshContent then shows no sections for it.
                    mArrayOfVocInfos.add(vocInfo);
                }
            }
        }

        SharedPreferences pref = getSharedPreferences("VocMemoActivity", MODE_PRIVATE);
        // Values outside 0..2 are reset below, so later code can rely on the three known filter
        // values.
        mVocMarkFilter = pref.getInt(MARK_FILTER_KEY, 0);
        if (mVocMarkFilter < 0 || mVocMarkFilter > 2) {
            mVocMarkFilter = 0;
        }
        // A saved filter that would match no word falls back to showing all words and is written
        // back, so the first getNextVocIndex call can find a word.
        if ((1 == mVocMarkFilter && !isAnyMarkedVoc())
                || (2 == mVocMarkFilter && !isAnyUnmarkedVoc())) {
            mVocMarkFilter = 0;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(MARK_FILTER_KEY, mVocMarkFilter);
            editor.apply();
        }
        // Passing -1 makes the scan start at index 0. A result of -1 (for example, an empty list)
        // is clamped to 0, and refreshContent's bounds check then leaves the views untouched.
        mCrrVocIndex = getNextVocIndex(-1);
        if (mCrrVocIndex < 0) mCrrVocIndex = 0;

        mBtnPlayStop = (ImageButton)findViewById(R.id.btn_content_play);
        mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The times are cleared first so nothing stale remains when the index is out of
                // range. In that case onPlayStop is not called.
                mAudioBeginTime = 0;
                mAudioEndTime = 0;
                if (mCrrVocIndex >= 0 && mCrrVocIndex < mArrayOfVocInfos.size()) {
                    VocInfo vocInfo = mArrayOfVocInfos.get(mCrrVocIndex);
                    mAudioBeginTime = vocInfo.beginningAudioTime;
                    mAudioEndTime = vocInfo.endingAudioTime;
                    onPlayStop();
                }
            }
        });

        mBtnQuestionMark = (ImageButton)findViewById(R.id.btn_question_mark);
        mBtnQuestionMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveals the answer panel. The next-word handler hides it again.
                mBtnQuestionMark.setVisibility(View.INVISIBLE);
                RelativeLayout answerLayout = (RelativeLayout)findViewById(R.id.layout_answer);
                answerLayout.setVisibility(View.VISIBLE);
            }
        });

        ImageButton btnNext = (ImageButton)findViewById(R.id.btn_next_arrow);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the next word matching the current filter after the current one. No
                // wrap-around happens here, so -1 means the end has been reached.
                int index = getNextVocIndex(mCrrVocIndex);
                if (index >= 0 && index < mArrayOfVocInfos.size()) {
                    mCrrVocIndex = index;
                    refreshContent();
                    // Returns the new word to its unanswered state.
                    mBtnQuestionMark.setVisibility(View.VISIBLE);
                    RelativeLayout answerLayout = (RelativeLayout)findViewById(R.id.layout_answer);
                    answerLayout.setVisibility(View.INVISIBLE);
                } else {
                    // Reach last voc.
                    AlertDialog.Builder builder = new AlertDialog.Builder(VocMemoActivity.this);
                    String msg;
                    if (1 == mVocMarkFilter) {
                        msg = getResources().getString(R.string.msg_reach_last_marked_voc);
                    } else if (2 == mVocMarkFilter) {
                        msg = getResources().getString(R.string.msg_reach_last_unmarked_voc);
                    } else {
                        msg = getResources().getString(R.string.msg_reach_last_voc);
                    }
                    builder.setMessage(msg);
                    builder.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The dialog's only button closes the activity instead of staying on
                            // the last word.
                            exit();
                        }
                    });
                    AlertDialog helpDialog = builder.create();
                    helpDialog.show();
                }
            }
        });

        // Preparation is asynchronous, so the play button does nothing until onPrepared sets
        // mAudioInitialized.
        initAudioPlayer();

        refreshContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any playback and clears pending polls, then releases the player's native
        // resources.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.voc_memo, menu);

        // The icon shows the filter: show01 for all words, show02 for marked, show03 for unmarked.
        MenuItem toggleVocMark = menu.findItem(R.id.action_toggle_voc_mark);
        if (toggleVocMark != null) {
            if (1 == mVocMarkFilter) {
                toggleVocMark.setIcon(R.drawable.content_bt_show02);
            } else if (2 == mVocMarkFilter) {
                toggleVocMark.setIcon(R.drawable.content_bt_show03);
            } else {
                toggleVocMark.setIcon(R.drawable.content_bt_show01);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            exit();
            return true;
        }
        if (id == R.id.action_toggle_voc_mark) {
            // Cycles the filter 0, 1, 2, 0 and skips a state with no matching words. Example: with
            // 10 words all marked, 1 becomes 2, and since no word is unmarked, it becomes 0.
            mVocMarkFilter = (++mVocMarkFilter) % 3;
            if (1 == mVocMarkFilter && !isAnyMarkedVoc()) {
                mVocMarkFilter++;
            } else if (2 == mVocMarkFilter && !isAnyUnmarkedVoc()) {
                mVocMarkFilter = 0;
            }
            if (1 == mVocMarkFilter) {
                item.setIcon(R.drawable.content_bt_show02);
                // If the current word does not match the new filter, this jumps to the next
                // matching word. getNextVocIndex(-1) wraps the search to the start of the list.
                if (mCrrVocIndex >= 0 && mCrrVocIndex < mArrayOfVocInfos.size()) {
                    VocInfo vocInfo = mArrayOfVocInfos.get(mCrrVocIndex);
                    int markValue = WordMarkDAO.getSharedInstance().getWordMarkValue(mChapterIndex, vocInfo.vocName);
                    // A mark value of 0 means unmarked, matching the test in getNextVocIndex for
                    // filter 2.
                    if (markValue == 0) {
                        int index = getNextVocIndex(mCrrVocIndex);
                        if (index < 0) index = getNextVocIndex(-1);
                        if (index >= 0) {
                            mCrrVocIndex = index;
                            refreshContent();
                            mBtnQuestionMark.setVisibility(View.VISIBLE);
                            RelativeLayout answerLayout = (RelativeLayout)findViewById(R.id.layout_answer);
                            answerLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    return true;
                }
            } else if (2 == mVocMarkFilter) {
                item.setIcon(R.drawable.content_bt_show03);
                if (mCrrVocIndex >= 0 && mCrrVocIndex < mArrayOfVocInfos.size()) {
                    VocInfo vocInfo = mArrayOfVocInfos.get(mCrrVocIndex);
                    int markValue = WordMarkDAO.getSharedInstance().getWordMarkValue(mChapterIndex, vocInfo.vocName);
                    // Any positive mark counts as marked, matching the test in getNextVocIndex for
                    // filter 1.
                    if (markValue > 0) {
                        int index = getNextVocIndex(mCrrVocIndex);
                        if (index < 0) index = getNextVocIndex(-1);
                        if (index >= 0) {
                            mCrrVocIndex = index;
                            refreshContent();
                            mBtnQuestionMark.setVisibility(View.VISIBLE);
                            RelativeLayout answerLayout = (RelativeLayout)findViewById(R.id.layout_answer);
                            answerLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    return true;
                }
            } else {
                item.setIcon(R.drawable.content_bt_show01);
            }
            // Saved so the next opening of this screen restores the same filter.
            SharedPreferences pref = getSharedPreferences("VocMemoActivity", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(MARK_FILTER_KEY, mVocMarkFilter);
            editor.apply();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Scans forward from currentIndex+1 and returns the first index that passes the filter, or -1.
     * Filters 1 and 2 query WordMarkDAO once per word checked. Example: with filter 1, marks
     * [0,2,0,1] and current 0, it returns 1.
     */
    private int getNextVocIndex(int currentIndex) {
        int result = -1;
        int index = currentIndex + 1;
        WordMarkDAO wordDAO = WordMarkDAO.getSharedInstance();
        VocInfo vocInfo;

        while (index < mArrayOfVocInfos.size()) {
            if (0 == mVocMarkFilter) {
                result = index;
                break;
            } else if (1 == mVocMarkFilter) {
                vocInfo = mArrayOfVocInfos.get(index);
                int markValue = wordDAO.getWordMarkValue(mChapterIndex, vocInfo.vocName);
                if (markValue > 0) {
                    result = index;
                    break;
                }
            } else if (2 == mVocMarkFilter) {
                vocInfo = mArrayOfVocInfos.get(index);
                int markValue = wordDAO.getWordMarkValue(mChapterIndex, vocInfo.vocName);
                if (markValue == 0) {
                    result = index;
                    break;
                }
            }
            ++index;
        }
        return result;
    }

    /**
     * Uses the DAO's chapter-wide marked count instead of scanning the list.
     */
    private boolean isAnyMarkedVoc() {
        if (mArrayOfVocInfos == null || mArrayOfVocInfos.size() == 0) {
            return false;
        }
        return (WordMarkDAO.getSharedInstance().getMarkedWordCount(mChapterIndex) > 0);
    }

    private boolean isAnyUnmarkedVoc() {
        if (mArrayOfVocInfos == null || mArrayOfVocInfos.size() == 0) {
            return false;
        }
        // Unmarked words exist when the marked count differs from the list size. Example: 12 words
        // and 12 marked gives false. This relies on the count covering the same words as the list.
        return (WordMarkDAO.getSharedInstance().getMarkedWordCount(mChapterIndex) != mArrayOfVocInfos.size());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through exit so playback stops before finish. The player is released
        // in onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        }
        finish();
    }

    /**
     * Opens the MP3 named by a string resource through an asset file descriptor with offset and
     * length, as assets packed in the APK require. On an exception the trace is printed and the
     * player stays unprepared, so mAudioInitialized stays false and playback never starts. The
     * return value is always true.
     */
    private boolean initAudioPlayer() {
        //=== Audio Init ===//
        String audioFile = getString(R.string.mp3_filename);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            AssetFileDescriptor afrd = getAssets().openFd(audioFile);
            mMediaPlayer.setDataSource(afrd.getFileDescriptor(), afrd.getStartOffset(), afrd.getLength());
            // The player has its own reference to the data after setDataSource, so the asset
            // descriptor is closed here.
            afrd.close();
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

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // From here on, onPlayStop may seek and start.
                mAudioInitialized = true;
                // After prepared, seek to time 0 .
                mMediaPlayer.seekTo(0);
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After stop, the player is prepared again; play waits for onPrepared.
                mMediaPlayer.stop();
                // Clearing the flag blocks play requests until onPrepared runs again.
                mAudioInitialized = false;
                mMediaPlayer.prepareAsync();
                if (mIsPlayingAudio) {
                    mIsPlayingAudio = false;
                    mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
                }
            }
        });
        return true;
    }

    /**
     * Returns true while the position is still before the interval end, which keeps the Handler
     * polling.
     */
    private boolean onAudioTime(int time) {
        return (time < mAudioIntervalEndTime);
    }

    /**
     * Toggles playback for the current word. Stopping pauses and cancels polls. Starting seeks to
     * mAudioBeginTime, sets the threshold, starts, and sends the first poll at once instead of
     * after a delay.
     */
    private void onPlayStop() {
        if (mIsPlayingAudio) {
            // Stop audio.
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                // Drops a pending poll so it cannot act on a later playback.
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        } else {
            // Start audio.
            if (mMediaPlayer != null && mAudioInitialized) {
                mIsPlayingAudio = true;
                mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);
                // Clears any earlier playback and its poll before seeking, so two poll chains
                // never run at the same time.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mHandler.removeMessages(PLAYER_TIME_QUERY);
                }

                mMediaPlayer.seekTo(mAudioBeginTime);
                mAudioIntervalEndTime = mAudioEndTime;

                mMediaPlayer.start();
                mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
            }
        }
    }

    /**
     * Plays the span from begin to end. During playback it only seeks and moves the threshold, and
     * the running poll loop picks up the new end. Otherwise it starts like onPlayStop.
     */
    private void playIntervalAudio(int begin, int end) {
        if (mIsPlayingAudio) {
            if (mMediaPlayer.isPlaying()){
                mMediaPlayer.seekTo(begin);
            }
            mAudioIntervalEndTime = end;
        } else {
            if (mMediaPlayer != null && mAudioInitialized) {
                mIsPlayingAudio = true;
                mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mHandler.removeMessages(PLAYER_TIME_QUERY);
                }

                mMediaPlayer.seekTo(begin);
                mAudioIntervalEndTime = end;

                mMediaPlayer.start();
                mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
            }
        }
    }

    /**
     * Shows the current word. The name goes in the title view, and up to three labelled sections
     * (kanzi, tone, translation) go in a WebView, each only if non-empty. It also sets the star
     * image from the word's mark record.
     */
    private void refreshContent() {
        TextView textActName = (TextView)findViewById(R.id.textViewName);
        // Returns early if the layout lacks the name view.
        if (null == textActName) {
            return;
        }

        // Guards against the empty list, where mCrrVocIndex is 0 but no entry exists.
        if (mCrrVocIndex < 0 || mCrrVocIndex >= mArrayOfVocInfos.size()) {
            return;
        }

        VocInfo vocInfo = mArrayOfVocInfos.get(mCrrVocIndex);
        textActName.setText(vocInfo.vocName);

        WebView webview = (WebView)findViewById(R.id.content_webview);
        StringBuilder strBuilder = new StringBuilder();
        String style_P = "<html><head><style type=\"text/css\">body{font-size:16pt;line-height:140%;background-color:transparent;font-family:Arial;text-align:center;}p{padding:4px; margin:0;}.textTitle{color:#0055a0;}.textContent{color:#000000;}</style></head><body>";
        strBuilder.append(style_P);
        if (vocInfo.kanzi != null && vocInfo.kanzi.length() > 0) {
            strBuilder.append(String.format("<span class=\"textTitle\">%s</span><span class=\"textContent\">%s</span><br><br>", getResources().getString(R.string.voc_memo_kanzi), vocInfo.kanzi));
        }
        if (vocInfo.tone != null && vocInfo.tone.length() > 0) {
            strBuilder.append(String.format("<span class=\"textTitle\">%s</span><span class=\"textContent\">%s</span><br><br>", getResources().getString(R.string.voc_memo_tone), vocInfo.tone));
        }
        if (vocInfo.translation != null && vocInfo.translation.length() > 0) {
            strBuilder.append(String.format("<span class=\"textTitle\">%s</span><span class=\"textContent\">%s</span><br>", getResources().getString(R.string.voc_memo_translation), vocInfo.translation));
        }
        strBuilder.append("</body></html>");
        // The asset base URL lets relative references in the HTML resolve to app assets. UTF-8 is
        // declared so the Japanese text renders correctly.
        webview.loadDataWithBaseURL("file:///android_asset/", strBuilder.toString(), "text/html", "utf-8", "");

        // Keeps the layout visible behind the page, matching the transparent body in the CSS.
        webview.setBackgroundColor(Color.TRANSPARENT);

        ImageView image = (ImageView)findViewById(R.id.image_star);
        if (image != null) {
            WordMarkEntry wordMark = WordMarkDAO.getSharedInstance().getRecord(mChapterIndex, vocInfo.vocName);
            // The filled star is shown only when a record exists and its mark value is non-zero. A
            // missing record counts as unmarked.
            if (wordMark != null && wordMark.markValue != 0) {
                image.setBackgroundResource(R.drawable.content_bt_mark01a);
            } else {
                image.setBackgroundResource(R.drawable.content_bt_mark01);
            }
        }
    }

}
