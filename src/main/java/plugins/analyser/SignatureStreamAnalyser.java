package plugins.analyser;

import engine.DataStream;
import engine.EndianStream;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Base for analysers that check up to three byte signatures at fixed offsets from the stream
 * position.
 */
abstract class SignatureStreamAnalyser extends StreamAnalyser {
	
	public SignatureStreamAnalyser(RecoveryEngine engine) {
		super(engine);
	}


	/**
	 * Case-insensitive. An odd length gives an empty array, and non-hex characters count as 0. For
	 * example, "4d2A" gives {0x4D, 0x2A}.
	 */
	protected static byte[] hexToBytes(String hex) {
		if((hex.length() % 2) > 0)
			return new byte[0];
		
		byte buf[] = new byte[hex.length() / 2];
		Arrays.fill(buf, (byte)0);

		byte digits[] = new byte[0];
		try {
			digits = hex.toUpperCase().getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		for(int i = 0; i < digits.length; ++i) {
			byte n = 0;
			if(digits[i] >= '0' && digits[i] <= '9')
				n = (byte)(digits[i] - '0');
			if(digits[i] >= 'A' && digits[i] <= 'F')
				n = (byte)(digits[i] - 'A' + 10);
			if((i & 1) == 0)
				n <<= 4;
			buf[i/2] += n;
			buf[i/2] &= 255;
		}
		
		return buf;
	}

	public long baseOffset;

	/**
	 * An offset of -1 or an empty signature disables that check.
	 */
	public int firstSigOffset = -1;
	public int secondSigOffset = -1;
	public int thirdSigOffset = -1;

	public byte firstSignature[] = new byte[0];
	public byte secondSignature[] = new byte[0];
	public byte thirdSignature[] = new byte[0];
	

	/**
	 * Returns the start index of pattern in data, or -1. After a partial match fails, the search
	 * starts again one byte after the start of that match.
	 */
	private static int indexOf(byte[] data, byte[] pattern) {
		if (pattern.length > data.length) {
		    return -1;
		}

		int j = 0;

		for (int i = 0; i < data.length; i++) {
			if (data[i] == pattern[j]) {
				j++;
				if (j == pattern.length) {
					return i-pattern.length+1;
				}
			}
			else {
				if(j>0) {
					i-=j;   // start again at the byte after the failed start
					j=0;
				}
				
			}
		}

		return -1;
	}

	
	/**
	 * Searches from the current stream position in 1024-byte chunks, no further than
	 * maxBytesToSearch past offset. It returns the absolute offset where the signature starts, or
	 * -1 when the limit or the end of the stream is reached.
	 */
	protected final long findSignature(EndianStream stream, long offset, byte[] signature, long maxBytesToSearch) {
		if(signature.length > 1024)
			return -1;
		
		byte buf[] = new byte[1024];
		long readBytes;
		
		do {
			if(stream.position() - offset >= maxBytesToSearch)
				return -1;  // not found
			
			readBytes = maxBytesToSearch - (stream.position() - offset);
			if(readBytes > buf.length)
				readBytes = buf.length;
			
			if(stream.readBytes(readBytes, buf, 0) != readBytes || readBytes < signature.length)
				return -1;  // end of stream, or too few new bytes to hold the signature
	
			// step back so a signature crossing the buffer boundary is found
			stream.seek(-(signature.length - 1), DataStream.SEEK_CURRENT);
			
			int index = indexOf(buf, signature);
			if(index >= 0) {  // found it
				return stream.position() + index + signature.length - 1 - readBytes;
			}		
		} while(true);
	}

	protected final boolean matchesSignatures(EndianStream stream) {
		boolean configured = false;
		baseOffset = stream.position();

		byte input[];
		
		// first signature
		if(firstSignature.length > 0 && firstSigOffset != -1) {
			configured = true;
			input = new byte[firstSignature.length];
			stream.seek(baseOffset + firstSigOffset, DataStream.SEEK_START);
			if(stream.readBytes(firstSignature.length, input, 0) != firstSignature.length)
				return false;  // end of stream
			if(!Arrays.equals(input, firstSignature))
				return false;
		}
		
		// second signature
		if(secondSignature.length > 0 && secondSigOffset != -1) {
			configured = true;
			input = new byte[secondSignature.length];
			stream.seek(baseOffset + secondSigOffset, DataStream.SEEK_START);
			if(stream.readBytes(secondSignature.length, input, 0) != secondSignature.length)
				return false;  // end of stream
			if(!Arrays.equals(input, secondSignature))
				return false;
		}
		
		// third signature
		if(thirdSignature.length > 0 && thirdSigOffset != -1) {
			configured = true;
			input = new byte[thirdSignature.length];
			stream.seek(baseOffset + thirdSigOffset, DataStream.SEEK_START);
			if(stream.readBytes(thirdSignature.length, input, 0) != thirdSignature.length)
				return false;  // end of stream
			if(!Arrays.equals(input, thirdSignature))
				return false;
		}
		
		// True only if at least one signature is configured and all of them matched.
		if(configured)
			return true;

		return false;
	}
}
