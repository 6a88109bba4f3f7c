/*
 * Detects MPEG audio by following a chain of frame headers. analyse reads four bytes,
 * isValidHeader decodes them into the instance fields and computes frameLength, and analyse seeks
 * that far past the previous header to read the next one, until a header fails or the stream ends.
 * At least 100 linked frames are needed. putProperties and logFrameInfo read the same fields, so
 * they show whichever header isValidHeader decoded last.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.DataStream;
import engine.EndianStream;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import java.util.HashMap;

import util.LogPrintStream;

public class MP3StreamAnalyser extends StreamAnalyser {
    private final static String TAG = "MP3StreamAnalyser";

    /**
     * Indexed by the two version bits; index 1 is the reserved value that isValidHeader rejects.
     */
    private final String[] VERSION_NAMES = {"2.5", "res", "2", "1"};
    /**
     * Indexed by the two layer bits, so 1 is Layer III and 3 is Layer I.
     */
    private final String[] LAYER_NAMES = {"res", "III", "II", "I"};
    private final String[] CHANNEL_MODES = {"stereo", "joint stereo", "dual", "single"};
    
    //bit rates in kbps, index 0 (free bitrate) and 15 (bad) are unused
    private final short[][] BITRATE_TABLE = {{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
                                             {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
                                             {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0},
                                             {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
                                             {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0},
                                             {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0}}; 
    
    /**
     * Rows follow the version bits (0 = 2.5, 2 = 2, 3 = 1). The zero row for the reserved version
     * 1 is never reached and sample index 3 is rejected, so the rate used as a divisor is never
     * zero.
     */
    private final int[][] SAMPLE_RATE_TABLE = {{11025, 12000, 8000, 0},
                                               {0, 0, 0, 0},
                                               {22050, 24000, 16000, 0},
                                               {44100, 48000, 32000, 0}};
    
    private byte version;
    private byte layer;
    private boolean crcProtected;
    private byte bitRateIndex;
    private short sampleRateIndex;   
    private byte padding;
    private byte emphasis;
    private byte channelMode;

    private int sampleRate;
    private short bitRate;
    private int frameLength;
    private int validFrames;

    public MP3StreamAnalyser(RecoveryEngine recoveryEngine) {
        super(recoveryEngine);
        setEntries(new String[] { "audio/mp3"}, new String[] {"mp3"}, new String[] {"ico_audio.png"});
    }

    public final String getName() {
        return "MP3StreamAnalyser";
    }

    public final void prepare() {
    }

    final boolean isValidHeader(byte[] buffer, int offset) {
        // Byte 0 set to all ones plus the top three bits of byte 1 form the 11-bit frame sync.
        if (((buffer[0+offset] & 0xFF) != 0xFF) || ((buffer[1+offset] & 0xE0) != 0xE0)) return false;
        
        //version 01 is reserved, table access (bitrate) is considered valid for others (layer too)
        version = (byte) ((buffer[1+offset] >> 3) & 0x03);
        if (version==0x01) return false; 
        
        //bits 1-2 of byte 2: layer (00 is reserved for layer)
        layer = (byte) ((buffer[1+offset] >> 1) & 0x03);
        if (layer == 0) return false;
        
        //lowest bit of byte 2: protection bit, 0 means a 16-bit CRC follows the header
        crcProtected = ((buffer[1+offset] & 1) == 0);

        //upper 4 bits of byte 3: bitrate index
        bitRateIndex = (byte) ((buffer[2+offset] >> 4) & 0x0F);
        // 15 means bad, 0 means free format
        if (bitRateIndex==0x0F || bitRateIndex==0) return false;
    
        //bits 2-3 of byte 3: sampling rate index
        sampleRateIndex = (short) ((buffer[2+offset] >> 2) & 0x03);
        //only idx 3 is invalid
        if (sampleRateIndex == 3) return false;
        
        emphasis = (byte) (buffer[3+offset] & 0x03);
        if (emphasis == 2) return false; //Reserved
        
        int tableOffset = 0;
        if (version==3) tableOffset = 3; //BITRATE_TABLE[0..2] = V2 AND V2.5, [3..5] = V1
        // Example: version 3 (MPEG 1) with layer 1 (Layer III) gives row 3 + 1 - 1 = 3, where
        // index 9 is 128 kbps; version 2 with layer 3 (Layer I) gives row 2.
        bitRate = BITRATE_TABLE[tableOffset + layer - 1][bitRateIndex];
        sampleRate = SAMPLE_RATE_TABLE[version][sampleRateIndex];        
        //padding bit of byte 3
        padding = (byte) ((buffer[2+offset] >> 1) & 1);

        channelMode = (byte) ((buffer[3+offset] >> 6) & 3);        
        
        // Layer III frames of MPEG 2 and 2.5 hold half the samples, so their factor is 72
        frameLength = layer == 3 ? ((12 * bitRate * 1000/sampleRate + padding) * 4) : ((layer == 1 && version != 3 ? 72 : 144) * bitRate * 1000/sampleRate + padding);
        if (frameLength < 0x20) return false;
        
        return true;
    }

    public final boolean analyse(EndianStream stream, AnalyseResult result, HashMap properties) {
        byte[] buffer = new byte[4];
        long start = stream.position();
        if (stream.readBytes(4, buffer, 0) != 4) return false;
        // false if the stream starts with an ID3 tag (version 3)
        boolean valid = !((buffer[0] & 0xFF) == 'I' && (buffer[1] & 0xff) == 'D' && (buffer[2] & 0xff) == '3' && (buffer[3] & 0xff) == 3);
        
        // offset of the next frame from start
        int frameStart = 0;
        // validFrames is an instance field, so it is reset for each call.
        validFrames = 0;
        // When the stream opens with the ID3 marker, the frame walk is skipped and the match is
        // still reported, with a start but no end and no frame properties.
        if (valid) {
            while(isValidHeader(buffer, 0)) {
                // The properties are stored while decoding the 101st header, so a chain of exactly
                // 100 frames is accepted without them.
                if (validFrames==100) {//store the frame infos
                    putProperties(properties);
                }
                validFrames++;
                // frameStart moves before the next header is tested, so when the loop stops it
                // points just past the last valid frame.
                frameStart += frameLength;
                // A failed seek or short read ends the walk, and the frames counted so far decide
                // the result.
                if (stream.seek(start+frameStart, DataStream.SEEK_START)==false) break;
                if (stream.readBytes(4, buffer, 0) != 4) break;
            }
            //at least 100 valid frames required for valid mp3
            if (validFrames < 100) return false;
        }
        LogPrintStream.logTagged(TAG, "mp3 found");
        result.mimeType = "audio/mp3";
        result.start = start;
        if (valid) {
            // Example: 100 frames of 417 bytes leave frameStart at 41700, so the end is start +
            // 41699.
            logFrameInfo();
            // end is the last byte of the last valid frame.
            result.end = start + frameStart - 1;
            properties.put("prop_ValidFrames", new Integer(validFrames).toString());
        }
        result.analyser = this;
        return true;
    }    
        
    private void putProperties(HashMap properties) {
        // The name arrays are indexed by two-bit fields, so every lookup stays within 0 to 3.
        properties.put("prop_Version", VERSION_NAMES[version]);
        properties.put("prop_Layer", LAYER_NAMES[layer]);
        properties.put("prop_CRCPotected", new Boolean(crcProtected).toString());
        properties.put("prop_BitRate", new Integer(bitRate).toString());
        properties.put("prop_SampleRate", new Integer(sampleRate).toString());
        properties.put("prop_Padding", new Integer(padding).toString());   
        properties.put("prop_ChannelMode", CHANNEL_MODES[channelMode]);
        properties.put("prop_Emphasis", new Integer(emphasis).toString());      
        properties.put("prop_FrameLength", new Integer(frameLength).toString());   
    }
    
    private void logFrameInfo() {
        LogPrintStream.logTagged(TAG, "Version: " + VERSION_NAMES[version]);  
        LogPrintStream.logTagged(TAG, "Layer: " + LAYER_NAMES[layer]);  
        LogPrintStream.logTagged(TAG, "CRC protected: " + crcProtected);
        LogPrintStream.logTagged(TAG, "bit rate: " + bitRate);
        LogPrintStream.logTagged(TAG, "sample rate: " + sampleRate);
        LogPrintStream.logTagged(TAG, "padding: " + padding);    
        LogPrintStream.logTagged(TAG, "channel mode: " + CHANNEL_MODES[channelMode]);   
        LogPrintStream.logTagged(TAG, "emphasis: " + emphasis);    
        LogPrintStream.logTagged(TAG, "frame length in bytes: " + frameLength);   
        LogPrintStream.logTagged(TAG, "valid frames: " + validFrames);
    }
}
