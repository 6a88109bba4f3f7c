package buildtype;

/**
 * Represents the various build types: a demo build type and full release build types.
 */

public abstract class BuildType {
	public abstract boolean isDemo();
	public abstract boolean isFullVersion();
	public abstract boolean isPurchased();
	/**
	 * Opens a URL read from the GUI settings section; which key is used depends on the build.
	 */
	public abstract void openPurchasePage();
	public abstract String getBuildName();
	
	// indicates if we can actually run at all
	public abstract boolean canRun();
}
