/*
 * Builds the start screen: a header image, a card area and a footer image stacked in the content
 * pane, with logos in two corners. The first card has big buttons for the photo, video and file
 * actions, plus Other and Help, beside a preview panel. The second card holds only a Back button.
 * When a button's listener fires, the preview fades to an image for that button's action. The
 * photo, video, file and help actions are used here but are not created here, so they must be set
 * before buildLayout runs.
 */
package gui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import swing.button.GlossButton;
import swing.label.AntialiasedLabel;
import swing.panel.FadingImagePanel;
import swing.panel.ImagePanel;

import util.Utils;

/**
 * Select main action window
 */
public final class SelectActionFrame extends ActionFrame
{
    /**
     * Cross-fading preview shared by all buttons.
     */
    private FadingImagePanel previewPanel;
    /**
     * The last button whose preview was started. It keeps repeated events from the same button
     * from restarting the fade.
     */
    private GlossButton selectedButton;

    private AbstractAction nextAction;
    private AbstractAction backAction;

    /**
     * Holds the two pages in a CardLayout. The Other and Back actions flip between them.
     */
    JPanel cards;

    /**
     * Creates every component and constraint, then sets the frame size. Each call creates and adds
     * a fresh set of components.
     */
    protected final void buildLayout()
    {
        nextAction = new AbstractAction()
        {
            {
                putValue(AbstractAction.NAME, "<html><center>Other...</center></html>");
            }

            public final void actionPerformed(ActionEvent e)
            {
                CardLayout cl = (CardLayout)(cards.getLayout());
                // With only two cards, next from the second wraps around to the first, so Other
                // and Back both just toggle between the pages.
                cl.next(cards);
            }
        };
        backAction = new AbstractAction()
        {
            {
                putValue(AbstractAction.NAME, "<html><center>Back...</center></html>");
            }

            public final void actionPerformed(ActionEvent e)
            {
                CardLayout cl = (CardLayout)(cards.getLayout());
                cl.previous(cards);
            }
        };

        Container pane = getContentPane();
        SpringLayout layout = new SpringLayout();
        pane.setLayout(layout);

        // preview panel
        previewPanel = new FadingImagePanel();
        previewPanel.setPreferredSize(new Dimension(400, 300));

        // fade the preview panel to the image of the button that fired
        ActionListener hoverListener = new ActionListener()
        {
            public final void actionPerformed(ActionEvent evt)
            {
                // Only a change of button starts a transition.
                if (selectedButton != evt.getSource())
                {
                    System.out.println("transition");
                    // change preview image
                    JButton btn = (JButton) evt.getSource();

                    // The preview image is chosen by comparing the button's action with the shared
                    // action fields. Other, Help and Back match none of them and fade to no image.
                    if (btn.getAction() == photoAction)
                        previewPanel.loadDestResource("images/action_photos.gif");
                    else if (btn.getAction() == videoAction)
                        previewPanel.loadDestResource("images/action_videos.gif");
                    else if (btn.getAction() == fileAction)
                        previewPanel.loadDestResource("images/action_files.gif");
                    else
                        previewPanel.setDestImage((Image) null);

                    // The fade starts after the target image is set, so it runs toward the new
                    // image.
                    previewPanel.startFade();
                    selectedButton = (GlossButton) evt.getSource();
                }
            }
        };

        // logo
        ImagePanel logoProduct = new ImagePanel(Utils.loadImage("logo_product.gif"));
        ImagePanel logoCompany = new ImagePanel(Utils.loadImage("logo_company.gif"));

        // buttons
        GlossButton photosButton = ComponentFactory.createBigButton(photoAction,
            "btn_scanphotos.gif");
        photosButton.setActionListener(hoverListener);
        GlossButton videosButton = ComponentFactory.createBigButton(videoAction,
            "btn_scanvideos.gif");
        videosButton.setActionListener(hoverListener);
        GlossButton filesButton = ComponentFactory.createBigButton(fileAction,
            "btn_scanfiles.gif");
        filesButton.setActionListener(hoverListener);
        GlossButton nextButton = ComponentFactory.createBigButton(nextAction, "ico_next.gif");
        nextButton.setActionListener(hoverListener);
        GlossButton helpButton = ComponentFactory.createBigButton(helpAction, "btn_help.gif");
        helpButton.setActionListener(hoverListener);
        GlossButton backButton = ComponentFactory.createBigButton(backAction, "ico_next.gif");
        backButton.setActionListener(hoverListener);

        // caption
        AntialiasedLabel caption = new AntialiasedLabel(Localizer.getString("act_SelectAction"));
        caption.setForeground(Color.WHITE);
        caption.setFont(new Font("SansSerif", Font.BOLD, 16));

        ImagePanel topLogo = new ImagePanel();
        topLogo.setScaleToFit(true);
        topLogo.loadResourceImage("images/logo_top.png");
        // The maximum width is unbounded so the header stretches. Its maximum height is whatever
        // the panel reports right after loading.
        topLogo.setMaximumSize(new Dimension(Integer.MAX_VALUE, topLogo.getHeight()));

        ImagePanel bottomLogo = new ImagePanel();
        bottomLogo.setScaleToFit(true);
        bottomLogo.loadResourceImage("images/logo_bottom.png");
        bottomLogo.setMaximumSize(new Dimension(Integer.MAX_VALUE, bottomLogo.getHeight()));

        cards = new JPanel(new CardLayout());
        cards.setBackground(Color.black);
        // No size limit, so the cards can take all the space between header and footer.
        cards.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // pages
        JPanel actionsPage = new JPanel();
        SpringLayout actionsLayout = new SpringLayout();
        actionsPage.setLayout(actionsLayout);
        actionsPage.setBackground(Color.black);
        // Page components are placed against the edges of cards, which holds the page. The caption
        // sits at the top-left, 10 pixels in, and the photos button is 40 pixels down. The videos
        // and files buttons each sit 5 pixels under the one above, Other is 30 pixels lower, and
        // Help is 5 pixels under that. All share one left edge.
        actionsLayout.putConstraint(SpringLayout.NORTH, caption, 0, SpringLayout.NORTH, cards);
        actionsLayout.putConstraint(SpringLayout.WEST, caption, 10, SpringLayout.WEST, cards);
        actionsPage.add(caption);
        actionsLayout.putConstraint(SpringLayout.NORTH, photosButton, 40, SpringLayout.NORTH, cards);
        actionsLayout.putConstraint(SpringLayout.WEST, photosButton, 10, SpringLayout.WEST, cards);
        actionsPage.add(photosButton);
        actionsLayout.putConstraint(SpringLayout.NORTH, videosButton, 5, SpringLayout.SOUTH, photosButton);
        actionsLayout.putConstraint(SpringLayout.WEST, videosButton, 0, SpringLayout.WEST, photosButton);
        actionsPage.add(videosButton);
        actionsLayout.putConstraint(SpringLayout.NORTH, filesButton, 5, SpringLayout.SOUTH, videosButton);
        actionsLayout.putConstraint(SpringLayout.WEST, filesButton, 0, SpringLayout.WEST, videosButton);
        actionsPage.add(filesButton);
        actionsLayout.putConstraint(SpringLayout.NORTH, nextButton, 30, SpringLayout.SOUTH, filesButton);
        actionsLayout.putConstraint(SpringLayout.WEST, nextButton, 0, SpringLayout.WEST, filesButton);
        actionsPage.add(nextButton);
        actionsLayout.putConstraint(SpringLayout.NORTH, helpButton, 5, SpringLayout.SOUTH, nextButton);
        actionsLayout.putConstraint(SpringLayout.WEST, helpButton, 0, SpringLayout.WEST, nextButton);
        actionsPage.add(helpButton);

        // The product logo is pinned 10 pixels from the top-right corner, and the company logo 10
        // pixels from the bottom-left.
        layout.putConstraint(SpringLayout.NORTH, logoProduct, 10, SpringLayout.NORTH, pane);
        layout.putConstraint(SpringLayout.EAST, logoProduct, -10, SpringLayout.EAST, pane);
        pane.add(logoProduct);

        layout.putConstraint(SpringLayout.SOUTH, logoCompany, -10, SpringLayout.SOUTH, pane);
        layout.putConstraint(SpringLayout.WEST, logoCompany, 10, SpringLayout.WEST, pane);
        pane.add(logoCompany);

        // The preview sits 280 pixels in and 30 down, to the right of the button column.
        actionsLayout.putConstraint(SpringLayout.NORTH, previewPanel, 30, SpringLayout.NORTH, cards);
        actionsLayout.putConstraint(SpringLayout.WEST, previewPanel, 280, SpringLayout.WEST, cards);
        actionsPage.add(previewPanel);

        layout.putConstraint(SpringLayout.NORTH, topLogo, 0, SpringLayout.NORTH, pane);
        layout.putConstraint(SpringLayout.EAST, topLogo, 0, SpringLayout.EAST, pane);
        layout.putConstraint(SpringLayout.WEST, topLogo, 0, SpringLayout.WEST, pane);
        pane.add(topLogo);

        // Header, cards and footer are chained top to bottom, each spanning the full width.
        layout.putConstraint(SpringLayout.NORTH, cards, 0, SpringLayout.SOUTH, topLogo);
        layout.putConstraint(SpringLayout.EAST, cards, 0, SpringLayout.EAST, pane);
        layout.putConstraint(SpringLayout.WEST, cards, 0, SpringLayout.WEST, pane);
        pane.add(cards);

        layout.putConstraint(SpringLayout.NORTH, bottomLogo, 0, SpringLayout.SOUTH, cards);
        // Pinning the pane's south edge to the footer makes the pane's preferred height the sum of
        // the three stacked parts.
        layout.putConstraint(SpringLayout.SOUTH, pane, 0, SpringLayout.SOUTH, bottomLogo);
        layout.putConstraint(SpringLayout.EAST, bottomLogo, 0, SpringLayout.EAST, pane);
        layout.putConstraint(SpringLayout.WEST, bottomLogo, 0, SpringLayout.WEST, pane);
        pane.add(bottomLogo);

        JPanel backPage = new JPanel();
        SpringLayout backLayout = new SpringLayout();
        backPage.setLayout(backLayout);
        backPage.setBackground(Color.black);
        backLayout.putConstraint(SpringLayout.NORTH, backButton, 40, SpringLayout.NORTH, cards);
        backLayout.putConstraint(SpringLayout.WEST, backButton, 10, SpringLayout.WEST, cards);
        backPage.add(backButton);

        // The first card added is the one shown at start, so the action page appears first.
        cards.add("card1", actionsPage);
        cards.add("card2", backPage);

        // The fixed frame size is set last, after all components are added.
        setSize(580, 640);
    }
}
