package engine;

import util.LogPrintStream;

/** Plugin is the abstract base for all Plugin classes */

public abstract class Plugin {
    protected RecoveryEngine engine;
    private static final String tag = "Plugin";

    public Plugin(RecoveryEngine engine) {
        this.engine = engine;
    }    
    
    /**
     * Subclasses override this. StreamAnalyser makes its own version final and registers with the
     * engine instead.
     */
    public void start() {
        // implement plugin specific initializing code
        LogPrintStream.logTagged(tag, "Plugin start");
        
    }
    
    /**
     * Subclasses override this; the engine calls it on each plug-in when the session closes.
     */
    public void stop() {
        // implement plugin specific stopping code
        LogPrintStream.logTagged(tag, "Plugin stop");
    }
    
    public void refresh() {
        // implement code to refresh user interface elements here
        // e.g. menu items, etc.
        LogPrintStream.logTagged(tag, "Plugin refresh");
        
    }
}
