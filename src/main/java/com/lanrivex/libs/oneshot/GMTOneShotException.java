package com.lanrivex.libs.oneshot;

/**
 * A checked exception, so every caller must catch it or declare it.
 */
public class GMTOneShotException extends Exception {

	public GMTOneShotException(String message) {
		super(message);
	}
}
