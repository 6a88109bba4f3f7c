/*
 * Tests how the build type is read from buildtype.ini, and how the full build's serial dialog
 * behaves. The first test rewrites the file in the test folder and restores it in finally, so
 * later tests see the shipped build type. The second runs the serial check on its own thread, as
 * canRun does not return while the dialog is open, drives the dialog on the event thread, and
 * traps System.exit with a security manager to see that Cancel ends the program.
 */
package buildtype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gui.AppSettings;
import gui.Localizer;
import gui.SerialNumberDialog;
import gui.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The build type read from its file, and the serial number check of the full build. */
public class BuildTypeTest {
    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void theBuildTypeFileNamesTheBuildAndAMissingFileGivesNone() throws Exception {
        File file = new File(TestApp.folder(), "buildtype.ini");
        // The shipped content is kept so finally can write it back; the test relies on this being
        // the file that loadBuildType reads.
        String shipped = Files.readString(file.toPath());
        try {
            AppSettings.loadBuildType();
            assertTrue(AppSettings.buildType instanceof BuildTypeDEMO);
            assertTrue(AppSettings.isBuildFlagSet());
            // The entry names the class suffix, so FullSN loads BuildTypeFullSN.
            Files.writeString(file.toPath(), "BuildType=FullSN\n");
            AppSettings.loadBuildType();
            assertTrue(AppSettings.buildType instanceof BuildTypeFullSN);
            // With the file gone, loading fails and buildType stays null.
            file.delete();
            AppSettings.loadBuildType();
            assertNull(AppSettings.buildType);
        } finally {
            Files.writeString(file.toPath(), shipped);
            AppSettings.loadBuildType();
        }
    }

    /**
     * Set by the security manager's checkExit, on whichever thread asks to exit.
     */
    static boolean exitRequested;

    /**
     * Joins the text of every label, searched depth-first, so the error message is found wherever
     * it sits in the dialog.
     */
    static String labels(java.awt.Container c) {
        StringBuilder text = new StringBuilder();
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JLabel) text.append(((JLabel) child).getText());
            if (child instanceof java.awt.Container) text.append(labels((java.awt.Container) child));
        }
        return text.toString();
    }

    @Test
    public void theSerialDialogRejectsEachInvalidSerialAndCancelEndsTheProgram() throws Exception {
        // a stored serial that is invalid brings the dialog back
        AppSettings.userProperties.put("SerialNumber", "FRECO-10-12345-12345-12345");
        // An array so that the lambda on the check thread can store the result.
        final boolean[] canRun = { true };
        Thread check = new Thread(() -> canRun[0] = new BuildTypeFullSN().canRun());
        check.start();
        SerialNumberDialog dialog = TestApp.waitFor(() -> TestApp.window(SerialNumberDialog.class));

        String[][] invalid = {
            { "ABCDE", "10", "12345", "12345", "12345" }, // another product
            { "FRECO", "11", "12345", "12345", "12345" }, // another version
            { "FRECO", "10", "1234a", "12345", "12345" }, // not a digit
            { "FRECO", "10", "1234", "12345", "12345" }, // fourteen digits
            { "FRECO", "10", "12345", "12345", "12345" }, // fifteen digits failing the check
        };
        java.util.List<JTextField> fields = new java.util.ArrayList<>();
        // The five serial fields are taken in component order from the parent of the first text
        // field found.
        for (java.awt.Component c : ((JTextField) TestApp.find(dialog, JTextField.class)).getParent().getComponents()) {
            if (c instanceof JTextField) fields.add((JTextField) c);
        }
        for (final String[] serial : invalid) {
            // invokeAndWait returns only after the click is handled, so the label check below sees
            // its outcome.
            SwingUtilities.invokeAndWait(() -> {
                for (int i = 0; i < 5; i++) fields.get(i).setText(serial[i]);
                TestApp.button(dialog, "OK").doClick();
            });
            // Each of the five serials must bring up the invalid message and leave the dialog
            // showing.
            assertTrue(String.join("-", serial), labels(dialog).contains(Localizer.getString("serial_invalid")));
            assertTrue(dialog.isShowing());
        }
        // A rejected serial is not saved; the first one tried would start with ABCDE.
        assertFalse(AppSettings.userProperties.getProperty("SerialNumber").startsWith("ABCDE"));

        // The manager allows every permission but exit, which it records and then blocks by
        // throwing, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                exitRequested = true;
                throw new SecurityException("exit");
            }
        });
        try {
            final JButton cancel = (JButton) TestApp.button(dialog, "Cancel");
            // The click is queued on the event thread while this thread waits up to 10 seconds for
            // the check thread to end.
            SwingUtilities.invokeLater(cancel::doClick);
            check.join(10000);
        } finally {
            // Removed even if the wait fails, so that later code can exit normally.
            System.setSecurityManager(null);
        }
        assertTrue(exitRequested);
        assertFalse(check.isAlive());
        assertFalse(canRun[0]);
        // Cancel has also closed the dialog.
        assertEquals(null, TestApp.window(SerialNumberDialog.class));
    }
}
