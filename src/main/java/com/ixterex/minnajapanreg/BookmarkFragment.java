/*
 * Shows the saved bookmarks from the BookmarkHelper shared instance in that helper's order. Each
 * row's title comes from the SydWrapper shared instance and its chapter name from the MinnaBook
 * chapter list. The adapter keeps no copy of the bookmarks: it reads the count and items from
 * BookmarkHelper on every call, so notifyDataSetChanged is enough to show changes. Tapping a row
 * opens the activity that matches the bookmark type, and a long press offers a delete that removes
 * the bookmark, saves the file and refreshes the list.
 */
package com.ixterex.minnajapanreg;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixterex.utility.SyItem;
import com.ixterex.utility.SyTreeNode;
import com.ixterex.utility.SydWrapper;

import java.util.ArrayList;

public class BookmarkFragment extends Fragment {

	public class BookmarkListAdapter extends BaseAdapter {
		
		private Context mContext;
		/**
		 * This list is taken once at construction and is used only to look up chapter names.
		 */
		ArrayList<ChapterInfo> mArrayOfChapterInfo;
		
		public BookmarkListAdapter(Context context) {
			mContext = context;

			MinnaBook minnaBook = MinnaBook.getSharedInstance();
			mArrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
		}
		
		@Override
		public int getCount() {
			// Reading through to the helper each time keeps the count in step with bookmarks added
			// or removed anywhere through BookmarkHelper.
			BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
			return bookmarkHelper.getNumberOfBookmarks();
		}

		@Override
		public BookmarkInfo getItem(int position) {
			BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
			// This delegates to ArrayList.get, which throws for a position outside the list
			// instead of returning null.
			return bookmarkHelper.getBookmark(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are reused; a row whose bookmark cannot be resolved is left blank.
			View cellView = convertView;
			if (null == cellView) {
				cellView = LayoutInflater.from(mContext).inflate(R.layout.listview_cell_subtitle, parent, false);
			}

			TextView mainTitleView = (TextView) cellView.findViewById(R.id.textview_maintitle);
			TextView subTitleView = (TextView) cellView.findViewById(R.id.textview_subtitle);
			// A recycled cell still holds the text of the row it last showed, so both texts are
			// cleared before they are filled.
			mainTitleView.setText("");
			subTitleView.setText("");
			
			BookmarkInfo bookmarkInfo = getItem(position);
			if (null != bookmarkInfo) {
				
				SydWrapper sydWrapper = SydWrapper.getSharedInstance();
				SyTreeNode<SyItem> chapterNode = sydWrapper.findChapterNodeWithIndex(bookmarkInfo.chapterIndex);
				
				// If the chapter node is not found, both texts stay empty.
				if (chapterNode != null) {
					// chapterIndex is used directly as a position in the chapter list.
					ChapterInfo chapterInfo = mArrayOfChapterInfo.get(bookmarkInfo.chapterIndex);
					
					// All three types follow the same steps: find the node, get its string list,
					// and fill the row only when itemIndex is in range. A type other than these
					// three leaves the row blank.
					if (bookmarkInfo.bookmarkType == BookmarkInfo.BOOKMARK_TYPE_STUDY_GOALS) {
						ArrayList<String> arrayOfStudyGoals = sydWrapper.getArrayOfStudyGoals(chapterNode);
						// Items past the end of the chapter's current content leave the cell blank.
						if (arrayOfStudyGoals != null && bookmarkInfo.itemIndex < arrayOfStudyGoals.size()) {
							mainTitleView.setText(arrayOfStudyGoals.get(bookmarkInfo.itemIndex));
							subTitleView.setText(chapterInfo.chapterName);
						}
					} else if (BookmarkInfo.BOOKMARK_TYPE_CONVERSATION == bookmarkInfo.bookmarkType) {
						// Conversations and short talks are read from a child node found under the
						// chapter, while study goals are read from the chapter node itself.
						SyTreeNode<SyItem> conversationNode = sydWrapper.findConversationNode(chapterNode);
						if (conversationNode != null) {
							ArrayList<String> arrayOfConversations = sydWrapper.getArrayOfConversations(conversationNode);
							if (arrayOfConversations != null && bookmarkInfo.itemIndex < arrayOfConversations.size()) {
								mainTitleView.setText(arrayOfConversations.get(bookmarkInfo.itemIndex));	
								subTitleView.setText(chapterInfo.chapterName);
							}							
						}						
					} else if (BookmarkInfo.BOOKMARK_TYPE_SHORTTALK == bookmarkInfo.bookmarkType) {
						SyTreeNode<SyItem> shortTalkNode = sydWrapper.findShortTalkNode(chapterNode);
						if (shortTalkNode != null) {
							ArrayList<String> arrayOfShortTalks = sydWrapper.getArrayOfShortTalks(shortTalkNode);
							if (arrayOfShortTalks != null && bookmarkInfo.itemIndex < arrayOfShortTalks.size()) {
								mainTitleView.setText(arrayOfShortTalks.get(bookmarkInfo.itemIndex));	
								subTitleView.setText(chapterInfo.chapterName);
							}							
						}	
					}
				} 
			}
			
			return cellView;
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		View v = inflater.inflate(R.layout.fragment_bookmark, container, false);
		mListView = (ListView)v.findViewById(R.id.listview1);
		
		mListAdapter = new BookmarkListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		View emptyElement = v.findViewById(R.id.emptyElement);
		// ListView shows this view in place of rows while the adapter count is zero.
		mListView.setEmptyView(emptyElement);
		
		// This is needed so that a long press on a row calls onCreateContextMenu below.
		registerForContextMenu(mListView);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				BookmarkInfo bookmarkInfo = mListAdapter.getItem(position);
				if (null == bookmarkInfo) {
					return;
				}
				
				if (bookmarkInfo.bookmarkType == BookmarkInfo.BOOKMARK_TYPE_STUDY_GOALS) {
					Intent intent = new Intent(getActivity(), StudyGoalActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					Bundle bundle = new Bundle();
					bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
					bundle.putInt("StudyGoalIndex", bookmarkInfo.itemIndex);
					intent.putExtras(bundle);
					
					startActivity(intent);

				} else if (BookmarkInfo.BOOKMARK_TYPE_CONVERSATION == bookmarkInfo.bookmarkType) {
					Intent intent = new Intent(getActivity(), ConversationActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					Bundle bundle = new Bundle();
					bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
					// Each target activity uses its own key for the item index, and each key must
					// match what that activity reads.
					bundle.putInt("ConversationIndexKey", bookmarkInfo.itemIndex);
					intent.putExtras(bundle);
					
					startActivity(intent);
				} else if (BookmarkInfo.BOOKMARK_TYPE_SHORTTALK == bookmarkInfo.bookmarkType) {
					Intent intent = new Intent(getActivity(), ShortTalkActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					Bundle bundle = new Bundle();
					bundle.putInt("ChapterIndex", bookmarkInfo.chapterIndex);
					bundle.putInt("ShortTalkIndexKey", bookmarkInfo.itemIndex);
					intent.putExtras(bundle);
					
					startActivity(intent);
					
				}
				
			}
			
		});
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Bookmarks may have been added or removed while another activity was in front, and
		// because the adapter reads BookmarkHelper directly, a redraw picks up the change.
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	
		super.onCreateContextMenu(menu, v, menuInfo);
		// R.id.item_delete is the id that onContextItemSelected checks for.
		menu.add(0, R.id.item_delete, 0, getResources().getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId != R.id.item_delete) {
			return super.onContextItemSelected(item);
		}
		
		// The long-pressed row's position equals its index in BookmarkHelper's list, because the
		// adapter maps rows one to one.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
		boolean deleteOK = bookmarkHelper.removeBookmarkAtIndex(menuInfo.position);
		if (deleteOK) {
			// The whole list is written back, and only after a successful removal. That removal
			// has set the modified flag, so the save is not skipped.
			bookmarkHelper.saveBookmarksToFile();
			mListAdapter.notifyDataSetChanged();
		}
		
		return true;
	}
	
	private BookmarkListAdapter mListAdapter;
	private ListView mListView;
}
