/*
 * Runs DataManager.loadManagersData on an AsyncTask worker thread at raised priority, then on the
 * main thread tells DataManager's delegate, if one is set, that loading finished.
 */
package com.alsavio.fitnessfamily.Managers;

import android.os.AsyncTask;

class InitialLoadInBackground extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {

	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	DataManager.sharedInstance().loadManagersData();

	return null;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
	super.onPostExecute(aBoolean);
	if (DataManager.sharedInstance().delegate != null)
	    DataManager.sharedInstance().delegate.managerDidFinishLoading();
    }
}
