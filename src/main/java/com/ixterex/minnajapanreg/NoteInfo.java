/*
 * Serializable note record keyed by type, chapter and item index, carrying a title and text.
 */
package com.ixterex.minnajapanreg;

import java.io.Serializable;

public class NoteInfo implements Serializable {
	private static final long serialVersionUID = 20150414L;

	public int noteType;
	public int chapterIndex;
	public int itemIndex;
	public String noteTitle;
	public String noteData;

}
