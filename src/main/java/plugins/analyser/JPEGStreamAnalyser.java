/*
 * Recognises a JPEG at the current stream position by its first three bytes, FF D8 FF, and reports
 * a start only; no end is set here.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.EndianStream;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import java.util.HashMap;

import util.LogPrintStream;

/**
 * jpeg
 */
public class JPEGStreamAnalyser extends StreamAnalyser {
	private final static String TAG = "JPEGStreamAnalyser";
	public JPEGStreamAnalyser(RecoveryEngine recoveryEngine) {
		super(recoveryEngine);
      	setEntries(new String[] { "image/jpeg"}, new String[] {"jpg"}, new String[] {"photoicon.gif"});
	}

    public final String getName() {
		return "JPEGStreamAnalyser";
	}

	public final  void prepare() {
	}

	public final  boolean analyse(EndianStream stream,
									AnalyseResult result,
									HashMap prop) {
		byte[] buffer = new byte[3];
		// The position is taken before the read, so the start includes the marker bytes; on a
		// mismatch the stream stays past the bytes read.
		long pos = stream.position();
		if (stream.readBytes(3, buffer, 0) != 3) return false;
		if (((buffer[0] & 0xff) == 0xff)
			&& ((buffer[1] & 0xff) == 0xd8)
			&& ((buffer[2] & 0xff) == 0xff)) {
			LogPrintStream.logTagged(TAG, "jpeg found");
			result.mimeType = "image/jpeg";
			result.start = pos;
			result.analyser = this;
			return true;
		}
		return false;
	}
}
