package util;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Reads a whole URL into one array sized by the reported content length, and can show progress on
 * an optional JProgressBar.
 */
public final class ProgressDownloader {

	public volatile boolean cancelled = false;

	/** Cancels the current download. The call is asynchronous!
	 */
	public final void cancel() {
		cancelled = true;
	}

	public final byte[] download(URL url, final JProgressBar bar) {
		if (url == null) {
			return null;
		}
		byte[] result = null;
		DataInputStream in = null;
		cancelled = false;

		int chunkSize = 1024;
		int pos = 0, nRead = 0;
		int len = -1;
		try {
			URLConnection conn = url.openConnection();
			len = conn.getContentLength();
			in = new DataInputStream(url.openStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (bar != null) {
			bar.setMaximum(len);
			bar.setMinimum(0);
		}

		try {
			// should we use a growable buffer instead of knowing the length
			// beforehand? An unknown length (-1) fails here, and the download with it.
			result = new byte[len];
			// a file shorter than one block is read in one request of its own size
			if (len < chunkSize) chunkSize = len;

			while (true) {
				// The flag is checked once per block, so a cancel takes effect only after the
				// current read returns; the caller then gets null.
				if (cancelled) {
					in.close();
					return null;
				}
				// A count of 0 only occurs once chunkSize has shrunk to 0, that is when the array is
				// full.
				if ((nRead = in.read(result, pos, chunkSize)) != -1 && nRead != 0) {
					pos += nRead;
				} else {
					break;
				}
				// Shrinks the request so a read never writes past the end of result; once pos
				// equals len, chunkSize becomes 0.
				if (len - pos < chunkSize) {
					// adjust buffer size to match the rest of the data
					chunkSize = len - pos;
				}

				updateProgress(bar, pos, len);
			}
			try {
				in.close();
			} catch (IOException e) {
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				in.close();
			} catch (Exception e2) {
			}
			return null;
		}
	}

	private void updateProgress(final JProgressBar bar, final int done, final int total) {
		// Swing components are updated on the event dispatch thread. For example, 5120 of 10240
		// bytes shows "5 KB of 10 KB".
		SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
				if (bar != null) {
					bar.setValue(done);
					bar.setString("" + done / 1024 + " " + "KB of" + " " + total / 1024 + " " + "KB");
					bar.validate();
					bar.repaint();
				}
			}
		});
	}
}
