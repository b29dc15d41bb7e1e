package com.torberex.pxml.stylesheet;

/**
 * 
 * Listener interface for close events.
 */

public interface CloseListener {
	/**
	 * goodEnoughForSignal is passed as given by whoever raises the close event.
	 */
	public void onClose(boolean goodEnoughForSignal);
}
