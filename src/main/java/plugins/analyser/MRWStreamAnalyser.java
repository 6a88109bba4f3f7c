/*
 * Matches a four-byte signature at offset 0, then estimates the file end from image dimensions
 * read at fixed offsets from the match.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.DataStream;
import engine.EndianStream;
import engine.RecoveryEngine;

import java.util.HashMap;

import util.LogPrintStream;

public class MRWStreamAnalyser extends SignatureStreamAnalyser {

    public MRWStreamAnalyser(RecoveryEngine recoveryEngine) {
        super(recoveryEngine);
        firstSignature = hexToBytes("004D524D");
        firstSigOffset = 0;
        setEntries(new String[] { "image/mrw"}, new String[] {"mrw"}, new String[] {"ico_minolta.png"});
    }

    public final String getName() {
        return "MRWStreamAnalyser";
    }

    public final void prepare() {
    }

    public final boolean analyse(EndianStream stream,
    AnalyseResult result,
    HashMap prop) {
        if (matchesSignatures(stream)) {
            long shift = EndianStream.unsupported();

            // big endian, the order of MRW files
            stream.setByteOrder(EndianStream.BIG_ENDIAN);
            // Rows and columns are 16-bit values at offsets 24 and 26. The order is switched back
            // before the single bpp byte is read.
            stream.seek(baseOffset + 24, DataStream.SEEK_START);
            int rows = stream.readShort() & 0xFFFF;
            stream.seek(baseOffset + 26, DataStream.SEEK_START);
            int cols = stream.readShort() & 0xFFFF;
            stream.setByteOrder(EndianStream.LITTLE_ENDIAN);
            stream.seek(baseOffset + 32, DataStream.SEEK_START);
            byte bpp = stream.readByte();

            result.analyser = this;
            result.start = baseOffset;
            result.mimeType = "image/mrw"; 
            LogPrintStream.log("mimeType: "+result.mimeType);
            // The end is set only when all three values are positive, and bpp is signed, so a byte
            // above 127 also leaves it unset. Example: 2 rows, 3 columns and 12 bits give (72 + 7)
            // / 8 = 9 bytes, so end = baseOffset + 9 + shift + 7.
            if ((rows > 0) && (cols > 0) && (bpp > 0)) result.end = baseOffset + ((rows * cols * bpp + 7) / 8) + shift + 8 - 1;
            return true;
        }
        return false;
    }

}
