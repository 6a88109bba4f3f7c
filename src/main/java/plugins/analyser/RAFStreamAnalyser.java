package plugins.analyser;

import engine.AnalyseResult;
import engine.EndianStream;
import engine.RecoveryEngine;

import java.util.HashMap;

import util.LogPrintStream;

public class RAFStreamAnalyser
  extends SignatureStreamAnalyser
{
  public RAFStreamAnalyser(RecoveryEngine paramRecoveryEngine)
  {
    super(paramRecoveryEngine);
    
    firstSignature = hexToBytes("46554A4946494C4D4343442D52415720");
    firstSigOffset = 0;
    
    setEntries(new String[] { "image/raf" }, new String[] { "raf" }, new String[] { "ico_fuji.png" });
  }
  

  public final String getName()
  {
    return "RAFStreamAnalyser";
  }
  
  public final void prepare() {}
  
  public final boolean analyse(EndianStream paramEndianStream, AnalyseResult paramAnalyseResult, HashMap paramHashMap)
  {
    if (matchesSignatures(paramEndianStream))
    {
      // The analyser reads two ints at offset 100 in byte order 2. If both are positive and their
      // sum fits maxStreamSize, end is start plus their sum minus 1, e.g. 1000 and 5000 at offset
      // 0 give 5999. Otherwise end is left unset.
      paramAnalyseResult.start = baseOffset;
      paramEndianStream.seek(baseOffset + 100L, 1);
      paramEndianStream.setByteOrder(2);
      int i = paramEndianStream.readInt();
      int j = paramEndianStream.readInt();
      paramEndianStream.setByteOrder(1);
      
      paramAnalyseResult.analyser = this;
      paramAnalyseResult.mimeType = "image/raf";
      LogPrintStream.log("mimeType: " + paramAnalyseResult.mimeType);
      
      if ((i > 0) && (j > 0) && ((long) i + j <= maxStreamSize)) { paramAnalyseResult.end = (baseOffset + i + j - 1L);
      }
      
      return true;
    }
    
    return false;
  }
}
