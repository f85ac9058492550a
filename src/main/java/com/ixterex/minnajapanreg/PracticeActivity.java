/*
 * Runs translation practice for one question set, whose name arrives in the launching intent under
 * SET_NAME. onCreate reads the set's question ids in test_order from the sequence table, and every
 * question with its reference answer from writing_translation into a map keyed by id. It then
 * closes the database, so all later navigation works from memory. The position saved in
 * PracticeStateHelper picks the first question shown. The previous and next buttons move the
 * index, redraw through raiseQuestion and store the new position, and the answer button renders
 * the current record's answer in a WebView.
 */
package com.ixterex.minnajapanreg;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PracticeActivity extends AppCompatActivity {
	/**
	 * Intent extra key for the set name; PracticeFragment sets it when launching this screen.
	 */
	public static final String SET_NAME = "SetName";
	private DatabaseHelper mDbHelper;

	private ArrayList<String> mArrayOfQuestionIDs;
	public class QuestionRecord {
		public String question;
		public String answer;
	}
	/**
	 * Holds every question in the table, not just this set's; mArrayOfQuestionIDs decides which
	 * ones are shown and in what order.
	 */
	private HashMap<String, QuestionRecord> mMapOfQuestions;

	private ImageButton mBtnPrevQuestion;
	private ImageButton mBtnNextQuestion;

	/**
	 * Last question shown by raiseQuestion; it stays null until one is found, and while it is null
	 * the show-answer button does nothing.
	 */
	private QuestionRecord mCrrQuestionRecord;
	private int mCrrQuestionIndex;
	private String mQuestionSetName;   // Name of the passed question set

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_practice);
		
		// Set up toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(getResources().getString(R.string.title_activity_practice));
		}

		Intent intent = getIntent();
		mQuestionSetName = intent.getStringExtra(SET_NAME);
		
		TextView titleText = (TextView) findViewById(R.id.titleTextView);
		titleText.setText(mQuestionSetName); 
		
		mDbHelper = new DatabaseHelper(this); 
		try {
			// A failure here is only printed; openDataBase may then return null, and both
			// collections stay empty.
			mDbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace(); 
        }
		
		mArrayOfQuestionIDs = new ArrayList<String>();
		SQLiteDatabase db = mDbHelper.openDataBase();
		if (db != null) {
			// The set name is bound to the ? placeholder rather than joined into the SQL text.
			String strSQL = "SELECT [qid] FROM sequence WHERE [set] = ? ORDER BY test_order";
			String strSetNames[] = new String [1]; 
			strSetNames[0] = mQuestionSetName;
			try {
				Cursor cur = db.rawQuery(strSQL, strSetNames);
				// moveToFirst returns false on an empty result, so the loop body never runs on an
				// empty cursor.
				if (cur.moveToFirst()) {
					do {
						String strQID = cur.getString(0);
						mArrayOfQuestionIDs.add(strQID);
					} while (cur.moveToNext());				
				}
				cur.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		mMapOfQuestions = new HashMap<String, QuestionRecord>();
		if (db != null) {
			String strSQL = "SELECT qid, question, reference_answer1 FROM writing_translation ORDER BY qid";
			try {
				Cursor cur = db.rawQuery(strSQL, null);
				if (cur.moveToFirst()) {
					do {
						QuestionRecord oneRecord = new QuestionRecord();
						oneRecord.question = cur.getString(1);
						oneRecord.answer = cur.getString(2);

						String strQID = cur.getString(0);
						mMapOfQuestions.put(strQID, oneRecord);
					} while (cur.moveToNext());				
				}
				cur.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (mDbHelper != null) {
			// All data is already loaded, so the helper is closed and dropped; nothing later uses
			// the database.
			mDbHelper.close();
			mDbHelper = null;
		}
		
		mBtnPrevQuestion = (ImageButton)findViewById(R.id.btn_prev_arrow);
		mBtnPrevQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCrrQuestionIndex > 0) {
					mCrrQuestionIndex--;
					raiseQuestion(mCrrQuestionIndex);
					
					// Save the current practice position
					PracticeStateHelper practiceState = PracticeStateHelper.getSharedInstance();
					practiceState.setCurrentPos(mQuestionSetName, mCrrQuestionIndex);

					// Reaching the first question disables back, and next is re-enabled because
					// moving back always leaves a question after the current one.
					if (mCrrQuestionIndex == 0)
						mBtnPrevQuestion.setEnabled(false);
					
					mBtnNextQuestion.setEnabled(true); 
				}
			}
		});
		
		mBtnNextQuestion = (ImageButton)findViewById(R.id.btn_next_arrow);
		mBtnNextQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCrrQuestionIndex+1 < mArrayOfQuestionIDs.size()) {
					mCrrQuestionIndex++;
					raiseQuestion(mCrrQuestionIndex);
					
					// Save the current practice position
					PracticeStateHelper practiceState = PracticeStateHelper.getSharedInstance();
					practiceState.setCurrentPos(mQuestionSetName, mCrrQuestionIndex);

					mBtnPrevQuestion.setEnabled(true);
					
					// With 5 questions, moving from index 3 to 4 reaches size minus one, so next
					// is disabled.
					if (mCrrQuestionIndex == mArrayOfQuestionIDs.size()-1) { 
						mBtnNextQuestion.setEnabled(false); 
					}
				}
			}
		});
		
		ImageButton btnShowAnswer = (ImageButton)findViewById(R.id.btn_show_answer);
		btnShowAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCrrQuestionRecord == null)
					return;
				
				hideKeyboard();

				WebView myWebView = (WebView)findViewById(R.id.answer_webview); 
				if (myWebView != null) { 
					StringBuilder stringBuilder = new StringBuilder();

					String styleStr = "<head><style type=\"text/css\">"+
							"body{font-size:16pt;line-height:140%;background-color:transparent;font-family:Arial;text-align:center;}"+
							"p{padding:4px; margin:0;}"+
							".textContent{color:#0055a0;}</style></head>";
					stringBuilder.append("<html>"+styleStr);
					stringBuilder.append("<body>");

					// The answer text is inserted into the HTML without escaping, so any markup it
					// contains is rendered.
					stringBuilder.append(String.format("<span class=\"textContent\">%s</span>", mCrrQuestionRecord.answer));

					stringBuilder.append("</body></html>");
					// The asset base URL lets relative references in the HTML resolve to files in
					// the app's assets folder.
					myWebView.loadDataWithBaseURL("file:///android_asset/", stringBuilder.toString(), "text/html", "utf-8", "");
					myWebView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		});
		
		mCrrQuestionIndex = PracticeStateHelper.getSharedInstance().getCurrentPos(mQuestionSetName);
		raiseQuestion(mCrrQuestionIndex);
		
		// Only one button is disabled at start; with a single question, index 0 takes the first
		// branch and next stays enabled, but clicking it does nothing because 0+1 is not less than
		// 1.
		if (mCrrQuestionIndex == 0) {
			mBtnPrevQuestion.setEnabled(false);
		} else if (mCrrQuestionIndex == mArrayOfQuestionIDs.size()-1) {
			mBtnNextQuestion.setEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.practice, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_practice_keyboard: {
				hideKeyboard();
				return true;
			}
			case android.R.id.home: {
				exit();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the toolbar's up arrow and closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit() {
		finish();
	}

	private void raiseQuestion(int nIndex) {
		// An out-of-range index, or an id missing from the map, leaves the screen and
		// mCrrQuestionRecord unchanged.
		if (nIndex < 0 || nIndex >= mArrayOfQuestionIDs.size())
			return;

		String strQID = mArrayOfQuestionIDs.get(nIndex);
		QuestionRecord questionRef = mMapOfQuestions.get(strQID);
		if (questionRef == null)
			return;
		
		TextView txtview = (TextView)findViewById(R.id.questionTextView);
		if (txtview == null)
			return;

		mCrrQuestionRecord = questionRef;

		txtview.setText(questionRef.question);
		
		EditText txtInputEdit = (EditText)findViewById(R.id.inputText);
		// Clearing the input and the answer view keeps the previous question's attempt and answer
		// from showing with the new question.
		if (txtInputEdit != null)
			txtInputEdit.setText("");
		
		WebView myWebView = (WebView)findViewById(R.id.answer_webview); 
		if (myWebView != null) { 
			myWebView.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", "");
			myWebView.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText txtInputEdit = (EditText)findViewById(R.id.inputText);
		// The soft keyboard is hidden through the input field's window token; if the field is not
		// found, nothing happens.
		if (txtInputEdit != null)
			inputManager.hideSoftInputFromWindow(txtInputEdit.getWindowToken(), 0);
	}
	
}
