/*
 * Loads an image file into a small Icon for list and table cells, scaling it to fit a 64-pixel box
 * while keeping its aspect ratio. Directories are shown with a fixed folder.jpg instead of their
 * content. Loading is synchronous, and if no URL can be formed the icon keeps a null image and
 * reports zero width and height.
 */
package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;

import util.LogPrintStream;

/**
 * ThumbnailIcon holds an image for the JList, JTable, ...
 */
public final class ThumbnailIcon implements Icon {
	private static final String TAG = "ThumbnailIcon";
    private Image              image  = null;
    private int                width  = 0;
    private int                height = 0;

    private ThumbnailIcon(File source) {
        Image         img, img2;
        URL           url;
        
        img = null;
        try {
            if (source.isDirectory()) {
                File f;
                
                // A relative name, so folder.jpg is resolved against the process working
                // directory.
                f = new File("folder.jpg");
                url = f.toURL();
            }
            else {
                url = source.toURL();
            }
            
        } catch (MalformedURLException e) {
            url = null;
            e.printStackTrace();
        }
        
        if (url == null) {
            LogPrintStream.logErrorTagged(TAG, "Resource not found: " + source);
            return;
        }
        
        img = Toolkit.getDefaultToolkit().getImage(url);
        // Toolkit.getImage loads asynchronously; waiting on the tracker makes sure the width and
        // height read below are real values rather than -1.
        MediaTracker tracker = new MediaTracker(new Container());
        tracker.addImage(img, 0);
        try { tracker.waitForID(0); } catch (InterruptedException e) { e.printStackTrace(); }
        tracker.removeImage(img);
        
        
        
        int w, h;
        w = 64;
        h = 64;
        
        double ratio;
        // The longer side becomes 64: a 200x100 image has ratio 2.0 and scales to 64x32, a 100x200
        // image has ratio 0.5 and scales to 32x64, and a square one takes the else branch and
        // stays 64x64.
        ratio = (double) img.getWidth(null) / (double) img.getHeight(null);
        if (1.0 < ratio) {
            h = (int) (64 / ratio);
        }
        else {
            w = (int) (64 * ratio);
        }
        
        img2 = img.getScaledInstance(w, h, Image.SCALE_SMOOTH);

        this.width = w;
        this.height = h;

        this.image = img2;
        img.flush();
    }

    /** Get the height of the icon. */
    public final int getIconHeight() {
        return height;
    }
    
    /** Get the width of the icon. */
    public final int getIconWidth() {
        return width;
    }

    /** Paint the icon on the specified Graphics2D context. */
    public final void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2;
        
        g2 = (Graphics2D)g;
        // The image is drawn at the stored scaled size.
        g2.drawImage(image, x, y, getIconWidth(), getIconHeight(), null);
    }
}
