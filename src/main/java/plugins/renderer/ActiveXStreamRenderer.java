/*
 * Shows recovered files inside a native Windows control. start checks the platform and a setting,
 * makes sure the COM/ActiveX helper is registered, and adds this plugin to the engine as a stream
 * renderer. Each exportTo first tears down the previous control through onInit, picks a ProgID
 * from the MIME type, creates either an ActiveX control or an OLE document, and starts a player
 * thread. That thread polls every 20 ms until initialized is set (by the init callback for
 * ActiveX, at once by exportTo for OLE), loads the output file, then idles until stopped or
 * replaced. The state lives in plain fields read by the caller's thread, the player thread and the
 * event callback.
 */
package plugins.renderer;

import com.inzoom.axjni.JActiveX;
import com.inzoom.axjni.JOLEDocument;
import com.inzoom.axjni.event.AxEvent;
import com.inzoom.axjni.event.AxEventListener;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Dll;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;

import engine.AnalyserPlugin;
import engine.EndianStream;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import gui.AppSettings;

import java.awt.Component;
import java.io.File;

import jcw.PREVIEWLib.Preview;

import util.LogPrintStream;

/**
 * Renderer that previews files through ActiveX controls and OLE documents.
 */
public class ActiveXStreamRenderer extends AnalyserPlugin implements AxEventListener
{
	private static final String TAG = "ActiveXStreamRenderer"; 
	
	int lastErrorCode;
	int timeoutMs;
	int pollCount;
	int sampleCount;
	int frameCount;
	int retryCount;
	int bufferCount;
	
	private JActiveX activeX;
	private JOLEDocument oleDocument;
	private File file;
	private String statusText;
	private String progId;
	
	// programs
	private final static int PROGRAM_MEDIAPLAYER=1;
	private final static int PROGRAM_ACROBAT=2;
	private final static int PROGRAM_QUICKTIME=3;
	private final static int PROGRAM_WORD=4;
	private final static int PROGRAM_EXCEL=5;
	private final static int PROGRAM_HTML=6;
	private final static int PROGRAM_IMAGINGTOOLS = 7;
	
	/** program to use */
	private int programId;
	
	private boolean useActiveX;
	/** if the currently used program uses OLE */
	private boolean useOle;
	/** if the playerThread should be stopped immediatly */
	private boolean stopRequested;
	/** if the init event was received */
	private boolean initialized;
	
	private Thread playerThread=null;
	
	
    public ActiveXStreamRenderer(RecoveryEngine engine)
    {
        super(engine);
        // The two arrays line up by index and both hold 19 entries; here "image/jpeg",
        // "image/x-orf" and "image/bitmap" get 0 and every other type gets 1.
        final String[] mimeTypes = new String[]{"audio/wav","audio/mp3","video/avi","video/quicktime","application/pdf","application/msword","application/x-msexcel","text/html","image/jpeg","image/x-orf","video/mpeg","video/mp4","video/x-ms-asf","audio/x-ms-asf","image/bitmap","image/wmf","audio/mid","audio/x-au","video/mpeg"};
        final int[] mediaSupport = new int[]         {1,1,1,1,1,1,1,1,0,0,1,1,1,1,0,1,1,1,1};
        setNames(mimeTypes,mediaSupport);
    }

    public final void start()
    {
    	String os;
    	// The OS name is compared in lower case; on any system whose name doesn't start with
    	// "windows" the method returns before any COM call, so the plugin is never added to the
    	// engine there.
    	if (!(os=System.getProperty("os.name").toLowerCase()).startsWith("windows"))
    	{
    		LogPrintStream.logErrorTagged(TAG,"Error: no Windows system detected - needed for ActiveX support!");
    		return;
    	}
        // The renderer also stays out of the engine unless the AllowActiveX setting under this tag
        // is true.
        if( !AppSettings.settings.getBoolean(TAG, "AllowActiveX") )
            return;
        try  {
	   	    Dll.runRoyaltyFree( 643425840L );		
	   	    LogPrintStream.logTagged(TAG,"checking, if ActiveX/JNI helper is registered");
	   	    // The helper DLL is registered only when it isn't already, so repeated starts don't
	   	    // register it again.
	   	    if( !Dll.isRegisteredIzmJniComAx() )
	   	    {
	   	    	LogPrintStream.logTagged(TAG,"no => registering ActiveX/JNI helper");
	   	    	Dll.RegisterActiveXDll();
	   	    }
	   	  // Only reached when none of the calls above threw; a ComJniException leaves the renderer
	   	  // unregistered, with just a printed stack trace.
	   	  engine.addStreamRenderer(this);
        } 
        catch(ComJniException ex) {
      	    ex.printStackTrace();
        }
    }
    
	/**
	 * The stream and analyser are not read; the MIME type alone chooses the component, and
	 * outputFile is the path later handed to it.
	 */
	public final void exportTo(EndianStream stream, String mimeType, StreamAnalyser analyser,File outputFile)
	{
		LogPrintStream.logTagged(TAG, "ActiveXStreamRenderer.createPreview: mimeType=" + mimeType);
		
	    // close current active x component, if there is any
		this.file=outputFile;
		// Runs before the new component is chosen, so the previous player thread gets its stop
		// flag and the old control or document is released first.
		onInit();
		
		LogPrintStream.logTagged(TAG,"choosing ActiveX/OLE component");
		// Both flags are reset so at most one is true after the chain below; an unsupported type
		// returns with both false and no thread started.
		useActiveX=false;
		useOle=false;
		// The branches are tested in order and the first match wins, e.g. "video/mp4" misses this
		// list and lands in the PROGRAM_QUICKTIME branch.
		if ((mimeType.equals("audio/wav"))||(mimeType.equals("video/avi"))||(mimeType.equals("audio/mid"))||(mimeType.equals("audio/x-au"))||(mimeType.equals("video/avi"))||(mimeType.equals("audio/mp3"))||(mimeType.equals("audio/x-ms-asf"))||(mimeType.equals("video/x-ms-asf"))||(mimeType.equals("video/mpeg")))
		{
			programId=PROGRAM_MEDIAPLAYER;
			progId="MediaPlayer.MediaPlayer";
			useActiveX=true;
		}
		else if (mimeType.equals("application/pdf"))
		{
			programId=PROGRAM_ACROBAT;
			progId="AcroPDF.PDF";
			useActiveX=true;			
		}
		else if ((mimeType.equals("video/quicktime"))||(mimeType.equals("video/mp4")))
		{
			programId=PROGRAM_QUICKTIME;
			progId="QuickTime.QuickTime";
			useActiveX=true;	
		}
		else if (mimeType.equals("application/msword"))
		{
			// In the OLE branches the document is created empty here; the player thread opens the
			// file later.
			programId=PROGRAM_WORD;
			progId="Word.Document";
			useOle=true;
		}
		else if (mimeType.equals("application/x-msexcel"))
		{
			programId=PROGRAM_EXCEL;
			progId="Excel.Chart";
			useOle=true;
		}
		else if (mimeType.equals("text/html"))
		{
			programId=PROGRAM_HTML;
			progId="Shell.Explorer";
			useActiveX=true;
		}
		else if ((mimeType.equals("image/jpeg"))||(mimeType.equals("image/x-orf"))||(mimeType.equals("image/bitmap"))||(mimeType.equals("image/wmf")))
		{
			programId=PROGRAM_IMAGINGTOOLS;
			progId="Preview.Preview";
			useActiveX=true;
		}
		else
		{
			LogPrintStream.logErrorTagged(TAG,"error: mime type not supported: "+mimeType);
			return;
		}
				
		if (useActiveX)
		{
			LogPrintStream.logTagged(TAG,"Creating ActiveX component");
			activeX=new JActiveX(progId);
			if (activeX==null)
			{
				LogPrintStream.logErrorTagged(TAG,"Error creating ActiveX control!");
				return;
			}
			// ActiveX controls start uninitialized, and the player thread waits until the init
			// callback sets this flag.
			initialized=false;
			activeX.addAxEventListener(this);
		}
		
		if (useOle)
		{
			LogPrintStream.logTagged(TAG,"Creating OLE component");
			oleDocument=new JOLEDocument();
			// An OLE document gets no init event, so the flag is set here and the player thread's
			// wait ends at once.
			initialized=true;
		}
		
		LogPrintStream.logTagged(TAG,"prog="+programId);
		LogPrintStream.logTagged(TAG,"guid="+progId);
		LogPrintStream.logTagged(TAG,"useActiveX: "+useActiveX);
		LogPrintStream.logTagged(TAG,"useOLE: "+useOle);
		
		startPlayerThread();
	}
	
	/** 
	 * Starts the player thread for this component.
	 * 
	 * When the ActiveXStreamAnalyser has created a new ActiveX component,
	 * it must wait asynchronously for the ActiveX init event. Than the ActiveX
	 * control is in the right state to load a file.
	 */
	private void startPlayerThread()
	{
		// Cleared before the new thread exists; onInit sets it again to end the idle loop.
		stopRequested=false;		
		playerThread=new Thread()
			{
				public void run()
				{
					LogPrintStream.logTagged(TAG,"PlayerThread run");
					// An interrupt is only logged; the loop keeps polling in both waits.
					// A later exportTo replaces this thread, which then ends without loading.
					while (!isInitialized() && playerThread==this)
					{
						try
	                {
		                Thread.sleep(20);
	                }
	                catch (InterruptedException e)
	                {
	                	e.printStackTrace();
	                }
					}
					LogPrintStream.logTagged(TAG,"init ok");
					if (playerThread==this) loadFile();
					// After loading, the thread stays alive polling every 20 ms; it ends when
					// onInit sets stopRequested or a newer thread takes its place.
					while (!isStopRequested() && playerThread==this)
					{
						try
						{
			                Thread.sleep(20);
						}
		                catch (InterruptedException e)
		                {
		              	   e.printStackTrace();
						}
					}
					LogPrintStream.logTagged(TAG,"playerThread done");
				}
				
				private void loadFile()
				{
					LogPrintStream.logTagged(TAG,"loadFile - prog="+getProgramId());
					
					if( getActiveXControl()==null )
					{
						LogPrintStream.logErrorTagged(TAG,"Error: m_jax=null");
						return;
					}
					if (getFile()==null)
					{
						LogPrintStream.logErrorTagged(TAG,"Error: file=null");
						return;
					}
					
					if (usesOle())
					{
						try
                        {
	                        // OLE documents open the file by path with the second argument false
	                        // and return before the COM interface code below.
	                        getOleDocument().open(getFile().toString(), false);
							return;
                        }
                        catch (ComJniException e)
                        {
                        	e.printStackTrace();
							return;
                        }
					} 
					
					
					// the interfaces obtained below are released in the finally block
					IUnknown pUnk=null;			
					Object pDisk=null;
		 			try {
		 				// Each ActiveX case gets an IDispatch from the control's IUnknown and
		 				// passes the path by name: property "filename" then "play", method
		 				// "LoadFile", or "SetURL" then "Show"; the imaging case uses the Preview
		 				// wrapper instead.
		 				switch (getProgramId())
		 				{
			 				case PROGRAM_MEDIAPLAYER:								
								pUnk = getActiveXControl().getUnknown();
								// Only this case checks both interface pointers for null and logs
								// which one is missing.
								if (pUnk != null) {
								  pDisk = (IDispatch) IDispatchJCW.getIDispatchFromUnknown(pUnk);
								  if( pDisk != null ) {
								    ((IDispatch)pDisk).invokePut("filename", new Variant(getFile().toString()));
								    ((IDispatch)pDisk).invokeMethod("play", new Variant[0]);
								  }
								  else
									LogPrintStream.logErrorTagged(TAG,"Error: pDisk=null");
								}
								else {
								  LogPrintStream.logErrorTagged(TAG,"Error: pUnk=null");
								} 												
			 					break;
			 				case PROGRAM_ACROBAT:
								pUnk = getActiveXControl().getUnknown();
								pDisk = (IDispatch) IDispatchJCW.getIDispatchFromUnknown(pUnk);
								((IDispatch)pDisk).invokeMethod("LoadFile",new Variant[]{new Variant(getFile().toString())});
			 					break;
			 				case PROGRAM_QUICKTIME:
			 					pUnk = getActiveXControl().getUnknown();
			 					pDisk = (IDispatch)IDispatchJCW.getIDispatchFromUnknown(pUnk);
			 					((IDispatch)pDisk).invokeMethod("SetURL",new Variant[]{new Variant(getFile().toString())});
			 					((IDispatch)pDisk).invokeMethod("Show", new Variant[0]);
			 					break;
			 				case PROGRAM_IMAGINGTOOLS:
			 					pUnk=(IUnknown)getActiveXControl().getUnknown();
			 					Preview p=Preview.getPreviewFromUnknown(getActiveXControl().getUnknown());
			 					p.showFile(getFile().toString(),1);				 
								// Stored in pDisk so the finally block releases it together with
								// pUnk.
								pDisk=p;
			 					break;
			 				default:
								LogPrintStream.logErrorTagged(TAG,"Error: prog not supported: "+getProgramId());
								break;
		 				}
		 			}
		 			catch (Exception e)
		 			{
						e.printStackTrace();
		 			}
		 			finally
		 			{
		 				if( pUnk != null )
							pUnk.release();
		 				
		 				if( pDisk != null )
		 					((IDispatch)pDisk).release();
						LogPrintStream.logTagged(TAG,"pUnk, pDisk released");		
		 			}
				}
			}; 
		    playerThread.start();
		    LogPrintStream.logTagged(TAG,"playerThread started"); 		
	}
	
	/** 
	 * Stops the current ActiveX component and deletes it.
	 */
    public final void onInit()
    {
    	LogPrintStream.logTagged(TAG,"ActiveXStreamAnalyser.stopPreview");
    	
	    /// stop playing, if there's a currest active x component
		if (playerThread!=null)
		{
		  stopRequested=true;
		  try
          {
	          Thread.sleep(200);
          }
          catch (InterruptedException e)
          {
      	    e.printStackTrace();
          }
		  
		  LogPrintStream.logTagged(TAG,"Thread stopped");
		}
		 		
		// The field is set to null either way, so getComponent returns null until exportTo creates
		// the next ActiveX control.
		if (activeX!=null)
		  activeX.release();
		activeX = null;
		
		if( oleDocument != null ) {
		  oleDocument.release();
		  oleDocument = null;
		}
    }
    
    /**
     * For the OLE types this returns null, since no control is created for them; the JActiveX
     * itself serves as the AWT component.
     */
    public final Component getComponent()
    {    
        return activeX;    
    } 

    public final String getName()
    {
        return TAG;
    }
    
    // AxEventListener
	public void init(AxEvent event)
    {
		LogPrintStream.logTagged(TAG,"AxEvent: init");   
		this.initialized = true;
    }
	
	/**
	 * Only logged; it does not stop the player thread.
	 */
	public void done(AxEvent event)
    {
		LogPrintStream.logTagged(TAG,"AxEvent: done");   
    }
	
	// getters 
	/** @see ActiveXStreamRenderer#initialized */
	private boolean isInitialized()
    {
	    return initialized;
    }

	/** @see ActiveXStreamRenderer#stopRequested */
	private boolean isStopRequested()
    {
	    return stopRequested;
    }

	private int getProgramId()
    {
	    return programId;
    }

	private JActiveX getActiveXControl()
    {
	    return activeX;
    }

	private File getFile()
    {
	    return file;
    }

	private boolean usesOle()
    {
	    return useOle;
    }

	private JOLEDocument getOleDocument()
    {
	    return oleDocument;
    }
}
