/*
 * Recognises RIFF-style containers at the stream's position, sets the end from the header's size
 * field and names the type from the form type at offset 8. analyse validates the four-byte tag and
 * reads the size in the byte order the tag selects, then readRiffType overwrites the shared
 * mimeType only for known forms, so others keep riff/x-riff.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.DataStream;
import engine.EndianStream;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import java.util.HashMap;

public class RIFFStreamAnalyser
  extends StreamAnalyser
{
  private long streamStart;
  private String mimeType;
  
  public RIFFStreamAnalyser(RecoveryEngine recoveryEngine)
  {
    super(recoveryEngine);
    

    setEntries(new String[] { "video/avi", "audio/wav", "audio/x-rmid", "application/x-cdr" }, new String[] { "avi", "wav", "mid", "cdr" }, new String[4]);
  }
  





  /**
   * Unlike the three-argument form, this overload reads nothing and always returns true.
   */
  public final boolean analyse(EndianStream stream, AnalyseResult result)
  {
    return true;
  }
  


  public final String getName()
  {
    return "RIFFStreamAnalyser";
  }
  
  public final void prepare() {}
  
  public final boolean analyse(EndianStream stream, AnalyseResult result, HashMap prop)
  {
    byte[] header = new byte[4];
    streamStart = stream.position();
    
    if (stream.readBytes(4L, header, 0) != 4L)
      return false;
    if (((header[0] & 0xFF) == 82) && ((header[1] & 0xFF) == 73) && ((header[2] & 0xFF) == 70))
    {
      // The first three bytes are fixed; the fourth may be 70 or 88, and 88 later selects
      // big-endian size reading.
      if (((header[3] & 0xFF) != 70) && ((header[3] & 0xFF) != 88)) return false;
    } else
      return false;
    System.out.println("riff found");
    mimeType = "riff/x-riff";
    
    result.start = streamStart;
    stream.seek(streamStart + 4L, DataStream.SEEK_START);
    // The size field excludes the 8-byte header, e.g. size 1000 at offset 0 gives end 1007. It is
    // little endian in RIFF and big endian in RIFX. A total of 1 or less leaves end unset.
    stream.setByteOrder((header[3] & 0xFF) == 88 ? EndianStream.BIG_ENDIAN : EndianStream.LITTLE_ENDIAN);
    int size = stream.readInt() + 8;
    stream.setByteOrder(EndianStream.LITTLE_ENDIAN);
    if (size > 1) result.end = (streamStart + size - 1L);
    // Its boolean result is ignored, so an unknown form type still yields a hit with the generic
    // type.
    readRiffType(stream);
    
    result.mimeType = mimeType;
    System.out.println("mimeType: " + result.mimeType);
    
    result.analyser = this;
    return true;
  }
  
  public final boolean readRiffType(EndianStream stream) {
    byte[] header = new byte[4];
    

    stream.seek(streamStart + 8L, DataStream.SEEK_START);
    if (stream.readBytes(4L, header, 0) != 4L)
      return false;
    String formType = new String(header, 0, 4);
    if (formType.equals("AVI ")) {
      mimeType = "video/avi";
    } else if (formType.equals("WAVE")) {
      mimeType = "audio/wav";
    } else if (formType.equals("RMID")) {
      mimeType = "audio/x-rmid";
    } else if (formType.substring(0, 3).equals("CDR")) {
      mimeType = "application/x-cdr";
    } else
      return false;
    return true;
  }
}
