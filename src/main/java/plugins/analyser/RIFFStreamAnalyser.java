package plugins.analyser;

import engine.AnalyseResult;
import engine.EndianStream;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import java.util.HashMap;

/**
 * Handles both header variants accepted below. The length comes from the size field at offset 4
 * and the type from the form type at offset 8.
 */
public class RIFFStreamAnalyser
  extends StreamAnalyser
{
  private long streamStart;
  private String mimeType;
  
  public RIFFStreamAnalyser(RecoveryEngine paramRecoveryEngine)
  {
    super(paramRecoveryEngine);
    

    setEntries(new String[] { "video/avi", "audio/wav", "audio/x-rmid", "application/x-cdr" }, new String[] { "avi", "wav", "mid", "cdr" }, new String[4]);
  }
  





  public final boolean analyse(EndianStream paramEndianStream, AnalyseResult paramAnalyseResult)
  {
    return true;
  }
  


  public final String getName()
  {
    return "RIFFStreamAnalyser";
  }
  
  public final void prepare() {}
  
  public final boolean analyse(EndianStream paramEndianStream, AnalyseResult paramAnalyseResult, HashMap paramHashMap)
  {
    byte[] arrayOfByte = new byte[4];
    streamStart = paramEndianStream.position();
    
    if (paramEndianStream.readBytes(4L, arrayOfByte, 0) != 4L)
      return false;
    // The first three bytes are fixed; the fourth may be 70 or 88.
    if (((arrayOfByte[0] & 0xFF) == 82) && ((arrayOfByte[1] & 0xFF) == 73) && ((arrayOfByte[2] & 0xFF) == 70))
    {
      if (((arrayOfByte[3] & 0xFF) != 70) && ((arrayOfByte[3] & 0xFF) != 88)) return false;
    } else
      return false;
    System.out.println("riff found");
    mimeType = "riff/x-riff";
    
    paramAnalyseResult.start = streamStart;
    paramEndianStream.seek(streamStart + 4L, 1);
    // The size field excludes the 8-byte header, e.g. size 1000 at offset 0 gives end 1007. It is
    // little endian in RIFF and big endian in RIFX. A total of 1 or less leaves end unset.
    paramEndianStream.setByteOrder((arrayOfByte[3] & 0xFF) == 88 ? 2 : 1);
    int i = paramEndianStream.readInt() + 8;
    paramEndianStream.setByteOrder(1);
    if (i > 1) paramAnalyseResult.end = (streamStart + i - 1L);
    readRiffType(paramEndianStream);
    
    paramAnalyseResult.mimeType = mimeType;
    System.out.println("mimeType: " + paramAnalyseResult.mimeType);
    
    paramAnalyseResult.analyser = this;
    return true;
  }
  
  public final boolean readRiffType(EndianStream paramEndianStream) {
    byte[] arrayOfByte = new byte[4];
    

    // The form type sits at offset 8. An unknown form type returns false, but analyse still
    // reports the generic riff type.
    paramEndianStream.seek(streamStart + 8L, 1);
    if (paramEndianStream.readBytes(4L, arrayOfByte, 0) != 4L)
      return false;
    String str = new String(arrayOfByte, 0, 4);
    if (str.equals("AVI ")) {
      mimeType = "video/avi";
    } else if (str.equals("WAVE")) {
      mimeType = "audio/wav";
    } else if (str.equals("RMID")) {
      mimeType = "audio/x-rmid";
    } else if (str.substring(0, 3).equals("CDR")) {
      mimeType = "application/x-cdr";
    } else
      return false;
    return true;
  }
}
