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

/**
 * Lists one chapter's short talk names. Tapping a row opens ShortTalkActivity on that
 * short talk.
 */
public class ShortTalkFragment extends Fragment {

	// Keys to pass to ShortTalkActivity
	public static final String CHAPTER_INDEX_KEY = "ChapterIndex";
	/**
	 * ShortTalkActivity reads both keys back from the extras bundle, so renaming a value here
	 * breaks the hand-off.
	 */
	public static final String SHORTTALK_INDEX_KEY = "ShortTalkIndexKey";
	
	// Private
	private int mChapterIndex;
	private ChapterInfo mChapterInfo;
	private ArrayList<String> mArrayOfShortTalks;
	
	private ListView mListView;
	private ShortTalkListAdapter mListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		if (args != null)
		{
		    // With no arguments, or no such key, the chapter index stays 0 and the first chapter
		    // is shown.
		    mChapterIndex = args.getInt(CHAPTER_INDEX_KEY, 0);
		}
		
		MinnaBook myMinnaBook = MinnaBook.getSharedInstance();
		ArrayList<ChapterInfo> aryOfChapterInfo = myMinnaBook.getArrayOfChapterInfo();
		// The index must lie inside the chapter list, or ArrayList.get throws.
		mChapterInfo = aryOfChapterInfo.get(mChapterIndex);
		
		// Prepare the short talks
		SydWrapper mySydWrapper = SydWrapper.getSharedInstance();
		SyTreeNode<SyItem> chapterNode = mySydWrapper.findChapterNode(mChapterInfo.chapterName);
		if (chapterNode != null)
		{
			SyTreeNode<SyItem> shortTalkNode = mySydWrapper.findShortTalkNode(chapterNode);
			if (shortTalkNode != null)
			{
				// If either lookup fails, mArrayOfShortTalks stays null; getCount handles that as
				// an empty list.
				mArrayOfShortTalks = mySydWrapper.getArrayOfShortTalks(shortTalkNode);
			}
		}

		// This fragment's UI
		View v = inflater.inflate(R.layout.fragment_conversation, container, false);

		mListView = (ListView)v.findViewById(R.id.listview1);
        // The adapter reads mArrayOfShortTalks on each call, so the list has to be filled before
        // the adapter is attached.
        mListAdapter = new ShortTalkListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		// Set choice mode to enable background color change
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Define what to do when the user clicks on a list view item
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				Intent shortTalkActivityIntent = new Intent(getActivity(), ShortTalkActivity.class);
				// CLEAR_TOP reuses an existing ShortTalkActivity in the stack, so pages do not
				// pile up on repeat taps.
				shortTalkActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle b = new Bundle();
				b.putInt(CHAPTER_INDEX_KEY, mChapterIndex);
				// The row position is passed as the page index, so list order and pager order must
				// match.
				b.putInt(SHORTTALK_INDEX_KEY, position);
				shortTalkActivityIntent.putExtras(b);
				startActivity(shortTalkActivityIntent);
			 }
		});

		
		// Return the fragment's UI to the caller
		return v;
	}


	public class ShortTalkListAdapter extends BaseAdapter
	{
	    private Context mContext;
	    
	    public ShortTalkListAdapter(Context context)
	    {
	        mContext = context;
	        
	    }

	    @Override
	    public int getCount()
	    {
	    	// Shows an empty list when the chapter or its short talk node was not found.
	    	if (mArrayOfShortTalks != null)
	    	{
	    		return mArrayOfShortTalks.size();
	    	}
	    	else
	    	{
	    		return 0;
	    	}
	    }

	    // Get the object at the specific location in the list
	    @Override
	    public String getItem(int position)
	    {
	        // With a null list getCount is 0, so no row asks for an item.
	        return mArrayOfShortTalks.get(position);
	    }

	    @Override
	    public long getItemId(int position)
	    {
	        // The row position doubles as the id, matching the position passed on click.
	        return position;
	    }
	    
	    @Override
	    public View getView(int position, View cellView, ViewGroup parent)
	    {
	        // Reuse the cell view if possible, otherwise inflate the custom item layout
	        View listItemView = cellView;
	        // A recycled row keeps its old text until it is set below, so the text is set on every
	        // call.
	        if (listItemView == null)
	        {
	            LayoutInflater inflater = LayoutInflater.from(mContext);
	            listItemView = inflater.inflate(R.layout.listview_content_item, parent, false);
	        }
	        
	        // Get the object that has the information to display in this cell
	        String shortTalkName = mArrayOfShortTalks.get(position);
	        TextView textView = (TextView)listItemView.findViewById(R.id.textViewName);
	        textView.setText(shortTalkName);

            return listItemView;
	    }
	    
	}
}
