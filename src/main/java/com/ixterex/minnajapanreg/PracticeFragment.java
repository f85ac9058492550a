/*
 * Lists the practice set names found in the sequence table and opens PracticeActivity for the
 * tapped set. onCreateView loads the names once into mArrayOfSets and closes the database. The
 * inner adapter and the click handler both index that same list, so a row position always points
 * to the set shown in that row.
 */
package com.ixterex.minnajapanreg;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class PracticeFragment extends Fragment {
	private DatabaseHelper mDbHelper;

	private ListView mListView;
	private PracticeListAdapter mListAdapter;

	/**
	 * Filled once in onCreateView; position n in the list view is entry n here.
	 */
	private ArrayList<String> mArrayOfSets;   // Set names
	
	public PracticeFragment() {
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_practice, container, false);
        
		mDbHelper = new DatabaseHelper(getActivity()); 
		try {
			// A failure is only printed; with no database the set list stays empty.
			mDbHelper.createDataBase();
		} catch (IOException ioe) {
			ioe.printStackTrace(); 
		}
		
		mArrayOfSets = new ArrayList<String>();
		SQLiteDatabase db = mDbHelper.openDataBase();
		if (db != null) {
			// DISTINCT collapses the many sequence rows of a set into one name each.
			String strSQL = "SELECT DISTINCT [set] FROM sequence ORDER BY test_order";
			try {
				Cursor cur = db.rawQuery(strSQL, null);
				if (cur.moveToFirst()) {
					do {
						String strSetName = cur.getString(0);
						mArrayOfSets.add(strSetName);
					} while (cur.moveToNext());				
				}
				cur.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The names are already in memory, so the database is not kept open.
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}

        mListView = (ListView)rootView.findViewById(R.id.listview1);
		mListAdapter = new PracticeListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The bounds check keeps a click at a position outside the list from throwing.
				if (position >= 0 && position < mArrayOfSets.size()) {
					String strSetName = mArrayOfSets.get(position);
					Intent intent = new Intent(getActivity(), PracticeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					Bundle bundle = new Bundle();
					// The set name travels under PracticeActivity.SET_NAME, the key that activity
					// reads.
					bundle.putString(PracticeActivity.SET_NAME, strSetName);
					
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
        
        return rootView;
    }


	/**
	 * Reads the enclosing fragment's set list directly, so each row shows whatever mArrayOfSets
	 * holds when it is drawn.
	 */
	public class PracticeListAdapter extends BaseAdapter {
		private Context mContext;

		public PracticeListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			if (mArrayOfSets != null)
				return mArrayOfSets.size();
			return 0;
		}

		@Override
		public String getItem(int position) {
			if (mArrayOfSets != null) 
				return mArrayOfSets.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;

			// Recycled cells are reused, and a new cell is inflated only when none is given.
			if (cell == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				cell = inflater.inflate(R.layout.layout_chapter_cell, parent, false);
			}

	    	TextView txtMain = (TextView)cell.findViewById(R.id.textview_chaptername);
			
			String strSetName = getItem(position);
			txtMain.setText(strSetName);
			
			return cell;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
