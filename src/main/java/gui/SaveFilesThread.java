/*
 * Copies the files behind the toolbar list's selected rows into one target folder on a background
 * thread, reporting through the toolbar's progress monitor. Before each file is copied, the loop
 * checks for cancellation, asks before overwriting an existing target, and checks free space,
 * ending the run if space is short. The monitor is closed once the loop ends, whether it finished,
 * was cancelled or stopped on low space.
 */
package gui;

import java.io.File;

import javax.swing.JOptionPane;

import util.LogPrintStream;
import util.Utils;

/**
 * Copies all selected files into a folder.
 */
final class SaveFilesThread extends Thread
{
    private String directory;
    final Toolbar toolbar;

    public SaveFilesThread(Toolbar toolbar, String directory)
    {
        this.toolbar = toolbar;
        this.directory = directory;
    }

    public final void run()
    {
        int[] selection = toolbar.getFileList().getSelectedIndices();

        for (int i = 0; i < selection.length; i++)
        {
            // Null rows are skipped without updating progress.
            FileThumbnailItem item = (FileThumbnailItem) toolbar.getListModel().getElementAt(selection[i]);

            if (item != null)
            {
                File source = item.getFile();
                // The target keeps only the source's file name. Two selected files with the same
                // name therefore map to one target, and the second one triggers the overwrite
                // question.
                File dest = new File(directory + File.separator + source.getName());
                int write = JOptionPane.YES_OPTION;

                LogPrintStream.logTagged("MainFrame", "Saving - next file is: " + source);

                if (toolbar.getProgressMonitor().isCancelled())
                {
                    LogPrintStream.logTagged("MainFrame", "Saving canceled");
                    break;
                }

                if (dest.exists())
                {
                    // The monitor is hidden while the confirmation dialog is up and shown again
                    // afterwards.
                    toolbar.getProgressMonitor().hide();
                    write = JOptionPane.showConfirmDialog(toolbar,
                        Localizer.toHtml(Localizer.format("save_OverwriteFile", new String[]
                            {
                                dest.getName()
                            })), Localizer.getString("gui_Confirmation"), JOptionPane.YES_NO_OPTION);
                    toolbar.getProgressMonitor().show();
                }

                if (write != JOptionPane.NO_OPTION)
                {
                    if (!Utils.hasFreeSpace(dest.getParent(), source.length()))
                    {
                        JOptionPane.showMessageDialog(toolbar,
                            Localizer.toHtml(Localizer.format("save_NotEnoughSpace", new String[]
                                {
                                    dest.getPath()
                                })), Localizer.getString("gui_Warning"), JOptionPane.WARNING_MESSAGE);
                        // Lack of space ends the whole run. A failed copy, by contrast, is
                        // reported and the loop moves on to the next file.
                        break;
                    }

                    if (!Utils.copyFile(source, dest))
                    {
                        JOptionPane.showMessageDialog(toolbar,
                            Localizer.toHtml(Localizer.format("save_WriteError", new String[]
                                {
                                    dest.toString()
                                })), Localizer.getString("gui_Error"), JOptionPane.WARNING_MESSAGE);
                    }
                }

                // Progress counts the files handled before this one: with 4 selected files it
                // reads 0, 25, 50 and 75.
                toolbar.getProgressMonitor().setProgress((int) (((float) i / (float) selection.length) * 100.0f));
            }
        }

        toolbar.getProgressMonitor().close();
    }
}
