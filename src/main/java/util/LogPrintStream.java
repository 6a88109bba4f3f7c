package util;

import gui.AppSettings;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Installed as System.out and System.err, so everything printed is copied to the log file and/or
 * the console, as the Logger settings choose.
 */
public final class LogPrintStream extends PrintStream {

	// internal use only
	static OutputStream fileStream = null;
	static PrintStream originalOut = null;
	static PrintStream originalErr = null;

	private static Date now;
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("[HH:mm:ss] ");
	private static boolean logToConsole = true;
	private static boolean logToFile = true;

	/** a convenience method to print a message with a timestamp */
	public static void log(String s) {
		logTagged(null, s);
	}

	/** a convenience method to print a message with a timestamp */
	public static void logTagged(String tag, String s) {
		emit(tag, s, false);
	}

	/** a convenience method to print an error message with a timestamp */
	public static void logError(String s) {
		logErrorTagged(null, s);
	}

	/** a convenience method to print an error message with a timestamp */
	public static void logErrorTagged(String tag, String s) {
		emit(tag, s, true);
	}

	/**
	 * Lines go through System.out/err, so after setupLogFile they also reach the file. The format
	 * is "[HH:mm:ss] [tag] text", or "[HH:mm:ss] text" without a tag.
	 */
	private static void emit(String tag, String s, boolean isError) {

		if (!logToConsole && !logToFile) {
			return;
		}

		now = new Date();
		String timeStamp = timeFormat.format(now);
		if (tag != null) {
			timeStamp = new StringBuffer(String.valueOf(timeStamp)).append("[").append(tag).append("] ").toString();
		}

		String line = new StringBuffer(String.valueOf(timeStamp)).append(s).toString();
		if (isError) {
			System.err.println(line);
		} else {
			System.out.println(line);
		}
	}

	private LogPrintStream(PrintStream strm) {
		// send output to that stream:
		super(strm);
	}

	/**
	 * On any failure while reading the settings or opening the file, this falls back to
	 * console-only. The original streams are saved before redirection so restore() can put them
	 * back.
	 */
	public static void setupLogFile(String file) throws IOException {
		try {
			logToFile = AppSettings.settings.getBoolean("Logger", "LogToFile");
			logToConsole = AppSettings.settings.getBoolean("Logger", "LogToConsole");
			if (logToFile) {
				fileStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// output as much as we can...
			logToFile = false;
			logToConsole = true;
		}
		originalOut = System.out;
		originalErr = System.err;
		// Wraps the current streams, so console output still reaches the real console through
		// super.write.
		System.setOut(new LogPrintStream(System.out));
		System.setErr(new LogPrintStream(System.err));
	}

	public static void restore() {
		if (originalOut != null) {
			System.setOut(originalOut);
		}
		if (originalErr != null) {
			System.setErr(originalErr);
		}
		// ensure output stream is closed so that file is flushed
		try {
			if (fileStream != null) {
				// Closing the PrintStream flushes the buffered file data.
				fileStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// overridden methods:

	public final void write(int b) {
		// File first, then console. A file failure marks this stream as in error, but console
		// output continues.
		if (logToFile) {
			try {
				fileStream.write(b);
			} catch (Exception e) {
				e.printStackTrace();
				setError();
			}
		}
		if (logToConsole) {
			super.write(b);
		}
	}

	public final void write(byte[] buf, int off, int len) {
		if (logToFile) {
			try {
				fileStream.write(buf, off, len);
			} catch (Exception e) {
				e.printStackTrace();
				setError();
			}
		}
		if (logToConsole) {
			super.write(buf, off, len);
		}
	}
}
