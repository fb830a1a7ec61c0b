package com.obnomex.util.thumbs;

/**
 * Receives the result of a thumb request on the UI thread.
 */
public interface ThumbListener {

	/** The thumb's bitmap is there; returns true when the listener used it. */
	boolean thumbAvailable(Thumb thumb);

	/** Loading the thumb failed with the given (negative) code. */
	void thumbError(Thumb thumb, int errorCode);
}
