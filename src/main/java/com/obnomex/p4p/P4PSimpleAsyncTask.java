package com.obnomex.p4p;

/**
 * Task without parameters or progress that reports success as a Boolean. Subclasses implement
 * {@link #doInBackground()} and may override onPreExecute/onPostExecute(Boolean).
 */
public abstract class P4PSimpleAsyncTask extends P4PAsyncTask<Void, Void, Boolean> {

	@Override
	protected final Boolean doInBackground(Void... params) {
		return doInBackground();
	}

	/**
	 * Runs on the background thread.
	 *
	 * @return the task's result, handed to onPostExecute(Boolean)
	 */
	protected abstract Boolean doInBackground();
}
