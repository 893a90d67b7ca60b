/*
 * Writes each warning or error twice: to logcat, and as one line appended to push-log.txt at the
 * external storage root. The file is opened and closed for every line, and write is synchronized
 * so lines from different threads never interleave.
 */
package com.solroro.cloud.push;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import android.os.Environment;
import android.util.Log;

/**
 * Logs push errors and warnings, and appends the same lines to push-log.txt on the external storage.
 */
public class LogToSDCard {
	private static final LogToSDCard INSTANCE = new LogToSDCard();

	public static LogToSDCard getInstance() {
		return INSTANCE;
	}

	public void error(String tag, String who, String message) {
		error(tag, who, message, null);
	}

	public void error(String tag, String who, String message, Throwable t) {
		Log.e(tag, who + ": " + message, t);
		write("E", tag, who, message, t);
	}

	public void warn(String tag, String who, String message) {
		Log.w(tag, who + ": " + message);
		write("W", tag, who, message, null);
	}

	private synchronized void write(String level, String tag, String who, String message, Throwable t) {
		try {
			// The true flag opens the file in append mode, so the log keeps growing across runs.
			FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "push-log.txt"), true);
			out.write(new Date() + " " + level + " " + tag + " " + who + ": " + message + (t == null ? "" : " " + t) + "\n");
			out.close();
		} catch (IOException e) {
			// A failed file write is only noted in logcat; the caller never sees the IOException.
			Log.w(tag, "Could not write the push log", e);
		}
	}
}
