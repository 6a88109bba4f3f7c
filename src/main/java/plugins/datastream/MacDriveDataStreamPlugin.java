package plugins.datastream;

import engine.Drive;
import engine.Plugin;
import engine.RecoveryEngine;

import platform.darwin.MacDiskGeometry;
import platform.darwin.MacHelpers;

/**
 * Scans for all connected drives and provides datastreams that read directly from
 * the physical media.
 */
public class MacDriveDataStreamPlugin extends Plugin
{
	public MacDriveDataStreamPlugin(RecoveryEngine engine)
	{
		super(engine);
	}
	
	public final void start()
	{
		refresh();
	}
	
	public final void refresh()
	{
		// Only acts on macOS. On any other system, or when the drive scan returns null, refresh
		// adds nothing to the engine.
		String osName = System.getProperty("os.name").toLowerCase();
		if (!osName.startsWith("mac os x")) {
			 return;
		}
		MacDiskGeometry[] drives;
		if ((drives = MacHelpers.scanDiskDrives()) == null) {
			return;
		}
		// A failure on one drive is printed and the loop moves on, so one bad device does not stop
		// the rest from being added.
		for (int curLetterState = 0; curLetterState < drives.length; curLetterState++) {
			try {
				// Create a new datastream for this volume, if there isn't one
				Drive devStreamByDevicePath = engine.getDriveDataStream(new StringBuffer("MacDriveLetter_").append(drives[curLetterState].osPath).toString());
				if (devStreamByDevicePath == null) {
					MacDriveDataStreamPlugin$MacDriveDataStream newDevice = new MacDriveDataStreamPlugin$MacDriveDataStream(this, drives[curLetterState].osPathDirect);
					engine.addDriveDataStream(newDevice);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
