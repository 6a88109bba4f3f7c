package util;

/**
 * Provides a method to output data in hex format in the System console.
 */
public final class HexDump {

	// display this many bytes per one line
	private static final int BYTES_PER_LINE = 16;

	// ASCII vs hex difference
	private static final int GAP_WIDTH = BYTES_PER_LINE / 4;

	// nominal buffer size
	private static final int BUFFER_SIZE = 1024;

	// how many lines to hold in the buffer
	private static final int FLUSH_LINES = 100;

	private static int offset = 0;
	private static StringBuffer buffer = new StringBuffer();
	private static int lineCount = 0;

	/** Converts a digit to a hex char. */
	private static char toHexDigit(int n) {
		if (n >= 0 && n <= 9) {
			return (char) ('0' + n);
		} else {
			return (char) ('a' + n - 10);
		}
	}

	/**
	 * Converts a section of an array of byte to hex, and appends the hex
	 * representation to the buffer, printing it to the system console when
	 * enough lines are collected.
	 * 
	 * @param buf
	 *            contains the data
	 * @param off
	 *            starting offset
	 * @param len
	 *            number of bytes on this line
	 */
	private static void appendLine(byte[] buf, int off, int len) {

		// display position in the buffer
		for (int k = 0; k < 8; k++) {
			// Takes hex digit k of the line's offset, most significant first. A negative remainder from a
			// negative offset is shifted into 0..15.
			int n = (off >> 4 * (7 - k)) % 16;
			buffer.append(toHexDigit(n >= 0 ? n : 16 + n));
		}
		buffer.append("  ");

		// dump hex to line
		int i = 0;
		for (i = 0; i < len; i++) {
			byte b = buf[i + off];
			// Maps the signed byte to 0..255, so -1 becomes 255 and prints "ff".
			int n = b >= 0 ? b : 256 + b;
			buffer.append(toHexDigit(n / 16));
			buffer.append(toHexDigit(n % 16));
			buffer.append(' ');
		}

		// pad out the remainder with blanks
		for (i = 0; i < GAP_WIDTH + 3 * (BYTES_PER_LINE - len); i++) {
			buffer.append(' ');
		}

		// also print the data in ASCII, if printable
		for (i = 0; i < len; i++) {
			char ch;
			if ((ch = (char) (buf[i + off])) >= 32 && ch < 127) {
				buffer.append(ch);
			} else {
				buffer.append('.');
			}
		}
		buffer.append('\n');

		lineCount++;
		// Prints every FLUSH_LINES lines so the buffer stays bounded for large dumps.
		if (lineCount >= FLUSH_LINES) {
			System.out.print(buffer);
			// not thread-safe
			buffer.setLength(0);
			lineCount = 0;
		}

	}

	/**
	 * buffer in memory, write out large chunks at a time for speed
	 */
	public static void dump(byte[] buf, int len) {
		int length = len;
		int off = 0;
		// Drops text left over from an earlier call; whatever remains after the loop is printed by
		// the final println.
		buffer.setLength(0);
		while (length > 0) {
			// Every line holds 16 bytes except possibly the last, so len 40 gives lines of 16, 16
			// and 8.
			int dataThisLine = Math.min(BYTES_PER_LINE, length);
			appendLine(buf, off, dataThisLine);
			off += dataThisLine;
			length -= dataThisLine;
		}
		System.out.println(buffer);
	}

}
