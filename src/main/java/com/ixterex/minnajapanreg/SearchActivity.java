/*
 * Shows a search screen in which the typed word is looked up when the keyboard's search action
 * fires. startSearch asks MinnaBook for matching BookmarkInfo entries and hands them to
 * SearchListAdapter. getView resolves each entry's display text through SydWrapper from its
 * chapter index, item index and bookmark type. Tapping a row starts the study goal, conversation
 * or short talk activity with that chapter and item index.
 */
package com.ixterex.minnajapanreg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixterex.utility.SyItem;
import com.ixterex.utility.SyTreeNode;
import com.ixterex.utility.SydWrapper;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity {
	private EditText mInputEditText;
	
	private ListView mListView;
	private SearchListAdapter mListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.title_activity_search));
		}

		mInputEditText = (EditText) findViewById(R.id.search_edit_text);
		mInputEditText.setText("");
		mInputEditText.requestFocus();
		// Posting the request lets the edit text be attached and focused before the keyboard is
		// asked to show.
		mInputEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mInputEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 50);
		
		mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// The text is trimmed but not checked for emptiness, so an empty query is
					// still passed to startSearch.
					String searchWord = v.getText().toString().trim();
					startSearch(searchWord);
				}
				
				// Returning false also lets the default editor-action handling run after the
				// search.
				return false;
			}
		});
		
		mListAdapter = new SearchListAdapter(this);
		mListView = (ListView) findViewById(R.id.listview_search_result);
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				BookmarkInfo bookmarkInfo = mListAdapter.getItem(position);
				if(bookmarkInfo == null)
				{
					return;
				}
				
				// bookmarkType: 0 = study goal, 1 = conversation, 2 = short talk
				if(bookmarkInfo.bookmarkType == BookmarkInfo.BOOKMARK_TYPE_STUDY_GOALS)
				{
					Intent intent = new Intent(SearchActivity.this, StudyGoalActivity.class);
					Bundle bundle = new Bundle();
					// Every target gets the chapter under "ChapterIndex", but each one receives
					// the item index under its own key name.
					bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
					bundle.putInt("StudyGoalIndex", bookmarkInfo.itemIndex);
					intent.putExtras(bundle);
					
					startActivity(intent);
				}
				else if(BookmarkInfo.BOOKMARK_TYPE_CONVERSATION == bookmarkInfo.bookmarkType)
				{
					Intent intent = new Intent(SearchActivity.this, ConversationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
					bundle.putInt("ConversationIndexKey", bookmarkInfo.itemIndex);
					intent.putExtras(bundle);
					
					startActivity(intent);
				}
				else if(BookmarkInfo.BOOKMARK_TYPE_SHORTTALK == bookmarkInfo.bookmarkType)
				{
					Intent intent = new Intent(SearchActivity.this, ShortTalkActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
					bundle.putInt("ShortTalkIndexKey", bookmarkInfo.itemIndex);
					intent.putExtras(bundle);
					
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{    
		// The up arrow in the toolbar closes this screen and returns to the previous one.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public class SearchListAdapter extends BaseAdapter 
	{
		private Context mContext;
		private ArrayList<BookmarkInfo> mArrayOfSearchResults;
		
		/**
		 * Fetched once at construction; getView indexes it directly by each result's chapterIndex.
		 */
		ArrayList<ChapterInfo> mArrayOfChapterInfo;
		
		public SearchListAdapter(Context context)
		{
			mArrayOfSearchResults = new ArrayList<BookmarkInfo>();
			mContext = context;
			
			mArrayOfChapterInfo = MinnaBook.getSharedInstance().getArrayOfChapterInfo();
		}
		
		public void setArrayOfSearchResults(ArrayList<BookmarkInfo> arrayOfSearchResults)
		{
			// A null or empty input becomes a fresh empty list, so the held list is never null; a
			// non-empty list is kept by reference.
			if(arrayOfSearchResults != null && arrayOfSearchResults.size() > 0)
			{
				mArrayOfSearchResults = arrayOfSearchResults;
			}
			else
			{
				mArrayOfSearchResults = new ArrayList<BookmarkInfo>();
			}
		}
		
		@Override
		public int getCount() 
		{
			if(mArrayOfSearchResults != null)
			{
				return mArrayOfSearchResults.size();
			}
			
			return 0;
		}

		@Override
		public BookmarkInfo getItem(int position) 
		{
			if(mArrayOfSearchResults != null)
			{
				return mArrayOfSearchResults.get(position);
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A recycled row view is reused as is, and only its two text views are reset below.
			if (convertView == null) 
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_cell_subtitle, parent, false);
			}

			TextView textViewMainTitle = (TextView) convertView.findViewById(R.id.textview_maintitle);
			TextView textViewSubTitle = (TextView) convertView.findViewById(R.id.textview_subtitle);
			
			BookmarkInfo bookmarkInfo = getItem(position);
			if(bookmarkInfo != null)
			{
				SydWrapper sydWrapper = SydWrapper.getSharedInstance();
				// The chapter node lookup gates all text; if it or any of the lists below cannot
				// supply the item, the row's text views are not set.
				SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNodeWithIndex(bookmarkInfo.chapterIndex);
				if(chapterNode != null)
				{
					ChapterInfo chapterInfo = mArrayOfChapterInfo.get(bookmarkInfo.chapterIndex);
					
					if(bookmarkInfo.bookmarkType == BookmarkInfo.BOOKMARK_TYPE_STUDY_GOALS)
					{
						ArrayList<String> arrayOfStudyGoals = sydWrapper.getArrayOfStudyGoals(chapterNode);
	
						// The item index must fall inside the list, e.g. itemIndex 3 with three
						// study goals sets no text.
						if(arrayOfStudyGoals != null && bookmarkInfo.itemIndex < arrayOfStudyGoals.size())
						{
							textViewMainTitle.setText(arrayOfStudyGoals.get(bookmarkInfo.itemIndex));
							textViewSubTitle.setText(chapterInfo.chapterName);						
						}
					}
					else if(BookmarkInfo.BOOKMARK_TYPE_CONVERSATION == bookmarkInfo.bookmarkType)
					{	
						// Conversations and short talks come from a child node found under the
						// chapter node, while study goals are read from the chapter node itself.
						SyTreeNode<SyItem> conversationNode = sydWrapper.findConversationNode(chapterNode);
						if(conversationNode != null)
						{
							ArrayList<String> arrayOfConversations = sydWrapper.getArrayOfConversations(conversationNode);
							if(arrayOfConversations != null && bookmarkInfo.itemIndex < arrayOfConversations.size())
							{
								textViewMainTitle.setText(arrayOfConversations.get(bookmarkInfo.itemIndex));
								textViewSubTitle.setText(chapterInfo.chapterName);							
							}
						}
					}
					else if(BookmarkInfo.BOOKMARK_TYPE_SHORTTALK == bookmarkInfo.bookmarkType)
					{
						SyTreeNode<SyItem> shortTalkNode = sydWrapper.findShortTalkNode(chapterNode);
						if(shortTalkNode != null)
						{
							ArrayList<String> arrayOfShortTalks = sydWrapper.getArrayOfShortTalks(shortTalkNode);
							if(arrayOfShortTalks != null && bookmarkInfo.itemIndex < arrayOfShortTalks.size())
							{
								textViewMainTitle.setText(arrayOfShortTalks.get(bookmarkInfo.itemIndex));
								textViewSubTitle.setText(chapterInfo.chapterName);							
							}
						}
					}
				}
			}
			
			return convertView;
		}
	}
	
	private void startSearch(String searchWord)
	{
		// A null result leaves the previous results on screen; a non-null empty list clears them
		// through setArrayOfSearchResults.
		ArrayList<BookmarkInfo> arrayOfSearchData = MinnaBook.getSharedInstance().getArrayOfSearchData(searchWord);
		if(arrayOfSearchData != null)
		{
			mListAdapter.setArrayOfSearchResults(arrayOfSearchData);
			// This makes the ListView query getCount and getView again for the new list.
			mListAdapter.notifyDataSetChanged();
		}
	}
}
