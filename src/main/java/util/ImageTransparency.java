package util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

/**
 * This class is responsible for setting transparency of images.
 */
public final class ImageTransparency {

    private static final String TAG = "Transparency";

    /**
     * Takes an image and makes the background transparent.
     * @param img
     * @return transparent image
     */
    public static Image removeBackground(Image img) {

        // Wait until the image is loaded; returns null if loading failed.
        MediaTracker mediaTracker = new MediaTracker(new Component() {});
        // Blocks until the image is loaded so the corner pixel is real data. Returns null on a
        // load error; after an interrupt it carries on anyway.
        mediaTracker.addImage(img, 0);

        {
            try {
                mediaTracker.waitForAll();
                if (mediaTracker.isErrorAny()) {
                    return null;
                }
            } catch (InterruptedException e) {
                LogPrintStream.logErrorTagged(TAG, "Error reading image: " + img);
            }
        }

        // the colour of the top left pixel is taken as the background colour
        {
            // A 1x1 buffer clips the drawn image to its top-left pixel, which is then taken as the
            // background colour. Alpha is dropped.
            BufferedImage bImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = bImage.createGraphics();
            g2.drawImage(img, 0, 0, null);
            Color color = new Color(bImage.getRGB(0, 0));
            g2.dispose();
            LogPrintStream.logTagged(TAG, "transparent color: " + color);
            img = filterColor(img, color);
        }

        return img;
    }

    /**
     * Then we filter the image making it transparent
     * @param img
     * @param col
     * @return image for removed background
     */
    private static Image filterColor(Image img, Color col) {

        class Filter extends RGBImageFilter {
            public int opaqueRgb;

            {
                // Alpha is forced opaque on both sides so only RGB is compared. For example,
                // 0x80ff0000 and 0xffff0000 both match pure red.
                opaqueRgb = col.getRGB() | 0xff000000;
            }

            public final int filterRGB(int x, int y, int rgb) {
                if ((rgb | 0xff000000) == opaqueRgb) {
                    // Clears only the alpha byte: 0xffff0000 becomes 0x00ff0000, fully
                    // transparent.
                    return 0x00ffffff & rgb;
                } else {
                    return rgb;
                }
            }
        }

        Filter filter = new Filter();
        ImageProducer ip = new FilteredImageSource(img.getSource(), filter);
        // The filtered image is produced lazily from the source when it is drawn.
        return Toolkit.getDefaultToolkit().createImage(ip);
    }
}
