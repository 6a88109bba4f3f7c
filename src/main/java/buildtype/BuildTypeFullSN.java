package buildtype;

import gui.AppSettings;
import gui.SerialNumberDialog;

import util.BrowserControl;

public class BuildTypeFullSN extends BuildType {
    public final boolean isDemo() { return false; }
    public final boolean isFullVersion() { return true; }
    public final void openPurchasePage(){
        BrowserControl.openUrl(AppSettings.settings.getString("GUI","UpgradeURL"));
    }
    public final boolean isPurchased(){
        return true;
    }
    public final boolean canRun(){
        // A new dialog is created with a null argument on every call; if isSerialValid() returns false,
        // the build cannot run.
        SerialNumberDialog s = new SerialNumberDialog(null);
        return s.isSerialValid();
    }
    public final String getBuildName(){
        return "build_FULLSN";
    }
}
