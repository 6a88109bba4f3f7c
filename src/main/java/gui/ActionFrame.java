/*
 * Builds the main window's content as one vertical column on a black background: the product logo,
 * a caption, then four big buttons for the photo, video, file and help actions. buildLayout adds
 * them top to bottom and calls pack last, so the window takes its size from everything added
 * before it.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;

import swing.button.GlossButton;
import swing.label.AntialiasedLabel;
import swing.panel.ImagePanel;

import util.Utils;

/**
 * Main window: one button for each of the photo, video and file actions, and Help.
 */
public class ActionFrame extends UserRecoveryFrame
{
    /**
     * Stacks the product logo, the caption and the four buttons in the content pane.
     */
    protected void buildLayout()
    {
        Container pane = getContentPane();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        pane.setBackground(Color.black);
        ((JComponent) pane).setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));

        ImagePanel logo = new ImagePanel(Utils.loadImage("logo_product.gif"));
        // BoxLayout lines children up by their X alignment, so every child gets LEFT_ALIGNMENT to
        // share one left edge.
        logo.setAlignmentX(Component.LEFT_ALIGNMENT);
        pane.add(logo);

        AntialiasedLabel caption = new AntialiasedLabel(Localizer.getString("act_SelectAction"));
        caption.setForeground(Color.WHITE);
        caption.setFont(new Font("SansSerif", Font.BOLD, 16));
        caption.setAlignmentX(Component.LEFT_ALIGNMENT);
        pane.add(caption);

        addButton(ComponentFactory.createBigButton(photoAction, "btn_scanphotos.gif"));
        addButton(ComponentFactory.createBigButton(videoAction, "btn_scanvideos.gif"));
        addButton(ComponentFactory.createBigButton(fileAction, "btn_scanfiles.gif"));
        addButton(ComponentFactory.createBigButton(helpAction, "btn_help.gif"));

        pack();
    }

    /**
     * Each button is preceded by a 10-pixel strut, which spaces it from the caption or the button
     * above.
     */
    private void addButton(GlossButton button)
    {
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the maximum size at the preferred size stops BoxLayout from stretching the
        // button to the column's width.
        button.setMaximumSize(button.getPreferredSize());
        getContentPane().add(Box.createVerticalStrut(10));
        getContentPane().add(button);
    }
}
