/*
 * Exposes Windows drive letters to the engine as datastreams that read the raw volume through a
 * "\\.\X:" device path. refresh runs only when os.name starts with "windows" and probes 32
 * consecutive characters from 'A'. It skips drive types 1 and 4 and any letter the engine lookup
 * already returns, then registers an anonymous Drive for each remaining letter. Each Drive
 * captures its letter and computes its type and geometry at construction. requestWrite must open
 * it before seek, readBytes, writeBytes or position act on it.
 */
package plugins.datastream;

import engine.Drive;
import engine.Plugin;
import engine.RecoveryEngine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import platform.win32.NTDiskGeometry;
import platform.win32.NTHelpers;

/**
 * Scans for all connected drives and provides datastreams that read directly from
 * the physical media.
 */
public class NTDriveDataStreamPlugin extends Plugin {
	public NTDriveDataStreamPlugin(RecoveryEngine engine) {
		super(engine);
	}
	
	public final void start() {
		refresh();
	}
	
	public final void refresh() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (!osName.startsWith("windows")) {
			 return;
		}
		final char firstLetter = 'A';
		// Each letter has its own try, so an exception for one letter is printed and the loop
		// continues with the next.
		for (int letterIndex = 0; letterIndex < 32; letterIndex++) {
			try {
				// Create a new datastream for this volume, if there isn't one
				final char letter = (char)(firstLetter + letterIndex);
				final String newPath = new StringBuffer("\\\\.\\").append(letter).append(":\\").toString();
				int driveType = NTHelpers.getDriveType(newPath);
				// Codes 1 and 4 are left out entirely; every other code, including ones the switch
				// below maps to TYPE_UNKNOWN, still gets a stream.
				if (driveType == 1 || driveType == 4) continue;
				Drive existing = engine.getDriveDataStream(new StringBuffer("NTDriveLetter_").append(letter).toString());
				// check if the data stream already exists
				if (existing != null) continue;
				// The anonymous class captures the final local letter. Its field initializers and
				// the initializer block run in source order after Drive's constructor, so
				// driveLetter is already set when the block builds the paths and calls
				// initGeometry.
				Drive newDevice = new Drive() {
					private RandomAccessFile file = null;
					private long sectorCount;
					private char driveLetter = letter;
					{
						// path has no trailing backslash and names the volume device, while the
						// helper calls below use the "X:\" root form.
						this.path = new StringBuffer("\\\\.\\").append(driveLetter).append(":").toString();
						this.displayName = new StringBuffer(String.valueOf(driveLetter)).append(":").toString();
						initGeometry();
					}
					public final void initGeometry() {
						String volumeName = NTHelpers.getVolumeName(new StringBuffer(String.valueOf(driveLetter)).append(":\\").toString());
						if (volumeName != null) {
							displayName = new StringBuffer(this.displayName).append("(").append(volumeName).append(")").toString();
						}
						int driveType = NTHelpers.getDriveType(new StringBuffer(String.valueOf(driveLetter)).append(":\\").toString());
						int typeCode = TYPE_UNKNOWN;
						// Maps the drive type onto the engine's codes: 2 (removable) becomes
						// TYPE_REMOVABLE, 3 (fixed) TYPE_HDD, 5 (CD-ROM) TYPE_CD, and anything else
						// TYPE_UNKNOWN.
						switch (driveType) {
							case 2:
								typeCode = TYPE_REMOVABLE;
								break;
							case 3:
								typeCode = TYPE_HDD;
								break;
							case 5:
								typeCode = TYPE_CD;
								break;
							default:
								typeCode = TYPE_UNKNOWN;
								break;
						}
						this.driveType = typeCode;
						// Sector count is cylinders times tracks per cylinder times sectors per
						// track; for example 60801 x 255 x 63 gives 976768065 sectors, and with
						// 512-byte sectors length() is 500105249280 bytes.
						NTDiskGeometry geom = new NTDiskGeometry();
						if (NTHelpers.getDriveGeometry(new StringBuffer(String.valueOf(driveLetter)).append(":\\").toString(), geom)) {
							this.sectorSize = (int)(geom.bytesPerSector);
							this.sectorCount = geom.cylinders * geom.tracksPerCylinder * geom.sectorsPerTrack;
						}
						else {
							// On this path the sector count becomes 0, so length() reports 0 bytes
							// for this drive.
							System.err.println(new StringBuffer("Error: could not determine drive geometry for drive ").append(driveLetter).toString());
							sectorSize = 512;
							this.sectorCount = 0;
						}
					}
					// Makes a single open attempt with no retry; mode "rw" is used only when
					// forWriting is true, and false means the open failed.
					public final boolean requestWrite(boolean forWriting) {
						try {
							System.out.println(new StringBuffer("opening ").append(this.path).toString());
							if (forWriting) {
								file = new RandomAccessFile(this.path, "rw");
							}
							else {
								file = new RandomAccessFile(this.path, "r");
							}
							return true;
						}
						catch (FileNotFoundException e) {
							e.printStackTrace();
							return false;
						}
					}
					public final boolean close() {
						try {
							file.close();
							return true;
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						return false;
					}
					// Computed from geometry, so it is known before the device is opened.
					public final long length() {
						return (this.sectorCount * this.sectorSize);
					}
					// Uses the same modes as the other streams: SEEK_START is absolute, SEEK_CURRENT
					// is relative and SEEK_END is from the end. Any other mode returns false.
					public final boolean seek(long offset, int mode) {
						if (file == null) return false;
						try {
							long addr;
							switch (mode) {
								case SEEK_START:
									addr = offset;
									break;
								case SEEK_CURRENT:
									addr = file.getFilePointer() + offset;
									break;
								case SEEK_END:
									// SEEK_END subtracts offset from the open file's own length,
									// not from length().
									addr = file.length() - offset;
									break;
								default:
									return false;
							}
							file.seek(addr);
							if (file.getFilePointer() == addr) return true;
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}
					// Returns RandomAccessFile.read's count, -1 at end of file, or 0 when nothing
					// is open or the read throws; bytesToRead is narrowed to int.
					public final long readBytes(long bytesToRead, byte[] buf, int bufOffset) {
						if (file == null) return 0;
						
						try {
							return file.read(buf, bufOffset, (int)bytesToRead);
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						return 0;
					}
					// Success reports the full count because RandomAccessFile.write writes all
					// bytes or throws.
					public final long writeBytes(long bytesToWrite, byte[] bytes, int offset) {
						if (file == null) return 0;
						try {
							file.write(bytes, offset, (int)bytesToWrite);
							return bytesToWrite;
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						return 0;
					}
					// Only IOException is caught; on it the position is reported as 0.
					public final long position() {
						try {
							return file.getFilePointer();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						return 0;
					}
					// The drive counts as ready only while a volume name can be read for its root,
					// so the answer reflects the current state rather than the state at
					// construction.
					public final boolean isReady() {
						if (NTHelpers.getVolumeName(new StringBuffer(String.valueOf(driveLetter)).append(":\\").toString()) != null) return true;
						return false;
					}
					public final String getStreamName() {
						return new StringBuffer("NTDriveDataStream_").append(driveLetter).toString();
					}
					// Compares only the first character, case-sensitively, so "C:\" matches drive
					// C but "c" does not; an empty string throws StringIndexOutOfBoundsException.
					public final boolean matchesDrive(String driveLetter) {
						if (driveLetter.charAt(0) == this.driveLetter) {
							return true;
						}
						return false;
					}
				};
				engine.addDriveDataStream(newDevice);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
