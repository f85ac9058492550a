/*
 * A singleton holds video notes as strings keyed per chapter and persists the whole map to one
 * file with Java object serialization. loadNotesFromFile must run first: it records the file path
 * used by every later save, even when the file does not exist yet. setNote writes through to the
 * file whenever a note actually changes.
 */
package com.ixterex.minnajapanreg;

import com.ixterex.utility.FileUtility;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;

public class VideoNoteHelper {

	/**
	 * Created eagerly with an empty map, so the getters work before any file is loaded.
	 */
	private static VideoNoteHelper _sharedInstance = new VideoNoteHelper();
	private String mFilenameForNotes;
	private HashMap <String, String> mMapOfNotes = new HashMap<String, String>();

	public static VideoNoteHelper getSharedInstance() {
		return _sharedInstance;
	}
	
	public boolean loadNotesFromFile(String filename) {
		// The path is kept before the existence check, so the first save creates the file.
		mFilenameForNotes = new String(filename);
		if (!FileUtility.isFileExist(filename))
			return false;
		
		boolean ret = false;
		try {
			FileInputStream fileInputStream = new FileInputStream(filename);
			try {
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
				// On success the whole map is replaced; on any failure the previous map stays in
				// use and false is returned.
				mMapOfNotes = (HashMap<String, String>) objectInputStream.readObject();
				ret = true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				fileInputStream.close();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	/**
	 * Returns false until loadNotesFromFile has set a path.
	 */
	public boolean saveNotesToFile() {
		if (mFilenameForNotes == null || mFilenameForNotes.length() == 0)
			return false;
		if (mMapOfNotes == null)
			return false;
		
		boolean ret = false;
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(mFilenameForNotes);
			try {
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
				objectOutputStream.writeObject(mMapOfNotes);
				// Closing the object stream flushes it before the underlying file stream is closed
				// in finally.
				objectOutputStream.close();
				ret = true;
			} finally {
				fileOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public int getNumberOfNotes() {
		if (mMapOfNotes == null)
			return 0;
		return mMapOfNotes.size();
	}
	
	public String getNoteOfChapter(int chapterIndex) {
		// Chapter 3 maps to the key "Chapter_3"; setNote builds the same key.
		String keyOfMap = String.format("Chapter_%d", chapterIndex);
		return mMapOfNotes.get(keyOfMap);
	}
	
	public void setNote(int chapterIndex, String content) {
		String keyOfMap = String.format("Chapter_%d", chapterIndex);
		// Non-empty content is stored and saved unless it equals the current note. Null or empty
		// content deletes an existing note and saves; with no existing note, nothing is written.
		if (content != null && content.length() > 0) {
			String current = mMapOfNotes.get(keyOfMap);
			if (current != null && current.compareTo(content) == 0)
				return;
			mMapOfNotes.put(keyOfMap, content);
			saveNotesToFile();
		} else if (mMapOfNotes.get(keyOfMap) != null) {
			mMapOfNotes.remove(keyOfMap);
			saveNotesToFile();
		}
	}

}
