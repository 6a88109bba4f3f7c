package plugins.analyser;

import engine.AnalyseResult;
import engine.EndianStream;
import engine.RecoveryEngine;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Recognises the QuickTime/MP4 family by the type of the first atom and measures the file by
 * walking its top-level atoms.
 */
public class QTStreamAnalyser
  extends SignatureStreamAnalyser
{
  private byte[] moovSignature = new byte[0];
  private byte[] mdatSignature = new byte[0];
  private byte[] pnotSignature = new byte[0];
  private byte[] wideSignature = new byte[0];
  private byte[] ftypSignature = new byte[0];
  private byte[] skipSignature = new byte[0];
  
  private byte[] atomHeader = new byte[4];
  private int atomSize;
  private long streamStart;
  private String mimeType;
  
  public QTStreamAnalyser(RecoveryEngine paramRecoveryEngine)
  {
    super(paramRecoveryEngine);
    moovSignature = hexToBytes("6D6F6F76");
    mdatSignature = hexToBytes("6D646174");
    pnotSignature = hexToBytes("706E6F74");
    wideSignature = hexToBytes("77696465");
    ftypSignature = hexToBytes("66747970");
    skipSignature = hexToBytes("736B6970");
    
    setEntries(new String[] { "video/quicktime", "video/mp4", "video/3gpp", "video/3gpp2" }, new String[] { "mov", "mp4", "3gp", "3g2" }, new String[4]);
  }
  






  public final boolean analyse(EndianStream paramEndianStream, AnalyseResult paramAnalyseResult)
  {
    return true;
  }
  


  public final String getName()
  {
    return "QTStreamAnalyser";
  }
  
  public final void prepare() {}
  
  public final boolean analyse(EndianStream paramEndianStream, AnalyseResult paramAnalyseResult, HashMap paramHashMap)
  {
    boolean bool = false;
    streamStart = paramEndianStream.position();
    
    // The first 4 bytes of an atom are its size; the type to test starts at offset 4.
    paramEndianStream.seek(streamStart + 4L, 1);
    if (paramEndianStream.readBytes(4L, atomHeader, 0) != 4L)
      return false;
    if ((Arrays.equals(atomHeader, moovSignature)) || (Arrays.equals(atomHeader, mdatSignature)) || (Arrays.equals(atomHeader, pnotSignature)) || (Arrays.equals(atomHeader, wideSignature)) || (Arrays.equals(atomHeader, ftypSignature)) || (Arrays.equals(atomHeader, skipSignature)))
    {
      bool = true;
    }
    if (!bool) return false;
    System.out.println("quicktime found");
    mimeType = "quicktime/x-mov";
    
    // Sizes are read in byte order 2 during the walk. Order 1 is set again before the ftyp check.
    paramEndianStream.setByteOrder(2);
    
    paramAnalyseResult.start = streamStart;
    paramEndianStream.seek(streamStart, 1);
    paramAnalyseResult.end = 0L;
    System.out.println("beginning qt walk at " + paramEndianStream.position());
    // walk the atom chain: each atom is a 4-byte size followed by a 4-letter type
    while (true)
    {
      long l = paramEndianStream.position();
      paramAnalyseResult.end = l;
      // The walk stops on a size of 0, a negative size, a size above 16777215, or a short type
      // read. end then holds the offset of the atom that failed.
      if (((atomSize = paramEndianStream.readInt()) > 16777215) || (atomSize <= 0) || (paramEndianStream.readBytes(4L, atomHeader, 0) != 4L)) {
        break;
      }
      // OR-ing 0x20 folds upper case to lower, so every type byte must be a letter. A digit or
      // other byte ends the chain.
      if (!(((atomHeader[0] | 0x20) >= 97) && ((atomHeader[0] | 0x20) <= 122) && ((atomHeader[1] | 0x20) >= 97) && ((atomHeader[1] | 0x20) <= 122) && ((atomHeader[2] | 0x20) >= 97) && ((atomHeader[2] | 0x20) <= 122) && ((atomHeader[3] | 0x20) >= 97) && ((atomHeader[3] | 0x20) <= 122)))
      {
        System.out.println("no more chars at " + (paramEndianStream.position() - 4L));
        break;
      }
      // The next atom starts atomSize bytes after this one, e.g. a 32-byte atom at 1000 is
      // followed by one at 1032.
      if (!paramEndianStream.seek(l + atomSize, 1))
      {
        System.out.println("qt seeking failed: " + (l + atomSize));
        break;
      }
    }
    
    // Makes end inclusive: the last byte of the last accepted atom.
    if (paramAnalyseResult.end > 0L) paramAnalyseResult.end -= 1L;
    paramEndianStream.setByteOrder(1);
    // Replaces the type set above with one taken from the ftyp brand, or video/quicktime if there
    // is none.
    readFtypBrand(paramEndianStream);
    
    paramAnalyseResult.mimeType = mimeType;
    System.out.println("mimeType: " + paramAnalyseResult.mimeType);
    
    paramAnalyseResult.analyser = this;
    return true;
  }
  
  public final boolean readFtypBrand(EndianStream paramEndianStream) {
    byte[] arrayOfByte = new byte[16];
    
    mimeType = "video/quicktime";
    
    paramEndianStream.seek(streamStart + 4L, 1);
    if (paramEndianStream.readBytes(4L, arrayOfByte, 0) != 4L)
      return true;
    String str = new String(arrayOfByte, 0, 4);
    if (str.equals("ftyp"))
    {
      // The 16 bytes after "ftyp" are read. Bytes 0..3 and 12..15 are matched, and the 3g2 test
      // looks only at bytes 12..15. Unknown brands fall back to video/mp4.
      if (paramEndianStream.readBytes(16L, arrayOfByte, 0) != 16L) {
        return true;
      }
      String str1 = new String(arrayOfByte, 0, 4);
      String str2 = new String(arrayOfByte, 12, 4);
      if (str1.equals("mmp4")) {
        mimeType = "video/mp4";
      } else if (str1.substring(0, 3).equals("3gp")) {
        mimeType = "video/3gpp";
      } else if (str2.substring(0, 3).equals("3g2")) {
        mimeType = "video/3gpp2";
      } else {
        mimeType = "video/mp4";
      }
    }
    return true;
  }
}
