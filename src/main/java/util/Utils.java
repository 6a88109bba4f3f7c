package util;

import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.UIManager;

import sun.awt.shell.ShellFolder;

/**
 * Static helpers for byte buffers, formatting, file dialogs, launching OS applications and disk
 * space checks.
 */
public class Utils {

	/** Our tag for log output. */
	private static final String LOG_TAG = "Helpers";

	/** Compares a region of two buffers. */
	public static boolean regionEquals(byte[] buf1, int off1, byte[] buf2, int off2, int len) {
		// The caller must keep each offset plus len within its array; len 0 or less returns true.
		for (int n = 0; n < len; n++) {
			if (buf1[n + off1] != buf2[n + off2]) {
				return false;
			}
		}
		return true;
	}

	/** Convenience method to fill a buffer with a constant. */
	public static void fill(byte[] buf, int off, int len, byte value) {
		for (int n = 0; n < len; n++) {
			buf[off + n] = value;
		}
	}

	/** Converts an int to a hex char. */
	public static char toHexDigit(int n) {
		// Meaningful only for 0..15; for example 11 gives 'b'.
		if (n >= 0 && n <= 9) {
			return (char) ('0' + n);
		} else {
			return (char) ('a' + n - 10);
		}
	}

	/** Returns a byte in hex form. */
	public static String toHexString(byte b) {
		StringBuffer sb = new StringBuffer();
		int n;
		// Masking makes the byte unsigned: (byte) 0xA5 becomes 165, giving "a5".
		n = (b & 0xff) / 16;
		sb.append(toHexDigit(n));
		n = (b & 0xff) % 16;
		sb.append(toHexDigit(n));
		return sb.toString();
	}

	/**
	 * Below one second shows milliseconds, otherwise whole seconds truncated, so 1999 gives "1s".
	 */
	public static String formatMillis(long m) {
		String ret;
		if (m < 1000) {
			ret = m + "ms";
		} else {
			ret = (m / 1000) + "s";
		}
	    return ret;
	}

	/**
	 * From 1 s up to 2 min, seconds are rounded to the nearest 10: 34500 ms gives 34 s, then (34 +
	 * 5) / 10 * 10 = 30, so "30s". Minutes are used below 2 hours, whole hours after that.
	 */
	public static String formatDuration(long m) {
		String ret;
		if (m < 1000) {
			// msec
			ret = m + "ms";
		} else if (m < 1000 * 120) {
			// seconds
			ret = ((m / 1000+5)/10*10) + "s";
		} else if (m < 1000 * 3600 *2) {
			// minutes
			ret = (m / 1000 / 60) + "min";
		} else {
			// hours
			ret = (m / 1000 / 3600) + "h";
		}
		return ret;
	}

 	/** Formats a double to the # of digits needed. */
	public static String formatNumber(double d, int minIntegerDigits, int maxDecimalDigits, int minDecimalDigits) {
		// The instance follows the default locale, so grouping and decimal separators depend on
		// it.
		DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(minIntegerDigits);
		nf.setMaximumFractionDigits(maxDecimalDigits);
		nf.setMinimumFractionDigits(minDecimalDigits);
		String formatted = nf.format(d);
		return formatted;
	}

	/** Choose a directory. */
	public static String chooseDirectory(Frame parent, String title) {
		// Returns the absolute path, or null if the dialog is not approved.
		JFileChooser fc = new JFileChooser("");
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(title);
		int returnVal = fc.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			LogPrintStream.logTagged(LOG_TAG, new StringBuffer().append(returnVal).toString()); // print return value
			String dirname = fc.getSelectedFile().getAbsolutePath();
			LogPrintStream.logTagged(LOG_TAG, 
					new StringBuffer("You chose to choose this directory: ").append(dirname).toString());
			return dirname;
		}
		return null;
	}

	/** Choose a file to load from. */
	public static String chooseFileLoad(Frame parent, String title, String initialDir,
			String initialFile) {
		FileDialog fd = new FileDialog(parent, title, FileDialog.LOAD);
		fd.setFile(initialFile);
		fd.setDirectory(initialDir);
		fd.setLocation(50, 100);
		fd.show();
		// getFile() is null when the user cancels. The directory string is joined directly to the
		// file name.
		if (fd.getFile() != null) {
			return new StringBuffer(String.valueOf(fd.getDirectory())).append(fd.getFile()).toString(); // absolute
			// name
		}
		return null;
	}

	/** Choose a file to save to. */
	public static String chooseFileSave(Frame parent, String title, String initialDir, 
			String initialFile) {
		FileDialog fd = new FileDialog(parent, title, FileDialog.SAVE);
		fd.setFile(initialFile);
		fd.setDirectory(initialDir);
		fd.setLocation(50, 100);
		fd.show();

		if (fd.getFile() != null) {
			return new StringBuffer(String.valueOf(fd.getDirectory())).append(fd.getFile()).toString(); // absolute
			// name
		}
		return null;
	}

	/** Loads an image, returns null if not found. */
	public static Image loadImage(String name) {
		if (name == null) {
			return null;
		}
		Image img = null;
		try {
			// Images are looked up as "images/<name>" through the context class loader. Any
			// exception during the lookup is logged and gives null.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null) {
				System.err.println("error - cannot get classloader");
			}
			ImageIcon ii = new ImageIcon(cl.getResource(new StringBuffer("images/").append(name).toString()));
			img = ii.getImage();
			return img;
		} catch (Exception e) {
			LogPrintStream.logErrorTagged(LOG_TAG,new StringBuffer("Error! Image ").append(name).append(" not found! ").append(e.toString()).toString());
			return null;
		}
	}

	/** Loads an icon, returns null if not found. */
	public static ImageIcon loadIcon(String name) {
		ImageIcon img = null;
		try {
			Image i = loadImage(name);
			if (i != null) {
				img = new ImageIcon(i);
			}
			return img;
		} catch (Exception e) {
			LogPrintStream.logErrorTagged(LOG_TAG,new StringBuffer("Error! Image ").append(name).append(" not found!").toString());
			return null;
		}
	}

	/** Simplified way to wait a number of milliseconds. */
	public static synchronized void waitMillis(int millisec) {
		try {
			// Utils.class is the monitor this static synchronized method already holds, so wait()
			// is allowed. wait() releases that lock while waiting. An interrupt ends the wait
			// early and is ignored.
			Utils.class.wait(millisec);
		} catch (InterruptedException interruptedexception) {
		}
	}

	/** Waits X milliseconds, using the system clock. */
	public static void spinWait(int millisec) {
		// Busy-loops on the clock instead of sleeping, keeping a CPU busy for the whole period.
		long now = System.currentTimeMillis();
		do
			;
		while (System.currentTimeMillis() < now + millisec);
	}

	/** Copies a binary file. Returns true if success, false if failed. */
	public static boolean copyFile(File src, File dst) {
		LogPrintStream.logTagged(LOG_TAG,new StringBuffer("copying file: src=").append(src).append(" dst=").append(dst).toString());
		// both streams are closed also when a read or write fails
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Opens the given file with the OS default application. */
	public static boolean openWithDefaultApp(String docPath) {
		LogPrintStream.logTagged(LOG_TAG,new StringBuffer("Request to open file with OS default app: ").append(docPath).toString());
		// try to run the application
		String OS = System.getProperty("os.name");
		try {
			if (OS == null) {
				LogPrintStream.logErrorTagged(LOG_TAG,"Error: OS is null!");
				return false;
			}
			// os.name is lowercased and matched by prefix. On Mac OS X the file opens in Preview,
			// on Windows in its associated application; any other system returns false.
			if ((OS = OS.toLowerCase()).startsWith("mac os x")) {
				LogPrintStream.logTagged(LOG_TAG,"Mac OS X detected");
				String[] cmd = { "open", "-a", "Preview", docPath };
				Runtime.getRuntime().exec(cmd);
			} else if (OS.startsWith("windows")) {
				LogPrintStream.logTagged(LOG_TAG,"Windows detected");
				Desktop.getDesktop().open(new File(docPath));
			} else {
				LogPrintStream.logTagged(LOG_TAG,new StringBuffer("Error: could not detect OS (").append(OS).append(")!").toString());
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** Opens the OS default browser, with the specified path. */
	public static boolean openInBrowser(String docPath) {
		LogPrintStream.logTagged(LOG_TAG,new StringBuffer("Request to open OS default browser in path: ").append(docPath).toString());
		// try to run the application
		String OS = System.getProperty("os.name");
		try {
			if (OS == null) {
				LogPrintStream.logErrorTagged(LOG_TAG,"Error: OS is null!");
				return false;
			}
			if ((OS = OS.toLowerCase()).startsWith("mac os x")) {
				LogPrintStream.logTagged(LOG_TAG,"Mac OS X detected");
				String[] cmd = { "open", "", "", docPath };
				Runtime.getRuntime().exec(cmd);
			} else if (OS.startsWith("windows")) {
				LogPrintStream.logTagged(LOG_TAG,"Windows detected");
				String[] cmd = { "explorer", docPath };
				Runtime.getRuntime().exec(cmd);
			} else {
				LogPrintStream.logTagged(LOG_TAG,new StringBuffer("Error: could not detect OS (").append(OS).append(")!").toString());
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * @return Returns true if there appears to be space on the drive of the
	 *         directory.
	 */
	public static boolean hasFreeSpace(String dirName, long freeSpaceNeeded) {
		boolean result = true;
		RandomAccessFile ras = null;
		File dummy = null;
		try {
			String OS = System.getProperty("os.name");
			// On Windows, a temp file is grown to the requested size; if setLength throws
			// IOException, that counts as not enough space. Other systems ask df.
			if (OS.startsWith("Windows")) {
				// try to write a file on the specified drive
				File dir = new File(dirName);
				dummy = File.createTempFile("dummy", "none", dir);
				if (dummy != null) {
					// use the ras file to set the size without writing it all
					ras = new RandomAccessFile(dummy, "rw");
					ras.setLength(freeSpaceNeeded);
				} else {
					result = false;
				}
			} else {
				// ask df for the free space
				long freeSpace = getFreeDiskSpace(dirName);
				if (freeSpace < freeSpaceNeeded) {
					result = false;
				}
			}
		} catch (IOException e) {
			LogPrintStream.logErrorTagged(LOG_TAG,new StringBuffer("not enough space on ").append(dirName).append(" for size: ").append(freeSpaceNeeded).toString());
			result = false;
		}
		// The scratch file is released whether or not the check succeeded.
		try {
			if (ras != null)
				ras.close();
			if (dummy != null)
				dummy.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Works only on Unix systems (not Win)
	 * 
	 * @param partition
	 * @return the free disk space, or -1 if not found.
	 */
	public static long getFreeDiskSpace(String partition) {

		// -P keeps each filesystem on one line, -k counts in 1024-byte blocks
		String[] cmd = { "df", "-P", "-k", partition };

		long freespace = -1;
		try {
			Process proc = Runtime.getRuntime().exec(cmd);
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			// discard header line
			in.readLine();
			String line = null;
			// get the second line
			while ((line = in.readLine()) != null) {
				LogPrintStream.logTagged(LOG_TAG,line);
				// The leading space makes split return an empty first element, so strings[4] is
				// df's fourth column.
				line = " " + line;
				String[] strings = line.split("\\s++");
				if (strings.length > 1) {
					// values are reported in 1024 byte blocks
					freespace = new Long(strings[4]).longValue() * 1024;
					break;
				}
			}

			in.close();
			proc.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return freespace;
	}

	/**
	 * Finds the largest length a scratch file in the directory can be set to.
	 */
	public static long measureFreeSpace(File dir) throws IOException {
		File scratch = File.createTempFile("dummy", "none", dir);
		RandomAccessFile ras = new RandomAccessFile(scratch, "rw");
		long len = 0L;

		// Tries bits from 2^62 down to 1 and keeps each one the file can grow to include. With
		// room for 13 bytes, the low bits try 8 (ok), 12 (ok), 14 (fails), then 13 (ok).
		for (long mask = Long.MAX_VALUE / 2 + 1; mask > 0; mask = mask / 2) {
			try {
				ras.setLength(len + mask);
				len += mask;
			} catch (IOException e) {
				;
			}
		}

		ras.close();
		scratch.delete();
		return len;
	}

	/** file association - icons! */
	public static Icon getFileIcon(File f) {
		if (f == null) {
			return null;
		}
		// ShellFolder is an internal sun.awt class. When it gives no icon, the look and feel's
		// generic directory or file icon is used.
		ShellFolder sf = null;
		try {
			sf = ShellFolder.getShellFolder(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Image img = null;
		if (sf != null) {
			img = sf.getIcon(false);
		}
		if (img != null) {
			return new ImageIcon(img, sf.getFolderType());
		} else {
			if (f.isDirectory()) {
				return UIManager.getIcon("FileView.directoryIcon");
			} else {
				return UIManager.getIcon("FileView.fileIcon");
			}
		}
	}

	/** Creates a zipfile. */
	public static boolean zipFiles(String[] args) {

		byte[] buf = new byte[1024];

		try {
			// Always writes outfile.zip in the working directory, with each entry named by its
			// path exactly as given. The first IOException returns false.
			String outfilename = "outfile.zip";
			ZipOutputStream out = null;

			out = new ZipOutputStream(new FileOutputStream(outfilename));

			for (int i = 0; i < args.length; i++) {
				FileInputStream in = new FileInputStream(args[i]);

				out.putNextEntry(new ZipEntry(args[i]));

				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				out.closeEntry();
				in.close();
			}
			out.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
