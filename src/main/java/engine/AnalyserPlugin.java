package engine;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Base class for plug-ins.<br>
 * A plug-in can have names for drop-down menu lists, and some methods might be overridden.
 */
public abstract class AnalyserPlugin extends Plugin {
    /** This is the plug-in mode for the normal case. */
    public static final int MODE_NORMAL    = 0;
    
    /** This is the plug-in mode for the alternate case. */
    public static final int MODE_ALTERNATE = 1;
    
    /**
     * Both arrays start empty, so getNames, getValues and getNameList work before setNames is
     * called.
     */
    protected String[]        names            = new String[0];
    protected String[]        descriptions;
    protected int[]           values           = new int[0];
    protected ImageIcon[]     icons;
    
    /** Name to value mapping. */
    protected HashMap         valueMap    = new HashMap();
    
    /** Lets you set the displayable name for this plug-in. */
    public abstract String getName();
    
    /** Returns the Component object for this plug-in. Some plug-ins can implement their own GUI here. */
    public abstract Component getComponent();
    
    /**
     *  Returns the action names available for the plug-ins displayed in a drop-down menu or as simple buttons.
     */
    public final String[] getNames() {
        return this.names;
    }
    
    /** Returns the action codes which drive the plug-in. */
    public final int[] getValues() {
        return this.values;
    }

    public AnalyserPlugin(RecoveryEngine engine) {
        super(engine);
    }
    
    /** Set the allowed names and values for the drop-down menu. */
    protected final void setNames(String[] names, int[] values) {
        // values must be at least as long as names. Each name maps to the value at the same index,
        // e.g. names {"A","B"} with values {3,7} gives A=3 and B=7.
        this.names  = names;
        this.values = values;
        
        for (int i = 0; i < names.length; i++) valueMap.put(names[i], new Integer(values[i]));
    }
    
    /** Returns true if the given human-readable name represents a value (a conversion happens automatically). */
    public final boolean containsName(String name) {
        return valueMap.containsKey(name);
    }
    
    /** Returns the internal value for the given human-readable name. */
    public final int getValue(String name) {
        // An unknown name yields 0, which looks the same as a name mapped to 0. Use containsName
        // to tell them apart.
        if (!valueMap.containsKey(name)) return 0;
        return ((Integer)valueMap.get(name)).intValue();
    }
    
    /**
     * Let this plug-in provide an icon for the given action for the given drop-down menu item.
     * This method is optional to implement.
     */
    public Icon getIcon(EndianStream s, String action, StreamAnalyser analyser, int index) {
        return null;
    }
    
    /**
     * Returns true if this plug-in is selectable.
     * This method is optional to implement.
     */
    public boolean isSelectable() { return false; }
    
    /** Export the given data stream in some way. This method is optional to implement. */
    public void exportTo(EndianStream s, String action, StreamAnalyser analyser, File f) {}
    
    /**
     * Initialization hook.
     * This method is optional to implement.
     */
    public void onInit() {}  // Optional

    /**
     * Lists and combo boxes holding the plug-in show getName() as their text.
     */
    public String toString() {
        return getName();
    }
    
    /**
     * Registers this plug-in.
     * This method is optional to override.
     */
    public void start() {
        // An override that does not call super.start() leaves the plug-in unregistered.
        engine.addStreamRenderer(this);
    }    // Optional
    
    /** Returns the list of names separated by semicolons (;). */
    public final String getNameList() {
        String s;
        
        s = "";
        // For example, names {"A","B","C"} gives "A;B;C", and an empty array gives "".
        for (int i = 0; i < names.length; i++) {
            if (i != 0) s += ";";
            s += names[i];
        }
        
        return s;
    }
}
