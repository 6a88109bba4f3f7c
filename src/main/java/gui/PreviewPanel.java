/*
 * Shows one image centered on a black background, scaled down to fit the panel with a 10-pixel
 * allowance while keeping its aspect ratio. setImage computes the scaled size and stores the
 * scaled copy, getPreferredSize reports that size to layout, and paint draws it centered. The
 * panel's size at the time of setImage decides the scaling, so a later resize does not rescale the
 * image.
 */
package gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import util.LogPrintStream;

/**
 * Panel that shows a scaled preview image.
 */
public final class PreviewPanel extends JPanel
{
    private static final String LOG_TAG = "PreviewPanel";

    private Image image;
    private int imageWidth;
    private int imageHeight;
    private MediaTracker tracker;

    public PreviewPanel()
    {
        super();

        setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        tracker = new MediaTracker(this);
    }

    /**
     * Set preview image; null clears it.
     */
    public final void setImage(Image image)
    {
        LogPrintStream.logTagged(PreviewPanel.LOG_TAG, "PreviewPanel.setImage");

        if (image != null)
        {
            LogPrintStream.logTagged(PreviewPanel.LOG_TAG, "image loaded");

            Dimension prefSize = getPreferredSize();
            LogPrintStream.logTagged(PreviewPanel.LOG_TAG, "preferredSize: " + prefSize);

            // Image.getWidth and getHeight return -1 while the size is not yet known. In that case
            // the check further down skips scaling, and the previously shown image stays.
            imageWidth = image.getWidth(this);
            imageHeight = image.getHeight(this);

            double aspectRatio = (double) imageWidth / (double) imageHeight;

            // A zero width means the panel has not been laid out yet, so no limit applies.
            // Example: an 800 by 600 image in a 400 by 300 panel becomes 390 by 292, and the
            // height check then passes because 292 is not above 310.
            if ((getWidth() > 0) && (imageWidth > (getWidth() + 10)))
            {
                imageWidth = getWidth() - 10;
                imageHeight = (int) ((double) imageWidth / aspectRatio);
            }

            if ((getHeight() > 0) && (imageHeight > (getHeight() + 10)))
            {
                imageHeight = getHeight() - 10;
                imageWidth = (int) ((double) imageHeight * aspectRatio);
            }

            if ((imageHeight > 0) && (imageWidth > 0))
            {
                this.image = image.getScaledInstance(imageWidth, imageHeight, Image.SCALE_DEFAULT);
            }

            LogPrintStream.logTagged(PreviewPanel.LOG_TAG, "PreviewPanel.setImage done");
        }
        else this.image = null;

        // invalidate lets the parent pick up the new preferred size on its next layout, and
        // repaint draws the new image.
        invalidate();
        repaint();
    }

    /**
     * Return preferred size.
     */
    public final Dimension getPreferredSize()
    {
        // return image size if image is loaded
        if ((image != null) & (imageWidth > 0))
            return new Dimension(imageWidth, imageHeight);

        // return default size when the preview image is not yet loaded
        return new Dimension(400, 300);
    }

    /**
     * Skips the default clear-then-paint of update, because paint fills its own background.
     */
    public final void update(Graphics g)
    {
        paint(g);
    }

    public final void paint(Graphics g)
    {
        super.paint(g);

        // fill background
        g.setColor(Color.BLACK);
        // The 2-pixel inset leaves the bevel border visible.
        g.fillRect(2, 2, getWidth() - 4, getHeight() - 4);

        // draw image
        if ((image != null) && (imageHeight > 0) && (imageWidth > 0))
        {
            // Example: a 390-wide image in a 400-wide panel is drawn at x = 5.
            g.drawImage(image, (getWidth() - imageWidth) / 2, (getHeight() - imageHeight) / 2, this);
        }
    }

    public final boolean mouseMove(Event e, int x, int y)
    {
        setCursor(new Cursor(Cursor.HAND_CURSOR));

        return super.mouseMove(e, x, y);
    }

    public final boolean mouseDown(Event e, int x, int y)
    {
        return super.mouseDown(e, x, y);
    }
}
