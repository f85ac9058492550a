/*
 * Plain data for one chapter: its index, type, name, an extra text and its study goals.
 */
package com.ixterex.minnajapanreg;

import java.util.ArrayList;

public class ChapterInfo {
	public int chapterIndex;
	public int chapterType;
	public String chapterName;
	public String chapterTInfo;
	
	/**
	 * This can be null, and the adapters treat null as a chapter with no goals.
	 */
	public ArrayList<String> arrayOfStudyGoals;
}
