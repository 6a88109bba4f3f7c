package plugins.analyser;

import engine.AnalyseResult;
import engine.DataStream;
import engine.EndianStream;
import engine.RecoveryEngine;

import java.util.HashMap;

import util.LogPrintStream;

public class RAFStreamAnalyser
  extends SignatureStreamAnalyser
{
  public RAFStreamAnalyser(RecoveryEngine recoveryEngine)
  {
    super(recoveryEngine);
    
    firstSignature = hexToBytes("46554A4946494C4D4343442D52415720");
    firstSigOffset = 0;
    
    setEntries(new String[] { "image/raf" }, new String[] { "raf" }, new String[] { "ico_fuji.png" });
  }
  

  public final String getName()
  {
    return "RAFStreamAnalyser";
  }
  
  public final void prepare() {}
  
  public final boolean analyse(EndianStream stream, AnalyseResult result, HashMap prop)
  {
    if (matchesSignatures(stream))
    {
      // The analyser reads two big-endian ints at offset 100. If both are positive and their
      // sum fits maxStreamSize, end is start plus their sum minus 1, e.g. 1000 and 5000 at offset
      // 0 give 5999. Otherwise end is left unset.
      result.start = baseOffset;
      stream.seek(baseOffset + 100L, DataStream.SEEK_START);
      stream.setByteOrder(EndianStream.BIG_ENDIAN);
      int dataOffset = stream.readInt();
      int dataLength = stream.readInt();
      stream.setByteOrder(EndianStream.LITTLE_ENDIAN);
      
      result.analyser = this;
      result.mimeType = "image/raf";
      LogPrintStream.log("mimeType: " + result.mimeType);
      
      if ((dataOffset > 0) && (dataLength > 0) && ((long) dataOffset + dataLength <= maxStreamSize)) { result.end = (baseOffset + dataOffset + dataLength - 1L);
      }
      
      return true;
    }
    
    return false;
  }
}
