package util;

import gui.HelpPanel;

import java.io.IOException;

/**
 * Opens a URL with the platform's external browser command. If the command cannot be started, it
 * falls back to the in-application HelpPanel.
 */
public class BrowserControl {

    static final String TAG = "BrowserControl";
    private final static String OS_WINDOWS = "Windows";
    private final static String RUNDLL32_CMD = "rundll32";
    private final static String FILE_PROTOCOL_HANDLER = "url.dll,FileProtocolHandler";
    private final static String NETSCAPE_CMD = "netscape";
    private final static String NETSCAPE_REMOTE_ARG = "-remote openURL";
    private final static String OS_MAC = "Mac OS X";
    private final static String MAC_OPEN_CMD = "/usr/bin/open";

    /**
     * Display a file in the system browser. If you want to display a file, you
     * must include the absolute path name.
     *
     * @param url the file's url (the url must start with either "http://" or
     *            "file://").
     */
    public static void openUrl(String url) {

        LogPrintStream.logTagged(TAG, "displayURL=" + url);
        System.out.println("os: " + System.getProperty("os.name"));
        String cmd = null;

        try {
            boolean isOSWindows = isWindows();
            boolean isOSMac = isMac();

            // Mac is tested before Windows. Both tests are prefix matches on os.name, e.g.
            // "Windows 10" counts as Windows.
            if (isOSMac) {
                System.out.println("Mac OS X detected");
                cmd = url;
                LogPrintStream.logTagged(TAG, "executing " + MAC_OPEN_CMD + " " + cmd);
                Runtime.getRuntime().exec(new String[]{MAC_OPEN_CMD, cmd});
                cmd = null;

            } else if (isOSWindows) {
                System.out.println("Windows detected");
                // rundll32 url.dll,FileProtocolHandler http://...
                cmd = RUNDLL32_CMD + " " + FILE_PROTOCOL_HANDLER + " \"" + url + "\"";
                Runtime.getRuntime().exec(cmd);
                cmd = null;

            } else {
                System.out.println("Assuming Unix");
                cmd = NETSCAPE_CMD + " " + NETSCAPE_REMOTE_ARG + "(\"" + url + "\"" + ")";
                Process p = Runtime.getRuntime().exec(cmd);
                try {
                    // wait for exit code -- if it's 0, command worked,
                    // otherwise we need to start the browser up.
                    int exitCode = p.waitFor();

                    // A non-zero exit means no running instance took the request, so a new browser
                    // is started with the URL. That second process is not waited for.
                    if (exitCode != 0) {
                        cmd = NETSCAPE_CMD + " " + url;
                        p = Runtime.getRuntime().exec(cmd);
                    }
                } catch (InterruptedException x) {
                    // After an interrupt, only logging happens; no fallback browser is started.
                    LogPrintStream.logErrorTagged(TAG, "Error bringing up browser, cmd='" + cmd + "'");
                    LogPrintStream.logErrorTagged(TAG, "Caught: " + x);
                }
            }

        } catch (IOException x) {
            // couldn't exec browser
            LogPrintStream.logErrorTagged(TAG, "Could not invoke browser, command=" + cmd);
            LogPrintStream.logErrorTagged(TAG, "Caught: " + x);
            // Only a failure to start a process reaches here. A process that starts and then fails
            // does not trigger the fallback.
            LogPrintStream.logTagged(TAG, "using in-build browser");

            // use Gui to view html docs
            new HelpPanel(url);
        }
    }

    /**
     * Try to determine whether this application is running under Windows or
     * some other platform by examine the "os.name" property.
     *
     * @return true if this application is running under a Windows OS
     */
    private static boolean isWindows() {

        // os.name may be null, which counts as not Windows.
        String os = System.getProperty("os.name");
        if (os != null && os.startsWith(OS_WINDOWS)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Try to determine whether this application is running under Mac OS X
     * by examine the "os.name" property.
     *
     * @return true if this application is running under a Mac OS X OS
     */
    private static boolean isMac() {
        String os = System.getProperty("os.name");
        if (os != null && os.startsWith(OS_MAC)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Simple example.
     */
    public static void main(String[] args) {
        BrowserControl.openUrl("http://www.javaworld.com");
    }
}
