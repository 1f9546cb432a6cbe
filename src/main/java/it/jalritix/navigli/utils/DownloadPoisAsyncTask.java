/*
 * Requests data through DataManager for each non-empty id in a list in the background, moving a
 * progress dialog along. When done it notifies the activity, which is cast to
 * DownloadPoisAsyncEvent and so must implement it.
 */
package it.jalritix.navigli.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import it.jalritix.navigli.db.DataManager;

import java.util.List;

public class DownloadPoisAsyncTask extends AsyncTask<List<String>, Integer, String> {
	
	

	private Activity activity;
	private String pageName;
	private String operation;
	private ProgressDialog mProgressDialog;
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog.show();
	}
	
	public static interface DownloadPoisAsyncEvent {
		void downloadPoisCompleted();
	}

	public DownloadPoisAsyncTask(Activity activity, String pageName, String operation, ProgressDialog mProgressDialog) {
		this.activity = activity;
		this.pageName = pageName;
		this.operation = operation;
		this.mProgressDialog = mProgressDialog;
	}

	@Override
	protected String doInBackground(List<String>... params) {

		// Only the first list passed to execute is used.
		for (int i = 0; i < params[0].size(); i++) {
			String id = params[0].get(i);
			if (!Utils.isNullOrEmpty(id)) {
				DataManager.dataRequest(this.activity, pageName, operation, id);
			}
			// Progress is the share finished before this item: with 4 ids it reports 0, 25, 50 and
			// 75, never 100.
			publishProgress((i * 100)/params[0].size());
		}
		return null;
	}
	@Override
    protected void onProgressUpdate(Integer... progress) {
        Log.d("ANDRO_ASYNC", progress[0]+"");
        mProgressDialog.setProgress(progress[0]);
   }

	@Override
	protected void onPostExecute(String result) {
		// The cast is unchecked, so an activity without the interface throws here.
		if (activity != null){
			((DownloadPoisAsyncEvent)activity).downloadPoisCompleted();
		}
		super.onPostExecute(result);
	}
}
