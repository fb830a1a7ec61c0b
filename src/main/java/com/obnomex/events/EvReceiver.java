package com.obnomex.events;

/**
 * Receiver of events posted through {@link EV}. Events are delivered on the main (UI) thread.
 */
public interface EvReceiver {

	/**
	 * Called on the UI thread for every event the receiver was registered for.
	 *
	 * @param eventName name of the posted event
	 * @param data      payload given to the post call, may be null
	 * @return true to stay registered for this event, false to be removed from it
	 */
	boolean uiEvent(String eventName, Object data);
}
