/*
 * Recognises a stream that starts with the bytes "FOVb" and estimates where it ends. analyse uses
 * the base class's matchesSignatures, which records the start in baseOffset. It then searches
 * forward with findSignature for "PROP" within maxStreamSize bytes and sets the end just past that
 * tag.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.DataStream;
import engine.EndianStream;
import engine.RecoveryEngine;

import java.util.HashMap;

import util.LogPrintStream;

public class X3FStreamAnalyser extends SignatureStreamAnalyser {
	
	public X3FStreamAnalyser(RecoveryEngine engine) {
		super(engine);
		
		firstSigOffset   = 0;
		firstSignature   = new byte[] { (byte)'F', (byte)'O', (byte)'V', (byte)'b' };

		String[] mimeTypes = { "image/x-x3f" };
		String[] extensions = { "x3f" };
		String[] icons = { "ico_sigma.png" };
		
		setEntries(mimeTypes, extensions, icons );
	}
	

	public final String getName() {
		return "X3FStreamAnalyser";
	}

	
	public final void prepare() {
	}


	public final boolean analyse(EndianStream stream, AnalyseResult result, HashMap properties) {
		if(matchesSignatures(stream)) {
			result.start = baseOffset;
			result.mimeType = "image/x-x3f";
			
			// find the "PROP" tag to estimate the end of the file
			stream.seek(baseOffset, DataStream.SEEK_START);
			byte searchFor[] = new byte[] { (byte)'P', (byte)'R', (byte)'O', (byte)'P' };
			long ofs = findSignature(stream, baseOffset, searchFor, maxStreamSize);
			// findSignature returns PROP's absolute start, and the end lies 7 bytes on: PROP at
			// 5000 gives an end of 5007. The -1 not-found result leaves the end unset.
			if(ofs > 0)
				result.end = ofs + searchFor.length + 3;
			
			LogPrintStream.log("mimeType: "+ result.mimeType);
			
			result.analyser = this;
			return true;
		}

		return false;
	}
}
