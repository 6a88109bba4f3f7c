/*
 * Recognises a stream by a fixed 16-byte signature at offset 0, matched through the inherited
 * matchesSignatures, and claims it from baseOffset. Only the start is recorded; no end is
 * computed, and analyseRange accepts any range without checking it.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.EndianStream;
import engine.RecoveryEngine;

import java.util.HashMap;

import util.LogPrintStream;

public class ASFStreamAnalyser extends SignatureStreamAnalyser {

	public ASFStreamAnalyser(RecoveryEngine recoveryEngine) {
		super(recoveryEngine);
		firstSigOffset=0;
		firstSignature = new byte[] {0x30,0x26,(byte)0xB2,0x75,(byte)0x8E,0x66,(byte)0xCF,0x11,(byte)0xA6,(byte)0xD9,0x00,(byte)0xAA,0x00,0x62,(byte)0xCE,0x6C};
		setEntries(new String[] { "video/x-ms-asf", "audio/x-ms-asf"}, new String[] {"asf", "asf"}, new String[] {"ico_video.png", "ico_audio.png"});
   
	}

	public final String getName() {
		return "ASFStreamAnalyser";
	}

	public final void prepare() {
	}

	/**
	 * Two entries are registered, one video and one audio, but a match is always reported with the
	 * video type.
	 */
	public final boolean analyse(EndianStream stream, AnalyseResult result, HashMap prop) {
        if (matchesSignatures(stream)) {
        	result.start = baseOffset;
    		result.mimeType = "video/x-ms-asf";
    		LogPrintStream.log("mimeType: "+result.mimeType);
    		result.analyser = this;
    		return true;
        }
		return false;
	}

	public final boolean analyseRange(EndianStream stream, AnalyseResult range) {
		return true;
	}
}
