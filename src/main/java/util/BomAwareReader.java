package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/** This attempts to sniff the Unicode Byte Order Marks to figure out what 
 *  kind of unicode text the file is written in.
 */
public final class BomAwareReader extends Reader {

	// tag for log output
	private static final String LOG_TAG = "SOURCE";
	/**
	 * A pushback capacity of MAX_BOM_LENGTH lets up to 4 sniffed bytes be returned to the stream.
	 */
	PushbackInputStream in;
	InputStreamReader delegate = null;
	String defaultEncoding;
	// we need at most 4 bytes for the BOM
	private static final int MAX_BOM_LENGTH = 4;

	/** Creates a reader. */
	public BomAwareReader(InputStream underlying, String enc) {
		in = new PushbackInputStream(underlying, MAX_BOM_LENGTH);
		defaultEncoding = enc;
	}

	/** Returns the default encoding. */
	private final String getDefaultEncoding() {
		return defaultEncoding;
	}

	/** Returns the encoding. */
	private String getEncoding() {
		if (delegate == null) {
			return null;
		} else {
			return delegate.getEncoding();
		}
	}

	/** Detects the encoding. */
	private final void detectEncoding() throws IOException {
		// Runs lazily on the first read, ready or close; later calls reuse the chosen reader.
		if (delegate != null) {
			return;
		}
		String encoding;

		byte[] bom = new byte[MAX_BOM_LENGTH];
		int unread;
		int n;
		// One read may return fewer than 4 bytes, or -1 at end of stream. Slots that were not
		// filled stay zero.
		unread = n = in.read(bom, 0, bom.length);

		if (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
			encoding = "UTF-8";
			unread -= 3;
		} else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
			encoding = "UTF-16BE";
			unread -= 2;
		} else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == (byte) 0x00
				&& bom[3] == (byte) 0x00) {
			// checked before UTF-16LE, which shares the first two bytes
			encoding = "UTF-32LE";
			unread -= 4;
		} else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
			encoding = "UTF-16LE";
			unread -= 2;
		} else if (bom[0] == (byte) 0x00 && bom[1] == (byte) 0x00 && bom[2] == (byte) 0xFE
				&& bom[3] == (byte) 0xFF) {
			encoding = "UTF-32BE";
			unread -= 4;
		} else {
			// no BOM: fall back to the default encoding
			encoding = getDefaultEncoding();
		}
		LogPrintStream.logTagged(LOG_TAG,new StringBuffer("encoding=").append(encoding).toString());

		// Pushes back the bytes after the BOM. For a UTF-8 BOM with n = 4, unread is 1 and only
		// bom[3] goes back.
		if (unread > 0) {
			in.unread(bom, (n - unread), unread);
		} else if (unread < -1) {
			in.unread(bom, 0, 0);
		}

		// A null default encoding uses the platform default charset.
		if (encoding == null) {
			delegate = new InputStreamReader(in);
		} else {
			delegate = new InputStreamReader(in, encoding);
		}
	}

	public final void close() throws IOException {
		detectEncoding();
		delegate.close();
	}

	public final int read(char[] cbuf, int off, int len) throws IOException {
		detectEncoding();
		return delegate.read(cbuf, off, len);
	}

	public final boolean ready() throws IOException {
		detectEncoding();
		return delegate.ready();
	}
}
