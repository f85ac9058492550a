/*
 * Keeps one process-wide, in-memory list of notes and stores it on disk as a single
 * Java-serialized ArrayList. loadNotesFromFile must run first, because it records the path that
 * saveNotesToFile writes back to. Every successful add, remove or replace sets a modified flag,
 * and saveNotesToFile writes only when that flag is set. A note is identified by its noteType,
 * chapterIndex and itemIndex together, and addNote keeps that triple unique.
 */
package com.ixterex.minnajapanreg;

import com.ixterex.utility.FileUtility;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class NoteHelper {
	private static NoteHelper _sharedInstance = new NoteHelper();

	private String mNoteFilename = null;
	private ArrayList<NoteInfo> mArrayOfNotes = new ArrayList<NoteInfo>();
	/**
	 * Set by every successful change; saveNotesToFile writes nothing while it is false.
	 */
	private boolean mIsModified = false;

	public static NoteHelper getSharedInstance() {
		return _sharedInstance;
	}

	public NoteHelper() {

	}

	public boolean loadNotesFromFile(String notePath) {
		// The path is stored and the list emptied before the existence check, so a missing file
		// gives an empty list while later saves still create the file at this path.
		mNoteFilename = new String(notePath);
		mArrayOfNotes.clear();
		if (FileUtility.isFileExist(notePath) == false)
			return false;

		boolean retValue = false;
		try {
			FileInputStream fis = new FileInputStream(notePath);

			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				// If reading fails, the list stays as emptied above and false is returned.
				mArrayOfNotes = (ArrayList<NoteInfo>)ois.readObject();
				retValue = true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				fis.close();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return retValue;
	}

	public boolean saveNotesToFile() {
		if (mNoteFilename == null || mNoteFilename.length() == 0)
			return false;
		// Returning false here means only that nothing changed, so there was nothing to write.
		if (mIsModified == false)
			return false;

		boolean ret = false;
		if (mArrayOfNotes == null)
			return false;

		try {
			FileOutputStream fos = new FileOutputStream(mNoteFilename);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mArrayOfNotes);
				// Closing the object stream flushes its buffered bytes before the file stream is
				// closed in the finally block.
				oos.close();
				ret = true;
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return ret;
	}

	public int getNumberOfNotes() {
		if (mArrayOfNotes == null)
			return 0;
		return mArrayOfNotes.size();
	}

	public NoteInfo getNote(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size minus one; the list
		// screen passes adapter positions here.
		return mArrayOfNotes.get(index);
	}

	public NoteInfo getNote(int noteType, int chapterIndex, int itemIndex) {
		// Returns the first note whose triple matches, or null when none does.
		for (NoteInfo note : mArrayOfNotes) {
			if (note.noteType == noteType && note.chapterIndex == chapterIndex && note.itemIndex == itemIndex)
				return note;
		}
		return null;
	}

	public boolean addNote(NoteInfo noteInfo) {
		if (noteInfo == null)
			return false;

		for (NoteInfo note : mArrayOfNotes) {
			if (note.noteType == noteInfo.noteType &&
					note.chapterIndex == noteInfo.chapterIndex &&
					note.itemIndex == noteInfo.itemIndex)
				return false;
		}

		// New notes go to the front, so the newest appears at the top; with [A, B], adding C gives
		// [C, A, B] and A moves to index 1.
		mArrayOfNotes.add(0, noteInfo);
		mIsModified = true;

		return true;
	}

	public boolean removeNote(NoteInfo noteInfo) {
		if (noteInfo == null)
			return false;

		// Check if the given note exists in the list
		NoteInfo tempNote = null;
		int foundIndex = 0;
		boolean foundFlag = false;

		// Matching is by triple, not object identity, so a freshly built NoteInfo with the same
		// keys removes the stored note; after the break, foundIndex holds its position.
		for (foundIndex = 0; foundIndex < mArrayOfNotes.size(); foundIndex++) {
			tempNote = mArrayOfNotes.get(foundIndex);
			if (tempNote.noteType == noteInfo.noteType &&
					tempNote.chapterIndex == noteInfo.chapterIndex &&
					tempNote.itemIndex == noteInfo.itemIndex) {
				foundFlag = true;
				break;
			}
		}

		if (foundFlag == true) {
			mArrayOfNotes.remove(foundIndex);
			mIsModified = true;
			return true;
		}

		return false;
	}

	public boolean removeNoteAtIndex(int index) {
		if (mArrayOfNotes == null)
			return false;

		// An out-of-range index returns false and leaves the modified flag untouched.
		if (index < 0 || index >= mArrayOfNotes.size())
			return false;

		mArrayOfNotes.remove(index);
		mIsModified = true;
		return true;
	}

	public boolean replaceNote(NoteInfo noteInfo, String replacedNoteData) {
		if (noteInfo == null)
			return false;

		// Find the matching note in the list
		NoteInfo tempNote = null;
		int foundIndex = 0;
		boolean foundFlag = false;

		for (foundIndex = 0; foundIndex < mArrayOfNotes.size(); foundIndex++) {
			tempNote = mArrayOfNotes.get(foundIndex);
			if (tempNote.noteType == noteInfo.noteType &&
					tempNote.chapterIndex == noteInfo.chapterIndex &&
					tempNote.itemIndex == noteInfo.itemIndex) {
				foundFlag = true;
				break;
			}
		}

		if (foundFlag == true) {
			// The stored object is edited in place, so any holder of a reference to it sees the
			// new text.
			tempNote.noteData = replacedNoteData;

			// Delete note if the replaced note contains empty string
			if (replacedNoteData.length() == 0) {
				mArrayOfNotes.remove(foundIndex);
			}

			mIsModified = true;
			return true;
		}

		return false;
	}
}
