/*
 * Shows one image at its natural size, or stretched to the panel's size when scale-to-fit is on.
 * Loading stores the image and waits on a MediaTracker until it has decoded. The decoded size is
 * then recorded as the preferred and minimum size. While painting, a change in the panel's size
 * replaces that recorded size. If scaling is enabled, the image is also replaced with a scaled
 * copy of the unscaled original.
 */
package swing.panel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public final class ImagePanel extends JPanel implements ImageObserver {
    private Image image;
    /**
     * Unscaled copy of the image, kept on the first rescale. Every later rescale starts from it,
     * so scaling down and back up does not compound blur.
     */
    private Image originalImage;

    private int imageWidth = 0;
    private int imageHeight = 0;

    private MediaTracker mediaTracker;

    private String imagePath;

    private boolean scaleToFit = false;

    private void loadImageFile(String filePath_) {
        try {
            imagePath = filePath_;
            image = new ImageIcon(filePath_).getImage();
            mediaTracker = new MediaTracker(this);
            prepareImage();
        } catch (Exception ex) {
            System.err.println("Error! Image " + filePath_ + " not found! " + ex.toString());
        }
    }

    private String getImagePath() {
        return imagePath;
    }

    public final void loadResourceImage(String filePath_) {
        try {
            ClassLoader cl_ = Thread.currentThread().getContextClassLoader();
            image = new ImageIcon(cl_.getResource(filePath_)).getImage();
            mediaTracker = new MediaTracker(this);
            prepareImage();
        } catch (Exception ex) {
            System.err.println("Error! Image " + filePath_ + " not found! "
                    + ex.toString());
        }
    }

    private void setImage(Image image_) {
        image = image_;
        mediaTracker = new MediaTracker(this);
        prepareImage();
    }

    public ImagePanel() {
        setOpaque(false);
    }

    public ImagePanel(Image image_) {
        setOpaque(false);
        setImage(image_);
    }

    /**
     * Minimum and preferred size are both the recorded image size.
     */
    public final Dimension getMinimumSize() {
        return new Dimension(imageWidth, imageHeight);
    }

    private void prepareImage() {
        boolean failed = false;
        // A new image is scaled from itself, not from the one before.
        originalImage = null;
        mediaTracker.addImage(image, 0);
        try {
            // Blocks the calling thread until the image is loaded. If this runs on the event
            // thread, the UI waits too. An image that failed to load keeps the size before.
            mediaTracker.waitForAll();
            failed = mediaTracker.isErrorAny();
        } catch (InterruptedException ex) {
            System.err.println("Error reading image: " + image);
        }
        mediaTracker.removeImage(image);
        if (image != null && !failed) {
            imageWidth = image.getWidth(this);
            imageHeight = image.getHeight(this);
        }
        invalidate();
        repaint();
    }

    public final Dimension getPreferredSize() {
        return new Dimension(imageWidth, imageHeight);
    }

    public final void update(Graphics g) {
        paint(g);
    }

    public final void paint(Graphics g1_) {
        super.paint(g1_);
    }

    protected final void paintComponent(Graphics g_) {
        super.paintComponent(g_);
        if (image != null) {
            // The panel size is recorded even when not scaling. After any resize, the preferred
            // size follows the panel rather than the image. For example, a 400x300 image in a
            // panel resized to 200x150 now reports 200x150.
            if (getSize().width != imageWidth || getSize().height != imageHeight) {
                System.out.println("size changed");
                imageWidth = getSize().width;
                imageHeight = getSize().height;
                // getScaledInstance returns an image that loads asynchronously. This panel, as its
                // observer, gets imageUpdate calls that repaint it until the scaled image has
                // fully loaded.
                if (scaleToFit) {
                    if (originalImage == null) {
                        originalImage = image;
                    }
                    image = originalImage.getScaledInstance(imageWidth, imageHeight,
                            Image.SCALE_DEFAULT);
                }
            }
            g_.drawImage(image, 0, 0, this);
        }
    }

    public final void setScaleToFit(boolean scaleToFit_) {
        scaleToFit = scaleToFit_;
    }

    private boolean isScaleToFit() {
        return scaleToFit;
    }

    /**
     * Returning true asks for further update notifications until the image has fully loaded.
     */
    public final boolean imageUpdate(Image img_, int infoflags_, int x_, int y_, int width_,
            int height_) {
        repaint();
        return true;
    }
}
