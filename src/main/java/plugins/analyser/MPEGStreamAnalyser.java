/*
 * Detects an MPEG program stream by its pack start code at offset 0, then walks its start codes to
 * find an end. scanPackets reads each four-byte code big-endian: pack headers are skipped by their
 * fixed length, and any other 0x000001xx packet is skipped by its 16-bit length field. The walk
 * stops at the end code, at a pack header of an unknown form, or at bytes that are not a start
 * code. The stream is switched back to little-endian on the way out.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.DataStream;
import engine.EndianStream;
import engine.RecoveryEngine;

import java.util.HashMap;

import util.LogPrintStream;

public class MPEGStreamAnalyser extends SignatureStreamAnalyser {

    int packetIndex;
    int headerOffset;
    int trailerOffset;
    int lastPacketType;
    int packetsInRun = 0;
    int runCount = 0;

    public MPEGStreamAnalyser(RecoveryEngine recoveryEngine) {
        super(recoveryEngine);
        firstSignature = hexToBytes("000001BA");
        firstSigOffset = 0;
        setEntries(new String[] { "video/mpeg"}, new String[] {"mpg"}, new String[] {"ico_video.png"});
    }

    public final String getName() {
        return "MPEGStreamAnalyser";
    }

    public final void prepare() {
    }

    public final boolean scanPackets(EndianStream stream, AnalyseResult result) {
        stream.setByteOrder(EndianStream.BIG_ENDIAN);
        do {
            int packetType = stream.readInt();
            if (packetType == 0x000001BA) {
                byte header1 = stream.readByte();
                int skipCount = 0;
                // header1 is a signed byte, so a set top bit makes both shifts negative, and the
                // end case is taken. Byte 0x21 has the prefix 0010 and skips 7 more bytes; byte
                // 0x44 has the prefix 01 and skips 9.
                if ((header1 >> 4) == 0x02) {
                    skipCount = 1;
                } else if ((header1 >> 6) == 0x01) {
                    skipCount = 2;
                }
                if (skipCount > 0) {
                    stream.seek(skipCount == 1 ? 7 : 9, DataStream.SEEK_CURRENT);
                    // Inside a do-while, continue jumps to the always-true test, so the next start
                    // code is read.
                    continue;
                } else {
                    result.end = stream.position() - 2;
                }
                break;
            } else if (packetType == 0x000001B9) { //program end code
                result.end = stream.position() - 1;
                break;
            } else if (packetType >> 8 == 0x000001) {
                packetsInRun = 0;
                do {
                    packetsInRun++;
                    int length = stream.readShort() & 0xFFFF;
                    if (length <= 0 && length < 0xFFFFF) {
                        break;
                    }
                    stream.seek(length, DataStream.SEEK_CURRENT);
                    packetType = stream.readInt();
                } while ((packetType >> 8 == 0x000001) && (packetType != 0x000001BA) && (packetType != 0x000001B9));
                // Steps back over the code that ended the run, so the outer loop reads that code
                // again and handles it.
                stream.seek(-4, DataStream.SEEK_CURRENT);
                if (packetsInRun > 0) {
                    runCount++;
                }
            } else { //no MPEG structure, or at least an unknown or unsupported one
                result.end = stream.position() - 5;
                break;
            }
        } while (true);
        stream.setByteOrder(EndianStream.LITTLE_ENDIAN);
        return true;
    }

    public final boolean analyse(EndianStream stream,
    AnalyseResult result,
    HashMap prop) {
        if (matchesSignatures(stream)) {
            result.start = baseOffset; 
            result.analyser = this;
            result.mimeType = "video/mpeg"; 
            LogPrintStream.log("mimeType: "+result.mimeType);
            stream.seek(baseOffset, DataStream.SEEK_START);
            scanPackets(stream, result);
            return true;
        }
        return false;
    }

    public final boolean analyseRange(EndianStream stream,
    AnalyseResult result) {
        return true;
    }
}
