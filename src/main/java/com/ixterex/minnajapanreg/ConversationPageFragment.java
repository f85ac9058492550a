/*
 * Shows one conversation page of a chapter: a title, an HTML body in a WebView, a bookmark icon
 * and a note button. setConversationPageInfo stores every value in fields, and onCreateView builds
 * the view from those fields. The HTML comes from GlobalHelper.formulateWebTextWithOptions, using
 * the stored font size and extension and Chinese flags. Taps on voice links inside the page are
 * intercepted and passed to the delegate as a millisecond interval to play. The public option and
 * visibility setters update the fields first and then refresh the view only while it exists, so a
 * rebuilt view always reflects the latest state.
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

public class ConversationPageFragment extends Fragment
{
    /**
     * Receives interval-playback requests when a voice link is tapped; while it is null those taps
     * are consumed without playing anything.
     */
    private ContentPageDelegate mDelegate = null;

    private int mChapterIndex = 0;
    private int mConversationIndex = 0;
	private String mTitleText = null;
	private String mPageText = null;
    private int mAudioBeginTime = 0;
    private int mAudioEndTime = 0;
    private boolean mIsBookmarkExist = false;
    private boolean mIsNoteExist = false;
	private int mFontSizePercent;
	private boolean mShowExtension;
	private boolean mShowChinese;

	private View mRootView = null;
	
	public ConversationPageFragment()
	{
	}
	
    public void setConversationPageDelegate(ContentPageDelegate delegate)
    {
        mDelegate = delegate;
    }

    /**
     * Only copies values into fields and draws nothing, so it must run before onCreateView for the
     * first render to use them; after that, display changes go through changeFontSize,
     * showHideExtension and showHideChinese, which also refresh a live view.
     */
    public void setConversationPageInfo(int chapterIndex, int conversationIndex, String titleText, String contentText,
										int beginTime, int endTime, boolean isBookmarkExist, boolean isNoteExist,
										int fontSizePercent, boolean showExtension, boolean showChinese)
	{
	    mChapterIndex = chapterIndex;
        mConversationIndex = conversationIndex;
		mTitleText = titleText;
		mPageText = contentText;
        mAudioBeginTime = beginTime;
        mAudioEndTime = endTime;
        mIsBookmarkExist = isBookmarkExist;
        mIsNoteExist = isNoteExist;
		mFontSizePercent = fontSizePercent;
		mShowExtension = showExtension;
		mShowChinese = showChinese;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
	    mRootView = inflater.inflate(R.layout.fragment_conversation_page, container, false);
		// The content is rendered from the fields stored by setConversationPageInfo, so a view
		// recreated after onDestroyView shows the current options.
		showContent(mRootView, mPageText);

        TextView textView = mRootView.findViewById(R.id.titleTextView);
        if (textView != null)
            textView.setText(mTitleText);

        ImageView imageBookmark = mRootView.findViewById(R.id.imageview_bookmark);
        if (imageBookmark != null) {
            // INVISIBLE rather than GONE keeps the icon's space, so toggling a bookmark does not
            // shift the layout.
            imageBookmark.setVisibility(mIsBookmarkExist ? View.VISIBLE : View.INVISIBLE);
        }

        ImageButton imageButton = mRootView.findViewById(R.id.btn_show_note);
        if (imageButton != null) {
            imageButton.setVisibility(mIsNoteExist ? View.VISIBLE : View.INVISIBLE);
            // Set OnClickListener
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // find note
                    NoteHelper noteHelper = NoteHelper.getSharedInstance();
                    // The note is fetched at tap time rather than cached, so the dialog shows what
                    // NoteHelper holds now; a missing note or null note data makes the tap do
                    // nothing.
                    NoteInfo noteInfo = noteHelper.getNote(1, mChapterIndex, mConversationIndex);
                    if (noteInfo == null || noteInfo.noteData == null)
                        return;
                    // show message
                    String title = getActivity().getResources().getString(R.string.note_content);
                    GlobalHelper.showAlertMessage(getActivity(), noteInfo.noteData, title);
                }
            });
        }

        WebView webView = mRootView.findViewById(R.id.content_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri uri = Uri.parse(url);
                if (true == uri.getHost().equals("mebook"))
                {
                    // get start time and end time from uri
                    String sBeginMillis = uri.getQuery();
                    int beginMillis = Integer.parseInt(sBeginMillis);
                    String sEndMillis = uri.getFragment();
                    int endMillis = Integer.parseInt(sEndMillis);

                    // play interval audio
                    if (mDelegate != null)
                    {
                        mDelegate.playIntervalAudio(beginMillis, endMillis);
                    }
                    // Returning true keeps the WebView from navigating to the link; any other host
                    // returns false and loads normally.
                    return true;
                }
                return false;
            }
        });
		
		return mRootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clearing the reference makes later option changes update only the fields, and the next
		// onCreateView draws from them.
		mRootView = null;
	}

	public void changeFontSize(int fontSizePercent)
	{
		// Skipping an unchanged size avoids reloading the whole page in the WebView.
		if (mFontSizePercent == fontSizePercent)
			return;
			
		mFontSizePercent = fontSizePercent;
		if (mRootView != null)
		    showContent(mRootView, mPageText);
	}

	public void showHideExtension(boolean isDisplayExtension)
	{
		mShowExtension = isDisplayExtension;
		if (mRootView != null)
		    showContent(mRootView, mPageText);
	}
	
	public void showHideChinese(boolean isDisplayChinese)
	{
		mShowChinese = isDisplayChinese;
		if (mRootView != null)
		    showContent(mRootView, mPageText);
	}

	public String getTitleText()
	{
		return mTitleText;
	}

	/**
	 * These times are only stored for callers; each voice link in the page carries its own
	 * interval.
	 */
	public int getAudioBeginTime()
    {
        return mAudioBeginTime;
    }

    public int getAudioEndTime()
    {
        return mAudioEndTime;
    }

    public boolean isBookmarkExist()
    {
        return mIsBookmarkExist;
    }

    public void showBookmark()
    {
        // Looks up the icon through mRootView directly, so this and the three methods below are
        // meant for the period between onCreateView and onDestroyView.
        ImageView imageView = mRootView.findViewById(R.id.imageview_bookmark);
        if (imageView != null)
        {
            imageView.setVisibility(View.VISIBLE);
        }
        mIsBookmarkExist = true;
    }

    public void hideBookmark()
    {
        ImageView imageView = mRootView.findViewById(R.id.imageview_bookmark);
        if (imageView != null)
        {
            imageView.setVisibility(View.INVISIBLE);
        }
        mIsBookmarkExist = false;
    }
    public void showNoteButton()
    {
        // show Note button
        ImageButton imageButton = mRootView.findViewById(R.id.btn_show_note);
        if (imageButton != null)
        {
            imageButton.setVisibility(View.VISIBLE);
        }
        mIsNoteExist = true;
    }

    public void hideNoteButton()
    {
        // hide Note button
        ImageButton imageButton = mRootView.findViewById(R.id.btn_show_note);
        if (imageButton != null)
        {
            imageButton.setVisibility(View.INVISIBLE);
        }
        mIsNoteExist = false;
    }

    /**
     * Rebuilds the full HTML from the raw content and the current font and visibility fields each
     * time, so any option change replaces the whole page.
     */
    private void showContent(View view, String content)
	{
	    WebView webView = view.findViewById(R.id.content_webview);
	    if (webView == null)
	        return;
		String formulatedText = GlobalHelper.getSharedInstance().formulateWebTextWithOptions(
				content, mFontSizePercent, mShowExtension, mShowChinese);
		// The asset base URL lets relative references in the markup, such as the voice icon image,
		// load from the app's assets folder.
		webView.loadDataWithBaseURL("file:///android_asset/", formulatedText, "text/html", "utf-8", "");
		// A transparent WebView lets the fragment layout behind it show through; the generated CSS
		// also makes the body background transparent.
		webView.setBackgroundColor(Color.TRANSPARENT);
	}
	

}
