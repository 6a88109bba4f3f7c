package plugins.analyser;

import engine.AnalyseResult;
import engine.EndianStream;
import engine.FileSignature;
import engine.InputStreamAdapter;
import engine.RecoveryEngine;
import engine.StreamAnalyser;
import engine.SubDataStream;

import java.io.IOException;
import java.util.HashMap;

import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderEvent;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderListener;
import org.apache.poi.poifs.filesystem.DocumentInputStream;

import util.HexDump;
import util.LogPrintStream;

/**
 * Analyser for OLE2 compound files. It reports the generic OLE2 type unless a root stream name or
 * the CompObj text selects a more specific type from the entries registered below.
 */
public class OLE2StreamAnalyser
  extends StreamAnalyser
{
  private static final String logTag = "OLE2StreamAnalyser";
  private String mimeType;
  private HashMap properties;
  
  public OLE2StreamAnalyser(RecoveryEngine paramRecoveryEngine)
  {
    super(paramRecoveryEngine);
    
    // The three arrays are parallel: index n of the MIME types, extensions and icons describes the
    // same format. A null icon means that format has none.
    setEntries(new String[] { "application/x-ole2", "application/msword", "application/x-msexcel", "application/x-fpx", "application/x-mix", "application/x-pub", "application/x-mspowerpoint", "application/x-ppf", "application/x-p65", "application/x-ufo", "application/x-wdb", "application/x-wps", "application/x-vsd", "application/x-sda", "application/x-sdw", "application/x-vor" }, new String[] { "ole2", "doc", "xls", "fpx", "mix", "pub", "ppt", "ppf", "p65", "ufo", "wdb", "wps", "vsd", "sda", "sdw", "vor" }, new String[] { "ico_word.png", "ico_word.png", "ico_excel.png", null, null, null, "ico_pwrpoint.png", null, null, null, null, null, null, null, null, null });
    

    // These are the same four leading bytes that analyse checks. As signed Java bytes, -48, -49
    // and -32 are 208, 207 and 224 unsigned.
    paramRecoveryEngine.registerSignature(this, new FileSignature("application/x-ole2", "ole2", new byte[] { -48, -49, 17, -32 }, 0));
  }
  







  public final boolean isCompound()
  {
    return true;
  }
  
  public final String getName()
  {
    return "OLE2StreamAnalyser";
  }
  
  public final void prepare()
  {
    
  }
  
  public final boolean analyse(EndianStream paramEndianStream, AnalyseResult paramAnalyseResult, HashMap paramHashMap)
  {
    byte[] arrayOfByte = new byte[4];
    
    // The candidate start is kept so the stream can be rewound for POIFSReader and reported as the
    // result start.
    long l = paramEndianStream.position();
    if (paramEndianStream.readBytes(4L, arrayOfByte, 0) != 4L) {
      return false;
    }
    
    // Masking with 0xFF turns the signed bytes into 0..255 so they compare equal to the unsigned
    // values.
    if (((arrayOfByte[0] & 0xFF) == 208) && ((arrayOfByte[1] & 0xFF) == 207) && ((arrayOfByte[2] & 0xFF) == 17) && ((arrayOfByte[3] & 0xFF) == 224))
    {
      LogPrintStream.logTagged("OLE2StreamAnalyser", "ole2 found");
      mimeType = "application/x-ole2";
      // The listener writes summary properties into the caller's map, so the map is held in a
      // field the anonymous class can reach.
      properties = paramHashMap;
      
      // Rewind over the four signature bytes so POIFSReader sees the header from its first byte.
      paramEndianStream.seek(l, 1);
      
      POIFSReader localPOIFSReader = new POIFSReader();
      localPOIFSReader.registerListener(new POIFSReaderListener()
      {
        public final void processPOIFSReaderEvent(POIFSReaderEvent paramAnonymousPOIFSReaderEvent)
        {
          String str2 = paramAnonymousPOIFSReaderEvent.getName();
          LogPrintStream.logTagged("OLE2StreamAnalyser", "Property set stream: path=" + paramAnonymousPOIFSReaderEvent.getPath() + "name=" + str2);
          // Only entries at the root path count; a same-named stream inside a storage is ignored.
          if ((str2.equals("\001CompObj")) && (paramAnonymousPOIFSReaderEvent.getPath().toString().equals("/")))
          {
            LogPrintStream.logTagged("OLE2StreamAnalyser", "CompObj found");
            DocumentInputStream localDocumentInputStream = paramAnonymousPOIFSReaderEvent.getStream();
            
            // 'Ā' is char 256, so at most 256 bytes of CompObj are read.
            byte[] arrayOfByte = new byte['Ā'];
            try
            {
              int i = localDocumentInputStream.read(arrayOfByte);
              HexDump.dump(arrayOfByte, i);
              // All bytes read are decoded, so a name matches wherever it stands after the binary
              // header.
              String str1 = new String(arrayOfByte, 0, i);
              if (str1.contains("FlashPix")) {
                mimeType = "application/x-fpx";
              } else if (str1.contains("Microsoft Picture It!")) {
                mimeType = "application/x-mix";
              } else if (str1.contains("Microsoft Publisher")) {
                mimeType = "application/x-pub";
              }
            }
            catch (NullPointerException localNullPointerException1) {
              localNullPointerException1.printStackTrace();
            } catch (IOException localIOException) {
              localIOException.printStackTrace();
            }
          }
          // Title, author and comments are stored only when present. Any parse failure skips the
          // summary without affecting detection.
          if ((str2.equals("\005SummaryInformation")) && (paramAnonymousPOIFSReaderEvent.getPath().toString().equals("/")))
          {
            try
            {
              SummaryInformation localSummaryInformation = (SummaryInformation)PropertySetFactory.create(paramAnonymousPOIFSReaderEvent.getStream());
              System.out.println("Title: " + localSummaryInformation.getTitle());
              if (localSummaryInformation.getTitle() != null)
                properties.put(new String("prop_Title"), new String(localSummaryInformation.getTitle()));
              if (localSummaryInformation.getAuthor() != null)
                properties.put(new String("prop_Author"), new String(localSummaryInformation.getAuthor()));
              if (localSummaryInformation.getComments() != null) {
                properties.put(new String("prop_Comments"), new String(localSummaryInformation.getComments()));
              }
            }
            catch (Exception localException) {
              localException.printStackTrace();
            }
          }
          
          // This runs for every entry, so the last matching stream name the reader delivers sets
          // the type. It also overrides a type chosen from CompObj.
          if (str2.equals("Workbook")) {
            setMimeType("application/x-msexcel");
          } else if (str2.equals("WordDocument")) {
            setMimeType("application/msword");
          } else if (str2.equals("Book")) {
            setMimeType("application/x-msexcel");
          } else if (str2.equals("PP40")) {
            setMimeType("application/x-mspowerpoint");
          } else if (str2.equals("PowerPoint Document")) {
            setMimeType("application/x-mspowerpoint");
          } else if (str2.equals("Contents")) {
            setMimeType("application/x-ppf");
          } else if (str2.equals("PageMaker")) {
            setMimeType("application/x-p65");
          } else if (str2.equals("LtfMainImage")) {
            setMimeType("application/x-ufo");
          } else if (str2.equals("MN0")) {
            setMimeType("application/x-wdb");
          } else if (str2.equals("CONTENTS")) {
            setMimeType("application/x-wps");
          } else if (str2.equals("VisioDocument")) {
            setMimeType("application/x-vsd");
          } else if (str2.equals("StarDrawDocument3")) {
            setMimeType("application/x-sda");
          } else if (str2.equals("StarWriterDocument")) {
            setMimeType("application/x-sdw");
          } else if (str2.equals("StarCalcDocument")) {
            setMimeType("application/x-vor");
          }
        }
        
      });
      try
      {
        // Parsing is confined to 524288 bytes from the start. Directory entries or streams beyond
        // that window are not seen.
        InputStreamAdapter localInputStreamAdapter = 
          new InputStreamAdapter(new SubDataStream(paramEndianStream, l, l + 524288L));
        localPOIFSReader.read(localInputStreamAdapter);
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
      }
      LogPrintStream.logTagged("OLE2StreamAnalyser", "mimeType: " + mimeType);
      
      // No end is set here; only start, type and analyser are filled in.
      paramAnalyseResult.mimeType = mimeType;
      paramAnalyseResult.start = l;
      paramAnalyseResult.analyser = this;
      return true;
    }
    return false;
  }
  
  private void setMimeType(String paramString) {
    mimeType = paramString;
  }
}
