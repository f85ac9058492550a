/*
 * Keeps per-chapter quiz progress in one String-to-Integer map and serializes the whole map to a
 * single file. Keys are "unit_N" for the resume slot and "unit_N_correct" for the correct count. A
 * single shared instance is used; loadVocTestStatesFromFile must run first to set the file name,
 * and until then setters change only memory because saving returns false.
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

public class VocTestStateHelper {
	private HashMap<String, Integer> mMapOfStates = new HashMap<>();
	
	private String mFilenameForVocStates;
	
	private static VocTestStateHelper _sharedInstance = new VocTestStateHelper();
	
	public static VocTestStateHelper getSharedInstance() {
		return _sharedInstance;
	}
	
	public boolean loadVocTestStatesFromFile(String filename) {
		
		// The name is kept even when the file does not exist, so the first later save creates it.
		mFilenameForVocStates = new String(filename);
		
		if (! FileUtility.isFileExist(filename)) {
			return false;
		}
		
		FileInputStream instream;
        ObjectInputStream ois;
		
		boolean success = false;

        try {
            instream = new FileInputStream(filename);
            try {
                ois = new ObjectInputStream(instream);
                // Unchecked cast; if the read fails, the map in memory is kept unchanged and false
                // is returned.
                mMapOfStates = (HashMap<String, Integer>)ois.readObject();
				success = true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
			finally {
				instream.close();
			}

        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		return success;
	}
	
	/**
	 * Rewrites the whole map on each call and returns false when no file name is set or the write
	 * fails.
	 */
	public boolean saveVocTestStatesToFile() {
		
		if (mFilenameForVocStates == null || mFilenameForVocStates.length() == 0) return false;
		
		if (mMapOfStates == null) return false;
		
		FileOutputStream outstream;
        ObjectOutputStream oos;
		
		boolean success = false;
		
		try {
            outstream = new FileOutputStream(mFilenameForVocStates);
            try {
                oos = new ObjectOutputStream(outstream);
                oos.writeObject(mMapOfStates);
                oos.close();
            }
			finally {
				outstream.close();
			}
			
			success = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
		
		return success;
	}

    // Methods for tracking current state of voc-test

    public void setCurrentPos(int unitNum, int crrIndex) {

        if (mMapOfStates == null) return;

        // For example, unit 5 gives the key "unit_5"; every change is written to the file at once.
        String key = String.format("unit_%d", unitNum);

        mMapOfStates.put(key, crrIndex);

        saveVocTestStatesToFile();
    }

    public int getCurrentPos(int unitNum) {

        if (mMapOfStates == null) return 0;

        String key = String.format("unit_%d", unitNum);

        Integer value = mMapOfStates.get(key);

        // A missing key reads as 0, so a new chapter starts at the first slot.
        if (value == null) return 0;

        return value;
    }
	
	// methods for tracking correct count of voc-test
	public void setCorrectCount(int unitNum, int correctCount) {
		
		if (mMapOfStates == null) return;
		
		// Uses a separate key from the position, so "unit_5_correct" and "unit_5" never collide.
		String key = String.format("unit_%d_correct", unitNum);
		
		mMapOfStates.put(key, correctCount);
		
		saveVocTestStatesToFile();
	}
	
	public int getCorrectCount(int unitNum) {
		
		if (mMapOfStates == null) return 0;
		
		String key = String.format("unit_%d_correct", unitNum);
		
		Integer value = mMapOfStates.get(key);
		
		if (value == null) return 0;
		
		return value;
	}
}
