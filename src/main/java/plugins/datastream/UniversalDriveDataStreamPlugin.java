package plugins.datastream;

import engine.Drive;
import engine.Plugin;
import engine.RecoveryEngine;

import gui.Localizer;
import gui.AppSettings;

/**
 * Provides a datastream that reads directly from a drive, specified by the user.
 */
public class UniversalDriveDataStreamPlugin extends Plugin {
	// logging
	private static final String logTag = "UniversalDriveDataStreamPlugin";
	
	public UniversalDriveDataStreamPlugin(RecoveryEngine engine) {
		super(engine);
	}
	
	/**
	 * Stays off unless UniversalDataStream/Enable is true. A missing key or a read error counts as
	 * disabled.
	 */
	public final void start() {
		// check if enabled
		 boolean enabled = false;
		 try { enabled = AppSettings.settings.getBoolean("UniversalDataStream", "Enable"); } catch (Exception e) {}
		 if (!enabled) return;
		 // add datastream
		 final Drive replaceMe = new UniversalDriveDataStreamPlugin$UniversalDriveDataStream(this, Localizer.getString("ds_Universal"));
		 engine.addDriveDataStream(replaceMe);
	}
}
