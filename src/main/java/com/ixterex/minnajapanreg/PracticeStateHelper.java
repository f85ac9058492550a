/*
 * Stores a saved practice position for each question set name in one map shared through a single
 * instance, and writes that map to disk as a serialized HashMap. loadPracticeStatesFromFile must
 * run first, because it records the filename that every later save writes to. After that, each
 * setCurrentPos call updates the map and at once rewrites the whole file. getCurrentPos only reads
 * the in-memory map.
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

/**
 * Keeps the practice position per question set name in one shared map, persisted as a serialized
 * HashMap.
 */
public class PracticeStateHelper {	
	private String mFilenameForStates;
	private HashMap<String, Integer> mMapOfStates = new HashMap<String, Integer>();
	
	private static PracticeStateHelper _sharedInstance = new PracticeStateHelper();
	
	public static PracticeStateHelper getSharedInstance()
	{
		return _sharedInstance;
	}
	
	@SuppressWarnings("unchecked")
	public boolean loadPracticeStatesFromFile(String filenameForSavedPos)
	{
		// The filename is kept before the existence check, so on a first run with no file the load
		// returns false but later saves still create the file.
		mFilenameForStates = new String(filenameForSavedPos);
		
		if(FileUtility.isFileExist(filenameForSavedPos) == false)
		{
			return false;
		}
		
		boolean bSucceeded = false;
        try {
        	FileInputStream fileInputStream = new FileInputStream(filenameForSavedPos);
        	
        	try {
        		ObjectInputStream inputStream = new ObjectInputStream(fileInputStream);
				// If reading fails, mMapOfStates keeps its earlier contents (an empty map at
				// first), and the method returns false.
				mMapOfStates = (HashMap<String, Integer>)inputStream.readObject();
				bSucceeded = true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}finally
			{
				fileInputStream.close();
			}
        } 
        catch (StreamCorruptedException e) 
        {
        	e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
		}
        
        return bSucceeded;
	}
	
	public boolean savePracticeStatesToFile()
	{
		// Without an earlier load call the filename is null, so every save returns false and
		// positions stay only in memory.
		if(mFilenameForStates == null || mFilenameForStates.length() == 0)
		{
			return false;
		}
		
		if(mMapOfStates == null)
		{
			return false;
		}
		
		boolean bSucceeded = false;
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(mFilenameForStates);
			try {
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
				
				objectOutputStream.writeObject(mMapOfStates);
				// Closing the object stream flushes its buffered serialized bytes before the
				// underlying file stream is closed in finally.
				objectOutputStream.close();
			}finally
			{
				fileOutputStream.close();
			}
			
			bSucceeded = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bSucceeded;
	}
	
	public void setCurrentPos(String setName, int pos)
	{
		if(mMapOfStates == null)
		{
			return;
		}
		
		mMapOfStates.put(setName, pos);
		// Each position change rewrites the whole map; the save result is ignored, so on a failed
		// write the new value lives only in memory.
		savePracticeStatesToFile();
	}
	
	public int getCurrentPos(String setName)
	{
		if(mMapOfStates == null)
		{
			return 0;
		}
		
		Integer pos = mMapOfStates.get(setName);
		if(pos == null)
		{
			// A set with no saved position starts at 0.
			return 0;
		}
		
		return pos;
	}
}
