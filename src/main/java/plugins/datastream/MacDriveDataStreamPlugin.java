/*
 * Exposes each disk that the macOS helper scan reports as an engine datastream that reads the raw
 * device. refresh runs only when the os.name property starts with "mac os x". It scans once and
 * registers a MacDriveDataStream for every disk that the engine lookup does not already return.
 * Each stream gets its geometry by scanning again and matching its device path. requestWrite must
 * open it before seek, readBytes, writeBytes or position act on the device, and close releases it.
 */
package plugins.datastream;

import engine.Drive;
import engine.Plugin;
import engine.RecoveryEngine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import platform.darwin.MacDiskGeometry;
import platform.darwin.MacHelpers;

import util.LogPrintStream;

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
		// On any other platform, and when the scan returns null, refresh returns without touching
		// the engine.
		String osName = System.getProperty("os.name").toLowerCase();
		if (!osName.startsWith("mac os x")) {
			 return;
		}
		MacDiskGeometry[] drives;
		if ((drives = MacHelpers.scanDiskDrives()) == null) {
			return;
		}
		for (int driveIndex = 0; driveIndex < drives.length; driveIndex++) {
			// Failures are caught per disk, so one bad entry is printed and the loop moves on to
			// the next.
			try {
				// Create a new datastream for this volume, if there isn't one
				Drive existing = engine.getDriveDataStream(new StringBuffer("MacDriveLetter_").append(drives[driveIndex].osPath).toString());
				if (existing == null) {
					// The stream is opened on osPathDirect, and initGeometry later finds this
					// disk's geometry by matching that same path.
					MacDriveDataStream newDevice = new MacDriveDataStream(this, drives[driveIndex].osPathDirect);
					engine.addDriveDataStream(newDevice);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A datastream that reads directly from a single disk device.
	 */
	public static class MacDriveDataStream extends Drive {
		MacDriveDataStreamPlugin plugin = null;
		private RandomAccessFile file = null;
		private long sectorCount;
		/**
		 * path must be set before initGeometry, which looks the disk up by it; displayName starts
		 * as the bare path and gains the volume name once geometry is found.
		 */
		public MacDriveDataStream(MacDriveDataStreamPlugin plugin, String osPath) {
			super();
			this.path = osPath;
			displayName = path;
			this.initGeometry();
		}
		public final void initGeometry() {
			MacDiskGeometry[] drives;
			if ((drives = MacHelpers.scanDiskDrives()) == null) {
				return;
			}
			MacDiskGeometry geom = null;
			for (int curDrive = 0; curDrive < drives.length; curDrive++) {
				if (drives[curDrive].osPathDirect.equals(this.path)) {
					geom = drives[curDrive];
					break;
				}
			}
			// With no matching disk the stream falls back to 512-byte sectors and
			// Integer.MAX_VALUE sectors, so length() reports 1099511627264 bytes, and driveType is
			// left unchanged.
			if (geom == null) {
				System.err.println("Error: could not determine drive geometry!");
				sectorSize = 512;
				sectorCount = Integer.MAX_VALUE;
				return;
			}
			displayName = new StringBuffer(this.path).append("(").append(geom.volumeName).append(")").toString();
			this.sectorSize = (int)geom.bytesPerSector;
			// For example, a mediaSize of 500107862016 with 512 bytes per sector gives 976773168
			// sectors; any remainder smaller than one sector is dropped by the integer division.
			this.sectorCount = geom.mediaSize / this.sectorSize;
			int typeCode = TYPE_UNKNOWN;
			// Maps the media type onto the engine's drive type code: removable, fixed and CD-ROM
			// drives; anything else is unknown.
			switch (geom.mediaType) {
				case MacHelpers.DRIVE_REMOVABLE:
					typeCode = TYPE_REMOVABLE;
					break;
				case MacHelpers.DRIVE_FIXED:
					typeCode = TYPE_HDD;
					break;
				case MacHelpers.DRIVE_CDROM:
					typeCode = TYPE_CD;
					break;
				default:
					typeCode = TYPE_UNKNOWN;
					break;
			}
			driveType = typeCode;
		}
		/**
		 * Makes at most two open attempts, and is also used for read-only access with mode "r".
		 * When the device cannot be opened, the helper asks for authorization to chown the device
		 * path to the current user ID, then the loop tries again. A failed chown is only logged,
		 * and false means both attempts failed.
		 */
		public final boolean requestWrite(boolean forWriting) {
			for (int retryCount = 0; retryCount < 2; retryCount++) {
				try {
					System.out.println(new StringBuffer("opening ").append(this.path).append(" try:").append(retryCount).toString());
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
					int userID = MacHelpers.getUserID();
					if (!MacHelpers.executeWithAuthorizationRight("/usr/sbin/chown", new String[] {
						new Integer(userID).toString(), this.path
					})) {
						LogPrintStream.logError("Error: executeWithAuthorizationRights failed");
					}
				}
			}
			return false;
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
		/**
		 * Derived from geometry rather than from the open file, so it is available before
		 * requestWrite.
		 */
		public final long length() {
			return (this.sectorCount * this.sectorSize);
		}
		/**
		 * SEEK_START is absolute, SEEK_CURRENT is relative to the current position, and SEEK_END
		 * counts back from the end of the file. Any other mode returns false. Success also requires the pointer to land exactly on
		 * the target.
		 */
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
						// SEEK_END subtracts from the open file's own length, not from the
						// geometry-based length().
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
		/**
		 * Returns the count RandomAccessFile.read reports, which is -1 at end of file, or 0 when
		 * no file is open or the read throws; bytesToRead is narrowed to int.
		 */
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
		/**
		 * RandomAccessFile.write either writes every byte or throws, so success reports the full
		 * requested count.
		 */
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
		/**
		 * Only IOException is caught; on it the position is reported as 0.
		 */
		public final long position() {
			try {
				return file.getFilePointer();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			return 0;
		}
		public final boolean isReady() {
			return true;
		}
		public final String getStreamName() {
			return new StringBuffer("MacDriveDataStream_").append(path).toString();
		}
	}
}
