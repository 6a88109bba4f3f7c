package engine;

import java.awt.Image;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import util.ImageTransparency;
import util.LogPrintStream;
import util.Utils;

/**
 * StreamAnalyser is the base class for all file type handling classes.
 */

public abstract class StreamAnalyser extends Plugin {
    /**
     * Limit used by the default analyseRange: 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    protected long maxStreamSize = 50*1024*1024; // 50 MByte max
    
    private static final String TAG = "StreamAnalyser";

    /** returns te unique name for this analyser */
    public abstract String getName();
    /** prepare is called immediately before analysing of the image starts as the start notification */
    public abstract void prepare();
    /** analyse is called to analyse a data stream for special types of data */
    public abstract boolean analyse(EndianStream in, AnalyseResult result, HashMap typeMap);
    
    /**
     * override this method to define if this type of analyser wants to
     * analyse a given stream of the return the exact boundaries of the data chunk
     * that corresponds to the found data type.
     **/
    public boolean analyseRange(EndianStream input, AnalyseResult result){
        // if not overridden this method just prevents the stream from being too long
        long len = result.end-result.start+1;
        // end is inclusive, so start=0, end=99 is 100 bytes. Past the limit, end becomes start +
        // limit - 1; for example, start=1000 gives end=52,429,799. The method always returns true.
        if (len > maxStreamSize){
            LogPrintStream.logTagged(TAG, "warning: stream truncated to: "+maxStreamSize);
            result.end = result.start + maxStreamSize -1;
        }
        return true;
    }
    
    /** returns a 3 letter "extension", which is actually just an identifier for the file type e.g. "jpg" */
    String keys[] = new String[0];
    /**
     * Returns the internal array itself, so changes made by a caller show up here.
     */
    public final String[] getKeys(){
        return keys;
    }
    public final String getKeysAsString(){
        // Joins the keys with ';', so {"jpg","jpeg"} becomes "jpg;jpeg". With no keys, the result
        // is an empty string.
        String result="";
        for (int i=0;i<keys.length;i++){
            if (i != 0) result+=";";
            result+=keys[i];
        }
        return result;
    }
    
    public StreamAnalyser(RecoveryEngine engine){
        super(engine);
    }
    
    String descriptions[] = new String[0];
    ImageIcon icons[];
    HashMap descriptionMap = new HashMap();
    HashMap iconMap = new HashMap();
    
    /**
     * keys and descriptions are paired by index. The loop runs over descriptions, so keys must be
     * at least as long. Icons are optional: a shorter iconFileNames array or a null entry leaves
     * that key without an icon, and getIcon then returns null.
     */
    protected final void setEntries(String[] keys, String[] descriptions, String[] iconFileNames){
        this.keys = keys;
        this.descriptions = descriptions;
        for (int i=0;i<descriptions.length;i++){
            // map a map of all descriptions for getDescription(query extension) method
            descriptionMap.put(keys[i], descriptions[i]);
            
            // map all icons the same way
            if (i>=iconFileNames.length || iconFileNames[i]==null) continue;
            Image img = Utils.loadImage(iconFileNames[i]);
            img = img.getScaledInstance(16,16,Image.SCALE_SMOOTH);
            img = ImageTransparency.removeBackground(img);
            iconMap.put(keys[i], new ImageIcon(img));
        }
    }
    /** returns the description of the stream type the file reader represents, ALWAYS use this method insted of direct access to the descriptions variable */
    public final String[] getDescriptions(){
        return this.descriptions;
    }
    public final String getDescription(String forKey){
        return (String)descriptionMap.get(forKey);
    }
    public final Icon getIcon(String forKey){
        return (ImageIcon)iconMap.get(forKey);
    }
    
    public String toString(){
        return getName();
    }
    
    /** start plugin: do whatever it needs to start .... */
    public final void start(){
        // Final, so every analyser registers itself with the engine instead of running
        // Plugin.start.
        engine.addStreamAnalyser(this);
    }
    
    // this is set to true, for handlers that can contain nested file
    // so we can decide whether to handle nested types at all
    public boolean isCompound(){
        return false;
    }
}
