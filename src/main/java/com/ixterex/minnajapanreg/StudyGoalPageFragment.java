/*
 * Shows one study-goal page: the page text is turned into HTML and loaded into a WebView, with a
 * title, a bookmark icon and a note button shown according to stored flags. The host must call
 * setStudyGoalPageInfo before the view is created, because onCreateView reads those fields to
 * build the page. Taps on in-page links whose host is "mebook" are turned into audio intervals and
 * handed to the delegate set with setStudyGoalPageDelegate. The show/hide methods update both the
 * flag and the live view, and they use mRootView unchecked, so they may only be called while the
 * view exists.
 */
package com.ixterex.minnajapanreg;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class StudyGoalPageFragment extends Fragment {
	
	/**
	 * Set in onCreateView and cleared in onDestroyView; changeFontSize uses null here to know
	 * there is no page to re-render.
	 */
	private View mRootView;
	private int mChapterIndex;
	private int mStudyGoalIndex;
	private String mTitleText;
	private String mPageText;
	/**
	 * The audio interval is only stored here and handed back through the getters; in-page links
	 * carry their own times.
	 */
	private int mAudioBeginTime;
	private int mAudioEndTime;
	/**
	 * These flags outlive the view, so a recreated view restores the icon and button visibility
	 * from them.
	 */
	private boolean mIsBookmarkExist;
	private boolean mIsNoteExist;
    private ContentPageDelegate mDelegate;
    /**
     * Passed to formulateWebText each time the page HTML is rebuilt.
     */
    private int mFontSizePercent;

    public void setStudyGoalPageDelegate(ContentPageDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Fields are set only here, so this must run before onCreateView or the page renders with null
	 * text and zero indexes.
	 */
	public void setStudyGoalPageInfo(int chapterIndex, int studyGoalIndex, String titleText, String pageText, int audioBeginTime, int audioEndTime, boolean isBookmarkExist, boolean isNoteExist, int fontSizePercent) {
		mChapterIndex = chapterIndex;
		mStudyGoalIndex = studyGoalIndex;
		mTitleText = titleText;
		mPageText = pageText;
		mAudioBeginTime = audioBeginTime;
		mAudioEndTime = audioEndTime;
		mIsBookmarkExist = isBookmarkExist;
		mIsNoteExist = isNoteExist;
	    mFontSizePercent = fontSizePercent;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mRootView = inflater.inflate(R.layout.fragment_study_goal_page, container, false);
		showContent(mRootView, mPageText);

		TextView titleTextView = (TextView) mRootView.findViewById(R.id.titleTextView);
		if (titleTextView != null)
			titleTextView.setText(mTitleText);
		
		ImageView bookmarkIcon = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
		if (bookmarkIcon != null)
			bookmarkIcon.setVisibility( (mIsBookmarkExist)? View.VISIBLE : View.INVISIBLE );
		
		ImageButton btnShowNote = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
		if (btnShowNote != null) {
			btnShowNote.setVisibility( (mIsNoteExist)? View.VISIBLE : View.INVISIBLE );
			btnShowNote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NoteHelper noteHelper = NoteHelper.getSharedInstance();
					// The dialog appears only when a note exists and has text; otherwise the tap
					// does nothing.
					NoteInfo note = noteHelper.getNote(0, mChapterIndex, mStudyGoalIndex);
					if (note != null && note.noteData != null) {
						String alertTitle = getActivity().getResources().getString(R.string.note_content);
						GlobalHelper.showAlertMessage(getActivity(), note.noteData, alertTitle);
					}
				}
			});
		}
		
		WebView webView = (WebView) mRootView.findViewById(R.id.content_webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = false;
				Uri uri = Uri.parse(url);
				if (true == uri.getHost().equals("mebook")) {
					String start_time_string = uri.getQuery();
					int start_time = Integer.parseInt(start_time_string);
					String end_time_String = uri.getFragment();
					int end_time = Integer.parseInt(end_time_String);
					if (null != mDelegate)
						mDelegate.playIntervalAudio(start_time, end_time);
					ret = true;
				}
		        return ret;
			}
		});
		
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the reference lets changeFontSize skip rendering while no view exists.
		mRootView = null;		
	}
	
    public void changeFontSize(int fontSizePercent) {
	    // An unchanged size returns early to avoid reloading the WebView; with no view, the new
	    // size is still stored and used at the next onCreateView.
	    if (mFontSizePercent == fontSizePercent)
	        return;
	    mFontSizePercent = fontSizePercent;
	    if (mRootView != null)
            showContent(mRootView, mPageText);
    }

    public String getTitleText() {
		return mTitleText;
	}
	
	public int getAudioBeginTime() {
		return mAudioBeginTime;
	}

	public int getAudioEndTime() {
		return mAudioEndTime;
	}

	public boolean isBookmarkExist() {
		return mIsBookmarkExist;
	}
	
	public void showBookmark() {
		// Needs a live view, since mRootView is used without a check; the flag is updated too so a
		// recreated view matches.
		ImageView bookmarkIcon = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
		if (bookmarkIcon != null)
			bookmarkIcon.setVisibility(View.VISIBLE);
		mIsBookmarkExist = true;
	}
	
	public void hideBookmark() {
		ImageView bookmarkIcon = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
		if (bookmarkIcon != null)
			bookmarkIcon.setVisibility(View.INVISIBLE);
		mIsBookmarkExist = false;
	}
	
	public void showNoteButton() {
		ImageButton btnShowNote = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
		if (btnShowNote != null)
			btnShowNote.setVisibility(View.VISIBLE);
		mIsNoteExist = true;
	}
	
	public void hideNoteButton() {
		ImageButton btnShowNote = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
		if (btnShowNote != null)
			btnShowNote.setVisibility(View.INVISIBLE);
		mIsNoteExist = false;
	}
	
	private void showContent(View rootView, String pageText) {
		WebView webView = (WebView) rootView.findViewById(R.id.content_webview);
		if (webView == null)
			return;
		String webViewContent = GlobalHelper.getSharedInstance().formulateWebText(pageText, mFontSizePercent);
		// The app's asset folder is the base URL, so relative references in the generated HTML
		// resolve against bundled assets.
		webView.loadDataWithBaseURL("file:///android_asset/", webViewContent, "text/html", "utf-8", "");
		webView.setBackgroundColor(Color.TRANSPARENT);
	}

}
