package util;

/**
 * Provides utility methods that are general, file-format independent.
 */
public final class ByteUtils {

	/**
	 * Global byte order switch shared by every caller; true means the first byte is the least
	 * significant.
	 */
	public static boolean littleEndian = true;

	/**
	 * Returns a zero-padded integer read from a given offset of a file. Only 4
	 * bytes (00-3) are read.
	 * 
	 * @param src
	 *            the data buffer to read from
	 * @param idx
	 *            offset of the file to start reading. 0-th is first index
	 */
	public static int readInt(byte[] src, int idx) {
		short zero = (short) (src[idx] & 0xFF), one = (short) (src[idx + 1] & 0xFF), two = (short) (src[idx + 2] & 0xFF), three = (short) (src[idx + 3] & 0xFF);
		int ret = 0;
		if (littleEndian) {
			// Bytes 01 02 03 04 read as 0x04030201 in little-endian order and 0x01020304 in
			// big-endian order.
			ret = (zero) | (one << 8) | (two << 16) | (three << 24);
		} else {
			ret = (zero << 24) | (one << 16) | (two << 8) | (three);
		}
		return ret;
	}

	/** Reads a short. */
	private static short readShort(byte[] src, int idx) {
		short zero = (short) (src[idx] & 0xFF), one = (short) (src[idx + 1] & 0xFF);
		short ret = 0;
		if (littleEndian) {
			ret = (short) (zero | (one << 8));
		} else {
			ret = (short) (one | (zero << 8));
		}
		return ret;
	}
}
