/*
 * Starts an AsyncTask on the shared thread pool when parallel is requested and the platform allows
 * it, otherwise through plain execute.
 */
package it.jalritix.navigli.utils;

import android.os.AsyncTask;
import android.os.Build;

public abstract class CustomAsyncTask<T, V, Q> extends AsyncTask<T, V, Q> {

	public void executeContent(boolean parallel, T ... content){
		if (parallel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			executeOnExecutor(THREAD_POOL_EXECUTOR, content);
		} else 
			execute(content);
	}

}
