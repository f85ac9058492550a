package com.ixterex.minnajapanreg;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Writes or edits the note of one page. Keeping it stores the text through NoteHelper; an empty
 * text removes a stored note.
 */
public class NoteActivity extends AppCompatActivity {
	public static final String NOTE_NOTE_TYPE = "NoteType";
	public static final String NOTE_CHAPTER_INDEX = "NoteChapterIndex";
	public static final String NOTE_ITEM_INDEX = "NoteItemIndex";
	public static final String NOTE_NOTE_TITLE = "NoteTitle";
	public static final String NOTE_NOTE_DATA = "NoteData";

	private NoteInfo mNoteInfo;
	private EditText mNoteEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.title_activity_note));
		}

		Bundle extras = getIntent().getExtras();
		mNoteInfo = new NoteInfo();
		mNoteInfo.noteType = extras.getInt(NOTE_NOTE_TYPE);
		mNoteInfo.chapterIndex = extras.getInt(NOTE_CHAPTER_INDEX);
		mNoteInfo.itemIndex = extras.getInt(NOTE_ITEM_INDEX);
		mNoteInfo.noteTitle = extras.getString(NOTE_NOTE_TITLE);
		mNoteInfo.noteData = extras.getString(NOTE_NOTE_DATA);

		TextView textViewTitle = (TextView) findViewById(R.id.textview_title);
		textViewTitle.setText(mNoteInfo.noteTitle);
		mNoteEditText = (EditText) findViewById(R.id.edittext_note);
		mNoteEditText.setText(mNoteInfo.noteData);

		Button btnOK = (Button) findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keepNote(mNoteEditText.getText().toString());
				finish();
			}
		});
	}

	private void keepNote(String noteData) {
		NoteHelper noteHelper = NoteHelper.getSharedInstance();
		NoteInfo storedNote = noteHelper.getNote(mNoteInfo.noteType, mNoteInfo.chapterIndex, mNoteInfo.itemIndex);
		if (storedNote != null) {
			noteHelper.replaceNote(storedNote, noteData);
		} else if (noteData.length() > 0) {
			mNoteInfo.noteData = noteData;
			noteHelper.addNote(mNoteInfo);
		}
		noteHelper.saveNotesToFile();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
