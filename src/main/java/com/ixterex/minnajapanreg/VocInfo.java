/*
 * One vocabulary word's text and its millisecond slice of chapter audio.
 */
package com.ixterex.minnajapanreg;

public class VocInfo {
    public String vocName;
    public int beginningAudioTime;
    public int endingAudioTime;
    public String kanzi;
    public String tone;
    public String translation;
}
