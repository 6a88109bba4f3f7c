package plugins.datastream;

import engine.Drive;
import engine.Plugin;
import engine.RecoveryEngine;

import gui.AppSettings;
import gui.Localizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

import javax.swing.JOptionPane;

import util.LogPrintStream;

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
		 final Drive drive = new UniversalDriveDataStream(this, Localizer.getString("ds_Universal"));
		 engine.addDriveDataStream(drive);
	}

	/**
	 * Provides a datastream that reads directly from a drive, specified by the user.
	 */
	public static class UniversalDriveDataStream extends Drive {
		UniversalDriveDataStreamPlugin plugin = null;
		private RandomAccessFile file = null;
		private long sectorCount; // to be set at configure
		public UniversalDriveDataStream(UniversalDriveDataStreamPlugin plugin, String displayName) {
			super();
			this.path = "/dev/"; // if user clicks "cancel"
			this.sectorSize = 512; // at configure, we enforce this to be 512
			// 1,073,741,824 / 512 = 2,097,152 sectors.
			this.sectorCount = (1024 * 1024 * 1024) / this.sectorSize; // assume 1Gb by default, user needs to change
			this.displayName = displayName;
			this.initGeometry();
		}
		/**
		 * A device named by the user has no geometry to ask for: the default sector size and count
		 * stand until configure replaces them.
		 */
		public final void initGeometry() {
			LogPrintStream.logTagged("UniversalDriveDataStreamPlugin", new StringBuffer("geometry: sectorSize=").append(this.sectorSize).append(" sectorCount=").append(this.sectorCount).toString());
		}
		/**
		 * Returns false if the password dialog is cancelled. Otherwise it runs sudo -S with the
		 * command and arguments, writes the password plus CRLF to stdin, and waits. True only means
		 * the process finished; its exit code is not checked.
		 */
		private static boolean runWithSudo(String command, String[] args) {
			// show a dialog to ask for a password
			String passwd;
			if ((passwd = JOptionPane.showInputDialog(null, Localizer.toHtml(Localizer.getString("ds_authorizeText")), Localizer.getString("ds_authorizeTitle"), JOptionPane.INFORMATION_MESSAGE)) == null) return false;
			// Prepare sudo argument list
			final String[] execArgs = new String[3 + args.length];
			execArgs[0] = "sudo";
			execArgs[1] = "-S";
			execArgs[2] = command;
			for (int argIndex = 0; argIndex < args.length; argIndex++) execArgs[3 + argIndex] = args[argIndex];
			try {
			     Process p = Runtime.getRuntime().exec(execArgs);
			     BufferedWriter pWriter = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
			     // sudo -S reads the password from stdin; closing it ends a retry after a wrong one
			     pWriter.write(new StringBuffer(passwd).append("\r\n").toString());
			     pWriter.close();
			     p.waitFor();
			}
			catch (IOException e) {
				 e.printStackTrace();
				 return false;
			}
			catch (InterruptedException e) {
				 e.printStackTrace();
				 return false;
			}
			return true;
		}
		/**
		 * Parses the first line of id -u output as the uid. It returns 0 on an I/O error or interrupt.
		 * A missing or non-numeric line throws NumberFormatException to the caller.
		 */
		private static int getUserId() {
			try {
			     Process pr = Runtime.getRuntime().exec("id -u");
			     pr.waitFor();
			     BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			     int uid = new Integer(reader.readLine()).intValue();
			     LogPrintStream.logTagged("UniversalDriveDataStreamPlugin", new StringBuffer("uid=").append(uid).toString());
			     return uid;
			}
			catch (IOException e) {
				 e.printStackTrace();
			}
			catch (InterruptedException e) {
				 e.printStackTrace();
			}
			return 0;
		}
		/**
		 * Cancelling the first dialog changes nothing. Cancelling the second leaves the new path in
		 * place but the old size. The size is entered in MiB, and its default is the current length,
		 * 1024 at first. For example, "2048" gives 2048 × 1,048,576 / 512 = 4,194,304 sectors.
		 * Non-numeric input throws NumberFormatException.
		 */
		public final boolean configure() {
			String newPath = null, newSize = null;
			// ask user to enter a device path
			if ((newPath = (String) JOptionPane.showInputDialog(null, Localizer.toHtml(Localizer.getString("ds_enterDevPath")), Localizer.getString("ds_enterDevPathTitle"), JOptionPane.INFORMATION_MESSAGE, null, null, this.path)) == null) return false;
			this.path = newPath;
			// ask user to enter the size of the device
			if ((newSize = (String) JOptionPane.showInputDialog(null, Localizer.toHtml(Localizer.getString("ds_enterMediaSize")), Localizer.getString("ds_enterMediaSizeTitle"), JOptionPane.INFORMATION_MESSAGE, null, null, new Long(((this.sectorCount * this.sectorSize) / 1024 / 1024)))) == null) return false;
			this.sectorSize = 512;
			this.sectorCount = (new Long(newSize).longValue() * 1024 * 1024) / this.sectorSize;
			return true;
		}
		public final boolean requestWrite(boolean forWriting) {
			// Every open prompts for the path and size again.
			if (!configure()) return false;
			// At most two attempts, with a sudo chown to the current uid in between. A cancelled or
			// failed sudo ends the attempts at once.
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
					int userID = getUserId();
					if (!runWithSudo("chown", new String[] {
						new Integer(userID).toString(), this.path
					})) {
						LogPrintStream.logErrorTagged("UniversalDriveDataStreamPlugin", "Error: executeWithAuthorizationRights failed");
						return false;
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
		public final long length() {
			return (this.sectorCount * this.sectorSize);
		}
		/**
		 * SEEK_START is absolute, SEEK_CURRENT is relative and SEEK_END is from the end. Any other
		 * mode, or a pointer that misses the target, returns false.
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
			return "UniversalDriveDataStream";
		}
		/**
		 * Always reports 0 bytes written, even when the stream was opened for writing.
		 */
		public final long writeBytes(long bytesToWrite, byte[] bytes, int offset) {
			// writing is not supported
			return 0;
		}
	}

	/**
	 * Holds one drive's paths, volume name, media type and sizes. toString leaves out osPathDirect.
	 */
	static final class DriveInfo {
		public String osPath, osPathDirect, volumeName;
		public int mediaType;
		public long mediaSize, bytesPerSector;
		UniversalDriveDataStreamPlugin plugin;
		/**
		 * The argument is not stored, so plugin stays null.
		 */
		private DriveInfo(UniversalDriveDataStreamPlugin plugin) {}
		public final String toString() {
			return new StringBuffer("osPath: ").append(osPath).append(" volumeName: ").append(volumeName).append(" mediaType: ").append(mediaType).append(" mediaSize: ").append(mediaSize).append(" bytesPerSector: ").append(bytesPerSector).toString();
		}
	}
}
