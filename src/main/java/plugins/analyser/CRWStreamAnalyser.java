/*
 * Finds these raw files in two stages. analyse checks the header at the current position: a
 * two-byte order mark, four skipped bytes, then the text HEAPCCDR, and records the start.
 * analyseRange then reopens the file at that start, reads the int after the mark as an offset, and
 * scans forward up to result.end for an int that points back to a directory ending exactly where
 * that int sits.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.DataStream;
import engine.EndianStream;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import java.util.HashMap;

import util.ByteUtils;
import util.LogPrintStream;

/**
 * RAW format from Canon
 */
public class CRWStreamAnalyser extends StreamAnalyser {
	private final static String TAG = "CRWStreamAnalyser";
	public CRWStreamAnalyser(RecoveryEngine recoveryEngine) {
		super(recoveryEngine);
      	setEntries(new String[] { "image/x-crw"}, new String[] {"crw"}, new String[1]);
	}

    public final String getName() {
		return "CRWStreamAnalyser";
	}

	public final  void prepare() {
	}

	public final  boolean analyse(EndianStream stream,
									AnalyseResult result,
									HashMap prop) {
		long pos = stream.position();
		short byteOrder = (short) (stream.readShort() & 0xFFFF);
		if (((byteOrder & 0xFFFF) == 0x4D4D) // Big Endian
			|| ((byteOrder & 0xFFFF) == 0x4949)) { // Little Endian
			stream.readInt();
			byte[] buffer = new byte[8];
			if (stream.readBytes(8, buffer, 0) != 8) return false;
			if (!(new String(buffer, 0, 8).equals("HEAPCCDR"))) return false;
				
			result.mimeType = "image/x-crw";
			result.start = pos;
			result.analyser = this;
			return true;
		}
		return false;
	}

	public final  boolean analyseRange(EndianStream stream,
										AnalyseResult result) {
	        if (!stream.seek(result.start, DataStream.SEEK_START)) return false;
			short byteOrder = (short) (stream.readShort() & 0xFFFF);
			if (((byteOrder & 0xFFFF) == 0x4D4D)) { // Big Endian
				LogPrintStream.logTagged(TAG, "CIFF Big Endian");
				stream.setByteOrder(EndianStream.BIG_ENDIAN);
			} else if (((byteOrder & 0xFFFF) == 0x4949)) {
				LogPrintStream.logTagged(TAG, "CIFF Little Endian");
				stream.setByteOrder(EndianStream.LITTLE_ENDIAN);
			} else {
				return false;
			}
			int dirOffset = stream.readInt();
			LogPrintStream.logTagged(TAG, "CIFF start ok - now trying to find end");
			byte[] buffer = new byte[32768];
			long filePos = dirOffset;
	        int pointer;
	        // ByteUtils.littleEndian is static state shared with every other user of ByteUtils, so
	        // it is set to this file's order before any buffer int is decoded.
	        ByteUtils.littleEndian = (byteOrder & 0xFFFF) == 0x4949;
			// Each pass reads up to 32768 bytes at filePos. The inner loop moves filePos one byte
			// per candidate int, len - 4 times, and the step of -4 then starts the next window 8
			// bytes before the end of the last one, so ints that straddle a window edge are still
			// tested. A full window advances filePos by 32760.
			for (;filePos + result.start <= result.end;filePos -= 4) {
				if (!stream.seek(filePos + result.start, DataStream.SEEK_START)) return false;
				int len = (int) stream.readBytes(buffer.length, buffer, 0);
				if (len < 4) return false;
				for (int i = 0;i < len - 4;i++) {
					pointer = ByteUtils.readInt(buffer, i) + dirOffset;
					// Only pointers that land less than one buffer length before the candidate int
					// are probed.
					if (pointer > filePos - buffer.length && pointer < filePos - 4) {
						// mark and reset restore the stream position after a failed probe; a match
						// returns without resetting.
						stream.mark();
						if (stream.seek(pointer + result.start, DataStream.SEEK_START)) {
							// Matches when a 2-byte count at pointer, times 10-byte entries, ends
							// exactly at filePos. For example, pointer = 1000 with count 5 requires
							// filePos = 1052. Only the low byte of the count is used.
							if (pointer + 2 + (stream.readShort() & 0xFF) * 10 == filePos) {
								LogPrintStream.logTagged(TAG, "CIFF struc found");
								result.end = filePos + 4 + result.start - 1;
								return true;
							}
						}
						stream.reset();
					}
					filePos++;
				}
				// a short read reached the end of the stream, and nothing is left to scan
				if (len < buffer.length) break;
			}
		return false;
	}
}
