/*
 * Shows the notes held by NoteHelper as a list, with each note's title and its chapter name.
 * Tapping a note opens its study goal, conversation or short talk screen, and a long-press menu
 * deletes it. The adapter reads the count and items straight from the shared NoteHelper instead of
 * keeping its own copy, so list positions are NoteHelper indices. onResume and the delete handler
 * call notifyDataSetChanged so that notes added or removed elsewhere appear.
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

import com.ixterex.utility.SydWrapper;

import java.util.ArrayList;

public class NoteFragment extends Fragment {
	private ListView mListView;
	private NoteListAdapter mListAdapter;
	
	public NoteFragment() {}

	/**
	 * Maps list positions one to one onto NoteHelper's note order; chapter names come from the
	 * chapter list captured when the adapter is built.
	 */
	public class NoteListAdapter extends BaseAdapter {
		private Context mContext;
		ArrayList<ChapterInfo> mArrayOfChapterInfo;

		public NoteListAdapter(Context context) {
			mContext = context;
			MinnaBook minnaBook = MinnaBook.getSharedInstance();
			mArrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
		}

		@Override
		public int getCount() {
			return NoteHelper.getSharedInstance().getNumberOfNotes();
		}

		@Override
		public NoteInfo getItem(int position) {
			return NoteHelper.getSharedInstance().getNote(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;

			// A new cell is inflated only when the list has no recycled cell to reuse.
			if (cell == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				cell = inflater.inflate(R.layout.listview_cell_subtitle, parent, false);
			}

			TextView txtMain = (TextView)cell.findViewById(R.id.textview_maintitle);
			TextView txtSub = (TextView)cell.findViewById(R.id.textview_subtitle);
			// Both labels are cleared first because a recycled cell still shows the previous
			// note's text, and the branch below may leave them unset.
			txtMain.setText("");
			txtSub.setText("");

			NoteInfo record = getItem(position);

			if (record != null) {
				Object chapterNode = SydWrapper.getSharedInstance().findChapterNodeWithIndex(record.chapterIndex);
				// When no chapter node matches, the cell stays blank.
				if (chapterNode != null) {
					// The note's chapter index is used directly as a position in the chapter list,
					// so chapter index 3 reads the fourth entry.
					ChapterInfo chapterInfo = mArrayOfChapterInfo.get(record.chapterIndex);

					txtMain.setText(record.noteTitle);
					txtSub.setText(chapterInfo.chapterName);
				}
			}

			return cell;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_note, container, false);

		mListView = (ListView)rootView.findViewById(R.id.listview1);
		mListAdapter = new NoteListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Empty view
		View emptyRootView = rootView.findViewById(R.id.emptyElement);
		// When NoteHelper has zero notes, the list hides itself and this element is shown instead.
		mListView.setEmptyView(emptyRootView);

		// context menu
		registerForContextMenu(mListView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NoteInfo record = mListAdapter.getItem(position);
				if (record == null)
					return;

				// Note types: 0 = study goal, 1 = conversation, 2 = short talk
				if (record.noteType == 0) {
					Intent intent = new Intent(getActivity(), StudyGoalActivity.class);
					// With CLEAR_TOP, if the target screen is already on the back stack, the
					// screens above it are closed and it is reused instead of a second copy being
					// stacked.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					Bundle bundle = new Bundle();
					// The target activity reads the chapter and item under these exact keys; the
					// item key differs for each note type.
					bundle.putInt("ChapterIndex", record.chapterIndex);
					bundle.putInt("StudyGoalIndex", record.itemIndex);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (1 == record.noteType) {
					Intent intent = new Intent(getActivity(), ConversationActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					Bundle bundle = new Bundle();
					bundle.putInt("ChapterIndex", record.chapterIndex);
					bundle.putInt("ConversationIndexKey", record.itemIndex);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (2 == record.noteType) {
					Intent intent = new Intent(getActivity(), ShortTalkActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					Bundle bundle = new Bundle();
					bundle.putInt("ChapterIndex", record.chapterIndex);
					bundle.putInt("ShortTalkIndexKey", record.itemIndex);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Notes may have been added or changed in other screens while this one was hidden, so the
		// list is redrawn from NoteHelper.
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, R.id.item_delete, 0, getResources().getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.item_delete) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

			NoteHelper noteHelper = NoteHelper.getSharedInstance();
			// The context menu position is the adapter position, which equals NoteHelper's index,
			// so the pressed row is the note removed.
			boolean ret = noteHelper.removeNoteAtIndex(info.position);
			// The file is rewritten only when a note was actually removed; true is returned either
			// way, so the menu event counts as handled.
			if (ret == true) {
				noteHelper.saveNotesToFile();
				mListAdapter.notifyDataSetChanged();
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}
}
