/*
 * Drives the program, started once through TestApp, and checks its first screen: the loaded
 * plug-ins and the log, that each main-window action opens the drive page with its filter and
 * comes back on close, the help page, and the first-start language question. Two tests call a
 * gloss button and the file finder directly. All tests share the one main window, so a test that
 * opens a window closes it again.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the main window's actions, the help page and the language choice. */
public class StartTest {
    /**
     * Shared by every test; TestApp starts the program only while no engine exists, so later test
     * classes get this same window.
     */
    private static ActionFrame main;

    @BeforeClass
    public static void start() throws Exception {
        // TestApp stores English as the language before starting, so no language question blocks
        // the start.
        main = TestApp.start();
    }

    @Test
    public void aGlossButtonPaintsWithoutIconAndWrapsALongWordWhole() throws Exception {
        swing.button.GlossButton button = new swing.button.GlossButton();
        button.setText("Wiederherstellung");
        button.setBaseColor(java.awt.Color.RED);
        button.setSize(250, 62);
        java.awt.Graphics2D g = new java.awt.image.BufferedImage(250, 62, java.awt.image.BufferedImage.TYPE_INT_ARGB).createGraphics();
        // No icon is set; the test passes if painting into the offscreen image throws nothing.
        button.paintComponent(g);
        // wrapText is private and static, hence reflection and a null target; its pieces joined
        // again must give the whole word, so one long word is neither cut nor dropped.
        java.lang.reflect.Method wrap = swing.button.GlossButton.class.getDeclaredMethod("wrapText", String.class);
        wrap.setAccessible(true);
        assertEquals("Wiederherstellung", String.join("", (String[]) wrap.invoke(null, "Wiederherstellung")));
    }

    @Test
    public void findingFilesLeavesNoArchiveOpen() throws Exception {
        File dir = Files.createTempDirectory("find").toFile();
        File zip = new File(dir, "a.zip");
        // An empty but valid archive, which the finder may open while it searches.
        new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip)).close();
        util.FileFinder.findFiles(dir.getPath(), ".*\\.properties");
        // On Linux each entry here links to a file this process holds open, and the canonical path
        // resolves that link, so a match means the archive was left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().equals(zip.getCanonicalPath()));
        }
    }

    @Test
    public void startLoadsEveryPluginAndShowsTheMainWindow() throws Exception {
        // The title is the failure message, so a wrong title shows itself.
        assertTrue(main.getTitle(), main.getTitle().equals("File Recovery Demo"));
        String info = RPGUI.getEngine().getPluginsInfo();
        String[] plugins = { "TiffStreamAnalyser", "CRWStreamAnalyser", "JPEGStreamAnalyser", "MRWStreamAnalyser",
            "MP3StreamAnalyser", "QTStreamAnalyser", "ASFStreamAnalyser", "OLE2StreamAnalyser", "X3FStreamAnalyser",
            "MPEGStreamAnalyser", "RAFStreamAnalyser", "RIFFStreamAnalyser", "BulkDataStreamAnalyser",
            "ImageStreamRenderer", "MP3StreamRenderer", "MediaStreamRenderer" };
        // The trailing CRLF makes a name count only where it ends a line, not where it merely
        // begins a longer name.
        for (String p : plugins) assertTrue(p, info.contains(p + "\r\n"));
        assertFalse(info.contains("ActiveXStreamRenderer"));
        // The start must have written to recovery.log in the app folder.
        assertTrue(new File(TestApp.folder(), "recovery.log").length() > 0);
    }

    @Test
    public void eachActionOpensTheDrivePageWithItsFilterAndClosingItBringsTheMainWindowBack() throws Exception {
        // Each pair is the button text and the key under Filter whose setting the page must hold.
        String[][] actions = { { "photos", "photo" }, { "videos", "video" }, { "files", "file" } };
        for (String[] action : actions) {
            // click runs doClick later on the event thread, so the page is waited for.
            TestApp.click(TestApp.button(main.getContentPane(), action[0]));
            final DisplayPanel page = TestApp.waitFor(() -> TestApp.window(DisplayPanel.class));
            assertFalse(main.isVisible());
            java.lang.reflect.Field filter = DisplayPanel.class.getDeclaredField("filter");
            filter.setAccessible(true);
            assertEquals(AppSettings.settings.getString("Filter", action[1]), filter.get(page));
            // A WINDOW_CLOSING event runs the page's closing handler as the close box would;
            // dispose alone would not fire it.
            SwingUtilities.invokeAndWait(() -> page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING)));
            // Waiting for both keeps the next round from clicking while the main window is still
            // hidden.
            TestApp.waitFor(() -> main.isVisible() && !page.isVisible());
        }
    }

    @Test
    public void helpShowsTheHelpPageFromTheAppFolder() throws Exception {
        TestApp.click(TestApp.button(main.getContentPane(), "Help"));
        JFrame help = TestApp.waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w.isShowing() && w instanceof JFrame && "Help".equals(((JFrame) w).getTitle())) return (JFrame) w;
            }
            return null;
        });
        JEditorPane page = TestApp.find(help, JEditorPane.class);
        // Polls, as the editor pane may not have its page yet.
        TestApp.waitFor(() -> page.getPage() != null);
        // URL paths are compared, so the page must come from help/index.html in the app folder.
        assertEquals(new File(TestApp.folder(), "help/index.html").toURI().toURL().getPath(), page.getPage().getPath());
        help.dispose();
    }

    @Test
    public void theFirstStartAsksForTheLanguageAndTheNextDoesNot() throws Exception {
        // With no stored language, Localizer.init treats this as a first start and asks.
        AppSettings.userProperties.clear();
        // init runs on its own thread because the question blocks it until TestApp.answer replies.
        Thread init = new Thread(Localizer::init);
        init.start();
        TestApp.answer("English (United States)");
        init.join(10000);
        assertFalse(init.isAlive());
        // The chosen language must be saved to user.properties.
        assertTrue(Files.readString(new File(TestApp.folder(), "user.properties").toPath()).contains("LocaleLanguage=en"));

        AppSettings.initPaths();
        // No answer is given this time, so a thread still alive after 10 seconds means init asked
        // again.
        init = new Thread(Localizer::init);
        init.start();
        init.join(10000);
        assertFalse("asked again", init.isAlive());
        assertEquals("en", AppSettings.userProperties.getProperty("LocaleLanguage"));
    }
}
