/*
 * Runs the updater against a local HTTP update server launched as a separate Java process,
 * answering its dialogs through TestApp. Each server test writes settings.ini in the app folder
 * with that server's port, starts an update, picks the one offered update and reads the result
 * message. A security manager set before each test turns System.exit into an exception and records
 * it in exitRequested, so a finished update can end the program without ending the test run.
 * Success is seen in help/news.html, the file the update installs.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The updater against the update server stand-in in stubs/update-server. */
public class UpdateTest {
    /**
     * Null until startServer runs; destroyed after each test.
     */
    private Process server;
    /**
     * Volatile because the thread calling exit sets it while the test thread polls it.
     */
    private volatile boolean exitRequested;
    /**
     * Deleted before each test, so whether it exists reflects only this test's update.
     */
    private final File installed = new File(TestApp.folder(), "help/news.html");

    /**
     * Needed because the field initializer above can throw IOException, which Java allows only if
     * every constructor declares it.
     */
    public UpdateTest() throws Exception {
    }

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Before
    public void catchExit() {
        installed.delete();
        // checkPermission allows everything, so only exit is refused.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                exitRequested = true;
                // Throwing keeps the JVM alive; the updater's exit call fails instead.
                throw new SecurityException("exit");
            }
        });
    }

    @After
    public void stop() {
        // Works because checkPermission above allows the change.
        System.setSecurityManager(null);
        if (server != null) server.destroy();
    }

    /** Starts the stand-in on a free port and points the settings at it. */
    private void startServer(boolean authenticate, String... args) throws Exception {
        // This JVM's own launcher runs the server source file; port 0 lets it take a free port,
        // and args add the user, the password and "protect".
        String[] command = { new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/update-server/UpdateServer.java", "0" };
        String[] all = java.util.Arrays.copyOf(command, command.length + args.length);
        System.arraycopy(args, 0, all, command.length, args.length);
        server = new ProcessBuilder(all).redirectErrorStream(true).start();
        // Blocks until the server prints, so settings are written only once it listens; "update
        // server listening on port 41234" gives "41234".
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        String port = line.substring(line.lastIndexOf(' ') + 1);
        File settings = new File(TestApp.folder(), "settings.ini");
        // Built afresh from src/main/app each time, so edits from earlier tests do not carry over;
        // the empty credentials are filled with those the server checks.
        String text = Files.readString(new File("src/main/app/settings.ini").toPath())
            .replace("localhost:8765", "localhost:" + port)
            .replace("Authenticate=false", "Authenticate=" + authenticate)
            .replace("User=\n", "User=update\n").replace("Password=\n", "Password=secret\n");
        Files.writeString(settings.toPath(), text);
        // Reloads the settings so the updater uses the new port.
        AppSettings.initPaths();
    }

    /** Waits for the list of offered updates, checks it and chooses the only one. */
    private void chooseTheOnlyUpdate() throws Exception {
        // Waits for a pane asking for input, the list of offered updates.
        final JOptionPane pane = TestApp.shownPane(true);
        JComboBox offered = TestApp.find(pane, JComboBox.class);
        assertEquals(1, offered.getItemCount());
        // The entry shows the version in brackets, then the description from the server's update
        // list.
        assertEquals("[1.0.1.0]  New help page", offered.getItemAt(0).toString());
        SwingUtilities.invokeAndWait(() -> {
            offered.setSelectedIndex(0);
            TestApp.button(pane, "OK").doClick();
        });
    }

    @Test
    public void theUKeyOffersOnlyTheNewerUpdateForThisProductInstallsItAndEndsTheProgram() throws Exception {
        startServer(false);
        ActionFrame main = TestApp.start();
        // the key starts the update in jar mode only, as the program runs from its jar
        AppSettings.jarMode = true;
        try {
            // Runs the action bound to plain U in the root pane, as the key press would.
            SwingUtilities.invokeAndWait(() -> main.getRootPane().getActionForKeyStroke(
                javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_U, 0)).actionPerformed(null));
        } finally {
            AppSettings.jarMode = false;
        }
        chooseTheOnlyUpdate();
        assertEquals("Update successfully completed!", TestApp.answer(JOptionPane.OK_OPTION));
        // A finished update ends the program through exit, caught by the security manager.
        TestApp.waitFor(() -> exitRequested);
        assertTrue(Files.readString(installed.toPath()).contains("installed by the update"));
    }

    @Test
    public void atStartTheUpdateRunsWithoutProgressAndSendsTheUserAndPassword() throws Exception {
        // "protect" makes the server list demand the credentials too, so the update gets through
        // only if both are sent.
        startServer(true, "update", "secret", "protect");
        UpdateClient.startUpdate(false);
        chooseTheOnlyUpdate();
        assertEquals("Update successfully completed!", TestApp.answer(JOptionPane.OK_OPTION));
        TestApp.waitFor(() -> exitRequested);
        assertTrue(installed.exists());
    }

    @Test
    public void anUpdateThatCannotBeInstalledFailsAndTheProgramGoesOn() throws Exception {
        startServer(false);
        // a folder where the update puts its file
        new File(installed, "in-the-way").mkdirs();
        try {
            UpdateClient.startUpdate(false);
            chooseTheOnlyUpdate();
            assertEquals("Update failed!", TestApp.answer(JOptionPane.OK_OPTION));
            assertFalse(exitRequested);
        } finally {
            // The inner folder goes first, as File.delete removes only empty folders.
            new File(installed, "in-the-way").delete();
            installed.delete();
        }
    }

    @Test
    public void versionsCompareByTheirDottedParts() throws Exception {
        startServer(false);
        File settings = new File(TestApp.folder(), "settings.ini");
        Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("Version=1.0.0.0", "Version=1.0.0.10"));
        AppSettings.initPaths();
        UpdateClient.startUpdate(false);
        chooseTheOnlyUpdate();
        assertEquals("Update successfully completed!", TestApp.answer(JOptionPane.OK_OPTION));
        TestApp.waitFor(() -> exitRequested);
    }

    @Test
    public void aDownloadWithoutLengthFailsInsteadOfEndingTheUpdater() throws Exception {
        com.sun.net.httpserver.HttpServer chunked = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        chunked.createContext("/", exchange -> {
            // Length 0 makes the server send the body chunked, with no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        chunked.start();
        try {
            // The download must yield null instead of throwing or ending the process.
            assertEquals(null, new util.ProgressDownloader().download(new java.net.URL("http://localhost:" + chunked.getAddress().getPort() + "/"), null));
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void withTheServerStoppedTheUpdateFailsAndTheProgramGoesOn() throws Exception {
        startServer(false);
        // Waiting for the process to end makes the port refuse connections before the update
        // starts.
        server.destroy();
        server.waitFor();
        UpdateClient.startUpdate(true);
        // The failure is reported in a dialog, and the program neither exits nor installs
        // anything.
        assertEquals("Update failed!", TestApp.answer(JOptionPane.OK_OPTION));
        assertFalse(exitRequested);
        assertFalse(installed.exists());
    }
}
