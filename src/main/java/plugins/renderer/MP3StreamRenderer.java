/*
 * Plays an MP3 stream with the JLayer player and shows the elapsed time in a label. exportTo
 * closes any earlier player, wraps the stream in a buffered input, and starts a thread that builds
 * the audio device and player and plays to the end. A daemon timer updates the label once a second
 * and closes the player when playback completes. player and playerThread are swapped under this
 * object's lock.
 */
package plugins.renderer;

import engine.AnalyserPlugin;
import engine.EndianStream;
import engine.InputStreamAdapter;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JPanel;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.FactoryRegistry;
import javazoom.jl.player.Player;

import util.LogPrintStream;

/**
 * Plays MP3 streams and shows the current playback position.
 */
public class MP3StreamRenderer extends AnalyserPlugin
{
	private static final String TAG = "MP3StreamRenderer";   
	private JPanel panel;
	private Player player;
	private Thread playerThread;
	private BufferedInputStream input;
	private JLabel statusLabel;
	private Timer timer;
	
    public MP3StreamRenderer(RecoveryEngine engine)
    {
        super(engine);        
        final String[] mimeTypes = new String[]{"audio/mp3"};
        // The single MIME type gets a support value of 0.
        final int[] mediaSupport = new int[]{0};
        setNames(mimeTypes,mediaSupport);
        
        panel=new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBackground(Color.BLACK);        
        statusLabel=new JLabel("",JLabel.CENTER);
        statusLabel.setForeground(Color.WHITE);
        panel.add(statusLabel,BorderLayout.CENTER);
    }

    public final Component getComponent()
    {    
        return panel;    
    } 

    public final String getName()
    {
        return TAG;
    }

    private static AudioDevice createAudioDevice() throws JavaLayerException
    {
		return FactoryRegistry.systemRegistry().createAudioDevice();
    }
    

	public final synchronized void exportTo(final EndianStream stream, String mimeType, final StreamAnalyser analyser,File outputFile)
	{		
		// Runs before the new input is made, so the previous player and its timer stop first.
		closePlayer();
		
        input=new BufferedInputStream(new InputStreamAdapter(stream));
        // A final local copy lets the thread keep its own stream even if a later call replaces
        // input.
        final BufferedInputStream playerInput=input;
        
        LogPrintStream.logTagged(TAG,"playing "+outputFile+"...");
        playerThread=new Thread()
        {
        	public void run()
        	{
        		try
                {
    				// The device and player are made on the player thread, not on the caller's.
    				AudioDevice device=createAudioDevice();
    				Player p=new Player(playerInput,device);
    				// A later exportTo may have replaced this thread while the player was made.
    				synchronized (MP3StreamRenderer.this)
    				{
    					if (playerThread!=this)
    					{
    						p.close();
    						return;
    					}
    					player=p;
    				}
					// play() blocks until the stream ends or the player is closed; the label then
					// reports the stop.
					p.play();
					statusLabel.setText("Playing stopped.");
                }
                catch (Exception e)
                {
                	statusLabel.setText("Unable to play.");
                	e.printStackTrace();
                }
        	}        	
        };
        playerThread.start();
        
        timer=new Timer(true);
        TimerTask task=new TimerTask()
        {
        	public void run()
        	{
        		// Copied to a local because closePlayer may set the field to null between the
        		// checks below.
        		Player p=player;
        		if (p==null) return;
        		if (p.isComplete())
        		{
        			closePlayer();
        			return;
        		}
        		      		
        		// Example: 3725000 ms gives seconds 3725 % 60 = 5, minutes 62 % 60 = 2 and hours
        		// 1, shown as 01:02:05.
        		int millis=p.getPosition();
        		int seconds=millis/1000%60;
        		int minutes=millis/1000/60%60;
        		int hours=millis/1000/60/60;        		
        		String time="";

        		if (hours<10)
        			time+="0";
        		time+=hours+":";
        		
        		if (minutes<10)
        			time+="0";
        		time+=minutes+":";
        		
        		if (seconds<10)
        			time+="0";
        		time+=seconds;
        		statusLabel.setText("Playing...   ("+time+")");
        	}
        };
        // The first update comes after one second, then one each second until closePlayer cancels
        // this timer.
        timer.schedule(task,1000,1000);        
	}


	public final void onInit()
    {
		closePlayer();
    }
	
	private synchronized void closePlayer()
	{
		// The position timer of the last stream stops with its player.
		if (timer!=null) timer.cancel();
		if (player!=null)
		{
			player.close();
			player=null;
			playerThread=null;
		}
	}
}
