/*
 * Runs a multiple-choice vocabulary quiz for one chapter. onCreate collects each word's audio
 * span, kanzi, tone and translation from the shared SydWrapper tree. It then loads, or creates and
 * saves, a shuffled question order stored as a serialized list on external storage. raiseQuestion
 * shows the word at the current order slot and fills mArrayOfAnswers with up to three other words
 * plus the right one, which AnswerListAdapter renders as lettered translations. The current slot
 * and correct count live in VocTestStateHelper, so a test resumes where it stopped. A single
 * MediaPlayer on an asset MP3 plays one word's span, while mHandler polls the position and pauses
 * once the span ends.
 */
package com.ixterex.minnajapanreg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixterex.utility.FileUtility;
import com.ixterex.utility.SyItem;
import com.ixterex.utility.SyTreeNode;
import com.ixterex.utility.SydWrapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Random;

public class VocTestActivity extends AppCompatActivity {
    /**
     * Chapter index from the "ChapterIndex" extra (0 if absent); it also keys VocTestStateHelper
     * entries and the order file name.
     */
    private int mChapterIndex;
    private ChapterInfo mChapterInfo;
	
    /**
     * One entry per vocabulary leaf found, in the tree's order; the question order and the answer
     * list hold entries or indexes from this list.
     */
    private ArrayList<VocInfo> mArrayOfVocInfos;
    /**
     * Choices for the current question, rebuilt by raiseQuestion; the adapter reads it directly
     * and shows nothing while it is null.
     */
    private ArrayList<VocInfo> mArrayOfAnswers;
    private ArrayList<String> mArrayOfVocabularies;
    /**
     * Indexes into mArrayOfVocInfos in quiz order; mCrrVocIndex is a position in this list, not a
     * word index.
     */
    private ArrayList<Integer> mArrayOfQuestionOrder;

    private ImageView mImageViewCorrectIcon;
    private ImageView mImageViewWrongIcon;

    private ListView mListView;
    private AnswerListAdapter mListAdapter;

    /**
     * Position tapped in the answer list, or -1 while the current question is unanswered.
     */
    private int mChosenAnswer;
    /**
     * Position of the right answer within mArrayOfAnswers, used both to score a tap and to colour
     * rows.
     */
    private int mCorrectPos;

    private int mCrrVocIndex;
	
    /**
     * The begin and end times are the span chosen by the play button, in player milliseconds;
     * mAudioIntervalEndTime is the stop point the polling handler compares against.
     */
    private int mAudioBeginTime;
    private int mAudioEndTime;
    private int mAudioIntervalEndTime;

    private MediaPlayer mMediaPlayer = null;
    /**
     * Set in onPrepared and cleared on completion; play requests are ignored while it is false.
     */
    boolean mAudioInitialized = false;
    boolean mIsPlayingAudio = false;
    private ImageButton mBtnPlayStop;
	
    /**
     * Polling period, in milliseconds, for the playback position check.
     */
    private static final long TIME_QUERY_INTERVAL = 50;
    private static final int PLAYER_TIME_QUERY = 201;
	
    /**
     * While the player runs and the time is still before the span end, the handler reposts itself;
     * otherwise it pauses playback and restores the play icon. Once the player is no longer
     * playing, no new message is posted, so pausing ends the loop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PLAYER_TIME_QUERY) {
                if (mMediaPlayer.isPlaying())
                {
                    int currentAudioTime = mMediaPlayer.getCurrentPosition();

                    // For example, with a span end of 2300 ms, a poll at 2280 continues and one at
                    // 2310 pauses, so the stop can overrun the end by up to one interval.
                    if (onAudioTime(currentAudioTime)) {
                        Message message = obtainMessage(PLAYER_TIME_QUERY);
                        sendMessageDelayed(message, TIME_QUERY_INTERVAL);
                    }
                    else {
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
        setContentView(R.layout.activity_voc_test);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = getResources().getString(R.string.title_activity_voc_test);
            actionBar.setTitle(title);
        }

        Intent intent = getIntent();
        mChapterIndex = intent.getIntExtra("ChapterIndex", 0);
        // get throws if the extra's index is outside MinnaBook's chapter list.
        mChapterInfo = MinnaBook.getSharedInstance().getArrayOfChapterInfo().get(mChapterIndex);

		SydWrapper sydWrapper = SydWrapper.getSharedInstance();
        GlobalHelper globalHelper = GlobalHelper.getSharedInstance();
		
        // A missing chapter node or voc node leaves mArrayOfVocInfos empty, which gives an empty
        // order and no question.
        SyTreeNode<SyItem> nodeChapter = sydWrapper.findChapterNode(mChapterInfo.chapterName);

        mArrayOfVocInfos = new ArrayList<>();

        // find leaf node of vocabularies
        if (nodeChapter != null) {
            SyTreeNode<SyItem> nodeVoc = sydWrapper.findVocNode(nodeChapter);
            if (nodeVoc != null) {
                mArrayOfVocabularies = sydWrapper.getArrayOfVocs(nodeVoc);

                for (String vocName : mArrayOfVocabularies) {
                    SyTreeNode<SyItem> leafVoc = sydWrapper.findVocLeaf(vocName, nodeVoc);
                    // Names without a leaf are skipped, so mArrayOfVocInfos can be shorter than
                    // mArrayOfVocabularies.
                    if (leafVoc == null) continue;

                    VocInfo vocInfo = new VocInfo();
					
					vocInfo.vocName = vocName;
	
	                // The parsed list is read by position as begin time, end time, kanzi, tone and
	                // translation; both times must be decimal integers or parseInt throws. A null
	                // result keeps a VocInfo that has only its name.
	                ArrayList<String> arrayOfInfo = globalHelper.parsingVocContent( sydWrapper.getTopicData(leafVoc) );
					if (arrayOfInfo != null) {
						vocInfo.beginningAudioTime = Integer.parseInt(arrayOfInfo.get(0));
		                vocInfo.endingAudioTime = Integer.parseInt(arrayOfInfo.get(1));
		                vocInfo.kanzi = arrayOfInfo.get(2);
		                vocInfo.tone = arrayOfInfo.get(3);
		                vocInfo.translation = arrayOfInfo.get(4);
					}

                    mArrayOfVocInfos.add(vocInfo);
                }

            }
        }

        VocTestStateHelper vocTestState = VocTestStateHelper.getSharedInstance();
        // Saved slot for this chapter, or 0 when none is stored.
        mCrrVocIndex = vocTestState.getCurrentPos(mChapterIndex);

        if (mArrayOfVocInfos.size() > 0) {

            int numVocs = mArrayOfVocInfos.size();

            // One order file per chapter; for example, chapter 3 gives the external storage path
            // followed by "VocTestUnit3_QOrder.ser".
            String vocQOrderFilename = String.format("%sVocTestUnit%d_QOrder.ser", FileUtility.getExternalStoragePath(VocTestActivity.this), mChapterIndex);

            // A new order is made when the test starts at slot 0 or the file is missing. Otherwise
            // the saved order is reused, so the saved slot points at the same word as before.
            if (mCrrVocIndex == 0 || !FileUtility.isFileExist(vocQOrderFilename))
            {
                // numVocs is positive here, so generatePermutation returns an array rather than
                // null.
                int[] arrayOfRandomInt = generatePermutation(numVocs);

                mArrayOfQuestionOrder = new ArrayList<>();

                for (int i = 0; i < numVocs; i++) {
                    mArrayOfQuestionOrder.add(arrayOfRandomInt[i]);
                }

                FileOutputStream outstream;
                ObjectOutputStream oos;

                try {
                    // A write failure is only logged; the in-memory order is still used for this
                    // session.
                    outstream = new FileOutputStream(vocQOrderFilename);
                    try {
                        oos = new ObjectOutputStream(outstream);
                        oos.writeObject(mArrayOfQuestionOrder);
                        oos.close();
                    }
                    finally {
                        outstream.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                // A new order resets the correct count, but the saved position is left as it is.
                vocTestState.setCorrectCount(mChapterIndex, 0);
            }
            else {
                FileInputStream instream;
                ObjectInputStream ois;

                try {
                    instream = new FileInputStream(vocQOrderFilename);
                    try {
                        ois = new ObjectInputStream(instream);
                        // Unchecked cast; any read failure leaves mArrayOfQuestionOrder null,
                        // which the block below handles.
                        mArrayOfQuestionOrder = (ArrayList<Integer>)ois.readObject();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    finally {
                        instream.close();
                    }

                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // An order file that can't be read starts the test over with a new order.
                if (mArrayOfQuestionOrder == null) {
                    mCrrVocIndex = 0;
                    mArrayOfQuestionOrder = new ArrayList<>();
                    for (int order : generatePermutation(numVocs))
                        mArrayOfQuestionOrder.add(order);
                    try (FileOutputStream file = new FileOutputStream(vocQOrderFilename);
                         ObjectOutputStream out = new ObjectOutputStream(file)) {
                        out.writeObject(mArrayOfQuestionOrder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    vocTestState.setCurrentPos(mChapterIndex, 0);
                    vocTestState.setCorrectCount(mChapterIndex, 0);
                }
            }

        }
        else {
                // With no vocabulary the order is empty: play does nothing, next opens the
                // statistics, and no question is raised.
                mArrayOfQuestionOrder = new ArrayList<>();
        }
		
		mImageViewCorrectIcon = (ImageView) findViewById(R.id.imageview_correct_icon);
		mImageViewWrongIcon = (ImageView) findViewById(R.id.imageview_wrong_icon);
		
        mBtnPlayStop = (ImageButton) findViewById(R.id.btn_content_play);
        mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioBeginTime = 0;
                mAudioEndTime = 0;

                if (mCrrVocIndex >= 0 && mCrrVocIndex < mArrayOfQuestionOrder.size()) {
                    Integer index = mArrayOfQuestionOrder.get(mCrrVocIndex);
                    // The order slot holds the word index, and its span goes to onPlayStop, which
                    // toggles, so a second tap pauses.
                    VocInfo vocInfo = mArrayOfVocInfos.get(index.intValue());

                    mAudioBeginTime = vocInfo.beginningAudioTime;
                    mAudioEndTime = vocInfo.endingAudioTime;

                    onPlayStop();
                }
            }
        });

        ImageButton btnNext = (ImageButton) findViewById(R.id.btn_next_arrow);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances only while another slot remains; on the last question the button shows
                // the statistics instead.
                if (mCrrVocIndex + 1 < mArrayOfQuestionOrder.size()) {
                    mCrrVocIndex++;
                    Integer index = mArrayOfQuestionOrder.get(mCrrVocIndex);

                    int crrQuestion = 0;
                    if (index != null) {
                        crrQuestion = index.intValue();
                    }

                    raiseQuestion(crrQuestion);

                    VocTestStateHelper vocTestState = VocTestStateHelper.getSharedInstance();

                    // The advanced slot is saved so that a restart reopens this question.
                    vocTestState.setCurrentPos(mChapterIndex, mCrrVocIndex);
                }
                else {
                    showStatistic();
                }
            }
        });

        ImageButton btnTestStatistic = (ImageButton) findViewById(R.id.btn_test_statistic);
        btnTestStatistic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatistic();
            }
        });

        mListView = (ListView) findViewById(R.id.listview1);

        mListAdapter = new AnswerListAdapter(VocTestActivity.this);

        mListView.setAdapter(mListAdapter);

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // One answer per question; later taps are ignored until raiseQuestion resets the
                // value to -1.
                if (mChosenAnswer != -1) return;

                mChosenAnswer = pos;
                // Redraw so getView colours the right answer and, if it differs, the chosen one.
                mListAdapter.notifyDataSetChanged();

                VocTestStateHelper vocTestState = VocTestStateHelper.getSharedInstance();
                if (mChosenAnswer == mCorrectPos) {
					
					if (mImageViewCorrectIcon != null) {
						mImageViewCorrectIcon.setVisibility(View.VISIBLE);
					}
					
                    int crrCorrect = vocTestState.getCorrectCount(mChapterIndex);
                    vocTestState.setCorrectCount(mChapterIndex, crrCorrect + 1);
                } else {
					
					if (mImageViewWrongIcon != null) {
						mImageViewWrongIcon.setVisibility(View.VISIBLE);
					}
					
				}

                // The next slot is saved as the resume point, so leaving after answering reopens
                // on the following question. After the last question the saved slot wraps to 0, so
                // the next launch builds a new order and resets the count. The in-memory
                // mCrrVocIndex moves only on Next.
                if (mCrrVocIndex + 1 < mArrayOfQuestionOrder.size()) {
                    vocTestState.setCurrentPos(mChapterIndex, mCrrVocIndex + 1);
                } else {
                    vocTestState.setCurrentPos(mChapterIndex, 0);
                }
            }
        });
		
		// Preparation is asynchronous, so play taps before onPrepared are ignored.
		initAudioPlayer();

        if (mArrayOfQuestionOrder.size() > 0) {
            // Resumes at the saved slot, or slot 0 for a new test.
            Integer index = mArrayOfQuestionOrder.get(mCrrVocIndex);

            int crrQuestion = 0;
            if (index != null) {
                crrQuestion = index.intValue();
            }

            raiseQuestion(crrQuestion);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Stops polling and frees the player; the field is nulled so later null checks see it as
		// gone.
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

        switch (item.getItemId()) {
            case android.R.id.home:
                exit();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by the Up button and Back, so audio and polling stop before the activity finishes.
     */
    private void exit() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
			mMediaPlayer.stop();
			mHandler.removeMessages(PLAYER_TIME_QUERY);
		}
		
		finish();
    }

    /**
     * Creates the player on the MP3 asset named by R.string.mp3_filename and starts asynchronous
     * preparation. It returns true in every case; a load error is only logged and leaves
     * mAudioInitialized false, so play stays disabled.
     */
    private boolean initAudioPlayer() {

        String mp3Filename = getString(R.string.mp3_filename);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  

        try {
            // openFd works only for assets stored uncompressed in the APK.
            AssetFileDescriptor afd = getAssets().openFd(mp3Filename);   

            // The offset and length select the asset's bytes within the APK file.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());  
            afd.close();

            mMediaPlayer.prepareAsync();
        }
        catch (IllegalArgumentException e) {  
            e.printStackTrace();  
        }
        catch (SecurityException e) {  
            e.printStackTrace();  
        }
        catch (IllegalStateException e) {  
            e.printStackTrace();  
        }
        catch (IOException e) {  
            e.printStackTrace();  
        }		
		
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                mAudioInitialized = true;
                // Starts from the beginning once ready; each play seeks to its own span anyway.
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
                // The play icon is restored only if a play was in progress.
                if (mIsPlayingAudio) {
                    mIsPlayingAudio = false;
                    mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);
                }
            }
        });

		return true;

    }

    /**
     * True while time is before the span end. For example, with an end of 2300 it returns true at
     * 2299 and false at 2300, which tells the handler to pause.
     */
    private boolean onAudioTime(int time) {

        if (time < mAudioIntervalEndTime)
        {
            return true;
        }

        return false;
    }

    /**
     * Toggles playback of the span set by the play button. When playing, it pauses and drops the
     * pending poll. Otherwise it seeks to the begin time, starts, and sends an immediate first
     * poll. The end time is copied to mAudioIntervalEndTime only on start.
     */
    private void onPlayStop() {

        if (mIsPlayingAudio) {

            mIsPlayingAudio = false;

            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_play);

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        }
        else {
            if ( mMediaPlayer == null || !mAudioInitialized ) return;

            mIsPlayingAudio = true;

            mBtnPlayStop.setBackgroundResource(R.drawable.btn_content_pause);

            // A player that is still running is paused and its pending poll removed, so a second
            // poll loop is not queued next to the old one.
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
     * Works like the start branch of onPlayStop, but if audio is already playing it jumps to the
     * new span instead of pausing.
     */
    private void playIntervalAudio(int beginTime, int endTime) {

        if (mIsPlayingAudio) {

            // The seek happens only while the player runs, but the new end applies in either case.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(beginTime);
            }
            mAudioIntervalEndTime = endTime;
        }
        else {

            if ( mMediaPlayer == null || !mAudioInitialized ) return;
			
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
     * crrIndex is a word index. The verdict icons are hidden first, so an early return still
     * clears the last result.
     */
    private void raiseQuestion(int crrIndex) {
		
        if (mImageViewCorrectIcon != null) {
			mImageViewCorrectIcon.setVisibility(View.INVISIBLE);
        }
		
		if (mImageViewWrongIcon != null) {
			mImageViewWrongIcon.setVisibility(View.INVISIBLE);
		}
		
        TextView textViewName = (TextView) findViewById(R.id.textViewName);

        if (textViewName == null) return;

        // An out-of-range index returns here and leaves the previous answer list and answered
        // state in place.
        if (crrIndex < 0 || crrIndex >= mArrayOfVocInfos.size()) return;

        VocInfo vocInfo = mArrayOfVocInfos.get(crrIndex);
		
        textViewName.setText( vocInfo.vocName );

        int numberOfVocs = mArrayOfVocInfos.size();

        // Wrong choices come from a fresh permutation: skip the target and take the first three.
        // With three words there are only two wrong choices, so the list ends with three rows.
        int[] arrayOfRandomInt = generatePermutation(numberOfVocs);

        mArrayOfAnswers = new ArrayList<>();

        for (int i = 0; i < numberOfVocs; i++) {

            if (arrayOfRandomInt[i] == crrIndex) continue;

            mArrayOfAnswers.add( mArrayOfVocInfos.get(arrayOfRandomInt[i]) );

            if (3 == mArrayOfAnswers.size()) {
                break;
            }
        }

        Random rand = new Random();

        // correct answer goes at a random slot among the wrong ones
        mCorrectPos = rand.nextInt(mArrayOfAnswers.size() + 1);

        // Insertion shifts later entries. For example, with three wrong choices and nextInt
        // returning 1, the right answer sits at index 1 and is shown as (B).
        mArrayOfAnswers.add(mCorrectPos, mArrayOfVocInfos.get(crrIndex));

        // Marks the new question as unanswered before the redraw.
        mChosenAnswer = -1;
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the count and saved slot, then restarts at slot 0 of the same order without
     * reshuffling.
     */
    private void redoTest() {
        VocTestStateHelper vocTestState = VocTestStateHelper.getSharedInstance();

        vocTestState.setCorrectCount(mChapterIndex, 0);
        vocTestState.setCurrentPos(mChapterIndex, 0);

        mCrrVocIndex = 0;

        if (mArrayOfQuestionOrder.size() > 0) {
            Integer index = mArrayOfQuestionOrder.get(mCrrVocIndex);

            int crrQuestion = 0;
            if (index != null) {
                crrQuestion = index.intValue();
            }

            raiseQuestion(crrQuestion);
        }
    }

    private void showStatistic() {
        VocTestStateHelper vocTestState = VocTestStateHelper.getSharedInstance();

        String msgStatistic = getResources().getString(R.string.msg_voc_test_statistic);
        int numberOfCorrect = vocTestState.getCorrectCount(mChapterIndex);
        // Done means the slots before the current one, plus the current slot if it was answered.
        // For example, slot 4 answered gives 5 done, and wrong is done minus correct.
        int numberOfDone = mCrrVocIndex;

        if (mChosenAnswer < 0)
            numberOfDone = mCrrVocIndex;
        else
            numberOfDone = mCrrVocIndex + 1;

        // The arguments fill the resource string in this order: total questions, done, correct,
        // wrong.
        String msg = String.format(msgStatistic, mArrayOfQuestionOrder.size(), numberOfDone, numberOfCorrect, numberOfDone - numberOfCorrect);

        AlertDialog.Builder builder = new AlertDialog.Builder(VocTestActivity.this);

        builder.setMessage(msg);

        builder.setPositiveButton( getResources().getString(R.string.redo_test), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Redo restarts the test; the negative button only closes the dialog.
                redoTest();
            }
        });

        builder.setNegativeButton( getResources().getString(R.string.continue_test), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Fills 0..size-1 and then swaps each position with a random one, so the result holds every
     * index exactly once. Size 0 returns null, and callers check for a positive size first.
     */
    private int[] generatePermutation(int size) {

        if (size == 0) return null;

        int[] arrayOfRandomInt = new int[size];

        for (int i = 0; i < size; i++) {
            arrayOfRandomInt[i] = i;
        }

        Random rand = new Random();

        for (int i = 0; i < size; i++) {
            int with = rand.nextInt(size);

            if (i != with) {
                int tmpInt = arrayOfRandomInt[i];
                arrayOfRandomInt[i] = arrayOfRandomInt[with];
                arrayOfRandomInt[with] = tmpInt;
            }

        }

        return arrayOfRandomInt;
    }

    /**
     * Reads the activity's mArrayOfAnswers, mChosenAnswer and mCorrectPos directly, so the
     * activity must call notifyDataSetChanged after changing them.
     */
    public class AnswerListAdapter extends BaseAdapter {

        private Context mContext;

        public AnswerListAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            if (mArrayOfAnswers != null) {
                return mArrayOfAnswers.size();
            }

            return 0;
        }

        public VocInfo getItem(int pos) {
            if (mArrayOfAnswers != null) {
                return mArrayOfAnswers.get(pos);
            }

            return null;
        }

        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Reuses recycled rows, so the colour is reset on every call; otherwise a row would keep
         * its old highlight.
         */
        public View getView(int pos, View view, ViewGroup parent) {

            LayoutInflater inflater;

            TextView textViewName;

            if (view == null) {
                inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.listview_test_answer_item, parent, false);
            }

            VocInfo vocInfo = mArrayOfAnswers.get(pos);

            textViewName = (TextView) view.findViewById(R.id.textViewName);

            // The letter comes from the position (0 gives "(A)", 2 gives "(C)"), and the row shows
            // the translation rather than the word.
            textViewName.setText( String.format("(%c)%s", (char)('A'+pos), vocInfo.translation) );
            textViewName.setTextColor( getResources().getColor(R.color.voc_test_answer_item_text));

            // After an answer, the right row gets the correct colour and a wrong pick gets the
            // wrong colour; all other rows keep the default.
            if (mChosenAnswer != -1) {
                if (pos == mCorrectPos) {
                    textViewName.setTextColor( getResources().getColor(R.color.voc_test_answer_item_correct) );
                } else if (pos == mChosenAnswer) {
                    textViewName.setTextColor( getResources().getColor(R.color.voc_test_answer_item_wrong) );
                }
            }

            return view;
        }
    }

}
