/*
 * Shows one chapter's vocabulary as a list and plays matching slices of a single bundled MP3
 * asset. onCreate walks the SydWrapper tree for the chapter chosen by the "ChapterIndex" extra. It
 * parses each word's topic data into a VocInfo with start and end times, and takes the first start
 * and last end as the whole-chapter range. Tapping a row plays that word's range, and the play
 * button toggles the whole-chapter range; both seek the one shared MediaPlayer, set
 * mAudioIntervalEndTime and start a handler loop that polls the position every 50 ms and pauses
 * once it reaches that end. Playback is accepted only after asynchronous preparation has finished,
 * and mIsPlayingAudio keeps the play/pause icon in step.
 */
package com.ixterex.minnajapanreg;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixterex.utility.SyItem;
import com.ixterex.utility.SyTreeNode;
import com.ixterex.utility.SydWrapper;

import java.io.IOException;
import java.util.ArrayList;

public class VocListActivity extends AppCompatActivity {

    /**
     * One entry per word whose leaf was found, so list rows and click positions index into this
     * list, not into mArrayOfVocabularies.
     */
    private ArrayList<VocInfo> mArrayOfVocInfos;
    private ArrayList<String> mArrayOfVocabularies;
    private ListView mListView;
    private VocabularyListAdapter mListAdapter;
    /**
     * Index into MinnaBook's chapter list, also used as the key for stored word marks.
     */
    private int mChapterIndex;
    private ChapterInfo mChapterInfo;

    private MediaPlayer mMediaPlayer = null;
    /**
     * True only between onPrepared and the next completion; play requests are ignored while it is
     * false.
     */
    boolean mAudioInitialized = false;
    /**
     * Tracks what the play/pause icon shows; the polling loop and the completion listener clear it
     * when playback halts.
     */
    boolean mIsPlayingAudio = false;
    private int mAudioBeginTime;
    private int mAudioEndTime;
    /**
     * Millisecond end of whatever is playing now, whole chapter or single word; the polling loop
     * pauses once the position reaches it.
     */
    private int mAudioIntervalEndTime;

    private ImageButton mBtnPlayStop;

    private static final int PLAYER_TIME_QUERY = 201;
    private static final long TIME_QUERY_INTERVAL = 50; // ms


    /**
     * Each PLAYER_TIME_QUERY message checks the position and reposts itself after 50 ms while
     * still inside the interval, so stopping is accurate only to about one interval; if the player
     * is no longer playing, the chain ends without reposting.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PLAYER_TIME_QUERY) {
                if (mMediaPlayer.isPlaying()) {
                    int audioTime = mMediaPlayer.getCurrentPosition();

                    if (onAudioTime(audioTime)) {
                        this.sendMessageDelayed(this.obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                    } else {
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
        setContentView(R.layout.activity_voc_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.title_activity_voc_list));
        }

        Intent intent = getIntent();
        // Falls back to chapter 0 when the extra is missing.
        mChapterIndex = intent.getIntExtra("ChapterIndex", 0);
        MinnaBook minnaBook = MinnaBook.getSharedInstance();
        mChapterInfo = minnaBook.getArrayOfChapterInfo().get(mChapterIndex);
        mArrayOfVocInfos = new ArrayList<>();

        SydWrapper sharedSyd = SydWrapper.getSharedInstance();
        GlobalHelper helper = GlobalHelper.getSharedInstance();
        // Lookup chain: chapter node by name, then its vocabulary node, then one leaf per word
        // name; a missing node leaves the list empty, and a missing leaf skips just that word.
        SyTreeNode<SyItem> unitNode = sharedSyd.findChapterNode(mChapterInfo.chapterName);
        if (unitNode != null) {
            SyTreeNode<SyItem> vocNode = sharedSyd.findVocNode(unitNode);
            if (vocNode != null) {
                mArrayOfVocabularies = sharedSyd.getArrayOfVocs(vocNode);
                for (String vocabularyName : mArrayOfVocabularies) {
                    SyTreeNode<SyItem> vocLeaf = sharedSyd.findVocLeaf(vocabularyName, vocNode);
                    if (vocLeaf != null) {
                        VocInfo vocInfo = new VocInfo();
                        vocInfo.vocName = vocabularyName;

                        String vocData = sharedSyd.getTopicData(vocLeaf);
                        // The parsed list is read by position: begin ms, end ms, kanzi, tone,
                        // translation; a null result still adds the word, with only its name, zero
                        // times and null text.
                        ArrayList<String> arrayVocabulary = helper.parsingVocContent(vocData);
                        if (arrayVocabulary != null) {
                            vocInfo.beginningAudioTime = Integer.parseInt(arrayVocabulary.get(0));
                            vocInfo.endingAudioTime = Integer.parseInt(arrayVocabulary.get(1));
                            vocInfo.kanzi = arrayVocabulary.get(2);
                            vocInfo.tone = arrayVocabulary.get(3);
                            // Swaps one circled-character form in the tone text for another before
                            // it is displayed.
                            if (vocInfo.tone.contains("\u24ea")) {
                                vocInfo.tone = vocInfo.tone.replace("\u24ea", "\u24de");
                            }
                            vocInfo.translation = arrayVocabulary.get(4);
                        }

                        mArrayOfVocInfos.add(vocInfo);
                    }
                }
            }
        }

        mAudioEndTime = 0;
        mAudioBeginTime = 0;
        // Whole-chapter range runs from the first word's start to the last word's end, e.g. a
        // first start of 1200 and a last end of 5400 give 1200..5400; with no words both stay 0,
        // so the play button pauses on the first poll.
        int vocCount = mArrayOfVocInfos.size();
        if (vocCount > 0) {
            mAudioBeginTime = mArrayOfVocInfos.get(0).beginningAudioTime;
            mAudioEndTime = mArrayOfVocInfos.get(vocCount - 1).endingAudioTime;
        }

        mListView = (ListView) findViewById(R.id.listview1);
        mListAdapter = new VocabularyListAdapter(this);
        mListView.setAdapter(mListAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Plays only this word's slice; playIntervalAudio decides whether to join the
                // playback already running.
                if (position >= 0 && position < mArrayOfVocInfos.size()) {
                    VocInfo vocInfo = mArrayOfVocInfos.get(position);
                    playIntervalAudio(vocInfo.beginningAudioTime, vocInfo.endingAudioTime);
                }
            }
        });

        mBtnPlayStop = (ImageButton) findViewById(R.id.btn_content_play);
        mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayStop();
            }
        });

        initAudioPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any playback and its polling chain, then releases the player when the activity
        // goes away.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                exit();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key goes through exit() so audio stops before the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by the Up button and the Back key; stopping and removing pending polls first keeps
     * the handler from driving the player after finish.
     */
    private void exit() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mHandler.removeMessages(PLAYER_TIME_QUERY);
        }

        finish();
    }

    /**
     * Audio Player
     */

    private boolean initAudioPlayer() {
        // Audio comes from one asset whose file name is a string resource; the descriptor's offset
        // and length locate it inside the package.
        String assetName = getString(R.string.mp3_filename);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            AssetFileDescriptor afd = getAssets().openFd(assetName);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Preparation is asynchronous; mAudioInitialized stays false until onPrepared runs.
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
                mAudioInitialized = true;
                mMediaPlayer.seekTo(0);
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After stop, the player is prepared again; play waits for onPrepared.
                mMediaPlayer.stop();
                mAudioInitialized = false;
                mMediaPlayer.prepareAsync();
                // The icon is reset here because the handler loop stops once isPlaying is false
                // and would not reset it.
                if (mIsPlayingAudio) {
                    mIsPlayingAudio = false;
                    mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
                }
            }
        });

        return true;
    }

    /**
     * Keeps polling while before the end, e.g. with an end of 5400, position 5380 continues and
     * 5410 pauses.
     */
    private boolean onAudioTime(int currentTime) {
        return currentTime < mAudioIntervalEndTime;
    }

    /**
     * Toggles playback: if playing, pause and drop pending polls; otherwise play the whole chapter
     * range from mAudioBeginTime, but only once the player is prepared.
     */
    private void onPlayStop() {
        if (mIsPlayingAudio) {
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        } else if (mMediaPlayer != null && mAudioInitialized) {
            mIsPlayingAudio = true;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);

            // Removing pending polls before sendEmptyMessage keeps a single polling chain alive.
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

    /**
     * When audio is already playing it only seeks and moves the end, reusing the running poll
     * chain; otherwise it starts fresh like onPlayStop, but with the word's range.
     */
    private void playIntervalAudio(int beginTime, int endTime) {
        if (mIsPlayingAudio) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(beginTime);
            }
            mAudioIntervalEndTime = endTime;
        } else if (mMediaPlayer != null && mAudioInitialized) {
            mIsPlayingAudio = true;
            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
            mMediaPlayer.seekTo(beginTime);
            mAudioIntervalEndTime = endTime;
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }
    }

    /**
     * Nested Class for customized List Adapter
     */
    public class VocabularyListAdapter extends BaseAdapter {
        private Context mContext;

        public VocabularyListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            if (mArrayOfVocabularies != null)
                return mArrayOfVocInfos.size();
            else
                return 0;
        }

        @Override
        public String getItem(int position) {
            return mArrayOfVocInfos.get(position).vocName;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;

            if (null == convertView) {
                itemView = LayoutInflater.from(mContext).inflate(R.layout.listview_voc_item, parent, false);
            } else {
                itemView = convertView;
            }

            // Row backgrounds alternate between even and odd positions.
            if ((position % 2) == 0) {
                itemView.setBackground(getResources().getDrawable(R.drawable.selector_voc_item_bkgnd));
            } else {
                itemView.setBackground(getResources().getDrawable(R.drawable.selector_voc_item_bkgnd2));
            }

            final VocInfo vocInfo = mArrayOfVocInfos.get(position);

            TextView textView = (TextView) itemView.findViewById(R.id.textViewName);
            // Label is the name, the kanzi in bracket characters, the tone plus a space, then the
            // translation; when neither kanzi nor tone was added, two spaces separate name and
            // translation, e.g. name a with translation b gives 'a  b'.
            StringBuilder vocName = new StringBuilder();
            vocName.append(vocInfo.vocName);
            if (vocInfo.kanzi != null && vocInfo.kanzi.length() > 0)
                vocName.append(String.format("\u3010%s\u3011", vocInfo.kanzi));
            if (vocInfo.tone != null && vocInfo.tone.length() > 0)
                vocName.append(String.format("%s ", vocInfo.tone));
            if (vocName.toString().length() == vocInfo.vocName.length())
                vocName.append("  ");
            if (vocInfo.translation != null && vocInfo.translation.length() > 0)
                vocName.append(String.format("%s", vocInfo.translation));

            textView.setText(vocName.toString());

            // The button tag carries the marked state: "Mark" means marked and null means
            // unmarked.
            final ImageButton btnStar = (ImageButton) itemView.findViewById(R.id.btn_star);
            if (btnStar != null) {
                final WordMarkDAO sharedMarkDAO = WordMarkDAO.getSharedInstance();

                WordMarkEntry wordMark = sharedMarkDAO.getRecord(mChapterIndex, vocInfo.vocName);
                // A missing record counts as unmarked, the same as a stored value of 0.
                if (wordMark == null || wordMark.markValue == 0) {
                    btnStar.setBackgroundResource(R.drawable.content_bt_mark01);
                    btnStar.setTag(null);
                } else {
                    btnStar.setBackgroundResource(R.drawable.content_bt_mark01a);
                    btnStar.setTag("Mark");
                }

                // A new listener is set on every bind, so a recycled row always writes to the word
                // it currently shows.
                btnStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle flips the icon, the tag and the stored value (0 or 1) for
                        // this chapter and word together.
                        String markTag = (String) v.getTag();
                        if (markTag != null) {
                            btnStar.setBackgroundResource(R.drawable.content_bt_mark01);
                            btnStar.setTag(null);
                            sharedMarkDAO.setWordMarkValue(mChapterIndex, vocInfo.vocName, 0);
                        } else {
                            btnStar.setBackgroundResource(R.drawable.content_bt_mark01a);
                            btnStar.setTag("Mark");
                            sharedMarkDAO.setWordMarkValue(mChapterIndex, vocInfo.vocName, 1);
                        }
                    }
                });
            }

            return itemView;
        }
    }
}
