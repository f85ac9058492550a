/*
 * Declares a callback for playing audio between a begin and end position.
 */
package com.ixterex.minnajapanreg;

public interface ContentPageDelegate {
	void playIntervalAudio(int nBegin, int nEnd);
}
