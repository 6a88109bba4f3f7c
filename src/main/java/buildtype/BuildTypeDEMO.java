/*
 * Demo build variant: it reports itself as a demo that is neither full nor purchased, it may
 * always run, and its purchase page is the BuyURL entry from the GUI settings.
 */
package buildtype;

import gui.AppSettings;

import util.BrowserControl;

public class BuildTypeDEMO extends BuildType {
    public final boolean isDemo() { return true; }
    public final boolean isFullVersion() { return false; }
    public final void openPurchasePage(){
        BrowserControl.openUrl(AppSettings.settings.getString("GUI","BuyURL"));        
    }
    public final boolean isPurchased(){
        return false;
    }
    public final boolean canRun(){
        return true;
    }
    public final String getBuildName(){
        return "build_DEMO";
    }
}
