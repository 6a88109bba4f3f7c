/*
 * Shows a list of the engine's drive streams, and scans, backs up or wipes the one selected. Each
 * of these actions reads the selection, then runWithProgress runs the engine call on a
 * BackgroundTask thread behind a progress monitor, with this frame registered as the engine's
 * progress listener. While the job runs, checkProgress reports progress and passes on a cancel,
 * and during a scan analyse recovers each hit and queues it for the results window. When the
 * engine call returns, the monitor is closed and the job's done step runs on the event thread.
 * progressMonitor and results are shared by the event thread and the worker, and each new job
 * replaces them.
 */
package gui;

import engine.DataStream;
import engine.Drive;
import engine.RecoveryEngine;
import engine.StreamAnalyser;
import engine.AnalysisListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import util.BackgroundTask;
import util.BetterProgressMonitor;
import util.LogPrintStream;
import util.Utils;

/**
 * The drive page: lists the engine's drives and image files, and scans, backs up or wipes the
 * selected one. Each file a scan finds is recovered into the output folder and listed in the
 * results window, which opens when the scan ends.
 */
public class DisplayPanel extends JFrame implements SelectDriveFrame, AnalysisListener
{
    private static final String TAG = "SelectDriveFrame";

    /**
     * Fetched once at construction; every action and callback here uses this same engine instance.
     */
    private final RecoveryEngine engine = RPGUI.getEngine();
    /**
     * Handed to the engine at the start of each scan; it stays null until setFilter is called.
     */
    private String filter;
    private final DefaultListModel driveModel = new DefaultListModel();
    private final JList driveList = new JList(driveModel);
    private BetterProgressMonitor progressMonitor;
    /**
     * The results window of the latest scan; analyse adds to it from the scan thread, so it is set
     * before the job starts.
     */
    private Toolbar results;

    public DisplayPanel()
    {
        super(Localizer.getString("drv_Title"));
        setIconImage(Utils.loadImage("appicon.png"));

        driveList.setCellRenderer(new ItemListRenderer());
        driveList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(driveList);
        scroll.setPreferredSize(new Dimension(460, 260));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(new AbstractAction(Localizer.getString("drv_AddImage"))
        {
            public void actionPerformed(ActionEvent e)
            {
                addImage();
            }
        }));
        buttons.add(new JButton(new AbstractAction(Localizer.getString("drv_Backup"))
        {
            public void actionPerformed(ActionEvent e)
            {
                backup();
            }
        }));
        buttons.add(new JButton(new AbstractAction(Localizer.getString("drv_Wipe"))
        {
            public void actionPerformed(ActionEvent e)
            {
                wipe();
            }
        }));
        buttons.add(new JButton(new AbstractAction(Localizer.getString("drv_Scan"))
        {
            public void actionPerformed(ActionEvent e)
            {
                scan();
            }
        }));

        JLabel caption = new JLabel(Localizer.getString("drv_SelectDrive"));
        caption.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(caption, BorderLayout.NORTH);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Fills the list before pack, with no drive asked to be selected.
        refreshDrives(null);
        pack();
        setLocationRelativeTo(null);
    }

    public void setFilter(String filter)
    {
        LogPrintStream.logTagged(TAG, "filter: " + filter);
        this.filter = filter;
    }

    /** Lists the engine's drives again, sorted, and selects the given one. */
    private void refreshDrives(Drive select)
    {
        // The engine gives only an iterator, so the drives are first copied into a list for
        // Collections.sort, which needs them to be Comparable.
        ArrayList drives = new ArrayList();
        for (Iterator i = engine.iterateDriveStreams(); i.hasNext();)
        {
            drives.add(i.next());
        }
        Collections.sort(drives);
        // Clearing the model also drops the selection, which is why the wanted drive is selected
        // again at the end.
        driveModel.clear();
        for (int i = 0; i < drives.size(); i++)
        {
            driveModel.addElement(drives.get(i));
        }
        // JList matches select by equals; a value that is not in the list leaves nothing selected.
        driveList.setSelectedValue(select, true);
    }

    private Drive getSelectedDrive()
    {
        return (Drive) driveList.getSelectedValue();
    }

    private void addImage()
    {
        String name = Utils.chooseFileLoad(this, Localizer.getString("drv_AddImage"), null, null);
        if (name != null)
        {
            // The image is looked up again by its stream name, so the list selects the engine's
            // own entry for it.
            Drive image = engine.addImageFile(new File(name));
            refreshDrives(engine.getDriveDataStream(image.getStreamName()));
        }
    }

    /** Shows the message for the engine's last error. */
    private void showError()
    {
        // The message key is built from the error code, e.g. code 3 reads the string drv_Error3.
        JOptionPane.showMessageDialog(this, Localizer.toHtml(Localizer.getString("drv_Error" + engine.getLastError())),
            Localizer.getString("gui_Error"), JOptionPane.ERROR_MESSAGE);
    }

    /** A job that runs off the event thread; done runs on the event thread when it has ended. */
    private abstract static class Job
    {
        /**
         * Runs on the worker thread; its result is passed to done.
         */
        abstract boolean run();

        void done(boolean ok)
        {
        }
    }

    /** Runs the job behind a progress monitor, then closes the monitor. */
    private void runWithProgress(String status, final Job job)
    {
        // The monitor counts from 0 to 100 and is titled with the selected drive, so a drive must
        // be selected; every caller returns early when none is.
        progressMonitor = new BetterProgressMonitor(this, getSelectedDrive().getDisplayName(), status, 0, 100);
        // Routes the engine's progress and found-file callbacks to checkProgress and analyse for
        // this job.
        engine.setProgressListener(this);
        new BackgroundTask()
        {
            public Object compute()
            {
                // The engine call blocks this worker thread rather than the event thread, so the
                // window keeps painting and the monitor's cancel button stays usable.
                final boolean ok = job.run();
                // Closing the monitor and running done are Swing work, so they go back to the
                // event thread, and done always runs after the monitor is closed.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        progressMonitor.close();
                        job.done(ok);
                    }
                });
                return Boolean.valueOf(ok);
            }
        }.start();
    }

    private void scan()
    {
        final Drive drive = getSelectedDrive();
        if (drive == null) return;
        // Recovered files go to a folder named recovered under the run path; mkdirs leaves an
        // existing folder as it is.
        File output = new File(AppSettings.runPath, "recovered");
        output.mkdirs();
        engine.setScanMimeFilter(filter);
        engine.setOutputPath(output.getPath());
        // A new results window for each scan, made before the job starts so analyse adds only to
        // this scan's list.
        results = ComponentFactory.createToolbar();
        runWithProgress(Localizer.getString("drv_Scanning"), new Job()
        {
            boolean run()
            {
                return engine.scanDrive(drive);
            }

            void done(boolean ok)
            {
                if (!ok)
                {
                    showError();
                }
                // A failed scan still opens the window when it found at least one file; a
                // successful scan opens it even when it found none.
                if (results.getListModel().getSize() > 0 || ok)
                {
                    results.setVisible(true);
                }
            }
        });
    }

    private void backup()
    {
        final Drive drive = getSelectedDrive();
        if (drive == null) return;
        // backup.img is only the suggested name; null means the dialog was cancelled.
        String name = Utils.chooseFileSave(this, Localizer.getString("drv_Backup"), null, "backup.img");
        if (name == null) return;
        final File backupFile = new File(name);
        runWithProgress(Localizer.getString("drv_BackingUp"), new Job()
        {
            boolean run()
            {
                return engine.backupDrive(drive, backupFile);
            }

            void done(boolean ok)
            {
                if (!ok)
                {
                    showError();
                    return;
                }
                // The finished backup is added as an image file and selected, so it can be scanned
                // in place of the drive.
                refreshDrives(engine.getDriveDataStream(engine.addImageFile(backupFile).getStreamName()));
            }
        });
    }

    private void wipe()
    {
        final Drive drive = getSelectedDrive();
        if (drive == null) return;
        // The wipe goes ahead only on an explicit Yes; No or closing the dialog returns.
        if (JOptionPane.showConfirmDialog(this, Localizer.toHtml(Localizer.format("drv_WipeConfirm", new String[] { drive.getDisplayName() })),
            Localizer.getString("gui_Confirmation"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        runWithProgress(Localizer.getString("drv_Wiping"), new Job()
        {
            boolean run()
            {
                return engine.wipeDrive(drive);
            }

            void done(boolean ok)
            {
                if (!ok) showError();
            }
        });
    }

    /** Shows the progress; false stops the running job once the user has cancelled. */
    public boolean checkProgress(float progress)
    {
        // The float is cut to an int on the monitor's 0 to 100 scale, e.g. 42.9 shows as 42.
        progressMonitor.setProgress((int) progress);
        // Returning false passes the user's cancel on to the engine.
        return !progressMonitor.isCancelled();
    }

    /** Recovers a file the scan found and lists it in the results window. */
    public void analyse(StreamAnalyser fileType, String mimeType, DataStream stream, Drive drive, HashMap typeMap)
    {
        // A null file, e.g. when the output folder cannot be written, drops the hit without
        // listing it.
        File file = engine.recoverFile(fileType, mimeType, stream);
        if (file == null) return;
        final FileThumbnailItem item = new FileThumbnailItem(engine, fileType, mimeType, file, typeMap);
        // The thumbnail is made here, off the event thread, so the list renderer only paints an
        // icon that is already built.
        item.createThumbnail();
        // Only the model change is handed to the event thread, as Swing models are changed there.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                results.getListModel().addElement(item);
            }
        });
    }
}
