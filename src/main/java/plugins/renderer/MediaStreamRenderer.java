/*
 * Plays a video file through the Java Media Framework and hosts its video and control components
 * in one panel. The constructor asks the Manager for lightweight renderers and no plugin player.
 * Each exportTo closes the previous player, builds a realized player from the output file's URL
 * and adds whichever components it provides.
 */
package plugins.renderer;

import engine.AnalyserPlugin;
import engine.EndianStream;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.media.Manager;
import javax.media.Player;
import javax.swing.JPanel;

/**
 * Plays video streams with the Java Media Framework.
 */
public class MediaStreamRenderer extends AnalyserPlugin
{
	private JPanel panel;
	private Player player;
	
    public MediaStreamRenderer(RecoveryEngine engine)
    {
        super(engine);
        final String[] mimeTypes = new String[]{"video/avi"};
        final int[] mediaSupport = new int[]{0};
        setNames(mimeTypes,mediaSupport);  
        
        panel=new JPanel();
		panel.setLayout(new BorderLayout());

		Manager.setHint(Manager.LIGHTWEIGHT_RENDERER ,new Boolean(true));
		Manager.setHint(Manager.PLUGIN_PLAYER,new Boolean(false));
    }
    
	/**
	 * The stream isn't read; playback comes from outputFile, which must already hold the data.
	 */
	public final void exportTo(EndianStream stream, String mimeType, StreamAnalyser analyser,File outputFile)
	{
    	Player mediaPlayer;
    	// The player of the stream before stops, and its components leave the panel.
    	if (player!=null) player.close();
    	player=null;
    	panel.removeAll();
    	try
        {
     		// createRealizedPlayer returns only once the player is realized, so its components can
     		// be queried right away; on failure the panel stays empty.
     		mediaPlayer = Manager.createRealizedPlayer(outputFile.toURL());
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	return;
        }
       
		// Either component may be null, e.g. audio-only media has no visual part, and then that
		// region of the panel stays empty.
		Component visual=mediaPlayer.getVisualComponent();
		Component controls=mediaPlayer.getControlPanelComponent();
        if (visual!=null)
        	panel.add(visual,BorderLayout.CENTER);
        if (controls!=null)
        	panel.add(controls,BorderLayout.SOUTH);    	        
		player=mediaPlayer;
		mediaPlayer.start();
	}

	public final String getName()
    {
        return "MediaStreamRenderer";
    }
	
	public static void main(String[] args)
	{
	}

	public final Component getComponent()
    {
        return panel;
    }

}
