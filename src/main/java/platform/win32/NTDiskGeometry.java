package platform.win32;

/**
 * just a struct for the geometry of an nt disk
 */
public class NTDiskGeometry {
	public long cylinders;
	public int mediaType;
	public long tracksPerCylinder;
	public long sectorsPerTrack;
	public long bytesPerSector;
	
	public String toString(){
		// Lists the five fields on one line. Capacity in bytes is the product of cylinders,
		// tracksPerCylinder, sectorsPerTrack and bytesPerSector.
		return "cylinders: "+cylinders+" mediaType: "+mediaType+" tracksPerCylinder: "+tracksPerCylinder+" sectorsPerTrack: "+sectorsPerTrack+" bytesPerSector: "+bytesPerSector;
	}
}
