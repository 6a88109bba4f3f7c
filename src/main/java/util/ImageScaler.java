package util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public final class ImageScaler {

    /**
     * Loads a image from a specefied path then calls scaleImage to scale the it
     *
     * @param src, int size
     * @return Image
     */
    private static Image loadScaled(String src, int size) {
        // ImageIcon waits for the file to load before returning.
        ImageIcon icon = new ImageIcon(src);
        return scaleImage(icon.getImage(), size);

    }

    /**
     * Returns the scaled Image
     *
     * @param image, int size
     * @return Image
     */
    public static Image scaleImage(Image image, int size) {

        // Fits the longer side to size and keeps the aspect ratio. For example, 400x200 with size
        // 100 gives scale 0.25 and a 100x50 result. A smaller image keeps its size.
        double scale = (double) size / image.getHeight(null);
        if (image.getWidth(null) > image.getHeight(null)) {
            scale = (double) size / image.getWidth(null);
        }
        if (scale > 1.0) scale = 1.0;
        int scaledW = (int) (scale * (double) image.getWidth(null));
        int scaledH = (int) (scale * (double) image.getHeight(null));

        // TYPE_INT_RGB has no alpha channel, so transparent source pixels come out black.
        BufferedImage after = new BufferedImage(scaledW, scaledH, BufferedImage.TYPE_INT_RGB);
        AffineTransform af = new AffineTransform();

        // The transform is only applied when shrinking.
        if (scale < 1.0) {
            // scale image only if it is greater
            af.scale(scale, scale);
        }

        Graphics2D g = after.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        g.drawImage(image, af, null);
        g.dispose();
        // Releases the source image's cached pixel data; it is rebuilt if the source is drawn
        // again.
        image.flush();

        return after;
    }
}
