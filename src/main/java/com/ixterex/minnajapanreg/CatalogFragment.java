/*
 * Lists the chapters through CatalogListAdapter and opens ContentActivity for the tapped chapter.
 * refreshFragment reloads the chapter list from MinnaBook and redraws, and it needs onCreateView
 * to have run first.
 */
package com.ixterex.minnajapanreg;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class CatalogFragment extends Fragment {

	/**
	 * This is the same key that the other fragments write as a literal.
	 */
	public static final String CHAPTER_INDEX_KEY = "ChapterIndex";
	
	public void refreshFragment() {
		mListAdapter.refreshContent();
		mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_catalog, container, false);
		mListView = (ListView)v.findViewById(R.id.listview1);
		
		mListAdapter = new CatalogListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent(getActivity(), ContentActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Bundle bundle = new Bundle();
				// The row position is passed as the chapter index, so the rows must keep the order
				// of the chapter list.
				bundle.putInt(CHAPTER_INDEX_KEY, position);
				intent.putExtras(bundle);
				
				startActivity(intent);
				
			}
			
		});
		
		return v;
	}
	
	private CatalogListAdapter mListAdapter;
	private ListView mListView;
}
