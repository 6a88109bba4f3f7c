package platform.win32;

/**
 * NTHelpers provide access to several Win32 APIs <br>
 */

public class NTHelpers {
  static {
    System.out.println("Loading NTHelpers");
    // The native library loads only on Windows. Elsewhere the class still loads, but each native
    // method throws UnsatisfiedLinkError when called.
    if (System.getProperty("os.name").toLowerCase().startsWith("windows")) System.loadLibrary("NTHelpers");
  }

	/**
	 * Returns the Win32 drive type of the given root path, e.g. "C:\", one of the codes 0 to 6.
	 */
	public native static int getDriveType(String rootPath);

	/**
	 * Returns the volume name of the given root path, or null if it has none.
	 */
	public native static String getVolumeName(String rootPath);

	/**
	 * Fills geometry with the disk geometry of the given root path.
	 *
	 * @return true if the geometry could be read
	 */
	public native static boolean getDriveGeometry(String rootPath, NTDiskGeometry geometry);
}
