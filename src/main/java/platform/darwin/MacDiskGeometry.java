package platform.darwin;

/**
 * just a struct for the return values of @MacHelpers.scanDiskDrives
 * osPath
 * volumeName
 * mediaType
 * mediaSize
 * bytesPerSector
 *
 */
public class MacDiskGeometry {
	/**
	 * All fields are public and are filled by the native scanDiskDrives. No constructor sets them.
	 */
	public String osPath;
	public String osPathDirect;
	public String volumeName;
	public int mediaType;
	/** disk capacity */
	public long mediaSize;	
	public long bytesPerSector;
	public String toString(){
		return "test";
	}
}
