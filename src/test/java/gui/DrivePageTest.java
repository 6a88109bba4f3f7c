/*
 * Drives the drive page of the running app through its buttons and dialogs: it adds disk images or
 * hand-made drives to the shared engine, opens the page from a main-window action, selects the
 * drive and checks scans, cancel, error dialogs, backup and wipe. The static helpers openPage,
 * scan, close and types are shared with ResultsTest, and every test starts from the visible main
 * window. Each helper waits for the next window to appear, so steps run in the order a user would
 * take them.
 */
package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.Drive;
import engine.RecoveryEngine;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import util.BetterProgressMonitor;

/** The drive page: scan with each filter, cancel, errors, backup and wipe. */
public class DrivePageTest {
    /**
     * Set once in start and shared by every test here and by ResultsTest, which calls start
     * itself.
     */
    private static ActionFrame main;
    private static RecoveryEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        main = TestApp.start();
        // The engine the app was started with, so drives added here are the ones the page lists.
        engine = RPGUI.getEngine();
    }

    static Drive addImage(File image) {
        // Registers the image with the engine, then looks the new drive up again by its stream
        // name so the caller gets the engine's own Drive object.
        return engine.getDriveDataStream(engine.addImageFile(image).getStreamName());
    }

    /** Opens the drive page through the main window's action and selects the drive. */
    static DisplayPanel openPage(String action, final Drive drive) throws Exception {
        // Disposes results windows left by earlier tests, so the wait below and the later wait for
        // a Toolbar find only the window this test opens.
        TestApp.disposeAll(Toolbar.class);
        TestApp.waitFor(() -> main.isVisible());
        TestApp.click(TestApp.button(main.getContentPane(), action));
        final DisplayPanel page = TestApp.waitFor(() -> TestApp.window(DisplayPanel.class));
        final JList list = TestApp.find(page, JList.class);
        // The selection is changed on the event thread and waited for, so the assertion after it
        // sees the new selection; it fails if the drive is not in the page's list.
        SwingUtilities.invokeAndWait(() -> list.setSelectedValue(drive, true));
        assertEquals(drive, list.getSelectedValue());
        return page;
    }

    static void close(final DisplayPanel page) throws Exception {
        // Closing is sent as a window event, as the title bar would send it, and the page is
        // expected to bring the main window back.
        SwingUtilities.invokeAndWait(() -> page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING)));
        TestApp.waitFor(() -> main.isVisible());
    }

    /** Scans the image from the given action's page and returns the results window. */
    static Toolbar scan(String action, File image) throws Exception {
        DisplayPanel page = openPage(action, addImage(image));
        TestApp.click(TestApp.button(page, "Scan"));
        Toolbar results = TestApp.waitFor(() -> TestApp.window(Toolbar.class));
        // The page is closed only once the results window exists, and the results stay open for
        // the caller to check and dispose.
        close(page);
        return results;
    }

    static List<String> types(Toolbar results) {
        List<String> types = new ArrayList<>();
        for (int i = 0; i < results.getListModel().getSize(); i++) {
            // Each row of the results model is a FileThumbnailItem, and the list keeps the order
            // the scan found the files in.
            types.add(((FileThumbnailItem) results.getListModel().getElementAt(i)).getMimeType());
        }
        return types;
    }

    @Test
    public void aPhotoScanRecoversThePhotoOnlyAndAFileScanBoth() throws Exception {
        byte[] jpeg = TestApp.jpeg();
        File image = TestApp.image(jpeg, TestApp.mp3());

        Toolbar results = scan("photos", image);
        assertEquals(List.of("image/jpeg"), types(results));
        FileThumbnailItem item = (FileThumbnailItem) results.getListModel().getElementAt(0);
        // the JPEG analyser finds no end: the file runs to the end of the image
        byte[] recovered = Files.readAllBytes(item.getFile().toPath());
        // The assertion expects the JPEG 512 bytes into the image and the recovered file to run
        // from there to the image's last byte.
        assertEquals(Files.size(image.toPath()) - 512, recovered.length);
        assertArrayEquals(jpeg, java.util.Arrays.copyOf(recovered, jpeg.length));
        // Recovered files land in the recovered folder under the test folder.
        assertEquals(new File(TestApp.folder(), "recovered"), item.getFile().getParentFile());
        results.dispose();

        results = scan("files", image);
        // The file scan finds both the JPEG and the MP3 that follows it, in image order.
        assertEquals(List.of("image/jpeg", "audio/mp3"), types(results));
        results.dispose();
    }

    @Test
    public void cancelStopsTheScan() throws Exception {
        File image = File.createTempFile("big", ".img");
        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            // 256 MiB, so the scan is still running when Cancel is pressed.
            f.setLength(256L * 1024 * 1024);
        }
        DisplayPanel page = openPage("files", addImage(image));
        TestApp.click(TestApp.button(page, "Scan"));
        BetterProgressMonitor monitor = TestApp.waitFor(() -> TestApp.window(BetterProgressMonitor.class));
        TestApp.click(TestApp.button(monitor, "Cancel"));
        TestApp.waitFor(() -> !monitor.isShowing());
        // After the cancel the page reports that work should not go on.
        assertFalse(page.checkProgress(1));
        Toolbar results = TestApp.waitFor(() -> TestApp.window(Toolbar.class));
        // A cancelled scan still opens a results window, but with no rows.
        assertEquals(0, results.getListModel().getSize());
        results.dispose();
        close(page);
        image.delete();
    }

    @Test
    public void aDriveThatIsNoImageOrCannotBeOpenedEndsInTheEnginesErrorMessage() throws Exception {
        // A drive that is not an image file: it claims 1 MiB, every seek succeeds and reads report
        // all bytes read without filling the buffer.
        Drive device = new Drive() {
            { displayName = "device"; }
            public boolean requestWrite(boolean write) { return true; }
            public boolean close() { return true; }
            public long length() { return 1024 * 1024; }
            public boolean seek(long offset, int mode) { return true; }
            public long readBytes(long count, byte[] output, int offset) { return count; }
            public long writeBytes(long count, byte[] input, int offset) { return 0; }
            public long position() { return 0; }
            public String getStreamName() { return "TestDevice"; }
        };
        engine.addDriveDataStream(device);
        DisplayPanel page = openPage("files", device);
        TestApp.click(TestApp.button(page, "Scan"));
        // The error dialog's text must hold the engine's first error message; the dialog is
        // acknowledged with OK.
        assertTrue(TestApp.answer(JOptionPane.OK_OPTION).contains(Localizer.getString("drv_Error1")));
        close(page);

        // An image path that does not exist ends in the second error message instead.
        page = openPage("files", addImage(new File(TestApp.folder(), "missing.img")));
        TestApp.click(TestApp.button(page, "Scan"));
        assertTrue(TestApp.answer(JOptionPane.OK_OPTION).contains(Localizer.getString("drv_Error2")));
        close(page);
        // Neither failed scan opened a results window.
        assertEquals(null, TestApp.window(Toolbar.class));
    }

    @Test
    public void theUniversalDriveAsksForItsPathAndSizeAndIsBackedUp() throws Exception {
        File settings = new File(TestApp.folder(), "settings.ini");
        String shipped = Files.readString(settings.toPath());
        // Enables the universal drive plugin only while it starts; the shipped settings are
        // written back and reloaded right after, so later tests see them unchanged.
        Files.writeString(settings.toPath(), shipped.replace("[UniversalDataStream]\nEnable=false", "[UniversalDataStream]\nEnable=true"));
        AppSettings.initPaths();
        new plugins.datastream.UniversalDriveDataStreamPlugin(engine).start();
        Files.writeString(settings.toPath(), shipped);
        AppSettings.initPaths();
        Drive universal = engine.getDriveDataStream("UniversalDriveDataStream");
        assertEquals(Localizer.getString("ds_Universal"), universal.getDisplayName());

        byte[] device = new byte[1024 * 1024];
        // A fixed seed gives the same 1 MiB of device bytes on every run.
        new java.util.Random(1).nextBytes(device);
        File path = File.createTempFile("device", ".bin");
        Files.write(path.toPath(), device);
        DisplayPanel page = openPage("files", universal);
        TestApp.click(TestApp.button(page, "Backup"));
        File backup = new File(TestApp.folder(), "device.img");
        // The backup asks in turn for the target file, the device path and its size; the size
        // answer "1" has to cover the whole 1 MiB for the final comparison to pass.
        TestApp.chooseFile(backup);
        TestApp.answer(path.getPath());
        TestApp.answer("1");
        final JList list = TestApp.find(page, JList.class);
        // The backup is done once the page lists and selects a drive whose path is the backup
        // file.
        TestApp.waitFor(() -> list.getSelectedValue() != null && ((Drive) list.getSelectedValue()).getPath().equals(backup.getPath()));
        assertArrayEquals(device, Files.readAllBytes(backup.toPath()));
        close(page);
    }

    @Test
    public void backupCopiesTheDriveIntoAListedImageAndWipeRefusesAnImage() throws Exception {
        File image = TestApp.image(TestApp.jpeg());
        DisplayPanel page = openPage("files", addImage(image));
        TestApp.click(TestApp.button(page, "Backup"));
        File backup = new File(TestApp.folder(), "backup.img");
        TestApp.chooseFile(backup);
        final JList list = TestApp.find(page, JList.class);
        // Waits until the selected drive is the new backup image, returning it, or null meanwhile.
        Drive listed = TestApp.waitFor(() -> {
            Drive d = (Drive) list.getSelectedValue();
            return d != null && d.getPath().equals(backup.getPath()) ? d : null;
        });
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(backup.toPath()));

        TestApp.click(TestApp.button(page, "Wipe"));
        TestApp.answer(JOptionPane.YES_OPTION);
        // Wiping an image is confirmed with Yes but ends in the second error message.
        assertTrue(TestApp.answer(JOptionPane.OK_OPTION).contains(Localizer.getString("drv_Error2")));
        // The image still equals its backup, so the wipe did not touch it.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(backup.toPath()));
        close(page);
    }
}
