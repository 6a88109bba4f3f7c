/*
 * Turns an image stream into an AWT Image for the preview panel and for scaled thumbnail icons.
 * exportTo and getIcon both go through loadImage, which reads the whole stream into memory, lets
 * the toolkit decode it and waits on the shared MediaTracker. When the result has no usable size
 * or the tracker reports an error, it scans the bytes for an embedded JPEG start and, failing
 * that, asks an ImageIO reader for a thumbnail. loadImage is synchronized and also holds a busy
 * flag with wait/notifyAll around its work.
 */
package plugins.renderer;

import engine.AnalyserPlugin;
import engine.DataStream;
import engine.EndianStream;
import engine.ImageInputStreamAdapter;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import gui.PreviewPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import util.ImageScaler;
import util.LogPrintStream;

/**
 * Image renderer that creates previews and thumbnails of image streams.
 * 
 * Falls back to an embedded JPEG preview or a RAW thumbnail.
 */
public class ImageStreamRenderer extends AnalyserPlugin
{
	private static final String TAG = "ImageStreamRenderer"; 

	private PreviewPanel previewPanel;
	private boolean busy;

	private MediaTracker tracker;
	private Image image;

	public ImageStreamRenderer(RecoveryEngine engine)
    {
        super(engine);
        
        final String[] mimeTypes = new String[]{"image/tiff","image/x-mef","image/x-orf","image/x-nef","image/x-kdc","image/jpeg","image/x-crw","image/x-sr2","image/png","image/gif","image/raf","image/x-cr2"};

        // Twelve MIME types, each paired by index with a support value of 1.
        final int[] mediaSupport = new int[]         {1,1,1,1,1,1,1,1,1,1,1,1};
        setNames(mimeTypes,mediaSupport);
        
        busy=false;
        
		// The tracker only needs some component to be built with; an empty anonymous JComponent
		// serves, and this one tracker is reused under ID 0 for every load.
		tracker=new MediaTracker(new JComponent(){});   
		
        previewPanel = new PreviewPanel();
        previewPanel.setPreferredSize(new Dimension(400,300));
        previewPanel.setMinimumSize(new Dimension(400,300));
    }

	public final String getName()
    {
        return TAG;
    }	
	
	public final void exportTo(EndianStream src, String mimeType, StreamAnalyser parent,File outputFile)
	{
		Image image;
		image=loadImage(src,mimeType);
		if (image==null)
		{
			// Clearing the panel keeps an earlier preview from staying on screen when nothing
			// could be loaded.
			previewPanel.setImage(null);

			LogPrintStream.logTagged(TAG,"warning: no preview available");
			return;
		}
		previewPanel.setImage(image);
		previewPanel.updateUI();
	}
	
    private synchronized Image loadImage(EndianStream src, String mimeType)
    {
    	
    	LogPrintStream.logTagged(TAG,"ImageStreamRenderer: createPreview");
    	
    	// Streams over 50,000,000 bytes are skipped before busy is taken, because the whole stream
    	// is copied into one byte array below.
    	if (src.length()>50000000)
    	{
    		LogPrintStream.logTagged(TAG,"file too large => skipping");
    		return null;
    	}
		
		// Every path that sets busy must clear it and call notifyAll, the allocation failure below
		// included, or later callers wait forever.
		while (busy)
		{
			try
            {
	            wait();
            }
            catch (InterruptedException e)
            {
            	e.printStackTrace();
            }
		}
		busy=true;
    	
    	LogPrintStream.logTagged(TAG,"creating preview "+" mimeType="+mimeType+" streamsize="+src.length());
		
		src.requestWrite(false);
    	
    	// The start position is saved so the stream can be put back after the full read and again
    	// before the RAW attempt.
    	long pos=src.position();
    	Image ret=null;
		byte[] buffer;      
		try
        {
	        // Catching Throwable also covers an OutOfMemoryError from the allocation; the int cast
	        // stays in range because of the size check above.
	        buffer=new byte[((int)src.length())];
        }
        catch (Throwable ex)
        {
        	ex.printStackTrace(); 
			busy=false;
			notifyAll();
        	return null;
        }
		src.readBytes(src.length(),buffer,0);

    	src.seek(pos, DataStream.SEEK_START);
		src.close();
		

		try
		{
			ret=Toolkit.getDefaultToolkit().createImage(buffer);
       	}
		catch (Exception ex)
        {
	        ex.printStackTrace();
        }
			                

		
		// finding out, if there is an error with the currently choosen image ....
		tracker.addImage(ret,0);
		try
        {
	        tracker.waitForID(0);
        }
        catch (InterruptedException e)
        {
			LogPrintStream.logErrorTagged(TAG,"Error reading image: "+ret);
        }
		tracker.removeImage(ret);
		LogPrintStream.logTagged(TAG,"preview size: "+ret.getWidth(null)+","+ret.getHeight(null));
		
		// A decoded image with zero or negative width or height counts as failed and goes to the
		// fallbacks.
		if ((ret.getWidth(null)<=0)||(ret.getHeight(null)<=0))
			ret=null;
		if ((ret==null)||(tracker.isErrorAny()))
		{
			// maybe, there's a jpeg preview inside
			LogPrintStream.logTagged(TAG,"trying to find JPEG preview");
			int i;
			// Looks for the JPEG start-of-image marker FF D8 followed by another FF marker byte,
			// and decodes from the first hit to the end of the buffer; the scan stops at that
			// first hit whether or not decoding works, and the last 512 bytes are never tested.
			for (i=0;i<buffer.length-512;i++)
				if ((buffer[i]&0xFF)==0xFF)
					if ((buffer[i+1]&0xFF)==0xD8)
						if ((buffer[i+2]&0xFF)==0xFF)
						{
							LogPrintStream.logTagged(TAG,"JPEG preview found at ofs="+i);
							try
                            {
    							ret=Toolkit.getDefaultToolkit().createImage(buffer,i,buffer.length-i);
        						tracker.addImage(ret,0);
								tracker.waitForID(0);
								tracker.removeImage(ret);
	                        	break;
                            }
                            catch (Exception e)
                            {
        						e.printStackTrace();
        						break;
                            }
						}			
		}

		// The RAW path runs only when neither the full decode nor the embedded JPEG produced an
		// image.
		if (ret==null)
		{
			LogPrintStream.logTagged(TAG,"Trying to read RAW preview");
			// the stream was closed after the full read, so it is opened again here
			src.requestWrite(false);
			src.seek(pos, DataStream.SEEK_START);
			ImageInputStreamAdapter imageInputStream=new ImageInputStreamAdapter(src); 
			// Only the first reader ImageIO offers is tried, and only thumbnail 0 of image 0 is
			// read.
			Iterator readers = ImageIO.getImageReaders(imageInputStream);
			if (readers.hasNext()) 
			{ 
				ImageReader reader = (ImageReader)readers.next(); 
				reader.setInput(imageInputStream);

				try
                {
	                if ((reader.hasThumbnails(0))&&(reader.getNumThumbnails(0)>0))
	                {
		                ret=reader.readThumbnail(0,0);
	                }
                }
                catch (IOException e)
                {
                	e.printStackTrace();
                }
			}
			else
			{
				LogPrintStream.logErrorTagged(TAG,"Cannot load RAW file");				
			}
			src.close();
		}
		
		if (ret!=null)
			LogPrintStream.logTagged(TAG,"image size: "+ret.getWidth(null)+", "+ret.getHeight(null));
		// Clears busy and wakes any waiting caller before returning on the normal path.
		busy=false;
		notifyAll();
		return ret;
    }

	/**
	 * Goes through the same synchronized loadImage, so a thumbnail and a preview never decode at
	 * the same time; ImageScaler gets maxDim for the scaled copy.
	 */
	public final Icon getIcon(EndianStream src,String mimeType,StreamAnalyser parent,int maxDim)
    {				
		LogPrintStream.logTagged(TAG,"ImageStreamRenderer: createThumbnail");
		Image image;
		image=loadImage(src,mimeType);
		if (image==null)
			return null;
		
		Image thumbnail=ImageScaler.scaleImage(image,maxDim);
        return new ImageIcon(thumbnail);
    }
	
	public final Component getComponent()
	{
		return previewPanel;
	}
	
	public final boolean isSelectable()
    {
    	return true;
    }

}
