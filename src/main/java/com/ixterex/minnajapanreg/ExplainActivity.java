/*
 * Shows one explanation topic of a chapter in a WebView. onCreate reads the saved font index from
 * shared preferences and the chapter and study-goal indexes from the intent. It then walks the
 * SydWrapper tree from the chapter node to its explain node, and on to a leaf picked by
 * explanation title. The leaf's topic data becomes the page text, rendered through
 * GlobalHelper.formulateWebText. If any lookup step returns nothing, mPageText stays null, and
 * formulateWebText renders that as an empty page.
 */
package com.ixterex.minnajapanreg;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixterex.utility.SyItem;
import com.ixterex.utility.SyTreeNode;
import com.ixterex.utility.SydWrapper;

import java.util.ArrayList;

public class ExplainActivity extends AppCompatActivity
{
    private static final String GLOBAL_SETTINGS = "GlobalSettings";
    private static final String PREF_FONT_INDEX = "FontIndex";

    /**
     * Font sizes in percent, indexed by the saved FontIndex; the default index 1 gives 140%.
     */
    private static final int[] _fontSize = {120, 140, 160, 180, 200};

    private int mChapterIndex;
    private int mStudyGoalIndex;
    private int mCrrFontIndex = 1;

    private ChapterInfo mChapterInfo;
    private String mPageText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);

        // ツールバーをサポートアクションバーとして設定
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // 戻るボタンを有効にする
            actionBar.setDisplayHomeAsUpEnabled(true);
            // タイトルを設定
            String title = getResources().getString(R.string.title_activity_explain);
            actionBar.setTitle(title);
        }

        SharedPreferences sharedPref = getSharedPreferences(GLOBAL_SETTINGS, MODE_PRIVATE);
        // The preference is read once here, so a font change made elsewhere appears only when this
        // activity is created again.
        mCrrFontIndex = sharedPref.getInt(PREF_FONT_INDEX, 1);

        mChapterIndex = getIntent().getIntExtra("ChapterIndex", 0);
        mStudyGoalIndex = getIntent().getIntExtra("StudyGoalIndex", 0);

        MinnaBook minnaBook = MinnaBook.getSharedInstance();
        ArrayList<ChapterInfo> chapterInfos = minnaBook.getArrayOfChapterInfo();
        mChapterInfo = chapterInfos.get(mChapterIndex);
        if (mChapterInfo != null)
        {
            // find chapter node
            SydWrapper sydWrapper = SydWrapper.getSharedInstance();
            SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNode(mChapterInfo.chapterName);
            if (chapterNode != null)
            {
                // find explain node from chapter node
                SyTreeNode<SyItem> explainNode = sydWrapper.findExplainNode(chapterNode);
                if (explainNode != null)
                {
                    ArrayList<String> explains = sydWrapper.getArrayOfExplains(explainNode);
                    if (explains != null && explains.size() > 0)
                    {
                        String title;
                        // An out-of-range study goal falls back to the first explanation; for
                        // example, index 5 with three titles shows the title at index 0.
                        if (mStudyGoalIndex >= 0 && mStudyGoalIndex < explains.size())
                            title = explains.get(mStudyGoalIndex);
                        else
                            title = explains.get(0);
                        // find explain node
                        SyTreeNode<SyItem> leafNode = sydWrapper.findExplainLeaf(title, explainNode);
                        if (leafNode != null)
                        {
                            mPageText = sydWrapper.getTopicData(leafNode);
                        }
                    }
                }
            }
        }
        // Runs even when a lookup failed; a null mPageText becomes an empty body inside
        // formulateWebText.
        showContent(mPageText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate just finishes, returning to whichever screen
            // started this one.
            case android.R.id.home:
                // 戻るボタンが押された場合の処理
                finish(); // この Activity を終了して、前の画面に戻る
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showContent(String content)
    {
        WebView webView = findViewById(R.id.content_webview);
        if (webView == null)
            return;
        String formulatedText = GlobalHelper.getSharedInstance().formulateWebText(
                content, _fontSize[mCrrFontIndex]);
        webView.loadDataWithBaseURL("file:///android_asset/", formulatedText, "text/html", "utf-8", "");
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
}
