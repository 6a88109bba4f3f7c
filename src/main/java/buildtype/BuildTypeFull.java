package buildtype;

import gui.AppSettings;

import util.BrowserControl;

public class BuildTypeFull extends BuildType {
    public final boolean isDemo() { return false; }
    public final boolean isFullVersion() { return true; }
    public final void openPurchasePage(){
        BrowserControl.openUrl(AppSettings.settings.getString("GUI","UpgradeURL"));
    }
    public final boolean isPurchased(){
        return true;
    }
    /**
     * Full builds always run. The serial-number variant instead depends on the result of
     * SerialNumberDialog.isSerialValid().
     */
    public final boolean canRun(){
        return true;
    }    
    public final String getBuildName(){
        return "build_FULL";
    }    
}
