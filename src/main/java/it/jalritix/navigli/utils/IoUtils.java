package it.jalritix.navigli.utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. The app's public folders live under
 * <external storage>/<default directory name>/<sub-folder>, private files in the app's own
 * files folder.
 */
public class IoUtils {

	private static final int BUFFER_SIZE = 8192;

	private static String defaultExternalStorageDirectoryName;

	public static void setDefaultExternalStorageDirectoryName(String name) {
		defaultExternalStorageDirectoryName = name;
	}

	public static boolean isExternalStorageMissing() {
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns the path, without a trailing separator, of subDir inside the app's folder on external
	 * storage, e.g. "/sdcard/Navigli/images". The folder is created when missing, since callers
	 * write files straight into it.
	 */
	public static String getExternalStoragePublic(String subDir) {
		File dir = new File(new File(Environment.getExternalStorageDirectory(), defaultExternalStorageDirectoryName), subDir);
		return getDir(dir.getAbsolutePath()).getAbsolutePath();
	}

	/**
	 * Returns the folder at path, creating it and its parents when missing.
	 */
	public static File getDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static boolean fileExists(String dir, String fileName) {
		return new File(dir, fileName).exists();
	}

	public static File getFile(String dir, String fileName) {
		return new File(dir, fileName);
	}

	/**
	 * Returns the path of fileName in subDir directly under the external storage root, where
	 * osmdroid keeps its "osmdroid" folder, e.g. "/sdcard/osmdroid/maps.zip".
	 */
	public static String getAbsolutePath(String subDir, String fileName) {
		return new File(new File(Environment.getExternalStorageDirectory(), subDir), fileName).getAbsolutePath();
	}

	/**
	 * Copies source over destination. A failure is only printed.
	 */
	public static void copy(File source, File destination) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(destination);
			copyStream(in, out, BUFFER_SIZE);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			tryClose(in);
			tryClose(out);
		}
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}

	public static boolean deleteFileAtPath(String path) {
		return deleteFile(new File(path));
	}

	/**
	 * Copies in to out until the end of in. Neither stream is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		out.flush();
	}

	/**
	 * Closes the stream, if any, ignoring errors.
	 */
	public static void tryClose(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Writes content, as UTF-8, to the app's private file fileName, replacing it.
	 */
	public static void saveStringToPrivateFile(Context context, String content, String fileName) {
		OutputStream out = null;
		try {
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			tryClose(out);
		}
	}

	/**
	 * Returns the content of the app's private file fileName, or null when it cannot be read.
	 */
	public static String loadStringFromPrivateFile(Context context, String fileName) {
		InputStream in = null;
		try {
			in = context.openFileInput(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out, BUFFER_SIZE);
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			tryClose(in);
		}
	}
}
