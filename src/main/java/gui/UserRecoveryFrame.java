/*
 * Base frame that creates the shared actions, lets a subclass fill the window through buildLayout,
 * then centers and shows itself and binds the U key to the update client. The start, photo, video
 * and file actions each hide this frame and open a drive-selection frame with a filter read from
 * the Filter settings section. Closing that frame brings this one back. Help opens a local help
 * file in the browser.
 */
package gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import util.BrowserControl;
import util.LogPrintStream;
import util.Utils;

/**
 * Main window frame.
 */
public class UserRecoveryFrame extends JFrame
{
    protected static final String TAG = "UserRecoveryFrame";

    // actions
    protected AbstractAction startAction;
    protected AbstractAction backAction;
    protected AbstractAction helpAction;
    protected AbstractAction photoAction;
    protected AbstractAction videoAction;
    protected AbstractAction fileAction;

    /**
     * Empty hook called from the constructor after all actions exist, so an overriding subclass
     * can use them. Because it runs inside the super constructor, the subclass's own field
     * initializers run only after it returns and overwrite any values it set.
     */
    protected void buildLayout()
    {
    }

    public UserRecoveryFrame()
    {
        // The title joins the long app name from the GUI settings with the localized build name.
        super(AppSettings.settings.getValue("GUI", "LongAppName") + " " + Localizer.getString(AppSettings.buildType.getBuildName()));
        setResizable(false);

        startAction = new AbstractAction()
        {
            {
                putValue(AbstractAction.NAME, "<html><center>" + Localizer.getString("act_Start") +
                    "</center></html>");
            }

            public final void actionPerformed(ActionEvent e)
            {
                // Start uses the same filter as the photo action.
                openPage(AppSettings.settings.getValue("Filter", "photo"));
            }
        };
        backAction = new AbstractAction()
        {
            {
                putValue(AbstractAction.NAME, "<html><center>" + Localizer.getString("act_Back") +
                    "</center></html>");
            }

            // Back has no effect in this frame.
            public final void actionPerformed(ActionEvent e)
            {
            }
        };
        photoAction = createPageAction("act_Photos", "photo");
        videoAction = createPageAction("act_Videos", "video");
        fileAction = createPageAction("act_Files", "file");
        helpAction = new AbstractAction()
        {
            {
                putValue(AbstractAction.NAME, "<html>" + Localizer.getString("act_Help") + "</html>");
            }

            public final void actionPerformed(ActionEvent e)
            {
                System.out.println("ActionHelp");

                // The help address is a file: URL built from the run path, a help folder and the
                // file name in the GUI settings.
                BrowserControl.openUrl("file:" + AppSettings.runPath + File.separator + "help" +
                    File.separator + AppSettings.settings.getValue("GUI", "HelpFile"));
            }
        };

        buildLayout();

        setIconImage(Utils.loadImage("appicon.png"));

        // A null argument centers the frame on the screen. The frame is shown only after the
        // layout and icon are set.
        setLocationRelativeTo(null);
        setVisible(true);

        // run the update client when U is pressed
        getRootPane().registerKeyboardAction(new ActionListener()
            {
                public final void actionPerformed(ActionEvent evt)
                {
                    LogPrintStream.logTagged(UserRecoveryFrame.TAG, "Run update client");

                    // no update check when running in web start mode
                    if (!AppSettings.webStartMode && AppSettings.jarMode)
                    {
                        UpdateClient.startUpdate(true);
                    }
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_U, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Creates an action that opens the drive page with the value of the given key in the Filter
     * settings section.
     */
    private AbstractAction createPageAction(final String nameKey, final String filterKey)
    {
        return new AbstractAction(Localizer.getString(nameKey))
        {
            public final void actionPerformed(ActionEvent e)
            {
                openPage(AppSettings.settings.getValue("Filter", filterKey));
            }
        };
    }

    /**
     * Hides this frame and hands control to the drive-selection frame with the given filter.
     * HIDE_ON_CLOSE makes closing that frame only hide it, and this frame is shown again then.
     */
    private void openPage(String filter)
    {
        setVisible(false);

        SelectDriveFrame selectDrive = ComponentFactory.createDisplay();
        selectDrive.setFilter(filter);
        selectDrive.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        final JFrame f = (JFrame) selectDrive;
        f.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                setVisible(true);
            }
        });

        // The drive frame is shown from a later event-queue task, after this frame has been
        // hidden.
        Runnable doRun = new Runnable()
        {
            public void run()
            {
                f.setVisible(true);
            }
        };

        EventQueue.invokeLater(doRun);
    }
}
