package util;

import gui.AppSettings;
import gui.Localizer;
import swing.panel.ImagePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Modal dialog with an object label, a status line, a progress bar and a cancel button. Cancelling
 * only sets a flag; the caller must poll isCancelled and call close.
 */
public class BetterProgressMonitor
        extends JDialog
        implements ActionListener {

    private String message;
    private JButton cancelButton;
    private JLabel statusLabel;
    private JLabel objectLabel;
    private JProgressBar progressBar;
    private volatile boolean cancelled;
    private int progress;
    private boolean showProgressText;

    /**
     * Using this constructor will have appear a default progress monitor window
     * informing the user something is happening in the background.
     *
     * @param parent      Owner frame of the dialog
     * @param object      Topic of what is being targetted
     * @param message     More info about the current work
     * @param minimum     Minimum value of progress monitor
     * @param maximum     Max value of progress monitor
     */
    public BetterProgressMonitor(Component parent, Object object,
                                 String message, int minimum, int maximum) {
        // The parent is cast to JFrame, so any other Component type throws ClassCastException;
        // null passes the cast.
        super((JFrame) parent);
        Image image = ImageTransparency.removeBackground(Utils.loadImage("ico_progress.png"));
        initialize(object, message, maximum, image);
        progressBar.setMinimum(minimum);
    }

    /**
     * Creates the progress monitor with the given image shown beside the progress bar.
     *
     * @param parent
     * @param object
     * @param message
     * @param minimum
     * @param maximum
     * @param image
     */
    public BetterProgressMonitor(Component parent, Object object,
                                 String message, int minimum, int maximum, Image image) {
        super((JFrame) parent);
        initialize(object, message, maximum, image);
        progressBar.setMinimum(minimum);
    }

    /**
     * Is called from the constructor of the class. Is responsible for
     * building the GUI for progress monitor window
     *
     * @param object
     * @param message
     * @param maximum
     * @param image
     */
    public final void initialize(Object object, String message, int maximum, Image image) {

        // Because the dialog is modal, setVisible(true) blocks. Showing is therefore posted to the
        // event queue below, so the constructor returns at once.
        setModal(true);
        setTitle(Localizer.getString("gui_Progress"));
        this.cancelled = false;

        // If the user decided to use the look and feel decorator, now turn it on if it is set to true
        JDialog.setDefaultLookAndFeelDecorated(AppSettings.settings.getBoolean("LookAndFeel", "DefaultLookAndFeelDecorated"));

        Container container = getContentPane();
        BorderLayout borderLayout = new BorderLayout();
        container.setLayout(borderLayout);
        JPanel gui = new JPanel();
        gui.setLayout(new BoxLayout(gui, BoxLayout.Y_AXIS));
        gui.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        this.progressBar = new JProgressBar(0, maximum);
        this.progressBar.setValue(0);
        this.progressBar.setIndeterminate(false);
        // Must run after progressBar is created, since setShowProgressText dereferences it.
        this.setShowProgressText(false);

        // The labels hold HTML with a fixed-width table, so long messages wrap instead of widening
        // the dialog.
        this.statusLabel = new JLabel(toHtml(message));
        this.statusLabel.setHorizontalAlignment(SwingConstants.LEFT);

        // object must not be null, because toString is called on it.
        this.objectLabel = new JLabel(toHtml(object.toString()));
        this.objectLabel.setHorizontalAlignment(SwingConstants.LEFT);

        gui.add(wrapInPanel(this.objectLabel));
        gui.add(wrapInPanel(this.statusLabel));
        gui.add(this.progressBar);

        this.cancelButton = new JButton(Localizer.getString("gui_Cancel"));
        this.cancelButton.addActionListener(this);
        container.add(wrapInPanel(this.cancelButton), BorderLayout.SOUTH);
        container.add(wrapInPanel(new ImagePanel(image)), BorderLayout.WEST);

        container.add(gui, BorderLayout.CENTER);

        // pack comes first so setLocationRelativeTo(null) centres the dialog on screen using its
        // final size.
        pack();
        setLocationRelativeTo(null);

        SwingUtilities.invokeLater(
                new Runnable() {
                    public final void run() {
                        // This runs on the event dispatch thread after the constructor has
                        // returned.
                        setVisible(true);
                    }
                });
    }
    // Delegates for common components

    /**
     * Wrap a JComponent with a empty JPanel
     *
     * @param component
     * @return JPanel
     */
    private static JPanel wrapInPanel(final JComponent component) {

        JPanel panel = new JPanel();
        panel.add(component);
        return panel;
    }

    // Delegates to Progress Monitor
    /**
     * Closes the dialog on the event queue, after the pending request that shows it, so a job
     * that ends at once does not leave the dialog showing.
     */
    public final void close() {
        SwingUtilities.invokeLater(
                new Runnable() {
                    public final void run() {
                        dispose();
                    }
                });
    }

    public final JProgressBar getProgressBar() {
        return this.progressBar;
    }

    /**
     * method to adjust the tasks the monitor is making
     */
    public final void setStatus(String status) {

        statusLabel.setText(toHtml(status));
        // Repack so the dialog resizes to the new wrapped text.
        pack();
    }

    /**
     * For example, "Saving" becomes "<html><table
     * width=200><tr><td>Saving</td></tr></table></html>". The text is inserted as is, so any
     * markup characters in it are interpreted.
     */
    private static String toHtml(final String text) {
        StringBuffer buffer = new StringBuffer("<html><table width=200>");
        buffer.append("<tr><td>").append(text).append("</td></tr>");
        buffer.append("</table></html>");
        return buffer.toString();
    }

    public final void setObjectText(String text) {
        objectLabel.setText(toHtml(text));
        pack();
    }

    /**
     * returns true if the monitor was cancelled.
     */
    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final void setIndeterminate(boolean value) {

        // Percentage text is hidden while indeterminate and returns only if showProgressText is
        // on.
        this.progressBar.setStringPainted((!value && this.showProgressText));
        this.progressBar.setIndeterminate(value);
    }

    /**
     * set method for the progress bar
     */
    public final void setProgress(final int progress) {

        // The value is stored in a field and applied on the event dispatch thread. Each queued
        // task reads the field when it runs, so it applies the latest value, not the one it was
        // queued with.
        this.progress = progress;
        SwingUtilities.invokeLater(
                new Runnable() {
                    public final void run() {
                        getProgressBar().setValue(BetterProgressMonitor.this.progress);
                    }
                }
        );
    }

    /**
     * Requires progressBar to exist already.
     */
    public final void setShowProgressText(boolean show) {

        this.showProgressText = show;
        this.progressBar.setStringPainted(show);
    }

    /*
     * Method automatically called when the cancel button is pressed
     * All we do is set the cancelled property to true.
     */
    public void actionPerformed(ActionEvent evt) {

        // Disabling the button makes cancel one-shot. The dialog stays open until the caller
        // notices isCancelled and calls close.
        this.cancelButton.setEnabled(false);
        this.cancelled = true;
    }

    /**
     * Main method used for testing purposes.
     */
    public static void main(String[] args) {

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        JFrame.setDefaultLookAndFeelDecorated(true);

        // A null parent is accepted by the JFrame cast in the constructor.
        BetterProgressMonitor bp = new BetterProgressMonitor(null, "this is a test", "you are welcome!", 0, 100,
                ImageTransparency.removeBackground(Utils.loadImage("test.gif")));
    }
}
