package gui;

import buildtype.BuildType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

import util.LogPrintStream;

/**
 * Application wide settings: the paths, the settings file, the build type and the user settings.
 * All files are found in runPath, the folder the program is started in.
 */
public final class AppSettings {

	private static final String TAG = "AppSettings";
	private static final String SETTINGS_FILE = "settings.ini";
	private static final String BUILDTYPE_FILE = "buildtype.ini";
	private static final String USER_SETTINGS_FILE = "user.properties";
	private static final String LOG_FILE = "recovery.log";

	/** The settings file; it stays empty if the file cannot be read. */
	public static IniFile settings = new IniFile();
	public static File runPath = new File(System.getProperty("user.dir"));
	public static String logFilename;
	public static BuildType buildType;
	public static boolean incompatibleVmDetected = false;
	public static String javaVersion = System.getProperty("java.version");
	public static boolean webStartMode = false;
	public static boolean jarMode = false;
	public static Properties userProperties = new Properties();
	public static String osName = System.getProperty("os.name").toLowerCase();
	public static String fileSeparator = File.separator;

	/**
	 * Sets runPath to the working folder and reads the settings and user settings files from it.
	 */
	public static void initPaths() {
		runPath = new File(System.getProperty("user.dir"));
		jarMode = AppSettings.class.getResource("AppSettings.class").getProtocol().equals("jar");
		webStartMode = System.getProperty("javawebstart.version") != null;
		logFilename = new File(runPath, LOG_FILE).getPath();
		settings = new IniFile();
		settings.load(new File(runPath, SETTINGS_FILE));
		userProperties = new Properties();
		try {
			InputStream in = new FileInputStream(new File(runPath, USER_SETTINGS_FILE));
			userProperties.load(in);
			in.close();
		} catch (IOException e) {
			// no user settings stored yet
		}
	}

	public static void logSystemInfo() {
		String vmName = System.getProperty("java.vm.name");
		// GNU's libgcj cannot run the program's Swing code
		incompatibleVmDetected = vmName.toLowerCase().indexOf("gcj") != -1;
		LogPrintStream.logTagged(TAG, "java version: " + javaVersion + " (" + System.getProperty("java.vendor") + ", " + vmName + ")");
		LogPrintStream.logTagged(TAG, "os: " + osName + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
		LogPrintStream.logTagged(TAG, "max memory: " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + " MB");
		LogPrintStream.logTagged(TAG, "runPath: " + runPath + " jarMode: " + jarMode + " webStartMode: " + webStartMode);
	}

	/**
	 * Reads the build type file, whose BuildType entry names one of the classes in package
	 * buildtype, e.g. DEMO for buildtype.BuildTypeDEMO. buildType stays null if it can't be read.
	 */
	public static void loadBuildType() {
		buildType = null;
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(new File(runPath, BUILDTYPE_FILE));
			p.load(in);
			in.close();
			buildType = (BuildType) Class.forName("buildtype.BuildType" + p.getProperty("BuildType", "").trim()).newInstance();
			LogPrintStream.logTagged(TAG, "build type: " + buildType.getBuildName());
		} catch (Exception e) {
			LogPrintStream.logErrorTagged(TAG, "Error: cannot load build type: " + e);
		}
	}

	/** Returns true if the build type lets the program run. */
	public static boolean isBuildFlagSet() {
		return buildType.canRun();
	}

	public static void saveUserSettings() {
		try {
			OutputStream out = new FileOutputStream(new File(runPath, USER_SETTINGS_FILE));
			userProperties.store(out, "user settings");
			out.close();
		} catch (IOException e) {
			LogPrintStream.logErrorTagged(TAG, "Error: cannot save user settings: " + e);
		}
	}

	/**
	 * An INI file: [Section] lines, then key=value lines. Lines starting with ';' are comments.
	 */
	public static final class IniFile {
		private HashMap values = new HashMap();

		void load(File file) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(file));
				String section = "";
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					int i = line.indexOf('=');
					if (line.startsWith("[") && line.endsWith("]")) {
						section = line.substring(1, line.length() - 1).trim();
					} else if (!line.startsWith(";") && i > 0) {
						values.put(section + "/" + line.substring(0, i).trim(), line.substring(i + 1).trim());
					}
				}
				in.close();
			} catch (IOException e) {
				LogPrintStream.logErrorTagged(TAG, "Error: cannot read " + file + ": " + e);
			}
		}

		/** Returns the value of key in section, or null if there is none. */
		public String getString(String section, String key) {
			return (String) values.get(section + "/" + key);
		}

		public String getValue(String section, String key) {
			return getString(section, key);
		}

		/** True for the values true, yes and 1; a missing key is false. */
		public boolean getBoolean(String section, String key) {
			String s = getString(section, key);
			return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1"));
		}

		/** Returns the value as a number; a missing key is 0. */
		public int getInt(String section, String key) {
			String s = getString(section, key);
			return s == null ? 0 : Integer.parseInt(s);
		}
	}
}
