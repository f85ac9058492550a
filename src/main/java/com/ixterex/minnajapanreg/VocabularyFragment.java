/*
 * Shows a three-row menu of vocabulary tools for one chapter and opens the matching screen when a
 * row is tapped. The chapter index comes from the fragment arguments. Row titles come from string
 * resources and are stored in a list. The inner adapter reads that list directly to draw rows. The
 * click listener maps the tapped position to an activity and passes the same chapter index on
 * under the "ChapterIndex" key.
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

public class VocabularyFragment extends Fragment {
    private int mChapterIndex;
    private ArrayList<String> mArrayOfUnits;
    private ListView       mListView;
    private VocUnitListAdapter mListAdapter;

    public VocabularyFragment() {
        // empty constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments may be absent, in which case mChapterIndex keeps its default of 0 and chapter
        // 0 is forwarded to every screen.
        Bundle bundle = getArguments();
        if (null != bundle) {
            // Get arguments
            mChapterIndex = bundle.getInt("ChapterIndex", 0);
        }

        // The order of these adds fixes the row positions: 0 is the list, 1 the memo and 2 the
        // test. The click listener below relies on those positions, so reordering here without
        // changing it opens the wrong screen for a row.
        mArrayOfUnits = new ArrayList<String>();
        mArrayOfUnits.add(getResources().getString(R.string.voc_list));
        mArrayOfUnits.add(getResources().getString(R.string.voc_memo));
        mArrayOfUnits.add(getResources().getString(R.string.voc_test));

        View view = inflater.inflate(R.layout.fragment_vocabulary, container, false);
        // Gets the List view from the XML layout
        mListView = (ListView) view.findViewById(R.id.listview1);

        // Populate list items from the unit adapter
        mListAdapter = new VocUnitListAdapter(VocabularyFragment.this.getActivity());
        // The adapter holds no copy of the titles and reads mArrayOfUnits on each call, so the
        // list must be filled before the ListView starts asking for rows.
        mListView.setAdapter(mListAdapter);

        // Set the behaviour of list view
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Register the listener callback
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Each branch builds a fresh Bundle holding only the chapter index and starts a
            // different activity. For example, tapping the second row (position 1) in chapter 4
            // starts VocMemoActivity with ChapterIndex 4. A position outside 0 to 2 does nothing.
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent intent;
                Bundle bundle;
                if (0 == position) {
                    intent = new Intent(VocabularyFragment.this.getActivity(), VocListActivity.class);
                    bundle = new Bundle();
                    bundle.putInt("ChapterIndex", mChapterIndex);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (1 == position) {
                    intent = new Intent(VocabularyFragment.this.getActivity(), VocMemoActivity.class);
                    bundle = new Bundle();
                    bundle.putInt("ChapterIndex", mChapterIndex);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (2 == position) {
                    intent = new Intent(VocabularyFragment.this.getActivity(), VocTestActivity.class);
                    bundle = new Bundle();
                    bundle.putInt("ChapterIndex", mChapterIndex);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    // Adapter
    public class VocUnitListAdapter extends BaseAdapter {
        /**
         * Used only to get a LayoutInflater when a row has to be inflated.
         */
        private Context mContext;
        public VocUnitListAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            // A null list yields zero rows, so the ListView draws nothing rather than failing.
            if (null != mArrayOfUnits) {
                return mArrayOfUnits.size();
            } else {
                return 0;
            }
        }

        public String getItem(int position) {
            return mArrayOfUnits.get(position);
        }

        /**
         * Row ids are just positions, so id 2 is the test row.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is and only its text is replaced. The row layout must
            // contain a TextView with id textViewName.
            if (null == convertView) {
                convertView = LayoutInflater.from(mContext).
                        inflate(R.layout.listview_content_item, parent, false);
            }

            String unitName = mArrayOfUnits.get(position);
            TextView tv = (TextView) convertView.findViewById(R.id.textViewName);
            tv.setText(unitName);
            return convertView;
        }
    }
}
