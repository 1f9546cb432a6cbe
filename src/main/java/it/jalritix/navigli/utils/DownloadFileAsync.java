/*
 * Downloads one URL in the background into a file under a directory on external storage while a
 * progress dialog is shown. The saved path is passed to an optional listener, or null when the
 * transfer fails or sees a cancel. Static fields hold the server's last-modified time and an
 * outdated flag; isOutdated sets that flag by comparing the tile archive's server date with a
 * stored one.
 */
package it.jalritix.navigli.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import it.jalritix.navigli.Constants;
import it.jalritix.navigli.NavigliApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class DownloadFileAsync extends AsyncTask<String, String, String> {

	private String fileLocationSD;
	private ProgressDialog mProgressDialog;

	private DownloadFileAsyncEvent downloadFileAsyncEventLinstener;

	/**
	 * Shared by all instances, and written from background threads by both doInBackground and
	 * isOutdated.
	 */
	private static boolean isOutdated = false;
	private static long sdDate;

	private boolean downloadError = false;

	private boolean isZip;

	private String unzipLocation;

	private String fileName;
	
	private String downDir;
	/**
	 * The constructor replaces this with the full target path; it is set to null to report failure
	 * or cancel.
	 */
	private String fileLocation = "/sdcard/";
	private String zipfile;

	public static interface DownloadFileAsyncEvent {
		void downloadFileCompleted(String destPath);
	}

	public DownloadFileAsync(ProgressDialog mProgressDialog, String fileName,
			String downDir, boolean isZip) {
		
		// The directory is created when the task is built, so it already exists when the task
		// writes into it.
		File f = new File(Environment.getExternalStorageDirectory()
				+ File.separator + downDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		this.downDir = downDir;
		this.fileName = fileName;
		// For example, downDir "maps" and fileName "a.zip" give <external storage>/maps/a.zip.
		fileLocation = f + File.separator + fileName;
	
		fileLocationSD = fileLocationSD + fileName;
		this.mProgressDialog = mProgressDialog;
		this.fileLocationSD = downDir;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog.show();
	}

	@Override
	protected String doInBackground(String... aurl) {
		int count;
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(aurl[0]);
			URLConnection connection = url.openConnection();
			connection.connect();
			// this will be useful so that you can show a tipical 0-100%
			// progress bar
			int lenghtOfFile = connection.getContentLength();
			
			
			// Stores the server's last-modified time in the static date and clears the outdated
			// flag before any bytes arrive.
			setOutdated(false, connection.getLastModified());
			
			Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

			// The data is read from a second openStream call, not from the connection opened
			// above.
			input = new BufferedInputStream(url.openStream());
			// A cancel while connecting may already have put the previous file back under this
			// name, so it is not opened (and emptied) then.
			if (isCancelled())
				return null;
			output = new FileOutputStream(fileLocation);

			byte data[] = new byte[1024];

			long total = 0;

			// Cancellation is checked once per 1 KB chunk; a cancel drops the path so the listener
			// gets null.
			while ((count = input.read(data)) != -1) {
				if (isCancelled()) {
					fileLocation = null;
					break;
				}
				total += count;
				// publishing the progress....
				publishProgress("" + (int) ((total * 100) / lenghtOfFile));
				output.write(data, 0, count);

			}

			output.flush();
			output.close();
			input.close();
			
					
		} catch (Exception e) {
			Log.d("Download", "excprefeption: " + e);
			// Any failure, from a bad URL to a write error, marks downloadError, which
			// hasDownloadError exposes, and reports null.
			deleteTrash(fileName);
			downloadError = true;
			fileLocation = null;
		} finally {
			// Closing again here also covers the early return and the exception path.
			IoUtils.tryClose(input);
			IoUtils.tryClose(output);
		}

		return fileLocation;
	}

	public void deleteTrash(String fileN) {
		File f = new File(Environment.getExternalStorageDirectory() + "/"
				+ downDir + fileN);
		f.delete();
		super.onCancelled();
	}

	@Override
	protected void onCancelled(String fileLocation) {
		// A cancelled task still goes through onPostExecute, so the listener is called and the
		// dialog dismissed in both cases.
		onPostExecute(fileLocation);
	}

	protected void onProgressUpdate(String... progress) {
		Log.d("ANDRO_ASYNC", progress[0]);
		// Progress arrives as a decimal string and is parsed back to an int.
		mProgressDialog.setProgress(Integer.parseInt(progress[0]));

	}

	@Override
	protected void onPostExecute(String fileLocation) {
		if (downloadFileAsyncEventLinstener != null) {
			downloadFileAsyncEventLinstener
					.downloadFileCompleted(fileLocation);
		}
		mProgressDialog.dismiss();

	}

	public DownloadFileAsyncEvent getDownloadFileAsyncEventLinstener() {
		return downloadFileAsyncEventLinstener;
	}

	public void setDownloadFileAsyncEventLinstener(
			DownloadFileAsyncEvent downloadFileAsyncEventLinstener) {
		this.downloadFileAsyncEventLinstener = downloadFileAsyncEventLinstener;
	}

	public boolean hasDownloadError() {
		return downloadError;
	}

	/**
	 * The server check runs on a separate thread, and the method waits for it before returning the
	 * flag.
	 */
	public static boolean isOutdated(final Date sdfile, final Context mContext) {
		Thread thread = new Thread() {
            @Override
            public void run() {
		try {

			URL url = new URL(Constants.TILES_DOWNLOAD);
			URLConnection connection = url.openConnection();
			connection.connect();
			
			long serverModifiedDate = connection.getLastModified();
			// A stored value of 0 means no archive date is known, so the server date is used and
			// the flag is not set; e.g. a stored 1000 with server 2000 sets it.
			if(NavigliApplication.getDataMapsZip(mContext)==0)
				sdDate = serverModifiedDate;
			else
				sdDate = NavigliApplication.getDataMapsZip(mContext);
			if (sdDate < serverModifiedDate) {

				// This method only ever sets the flag to true; doInBackground is what clears it.
				setOutdated(true, sdDate);
			}
			

			Log.d("isOutdated", "sd: " + sdDate + " online: "
					+ serverModifiedDate);

			} catch (Exception e) {
				Log.d("isOutdated", " " + e);
			}
		}
		};
		thread.start();
		try {
			// An interrupt ends the wait early, and whatever flag is current is returned.
			thread.join();
		} catch (InterruptedException e) {
		}
		return isOutdated;
	}

	public static void setOutdated(boolean outdated, long newdate) {
		isOutdated = outdated;
		sdDate = newdate;
	}

	/**
	 * Returns the last date stored: the server date after a download, or, after isOutdated, the
	 * stored archive date, or the server date when none is stored.
	 */
	public static long getServerFileDate() {
		return sdDate;
	}

}
