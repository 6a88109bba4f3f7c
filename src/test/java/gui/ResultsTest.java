/*
 * Scans one image holding a JPEG, an MP3, a NEF-like TIFF and an AVI-like RIFF once for the whole
 * class, then checks the results window: row text and thumbnails, the preview and property panels,
 * selection buttons and saving. The scan reuses DrivePageTest's setup and helpers; the window is
 * shared by all tests and disposed after the last. Tests change the list's selection through
 * select, so each one sets the selection it needs first.
 */
package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import engine.ScanTest;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The results window after a file scan of an image holding a JPEG, an MP3, a NEF without preview and an AVI. */
public class ResultsTest {
    private static Toolbar results;
    private static FileThumbnailItem jpeg;
    private static FileThumbnailItem mp3;

    @BeforeClass
    public static void scan() throws Exception {
        DrivePageTest.start();
        results = DrivePageTest.scan("files", TestApp.image(TestApp.jpeg(), TestApp.mp3(),
            ScanTest.tiff(ByteOrder.LITTLE_ENDIAN, "NIKON"), ScanTest.riff("AVI ")));
        // Rows 0 and 1 are the JPEG and MP3 because the list keeps the order the files sit in the
        // image.
        jpeg = (FileThumbnailItem) results.getListModel().getElementAt(0);
        mp3 = (FileThumbnailItem) results.getListModel().getElementAt(1);
    }

    @org.junit.AfterClass
    public static void close() {
        results.dispose();
    }

    static void select(final int... indices) throws Exception {
        // Runs on the event thread and waits, so the selection is in place when select returns; no
        // indices clears the selection.
        SwingUtilities.invokeAndWait(() -> results.getFileList().setSelectedIndices(indices));
    }

    @Test
    public void theListShowsEachFileWithItsThumbnailInTheOrderFound() throws Exception {
        assertEquals(4, results.getListModel().getSize());
        assertTrue(jpeg.toString().endsWith(".jpg"));
        assertTrue(mp3.toString().endsWith(".mp3"));
        // the image renderer's thumbnail of the 120x80 photo, the MP3 analyser's own icon
        assertEquals(64, jpeg.getThumbnail().getIconWidth());
        // 42 follows from scaling the 120x80 photo to width 64: 80 * 64 / 120 = 42.67, cut down to
        // 42.
        assertEquals(42, jpeg.getThumbnail().getIconHeight());
        // The very icon object the analyser hands out, not a copy.
        assertSame(mp3.getAnalyser().getIcon("audio/mp3"), mp3.getThumbnail());
        Object[] cell = cell(jpeg, 0);
        assertEquals(jpeg.toString(), cell[0]);
        assertSame(jpeg.getThumbnail(), cell[1]);
        // the AVI has no thumbnail: its row shows no picture, not the one painted before it
        Object avi = results.getListModel().getElementAt(3);
        assertTrue(avi.toString().endsWith(".avi"));
        assertNull(cell(avi, 3)[1]);
    }

    /** The text and icon the renderer gives a row, taken on the event thread, which paints with the same label. */
    private static Object[] cell(final Object value, final int index) throws Exception {
        final Object[] cell = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            JList list = results.getFileList();
            // The same renderer the list paints with is asked for row index's label, unselected
            // and without focus.
            JLabel label = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, value, index, false, false);
            cell[0] = label.getText();
            cell[1] = label.getIcon();
        });
        return cell;
    }

    @Test
    public void aPhotoSmallerThanAThumbnailKeepsItsSize() throws Exception {
        java.io.ByteArrayOutputStream small = new java.io.ByteArrayOutputStream();
        // A 40x20 photo, smaller than the 64-pixel thumbnail size asked for below.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", small);
        File photo = File.createTempFile("small", ".jpg");
        Files.write(photo.toPath(), small.toByteArray());
        javax.swing.Icon icon = RPGUI.getEngine().findRenderer("image/jpeg", true).getIcon(
            new engine.EndianStream(new engine.FileDataStream(photo)), "image/jpeg", jpeg.getAnalyser(), 64);
        // The renderer returns the photo at its own 40x20, with no scaling up.
        assertEquals(40, icon.getIconWidth());
        assertEquals(20, icon.getIconHeight());
    }

    @Test
    public void savingFindsTheFreeSpaceOfTheTargetDisk() throws Exception {
        File folder = TestApp.folder();
        // Three quarters of the usable space fits, twice of it does not.
        assertTrue(util.Utils.hasFreeSpace(folder.getPath(), folder.getUsableSpace() / 4 * 3));
        assertFalse(util.Utils.hasFreeSpace(folder.getPath(), folder.getUsableSpace() * 2));
    }

    @Test
    public void selectingAFileShowsItsPreviewAndProperties() throws Exception {
        select(0);
        PreviewPanel preview = TestApp.waitFor(() -> TestApp.find(results, PreviewPanel.class));
        // The JPEG's preview has the photo's own 120x80 size.
        assertEquals(new java.awt.Dimension(120, 80), preview.getPreferredSize());
        // the NEF has no preview: the panel empties and falls back to its default size
        select(2);
        assertEquals(new java.awt.Dimension(400, 300), TestApp.waitFor(() -> TestApp.find(results, PreviewPanel.class)).getPreferredSize());

        select(1);
        // The MP3 shows no PreviewPanel; the wait ends when none is found.
        TestApp.waitFor(() -> TestApp.find(results, PreviewPanel.class) == null);
        // The properties are the HTML text of the second child beside the component at the top
        // left of the split pane's right side.
        String properties = ((JLabel) TestApp.find(results.getContentPane(), javax.swing.JSplitPane.class).getRightComponent()
            .getComponentAt(0, 0).getParent().getComponent(1)).getText();
        // The property table holds the MP3's frame count and bit rate as table cells.
        assertTrue(properties, properties.contains("Valid frames</td><td>120"));
        assertTrue(properties, properties.contains("Bit rate</td><td>128"));
        // the MP3 renderer's panel: without a sound device it says it cannot play
        JLabel status = TestApp.waitFor(() -> {
            for (JLabel l : labels(results)) if (l.getText().startsWith("Unable") || l.getText().startsWith("Playing")) return l;
            return null;
        });
        assertNotNull(status);
        // once another file is shown, no timer of the MP3 renderer holds the program open
        select(0);
        // Waits until no non-daemon thread named like a java.util.Timer thread is left, as such a
        // thread would keep the JVM running after the windows close.
        TestApp.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !t.isDaemon()));
        // an AVI would go to the JMF renderer
        assertEquals("MediaStreamRenderer", RPGUI.getEngine().findRenderer("video/avi", false).getName());
    }

    /**
     * Collects labels depth first, also from inside labels, since a JLabel is itself a Container.
     */
    private static java.util.List<JLabel> labels(java.awt.Container c) {
        java.util.List<JLabel> labels = new java.util.ArrayList<>();
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JLabel) labels.add((JLabel) child);
            if (child instanceof java.awt.Container) labels.addAll(labels((java.awt.Container) child));
        }
        return labels;
    }

    @Test
    public void selectAllAndInvertSelection() throws Exception {
        select();
        TestApp.click(TestApp.button(results, "Select all"));
        TestApp.waitFor(() -> results.getFileList().getSelectedIndices().length == 4);
        // Inverting rows 0, 2 and 3 of the four must leave only row 1.
        select(0, 2, 3);
        TestApp.click(TestApp.button(results, "Invert"));
        TestApp.waitFor(() -> results.getFileList().getSelectedIndices().length == 1
            && results.getFileList().getSelectedIndex() == 1);
    }

    @Test
    public void saveCopiesTheSelectedFilesAndSkipsADeclinedOverwrite() throws Exception {
        File folder = Files.createTempDirectory("saved").toFile();
        // A file with the MP3's name is already in the target folder, so saving the MP3 asks
        // whether to overwrite it.
        File existing = new File(folder, mp3.getFile().getName());
        Files.writeString(existing.toPath(), "keep");
        select(0, 1);
        TestApp.click(TestApp.button(results, "Save"));
        TestApp.chooseDirectory(folder);
        // Declining with No skips the MP3 only; the JPEG is still saved.
        String question = TestApp.answer(JOptionPane.NO_OPTION);
        assertTrue(question, question.contains(existing.getName()));
        File saved = new File(folder, jpeg.getFile().getName());
        TestApp.waitFor(() -> saved.length() == jpeg.getFile().length());
        // The contents are compared only after the save's progress monitor is gone.
        TestApp.waitFor(() -> !results.getProgressMonitor().isDisplayable());
        assertArrayEquals(Files.readAllBytes(jpeg.getFile().toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("keep", Files.readString(existing.toPath()));
    }
}
