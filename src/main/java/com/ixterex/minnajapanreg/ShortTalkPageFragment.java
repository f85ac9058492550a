/*
 * Shows one short-talk page: a title, an HTML body in a WebView, a bookmark icon and a note
 * button. The caller stores the page data and display options through setShortTalkPageInfo before
 * the view is built, and onCreateView renders from those fields. The option setters update a field
 * and redraw the body only while a view exists. Links in the body whose host is "mebook" are
 * caught and turned into a playIntervalAudio call on the delegate, with begin and end times read
 * from the link.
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

public class ShortTalkPageFragment extends Fragment {

    /**
     * Together with book type 2, these indexes key the note lookup when the note button is tapped.
     */
    private int mChapterIndex;
    private int mShortTalkIndex;
    /**
     * These are only handed out through the getters; playback started from the page uses the times
     * carried in each tapped link instead.
     */
    private int mAudioBeginTime;
    private int mAudioEndTime;
    private String mPageText;
    private String mTitleText;
    /**
     * These flags and the display options below outlive onDestroyView, so a recreated view gets
     * back its bookmark, note button and text settings from them.
     */
    private boolean mIsBookmarkExist;
    private boolean mIsNoteExist;
    private int mFontSizePercent;
    private boolean mShowExtension;
    private boolean mShowChinese;

    /**
     * Null before onCreateView and after onDestroyView. The option setters check it, but the
     * bookmark and note show/hide methods dereference it, so they must only be called while the
     * view exists.
     */
    private View mRootView;

    private ContentPageDelegate mDelegate;

    public ShortTalkPageFragment() {

    }

    public void setShortTalkPageDelegate(ContentPageDelegate _delegate) {

        mDelegate = _delegate;
    }

    /**
     * Call before the view is created, because onCreateView renders from these fields; later
     * changes go through the individual setters.
     */
    public void setShortTalkPageInfo(int _chapterIndex, int _shortTalkIndex,
                                     String _titleText, String _pageText, int _audioBeginTime, int _audioEndTime, boolean _isBookmarkExist,
                                     boolean _isNoteExist, int _percentFontSize, boolean _showExtension, boolean _showChinese) {

        mChapterIndex = _chapterIndex;
        mShortTalkIndex = _shortTalkIndex;
        mTitleText = _titleText;
        mPageText = _pageText;
        mAudioBeginTime = _audioBeginTime;
        mAudioEndTime = _audioEndTime;
        mIsBookmarkExist = _isBookmarkExist;
        mIsNoteExist = _isNoteExist;
        mFontSizePercent = _percentFontSize;
        mShowExtension = _showExtension;
        mShowChinese = _showChinese;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_short_talk_page, container, false);

        //Display content
        showContent(mRootView, mPageText);

        //Display title
        TextView titleTextView = (TextView) mRootView.findViewById(R.id.titleTextView);
        if(titleTextView != null) {

            titleTextView.setText(mTitleText);
        }

        //Show/hide bookmark
        ImageView bookmarkImageView = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
        if(bookmarkImageView != null) {

            bookmarkImageView.setVisibility(mIsBookmarkExist? View.VISIBLE : View.INVISIBLE);
        }

        //Show/hide note
        ImageButton noteButton = (ImageButton)mRootView.findViewById(R.id.btn_show_note);
        if(noteButton != null) {

            noteButton.setVisibility(mIsNoteExist ? View.VISIBLE : View.INVISIBLE);

            noteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 2 is the book type of short talks
                    NoteInfo noteInfo = NoteHelper.getSharedInstance().getNote(2, mChapterIndex, mShortTalkIndex);
                    if(noteInfo == null || noteInfo.noteData == null) {

                        return;
                    }

                    GlobalHelper.showAlertMessage(getActivity(), noteInfo.noteData, getActivity().getResources().getString(R.string.note_content));
                }
            });
        }

        //Audio playing handling
        WebView webView = (WebView) mRootView.findViewById(R.id.content_webview);
        webView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Uri uri = Uri.parse(url);
                if(true == "mebook".equals(uri.getHost())) {

                    String parameter = uri.getQuery();
                    int timeBegin = Integer.parseInt(parameter);

                    parameter = uri.getFragment();
                    int timeEnd = Integer.parseInt(parameter);

                    if(mDelegate != null) {

                        mDelegate.playIntervalAudio(timeBegin, timeEnd);
                    }
                    // Returning true keeps the WebView on the current page so only audio plays;
                    // returning false lets any other link load as usual.
                    return true;
                }
                return false;
            }
        });

        return mRootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Clearing the reference makes the option setters skip redrawing while no view exists; the
        // stored fields carry the state to the next view.
        mRootView = null;
    }

    public void changeFontSize(int nPercentFontSize) {

        // An unchanged size returns early, so the WebView is not reloaded for nothing.
        if(mFontSizePercent == nPercentFontSize) {

            return;
        }

        mFontSizePercent = nPercentFontSize;

        if(mRootView != null) {

            showContent(mRootView, mPageText);
        }
    }

    /**
     * Unlike changeFontSize, this redraws even when the value has not changed.
     */
    public void showHideExtension(boolean bShowHide) {

        mShowExtension = bShowHide;

        if(mRootView != null) {

            showContent(mRootView, mPageText);
        }
    }

    public void showHideChinese(boolean bShowHide) {

        mShowChinese = bShowHide;

        if(mRootView != null) {

            showContent(mRootView, mPageText);
        }
    }

    //Functions for outside called
    public String getTitleText(){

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

        // mRootView must be non-null here; the flag is updated after the icon, so it still records
        // the state if the icon is absent from the layout.
        ImageView bookmarkImageView = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
        if(bookmarkImageView != null) {

            bookmarkImageView.setVisibility(View.VISIBLE);
        }

        mIsBookmarkExist = true;
    }

    public void hideBookmark() {

        ImageView bookmarkImageView = (ImageView) mRootView.findViewById(R.id.imageview_bookmark);
        if(bookmarkImageView != null) {

            bookmarkImageView.setVisibility(View.INVISIBLE);
        }

        mIsBookmarkExist = false;
    }

    public void showNoteButton() {

        ImageButton noteButton = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
        if(noteButton != null) {

            noteButton.setVisibility(View.VISIBLE);
        }

        mIsNoteExist = true;
    }

    public void hideNoteButton() {

        ImageButton noteButton = (ImageButton) mRootView.findViewById(R.id.btn_show_note);
        if(noteButton != null) {

            noteButton.setVisibility(View.INVISIBLE);
        }

        mIsNoteExist = false;
    }

    //Private functions
    private void showContent(View view, String text) {

        // Rebuilds the whole HTML from the raw text and the current size and toggles each time,
        // rather than patching the loaded page.
        WebView webView = (WebView)view.findViewById(R.id.content_webview);
        if(webView == null) {

            return;
        }

        String webContent = GlobalHelper.getSharedInstance().formulateWebTextWithOptions(text, mFontSizePercent, mShowExtension, mShowChinese);
        // The asset base URL lets relative references in the generated HTML resolve against the
        // app's bundled assets.
        webView.loadDataWithBaseURL( "file:///android_asset/", webContent, "text/html", "utf-8", "");
        // Transparent so the fragment's layout background shows behind the text.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
}
