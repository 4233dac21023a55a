/*
 * Callback contract with one hook for when playback is being prepared and one for when it
 * completes.
 */
package com.mivolia.androidrecording.video;

public interface PlaybackHandler {

	public void onPreparePlayback();
	
	public void onCompletion();
	
}
