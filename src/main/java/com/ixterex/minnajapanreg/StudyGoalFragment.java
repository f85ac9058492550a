/*
 * Lists the study goal titles of one chapter and opens StudyGoalActivity at the tapped goal.
 * onCreateView reads the chapter index from the arguments (default 0), finds the chapter node
 * through SydWrapper and fills mArrayOfStudyGoals. The inner adapter reads that list for its count
 * and rows. A click passes the chapter index and row position under the keys StudyGoalActivity
 * reads.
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

import com.ixterex.utility.SyItem;
import com.ixterex.utility.SyTreeNode;
import com.ixterex.utility.SydWrapper;

import java.util.ArrayList;

public class StudyGoalFragment extends Fragment
{
	/**
	 * Key names also used by StudyGoalActivity when it launches ExplainActivity.
	 */
	public static final String CHAPTER_INDEX_KEY = "ChapterIndex";
	public static final String STUDY_GOAL_INDEX_KEY = "StudyGoalIndex";
	private ListView mListView;
	private int mChapterIndex=0;
	private ChapterInfo mChapterInfo;
	private StudyGoalListAdapter mListAdapter;
	private ArrayList<String> mArrayOfStudyGoals;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		if (args != null)
		{
			mChapterIndex = args.getInt(CHAPTER_INDEX_KEY, 0);
		}

		MinnaBook book = MinnaBook.getSharedInstance();
		mChapterInfo = book.getArrayOfChapterInfo().get(mChapterIndex);

		SydWrapper syd = SydWrapper.getSharedInstance();
		SyTreeNode<SyItem> chapterNode = syd.findChapterNode(mChapterInfo.chapterName);
		if (chapterNode != null)
		{
			// If the chapter node is not found the list stays null, getCount returns 0 and the
			// list shows empty.
			mArrayOfStudyGoals = syd.getArrayOfStudyGoals(chapterNode);
		}

		// Inflate the layout for this fragment
		View inflatedView = inflater.inflate(R.layout.fragment_study_goal, container, false);
		mListView = (ListView) inflatedView.findViewById(R.id.listview1);
		mListAdapter = new StudyGoalListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(getActivity(), StudyGoalActivity.class);
				// CLEAR_TOP reuses an existing StudyGoalActivity in the task, clearing activities
				// above it, instead of stacking another.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putInt(CHAPTER_INDEX_KEY, mChapterIndex);
				bundle.putInt(STUDY_GOAL_INDEX_KEY, position);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		return inflatedView;
	}

	/**
	 * Reads the outer fragment's list directly, so each call sees its current contents.
	 */
	public class StudyGoalListAdapter extends BaseAdapter
	{
		private Context mContext;

		public StudyGoalListAdapter(Context context)
		{
			super();
			mContext = context;
		}

		@Override
		public int getCount()
		{
			int count = 0;
			if (mArrayOfStudyGoals != null)
			{
				count = mArrayOfStudyGoals.size();
			}
			return count;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public String getItem(int position)
		{
			String item = null;
			if (mArrayOfStudyGoals != null)
			{
				item = mArrayOfStudyGoals.get(position);
			}
			return item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			// Reuses a recycled row when one is offered; only its text is reset below.
			if (convertView != null)
				view = convertView;
			else
			{
				view = LayoutInflater.from(mContext).inflate(R.layout.listview_content_item, parent, false);
			}

			String text = mArrayOfStudyGoals.get(position);
			TextView textView = (TextView) view.findViewById(R.id.textViewName);
			textView.setText(text);

			return view;
		}
	}

}
