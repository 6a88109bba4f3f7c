/*
 * Shows the files a scan recovered, with their thumbnails, in a list on the left, and a preview
 * with a properties table on the right. Selecting an item calls preview, which resets the previous
 * item's renderer before asking the engine for one that fits the new mime type. The toolbar's
 * actions select all, invert the selection and save the selected files; the save runs on
 * SaveFilesThread with the progress monitor that this frame exposes.
 */
package gui;

import engine.AnalyserPlugin;
import engine.RecoveryEngine;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import util.BetterProgressMonitor;
import util.LogPrintStream;
import util.Utils;

/**
 * The results window: lists the recovered files with their thumbnails, previews the selected one
 * through its renderer with the properties its analyser collected, and saves the selected files.
 */
public class Toolbar extends JFrame
{
    private static final String TAG = "MainFrame";

    private final RecoveryEngine engine = RPGUI.getEngine();
    private final DefaultListModel listModel = new DefaultListModel();
    private final JList fileList = new JList(listModel);
    private final JPanel previewArea = new JPanel(new BorderLayout());
    private final JLabel propertiesLabel = new JLabel();
    /**
     * The renderer of the current preview, kept so the next selection can reset it first.
     */
    private AnalyserPlugin renderer;
    private BetterProgressMonitor progressMonitor;

    public Toolbar()
    {
        super(Localizer.getString("main_Title"));
        setIconImage(Utils.loadImage("appicon.png"));
        // Closing disposes just this frame, so each scan's results window can be closed on its
        // own.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        fileList.setCellRenderer(new ItemListRenderer());
        fileList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Waits for the selection to settle, so a drag previews once; a cleared selection
                // passes null and empties the preview.
                if (!e.getValueIsAdjusting()) preview((FileThumbnailItem) fileList.getSelectedValue());
            }
        });

        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.add(new SelectAllAction(this));
        InvertSelectionAction invert = new InvertSelectionAction(this);
        // The invert action gets its label here from the localized strings.
        invert.putValue(AbstractAction.NAME, Localizer.getString("main_InvertSelection"));
        toolbar.add(invert);
        toolbar.add(new AbstractAction(Localizer.getString("main_SaveSelected"))
        {
            public void actionPerformed(ActionEvent e)
            {
                saveSelected();
            }
        });

        propertiesLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel right = new JPanel(new BorderLayout());
        right.add(previewArea, BorderLayout.CENTER);
        right.add(propertiesLabel, BorderLayout.SOUTH);
        right.setPreferredSize(new Dimension(420, 460));
        JScrollPane scroll = new JScrollPane(fileList);
        scroll.setPreferredSize(new Dimension(250, 460));

        getContentPane().add(toolbar, BorderLayout.NORTH);
        getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scroll, right), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
    }

    public JList getFileList()
    {
        return fileList;
    }

    public DefaultListModel getListModel()
    {
        return listModel;
    }

    /** The progress monitor of the running save. */
    public BetterProgressMonitor getProgressMonitor()
    {
        return progressMonitor;
    }

    /**
     * Shows the file through the renderer for its mime type, and its properties. A type without
     * renderer shows no preview.
     */
    private void preview(FileThumbnailItem item)
    {
        // onInit runs on the outgoing renderer here and again on the incoming one before exportTo,
        // so each preview begins with a fresh onInit call, even when both are the same renderer.
        if (renderer != null) renderer.onInit();
        renderer = null;
        previewArea.removeAll();
        propertiesLabel.setText("");
        if (item != null)
        {
            LogPrintStream.logTagged(TAG, "preview: " + item.getFile());
            propertiesLabel.setText(propertiesText(item));
            // false asks for the preview renderer, while thumbnails ask with true, so the two may
            // differ for a type.
            renderer = engine.findRenderer(item.getMimeType(), false);
            if (renderer != null)
            {
                renderer.onInit();
                // Each preview opens a new stream over the recovered file and passes the file as
                // well.
                renderer.exportTo(item.openStream(), item.getMimeType(), item.getAnalyser(), item.getFile());
                Component c = renderer.getComponent();
                // A renderer without a component leaves the preview area empty.
                if (c != null) previewArea.add(c, BorderLayout.CENTER);
            }
        }
        // After children are removed and added, revalidate and repaint are needed, or the old
        // component stays on screen.
        previewArea.revalidate();
        previewArea.repaint();
    }

    /** The file's type and properties as an HTML table, each property labelled by its key. */
    private static String propertiesText(FileThumbnailItem item)
    {
        // A localized name is used when a string such as mime_image/jpeg exists; otherwise the raw
        // mime type is shown.
        String mimeText = Localizer.hasString("mime_" + item.getMimeType()) ? Localizer.getString("mime_" + item.getMimeType()) : item.getMimeType();
        StringBuffer text = new StringBuffer("<html><table><tr><td>").append(Localizer.getString("main_Type"))
            .append("</td><td>").append(mimeText).append("</td></tr>");
        if (item.getProperties() != null)
        {
            // Copying into a TreeMap sorts the rows by key, so every file lists its properties in
            // the same order.
            for (Iterator i = new TreeMap(item.getProperties()).entrySet().iterator(); i.hasNext();)
            {
                Map.Entry e = (Map.Entry) i.next();
                // The property key is also the string key of the row's label, e.g.
                // prop_CRCPotected.
                text.append("<tr><td>").append(Localizer.getString((String) e.getKey())).append("</td><td>")
                    .append(e.getValue()).append("</td></tr>");
            }
        }
        return text.append("</table></html>").toString();
    }

    /**
     * Asks for a folder and copies the selected files there. The progress monitor is not modal,
     * as the save hides and shows it around each overwrite question from its own thread.
     */
    private void saveSelected()
    {
        // Nothing is asked when no file is selected, and a cancelled folder choice returns null.
        if (fileList.getSelectedIndices().length == 0) return;
        String directory = Utils.chooseDirectory(this, Localizer.getString("main_SaveSelected"));
        if (directory == null) return;
        progressMonitor = new BetterProgressMonitor(this, directory, Localizer.getString("save_Saving"), 0, 100);
        progressMonitor.setModal(false);
        // The copy runs on its own thread, which is given this frame and the folder.
        new SaveFilesThread(this, directory).start();
    }
}
