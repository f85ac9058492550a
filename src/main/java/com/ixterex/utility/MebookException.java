/*
 * Checked exception thrown for files lacking the Mebook tag and for article-text requests made
 * through getData.
 */
package com.ixterex.utility;

public class MebookException extends Exception {
	private static final long serialVersionUID = 3839266426180484420L;
	public MebookException () {
		
	}
	public MebookException(String detailMessage) {
		super(detailMessage);
	}
}
