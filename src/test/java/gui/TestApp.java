package gui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program once, in an app folder laid out like target/app, and finds and answers its
 * windows and dialogs.
 */
public final class TestApp {
    private static File folder;
    /** When each window's COMPONENT_SHOWN event was dispatched, while it has not been hidden since. */
    private static final Map<Window, Long> shown = new ConcurrentHashMap<>();

    static {
        // notified before the window's own listeners, as an option pane's dialog resets its value when shown
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (!(e.getSource() instanceof Window)) return;
            if (e.getID() == ComponentEvent.COMPONENT_SHOWN) shown.put((Window) e.getSource(), System.currentTimeMillis());
            if (e.getID() == ComponentEvent.COMPONENT_HIDDEN) shown.remove(e.getSource());
        }, AWTEvent.COMPONENT_EVENT_MASK);
    }

    /** The app folder: src/main/app with the plug-in classes and language files. */
    public static synchronized File folder() throws IOException {
        if (folder == null) {
            // named app, as the update installs into the folder above it
            folder = new File(Files.createTempDirectory("test").toFile(), "app");
            copy(new File("src/main/app").toPath(), folder.toPath());
            copy(new File("target/classes/plugins").toPath(), new File(folder, "plugins").toPath());
            copy(new File("target/classes/lang").toPath(), new File(folder, "lang").toPath());
            System.setProperty("user.dir", folder.getPath());
        }
        return folder;
    }

    /** Starts the program as RPGUI.main does, with English stored as the language. */
    public static synchronized ActionFrame start() throws Exception {
        if (RPGUI.getEngine() == null) {
            Files.writeString(new File(folder(), "user.properties").toPath(), "LocaleLanguage=en\nLocaleCountry=US\n");
            RPGUI.main(new String[0]);
        }
        return waitFor(() -> window(ActionFrame.class));
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Polls until the call gives a value other than null or false, for at most 20 seconds. */
    public static <T> T waitFor(Callable<T> call) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T value = call.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Disposes every window of the given type. */
    public static void disposeAll(Class<? extends Window> type) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) if (type.isInstance(w)) w.dispose();
        });
    }

    /** The showing window of the given type, or null. */
    public static <T extends Window> T window(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) return type.cast(w);
        }
        return null;
    }

    /** The first component of the given type in a showing window, or null. */
    public static <T> T inShowingWindow(Class<T> type) {
        for (Window w : Window.getWindows()) {
            T found = w.isShowing() ? find(w, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The first component of the given type below the container, or null. */
    public static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The button below the container whose text or action name is the given text, or null. */
    public static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && String.valueOf(((AbstractButton) child).getText()).contains(text)) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(final AbstractButton b) throws Exception {
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Whether the window shows and its shown event was dispatched a quarter second ago. A dialog shown from
     * a thread other than the event thread enters its modal loop only after that event, and one hidden before
     * that leaves the thread waiting for good; a GTK file dialog is made on a thread of its own.
     */
    private static boolean settled(Window w) {
        Long at = shown.get(w);
        return at != null && w.isShowing() && System.currentTimeMillis() - at >= 250;
    }

    /** Waits for a settled window's option pane, one that asks for input if told. */
    public static JOptionPane shownPane(boolean input) throws Exception {
        return waitFor(() -> {
            for (Window w : shown.keySet()) {
                JOptionPane p = settled(w) ? find(w, JOptionPane.class) : null;
                if (p != null && (!input || p.getWantsInput())) return p;
            }
            return null;
        });
    }

    /** Waits for a shown option pane, gives it the answer and returns its message. */
    public static String answer(final Object answer) throws Exception {
        final JOptionPane pane = shownPane(false);
        String message = String.valueOf(pane.getMessage());
        SwingUtilities.invokeAndWait(() -> {
            if (pane.getWantsInput()) {
                javax.swing.JComboBox choice = find(pane, javax.swing.JComboBox.class);
                if (choice != null) choice.setSelectedItem(answer);
                else find(pane, javax.swing.JTextField.class).setText(String.valueOf(answer));
                button(pane, "OK").doClick();
            } else {
                pane.setValue(answer);
            }
        });
        return message;
    }

    /** Answers the showing file dialog with the given file. */
    public static void chooseFile(File file) throws Exception {
        FileDialog fd = waitFor(() -> {
            FileDialog showing = window(FileDialog.class);
            return showing != null && settled(showing) ? showing : null;
        });
        fd.setDirectory(file.getParent() + File.separator);
        fd.setFile(file.getName());
        fd.setVisible(false);
    }

    /** Answers the showing file chooser with the given folder. */
    public static void chooseDirectory(final File dir) throws Exception {
        final JFileChooser fc = waitFor(() -> inShowingWindow(JFileChooser.class));
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(dir);
            fc.approveSelection();
        });
    }

    public static byte[] jpeg() throws IOException {
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillOval(20, 10, 60, 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** 120 MPEG-1 layer III frames of 128 kbit/s at 44.1 kHz. */
    public static byte[] mp3() {
        return frames(417, 0xFF, 0xFB, 0x90, 0x64);
    }

    /** 120 MPEG audio frames of the given length, each opening with the given header bytes. */
    public static byte[] frames(int length, int... header) {
        byte[] mp3 = new byte[120 * length];
        for (int i = 0; i < mp3.length; i += length) {
            for (int j = 0; j < header.length; j++) mp3[i + j] = (byte) header[j];
        }
        return mp3;
    }

    /** Writes a disk image: an empty sector, then each file at the next sector boundary. */
    public static File image(byte[]... files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[512]);
        for (byte[] f : files) {
            out.write(f);
            while (out.size() % 512 != 0) out.write(0);
        }
        out.write(new byte[4096]);
        File image = File.createTempFile("disk", ".img");
        Files.write(image.toPath(), out.toByteArray());
        return image;
    }
}
