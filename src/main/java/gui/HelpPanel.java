/*
 * Builds a small browser that shows HTML pages in a read-only JEditorPane, with an editable
 * address field below it. Constructing the panel also opens it in its own window. Clicked links
 * and addresses typed into the field both go through setPage on the same pane, so the field and
 * the pane share the current location. The window is made visible through EventQueue.invokeLater
 * only after the panel is fully assembled and added.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public final class HelpPanel extends JPanel
{
    public HelpPanel(String startURL)
    {
        setLayout(new BorderLayout(5, 5));
        final JEditorPane editorPane = new JEditorPane();
        final JTextField addressField = new JTextField(startURL);
        editorPane.setEditable(false);

        try
        {
            // If the start page fails to load, only the stack trace is printed. The panel still
            // opens, with an empty pane and startURL in the field.
            editorPane.setPage(startURL);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        editorPane.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate(final HyperlinkEvent event)
            {
                // Only clicks (ACTIVATED) navigate. The ENTERED and EXITED hover events are
                // ignored.
                if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                {
                    // The page switch is deferred to a later event-queue task, so the pane is not
                    // reloaded while it is still dispatching this event.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                URL url = event.getURL();
                                editorPane.setPage(url);
                                // The field is updated only after setPage succeeds, so a failed
                                // link leaves the previous address in it.
                                addressField.setText(url.toString());
                            }
                            catch (IOException ioe)
                            {
                                JOptionPane.showMessageDialog(HelpPanel.this,
                                    "Can't follow link", "Invalid Input", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        scrollPane.getViewport().add(editorPane);

        add(scrollPane, BorderLayout.CENTER);

        // use a JTextField to let user change URL
        addressField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                try
                {
                    // Pressing Enter fires this. A malformed or unreachable address raises
                    // IOException, shows the dialog and keeps the current page.
                    editorPane.setPage(addressField.getText());
                }
                catch (IOException ex)
                {
                    JOptionPane.showMessageDialog(HelpPanel.this, "Invalid URL", "Invalid Input",
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        add(addressField, BorderLayout.SOUTH);

        // deploy this JPanel inside a JFrame
        final JFrame frame = new JFrame("Help");
        frame.getContentPane().add(this);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // setSize after pack overrides the packed size, so the window opens at 600 by 500.
        frame.setSize(600,500);

        Runnable doRun = new Runnable()
        {
            public void run()
            {
                frame.setVisible(true);
            }
        };

        EventQueue.invokeLater(doRun);
    }
}
