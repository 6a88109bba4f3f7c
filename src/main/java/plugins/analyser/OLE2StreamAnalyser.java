/*
 * Recognises OLE2 compound documents at the stream's position and narrows their MIME type from the
 * entries they contain. analyse checks the four header bytes, rewinds, and passes a bounded window
 * of the stream to an event-based POIFS reader. A listener callback sees each document entry as it
 * is read, overwriting the shared mimeType field and copying summary metadata into the caller's
 * property map. Whatever type was set last is reported, and application/x-ole2 is kept when no
 * entry matched.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.DataStream;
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

public class OLE2StreamAnalyser
  extends StreamAnalyser
{
  private static final String logTag = "OLE2StreamAnalyser";
  private String mimeType;
  private HashMap properties;
  
  public OLE2StreamAnalyser(RecoveryEngine recoveryEngine)
  {
    super(recoveryEngine);
    
    // The three arrays are parallel: each MIME type pairs with the extension and icon name at the
    // same index, with null where no icon is given.
    setEntries(new String[] { "application/x-ole2", "application/msword", "application/x-msexcel", "application/x-fpx", "application/x-mix", "application/x-pub", "application/x-mspowerpoint", "application/x-ppf", "application/x-p65", "application/x-ufo", "application/x-wdb", "application/x-wps", "application/x-vsd", "application/x-sda", "application/x-sdw", "application/x-vor" }, new String[] { "ole2", "doc", "xls", "fpx", "mix", "pub", "ppt", "ppf", "p65", "ufo", "wdb", "wps", "vsd", "sda", "sdw", "vor" }, new String[] { "ico_word.png", "ico_word.png", "ico_excel.png", null, null, null, "ico_pwrpoint.png", null, null, null, null, null, null, null, null, null });
    

    // Registers the same four bytes that analyse checks, at offset 0, under the generic OLE2 type;
    // subtypes are only chosen later in analyse.
    recoveryEngine.registerSignature(this, new FileSignature("application/x-ole2", "ole2", new byte[] { -48, -49, 17, -32 }, 0));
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
  
  /**
   * Returns false, leaving result untouched, when four bytes cannot be read or they differ from
   * the signature; otherwise it returns true even if the POIFS parse fails.
   */
  public final boolean analyse(EndianStream stream, AnalyseResult result, HashMap prop)
  {
    byte[] header = new byte[4];
    
    long start = stream.position();
    if (stream.readBytes(4L, header, 0) != 4L) {
      return false;
    }
    
    // Masking with 0xFF maps signed bytes onto 0..255, so 208 here equals the -48 registered in
    // the constructor.
    if (((header[0] & 0xFF) == 208) && ((header[1] & 0xFF) == 207) && ((header[2] & 0xFF) == 17) && ((header[3] & 0xFF) == 224))
    {
      LogPrintStream.logTagged(logTag, "ole2 found");
      // Both fields are set before each parse so a type from an earlier stream does not carry
      // over; the listener writes to them.
      mimeType = "application/x-ole2";
      properties = prop;
      
      // Rewinds over the four header bytes so the POIFS reader sees the file from its first byte.
      stream.seek(start, DataStream.SEEK_START);
      
      POIFSReader reader = new POIFSReader();
      // Called once per document entry in the reader's order; each match overwrites mimeType, so
      // the last recognised entry decides the type.
      reader.registerListener(new POIFSReaderListener()
      {
        public final void processPOIFSReaderEvent(POIFSReaderEvent event)
        {
          String name = event.getName();
          LogPrintStream.logTagged(logTag, "Property set stream: path=" + event.getPath() + "name=" + name);
          if ((name.equals("\001CompObj")) && (event.getPath().toString().equals("/")))
          {
            LogPrintStream.logTagged(logTag, "CompObj found");
            DocumentInputStream in = event.getStream();
            
            // At most 256 bytes of CompObj are read.
            byte[] compObj = new byte[256];
            try
            {
              int count = in.read(compObj);
              HexDump.dump(compObj, count);
              // All bytes read are decoded, so a name matches wherever it stands after the binary
              // header.
              String text = new String(compObj, 0, count);
              // Checked in order, so a block naming both FlashPix and Microsoft Publisher yields
              // application/x-fpx; with no match mimeType is left unchanged.
              if (text.contains("FlashPix")) {
                mimeType = "application/x-fpx";
              } else if (text.contains("Microsoft Picture It!")) {
                mimeType = "application/x-mix";
              } else if (text.contains("Microsoft Publisher")) {
                mimeType = "application/x-pub";
              }
            }
            catch (NullPointerException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          // Only the root-level entry is read; title, author and comments are each copied under a
          // prop_ key only when present, so absent fields leave existing map entries alone.
          if ((name.equals("\005SummaryInformation")) && (event.getPath().toString().equals("/")))
          {
            try
            {
              SummaryInformation summary = (SummaryInformation)PropertySetFactory.create(event.getStream());
              System.out.println("Title: " + summary.getTitle());
              if (summary.getTitle() != null)
                properties.put("prop_Title", summary.getTitle());
              if (summary.getAuthor() != null)
                properties.put("prop_Author", summary.getAuthor());
              if (summary.getComments() != null) {
                properties.put("prop_Comments", summary.getComments());
              }
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
          
          // Names are matched exactly and case-sensitively, so Contents and CONTENTS map to
          // different types; unlike the checks above, these ignore the entry's path.
          if (name.equals("Workbook")) {
            setMimeType("application/x-msexcel");
          } else if (name.equals("WordDocument")) {
            setMimeType("application/msword");
          } else if (name.equals("Book")) {
            setMimeType("application/x-msexcel");
          } else if (name.equals("PP40")) {
            setMimeType("application/x-mspowerpoint");
          } else if (name.equals("PowerPoint Document")) {
            setMimeType("application/x-mspowerpoint");
          } else if (name.equals("Contents")) {
            setMimeType("application/x-ppf");
          } else if (name.equals("PageMaker")) {
            setMimeType("application/x-p65");
          } else if (name.equals("LtfMainImage")) {
            setMimeType("application/x-ufo");
          } else if (name.equals("MN0")) {
            setMimeType("application/x-wdb");
          } else if (name.equals("CONTENTS")) {
            setMimeType("application/x-wps");
          } else if (name.equals("VisioDocument")) {
            setMimeType("application/x-vsd");
          } else if (name.equals("StarDrawDocument3")) {
            setMimeType("application/x-sda");
          } else if (name.equals("StarWriterDocument")) {
            setMimeType("application/x-sdw");
          } else if (name.equals("StarCalcDocument")) {
            setMimeType("application/x-vor");
          }
        }
        
      });
      try
      {
        // The reader sees only the window from start to start + 524288, e.g. start 1000 gives 1000
        // to 525288.
        InputStreamAdapter in = 
          new InputStreamAdapter(new SubDataStream(stream, start, start + 524288L));
        reader.read(in);
      } catch (IOException e) {
        e.printStackTrace();
      }
      LogPrintStream.logTagged(logTag, "mimeType: " + mimeType);
      
      result.mimeType = mimeType;
      result.start = start;
      result.analyser = this;
      return true;
    }
    return false;
  }
  
  private void setMimeType(String type) {
    mimeType = type;
  }
}
