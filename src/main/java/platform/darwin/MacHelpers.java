package platform.darwin;

/**
 * MacHelpers provide access to several Darwin APIs <br>
 */

public class MacHelpers {
  static {
    System.out.println("Loading MacHelpers");
    String OS=System.getProperty("os.name");
    // The native library loads only when os.name starts with "mac os x". Elsewhere the class still
    // loads, but each native method throws UnsatisfiedLinkError when called.
    if (OS.toLowerCase().startsWith("mac os x")) System.loadLibrary("MacHelpers");
  }

	/**
	 * Returns an array of @MacDiskGeometry objects<br>
	 * Identifies all available disks on the system.
	 * For each disk the required information of struct @MacDiskGeometry is returned.
	 *
	 * @return array of @MacDiskGeometry objects
	 */
	public native static MacDiskGeometry[] scanDiskDrives();
  
  /**
   * Returns the user ID
   *
   *
   * @return uid as int<br>
   */
  public native static int getUserID();
  
  /**
   * Executes a command with administrator privilege<br>
   *
   *
   * @param path command to execute
   * @param arguments arguments of the command
   *
   * @return true if successfully executed command
   */
  public native static boolean executeWithAuthorizationRight(String path, String[] arguments);
  
	/**
	 * just here for testing the lib
	 */
	public static void main(String[] args){
		System.err.println("start");
    System.out.println("user id: "+getUserID());
    
    // Runs chown with administrator rights to give the device node to the current uid. The boolean
    // result is not checked.
    executeWithAuthorizationRight("/usr/sbin/chown",new String[] {new Integer(getUserID()).toString(),"/dev/disk0s3"});
    
		MacDiskGeometry[] test_md=scanDiskDrives();
		for (int i=0;i<test_md.length;++i){
			System.out.println(test_md[i].osPath);
			System.out.println(test_md[i].volumeName);
			System.out.println(test_md[i].mediaType);
			System.out.println(test_md[i].mediaSize);
			System.out.println(test_md[i].bytesPerSector);
		}
	}

	/**
	 * Drive type codes from 0 to 6, kept as plain int constants.
	 */
	public static final int DRIVE_UNKNOWN = 0; //  The drive type cannot be determined.
	public static final int DRIVE_NO_ROOT_DIR = 1; //  The root directory does not exist.
	public static final int DRIVE_REMOVABLE = 2; //  The disk can be removed from the drive.
	public static final int DRIVE_FIXED = 3; // The disk cannot be removed from the drive.
	public static final int DRIVE_REMOTE = 4; //  The drive is a remote (network) drive.
	public static final int DRIVE_CDROM = 5; //  The drive is a CD-ROM drive.
	public static final int DRIVE_RAMDISK = 6; //  The drive is a RAM disk.
}
