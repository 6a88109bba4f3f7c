package plugins.datastream;

/**
 * Holds one drive's paths, volume name, media type and sizes. toString leaves out osPathDirect.
 */
final class UniversalDriveDataStreamPlugin$1 {
	public String osPath, osPathDirect, volumeName;
	public int mediaType;
	public long mediaSize, bytesPerSector;
	UniversalDriveDataStreamPlugin plugin;
	/**
	 * The argument is not stored, so plugin stays null.
	 */
	private UniversalDriveDataStreamPlugin$1(UniversalDriveDataStreamPlugin plugin) {}
	public final String toString() {
		return new String(new StringBuffer("osPath: ").append(osPath).append(" volumeName: ").append(volumeName).append(" mediaType: ").append(mediaType).append(" mediaSize: ").append(mediaSize).append(" bytesPerSector: ").append(bytesPerSector).toString());
	}
}
