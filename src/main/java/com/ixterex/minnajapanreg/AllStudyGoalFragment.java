/*
 * Shows every study goal from all chapters as one flat list and opens the tapped goal in
 * StudyGoalActivity. The inner adapter reads the chapter list from the MinnaBook shared instance
 * into the fragment's own field. It turns each list position into a chapter and an index inside
 * that chapter by walking the chapters in order. refreshFragment re-reads that list and redraws,
 * so it needs onCreateView to have created the adapter first.
 */
package com.ixterex.minnajapanreg;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AllStudyGoalFragment extends Fragment {

	/**
	 * Result of turning a flat position into a location: chapterIndex is taken from the
	 * ChapterInfo itself, and itemIndex is the offset inside that chapter's goal list.
	 */
	public class StudyGoalInfo {
		public int chapterIndex;
		public int itemIndex;
	}
	
	public class AllStudyGoalListAdapter extends BaseAdapter {
		private final Context mContext;
		
		public AllStudyGoalListAdapter(Context context) {
			mContext = context;
			
			// This assigns the enclosing fragment's mArrayOfChapterInfo field, because the adapter
			// declares no field of its own with that name.
			mArrayOfChapterInfo = MinnaBook.getSharedInstance().getArrayOfChapterInfo();
		}

		public void refreshContent() {
			
			MinnaBook minnaBook = MinnaBook.getSharedInstance();
			mArrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
		}
		
		// Maps a position in the flat list of all study goals to its chapter and item index
		public StudyGoalInfo getChapterInfo(int position) {
			int nStartIndex = 0;
			int nEndIndex = 0;
			
			// Chapters whose goal list is null are skipped and take up no positions. Example: goal
			// counts 3, null, 2 give ranges 0-2 and 3-4, so position 4 maps to the third chapter
			// with itemIndex 4-3=1.
			for (ChapterInfo chapterInfo : mArrayOfChapterInfo) {
		        if ( null == chapterInfo.arrayOfStudyGoals)
		            continue;
		        
		        nEndIndex = nStartIndex + chapterInfo.arrayOfStudyGoals.size();
		        if (position < nEndIndex) {
		        	StudyGoalInfo studyGoalInfo = new StudyGoalInfo();
		        	studyGoalInfo.chapterIndex = chapterInfo.chapterIndex;
		        	studyGoalInfo.itemIndex = position - nStartIndex;
		        	return studyGoalInfo;		        	
		        }
		        
		        nStartIndex = nEndIndex;
		    }
			
			// Reached when the position is at or past the total count, or when no chapter has
			// goals.
			return null;
		}
		
		@Override
		public int getCount() {
			// This sums the same sizes that getChapterInfo and getItem walk, so the count matches
			// their ranges.
			int nCount = 0;
			
			for (ChapterInfo chapterInfo : mArrayOfChapterInfo) {
		        if ( null != chapterInfo.arrayOfStudyGoals)
		            nCount += chapterInfo.arrayOfStudyGoals.size();
		    }
			
			return nCount;
		}

		@Override
		public String getItem(int position) {
			int nStartIndex = 0;
			int nEndIndex = 0;

			// This repeats the walk in getChapterInfo but returns the goal text instead of the
			// indices.
			for (ChapterInfo chapterInfo : mArrayOfChapterInfo) {
				if (null == chapterInfo.arrayOfStudyGoals)
					continue;

				nEndIndex = nStartIndex + chapterInfo.arrayOfStudyGoals.size();
				if (position < nEndIndex) {
					return chapterInfo.arrayOfStudyGoals.get(position - nStartIndex);
				}

				nStartIndex = nEndIndex;
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call, and convertView is not reused.
			View chapterCellView = LayoutInflater.from(mContext).inflate(R.layout.layout_chapter_cell, parent, false);
			
			String textForDisplay = getItem(position);
			
			TextView chapterNameView = (TextView) chapterCellView.findViewById(R.id.textview_chaptername);
			chapterNameView.setText(textForDisplay);
			
			return chapterCellView;
		}
		
	}
	
	public void refreshFragment() {
		mListAdapter.refreshContent();
		mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_all_study_goal, container, false);
		mListView = (ListView)v.findViewById(R.id.listview1);
		
		mListAdapter = new AllStudyGoalListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The list has no header rows, so the click position is the same flat position the
				// adapter uses.
				StudyGoalInfo studyGoalInfo = mListAdapter.getChapterInfo(position);
				
				// This is null only when the position falls outside every chapter's range.
				if (null != studyGoalInfo) {
					Intent intent = new Intent(getActivity(), StudyGoalActivity.class);
					// With CLEAR_TOP, an existing StudyGoalActivity in the task is brought forward
					// and the activities above it are closed, instead of a second copy being
					// stacked.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					Bundle bundle = new Bundle();
					// These key strings must match what StudyGoalActivity reads; BookmarkFragment
					// uses the same two keys.
					bundle.putInt("ChapterIndex", studyGoalInfo.chapterIndex);
					bundle.putInt("StudyGoalIndex", studyGoalInfo.itemIndex);
					intent.putExtras(bundle);
					
					startActivity(intent);
				}
				
			}
			
		});
		
		return v;
	}
	
	private AllStudyGoalListAdapter mListAdapter;
	private ListView mListView;
	/**
	 * The inner adapter assigns this field, and it stays null until the adapter is constructed.
	 */
	private ArrayList<ChapterInfo> mArrayOfChapterInfo;
}
