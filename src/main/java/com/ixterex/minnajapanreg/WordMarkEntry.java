/*
 * Holds one row of the words table: its id, word, chapter and mark.
 */
package com.ixterex.minnajapanreg;

public class WordMarkEntry {
    public long rowId;
    public String word;
    public int chapterIndex;
    public int markValue;

    public WordMarkEntry() {
        // empty constructor
    }

}
