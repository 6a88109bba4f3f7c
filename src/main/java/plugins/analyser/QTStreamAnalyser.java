/*
 * Recognises QuickTime-style files by the atom type at offset 4 and measures their extent by
 * walking the chain of top-level atoms. analyse compares that type against six signature fields,
 * then follows each atom's size until a size, type or seek test fails, taking the last atom start
 * as the end. readFtypBrand then rereads the first atom's type and, for an ftyp atom, picks an MP4
 * or 3GPP type from its brand bytes. The fields streamStart and mimeType carry state between the
 * two methods, so they must run in that order.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.DataStream;
import engine.EndianStream;
import engine.RecoveryEngine;

import java.util.Arrays;
import java.util.HashMap;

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
  
  public QTStreamAnalyser(RecoveryEngine recoveryEngine)
  {
    super(recoveryEngine);
    moovSignature = hexToBytes("6D6F6F76");
    mdatSignature = hexToBytes("6D646174");
    pnotSignature = hexToBytes("706E6F74");
    wideSignature = hexToBytes("77696465");
    ftypSignature = hexToBytes("66747970");
    skipSignature = hexToBytes("736B6970");
    
    setEntries(new String[] { "video/quicktime", "video/mp4", "video/3gpp", "video/3gpp2" }, new String[] { "mov", "mp4", "3gp", "3g2" }, new String[4]);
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
    return "QTStreamAnalyser";
  }
  
  public final void prepare() {}
  
  public final boolean analyse(EndianStream stream, AnalyseResult result, HashMap prop)
  {
    boolean known = false;
    streamStart = stream.position();
    
    // Skips the first atom's 4-byte size so the comparison sees its type.
    stream.seek(streamStart + 4L, DataStream.SEEK_START);
    if (stream.readBytes(4L, atomHeader, 0) != 4L)
      return false;
    if ((Arrays.equals(atomHeader, moovSignature)) || (Arrays.equals(atomHeader, mdatSignature)) || (Arrays.equals(atomHeader, pnotSignature)) || (Arrays.equals(atomHeader, wideSignature)) || (Arrays.equals(atomHeader, ftypSignature)) || (Arrays.equals(atomHeader, skipSignature)))
    {
      known = true;
    }
    if (!known) return false;
    System.out.println("quicktime found");
    // readFtypBrand always replaces this value before it reaches the result.
    mimeType = "quicktime/x-mov";
    
    // Sizes are read big endian during the walk; little endian is set again before the ftyp check.
    stream.setByteOrder(EndianStream.BIG_ENDIAN);
    
    result.start = streamStart;
    stream.seek(streamStart, DataStream.SEEK_START);
    result.end = 0L;
    System.out.println("beginning qt walk at " + stream.position());
    // walk the atom chain: each atom is a 4-byte size followed by a 4-letter type
    while (true)
    {
      long atomStart = stream.position();
      result.end = atomStart;
      // Too large, zero or negative sizes, or an unreadable type, stop the walk before end moves
      // past this atom.
      if (((atomSize = stream.readInt()) > 16777215) || (atomSize <= 0) || (stream.readBytes(4L, atomHeader, 0) != 4L)) {
        break;
      }
      // OR-ing 0x20 folds upper case onto lower case, so each type byte must be an ASCII letter:
      // 'M' (77) becomes 109 and passes, while '1' (49) stays 49 and fails.
      if (!(((atomHeader[0] | 0x20) >= 97) && ((atomHeader[0] | 0x20) <= 122) && ((atomHeader[1] | 0x20) >= 97) && ((atomHeader[1] | 0x20) <= 122) && ((atomHeader[2] | 0x20) >= 97) && ((atomHeader[2] | 0x20) <= 122) && ((atomHeader[3] | 0x20) >= 97) && ((atomHeader[3] | 0x20) <= 122)))
      {
        System.out.println("no more chars at " + (stream.position() - 4L));
        break;
      }
      if (!stream.seek(atomStart + atomSize, DataStream.SEEK_START))
      {
        System.out.println("qt seeking failed: " + (atomStart + atomSize));
        break;
      }
    }
    
    // Atoms of 32 and 100 bytes from offset 0 stop the walk at 132, giving end 131.
    if (result.end > 0L) result.end -= 1L;
    stream.setByteOrder(EndianStream.LITTLE_ENDIAN);
    readFtypBrand(stream);
    
    result.mimeType = mimeType;
    System.out.println("mimeType: " + result.mimeType);
    
    result.analyser = this;
    return true;
  }
  
  /**
   * Rereads the type because the walk has overwritten atomHeader; it returns true in all cases,
   * and short reads keep video/quicktime.
   */
  public final boolean readFtypBrand(EndianStream stream) {
    byte[] brand = new byte[16];
    
    mimeType = "video/quicktime";
    
    stream.seek(streamStart + 4L, DataStream.SEEK_START);
    if (stream.readBytes(4L, brand, 0) != 4L)
      return true;
    String type = new String(brand, 0, 4);
    if (type.equals("ftyp"))
    {
      if (stream.readBytes(16L, brand, 0) != 16L) {
        return true;
      }
      String majorBrand = new String(brand, 0, 4);
      String compatibleBrand = new String(brand, 12, 4);
      // Order matters: major brand mmp4 wins, then a major brand starting 3gp, then bytes 12 to 15
      // starting 3g2; any other ftyp, e.g. major brand isom, becomes video/mp4.
      if (majorBrand.equals("mmp4")) {
        mimeType = "video/mp4";
      } else if (majorBrand.substring(0, 3).equals("3gp")) {
        mimeType = "video/3gpp";
      } else if (compatibleBrand.substring(0, 3).equals("3g2")) {
        mimeType = "video/3gpp2";
      } else {
        mimeType = "video/mp4";
      }
    }
    return true;
  }
}
