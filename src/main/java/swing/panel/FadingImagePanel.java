/*
 * Cross-fades from one image to the next. Each new image becomes the destination, and the previous
 * destination becomes the source. Loading waits until the image has decoded, then allocates an
 * off-screen ARGB buffer. paint composites the source and destination at their current alphas into
 * that buffer and copies it to the screen. startFade runs a java.util.Timer that moves alpha from
 * source to destination step by step and repaints on each tick. After loading a new image, call
 * startFade to animate the change.
 */
package swing.panel;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public final class FadingImagePanel extends JPanel implements ImageObserver {
    /**
     * Opacity of the outgoing image. It is read by paint, and the fade timer lowers it toward 0.
     */
    float sourceAlpha = 1f;

    /**
     * Opacity of the incoming image. The fade timer raises it toward 1.
     */
    float destAlpha = 0f;

    /**
     * Together with alphaStep (1/20 = 0.05) and frameDelay (50 ms), a full fade takes about 20
     * ticks, roughly one second.
     */
    private static int frameCount = 20;

    private static float alphaStep = 1f / frameCount;

    private static int frameDelay = 50;

    private Image destImage;

    private Image sourceImage;

    private MediaTracker mediaTracker;

    private String sourcePath;

    private String destPath;

    private BufferedImage buffer;

    private int width;

    private int height;

    private Insets insets;

    private Timer timer;

    private TimerTask fadeTask;

    /**
     * The current destination and its alpha become the source. If a fade was interrupted halfway,
     * the source keeps that partial opacity and fades out from there. destAlpha is reset so the
     * next image starts invisible.
     */
    private void promoteDestToSource() {
        System.out.println(sourceAlpha + ", source=" + sourceImage);
        System.out.println(destAlpha + ", dest=" + destImage);
        System.out.println("moving dest to source");
        sourceAlpha = destAlpha;
        destAlpha = 0f;
        System.out.println(sourceAlpha + ", source=" + sourceImage);
        System.out.println(destAlpha + ", dest=" + destImage);
        sourceImage = destImage;
    }

    private void loadDestFile(String filePath_) {
        try {
            destPath = filePath_;
            replaceDestImage(new ImageIcon(filePath_).getImage());
            mediaTracker = new MediaTracker(this);
            prepareBuffer();
        } catch (Exception ex) {
            System.err.println("Error! Image " + filePath_ + " not found! " + ex.toString());
        }
    }

    private String getDestPath() {
        return destPath;
    }

    /**
     * The path is resolved through the thread's context class loader, so images packaged on the
     * classpath can be loaded. Any exception is caught and reported to standard error.
     */
    public final void loadDestResource(String filePath_) {
        try {
            ClassLoader cl_ = Thread.currentThread().getContextClassLoader();
            replaceDestImage(new ImageIcon(cl_.getResource(filePath_)).getImage());
            mediaTracker = new MediaTracker(this);
            prepareBuffer();
        } catch (Exception ex) {
            System.err.println("Error! Image " + filePath_ + " not found! "
                    + ex.toString());
        }
    }

    /**
     * On the first load, both images are null, so promotion only sets sourceAlpha to 0 and the new
     * image becomes the destination with no source. From then on, each load pushes the old
     * destination into the source slot. The fade then runs from the previous image to the new one.
     */
    private void replaceDestImage(Image incImage_) {
        System.out.println("destimage");
        if (destImage != null || sourceImage == null) {
            promoteDestToSource();
        }
        destImage = incImage_;
    }

    /**
     * A fresh MediaTracker is created before prepareBuffer, which depends on it to wait for the
     * new image.
     */
    public final void setDestImage(Image incImage_) {
        replaceDestImage(incImage_);
        mediaTracker = new MediaTracker(this);
        prepareBuffer();
    }

    public FadingImagePanel() {
        setOpaque(false);
    }

    private FadingImagePanel(Image image_) {
        setOpaque(false);
        setDestImage(image_);
    }

    public final Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * Blocks until the destination image has loaded. The buffer is rebuilt only on success, sized
     * by the overridden getWidth and getHeight. With no buffer, paint draws nothing.
     */
    private void prepareBuffer() {
        boolean allLoaded = false;
        Image destImage_ = destImage;
        mediaTracker.addImage(destImage_, 0);
        try {
            mediaTracker.waitForAll();
            boolean error_ = mediaTracker.isErrorAny();
            allLoaded = !error_;
        } catch (InterruptedException ex) {
            System.err.println("Error reading image: " + destImage_);
        }
        mediaTracker.removeImage(destImage_);
        if (destImage_ != null && allLoaded) {
            System.out.println("destBuf");
            buffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        }
        invalidate();
        repaint();
    }

    /**
     * width and height only ever grow. For example, setPreferredSize(100, 50) followed by a 200x40
     * image gives 200x50. A later smaller image does not shrink the panel.
     */
    public final Dimension getPreferredSize() {
        if (sourceImage != null) {
            width = Math.max(width, sourceImage.getWidth(null));
            height = Math.max(height, sourceImage.getHeight(null));
        }
        if (destImage != null) {
            width = Math.max(width, destImage.getWidth(null));
            height = Math.max(height, destImage.getHeight(null));
        }
        return new Dimension(width, height);
    }

    public final void setPreferredSize(Dimension dimension_) {
        width = dimension_.width;
        height = dimension_.height;
    }

    public final int getWidth() {
        if (sourceImage != null) {
            width = Math.max(width, sourceImage.getWidth(null));
        }
        if (destImage != null) {
            width = Math.max(width, destImage.getWidth(null));
        }
        return width;
    }

    public final int getHeight() {
        if (sourceImage != null) {
            height = Math.max(height, sourceImage.getHeight(null));
        }
        if (destImage != null) {
            height = Math.max(height, destImage.getHeight(null));
        }
        return height;
    }

    public final void update(Graphics g) {
        paint(g);
    }

    /**
     * Insets are read once, at the first paint, and cached. Later border changes do not move the
     * image.
     */
    public final void paint(Graphics g_) {
        if (buffer == null) {
            return;
        }
        if (insets == null) {
            insets = getInsets();
        }
        g_.translate(insets.left, insets.top);
        Graphics2D screen = (Graphics2D) g_;
        Graphics2D bufferGraphics_ = buffer.createGraphics();
        if (sourceImage != null) {
            // SRC replaces the buffer's pixels rather than blending with them. The previous frame
            // left in the buffer therefore does not accumulate.
            bufferGraphics_.setComposite(AlphaComposite
                    .getInstance(AlphaComposite.SRC, sourceAlpha));
            bufferGraphics_.drawImage(sourceImage, 0, 0, this);
        }
        if (destImage != null) {
            // With a source present, dest is drawn over it. Without one, dest is drawn with SRC.
            if (sourceImage != null) {
                bufferGraphics_.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, destAlpha));
            } else {
                bufferGraphics_.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC, destAlpha));
            }
            bufferGraphics_.drawImage(destImage, 0, 0, this);
        }
        screen.drawImage(buffer, 0, 0, this);
    }

    protected final void paintComponent(Graphics g_) {
        super.paintComponent(g_);
    }

    public final boolean imageUpdate(Image img_, int infoflags_, int x_, int y_, int width_,
            int height_) {
        repaint();
        return true;
    }

    /**
     * Does nothing while a fade is already running, because fadeTask is non-null until the task
     * finishes. A call made mid-fade does not restart the fade.
     */
    public final void startFade() {
        if (fadeTask == null) {
            fadeTask = new TimerTask() {
                public final void run() {
                    repaint();
                    if (sourceAlpha - alphaStep >= 0f)
                        sourceAlpha -= alphaStep;
                    if (destAlpha + alphaStep <= 1f)
                        destAlpha += alphaStep;
                    // The fade ends only when neither alpha can take another full step. A source
                    // already at 0, as on the first image, just waits for the destination to reach
                    // 1.
                    if (sourceAlpha - alphaStep < 0f && destAlpha + alphaStep > 1f) {
                        sourceAlpha = 0f;
                        destAlpha = 1f;
                        System.out.println(sourceAlpha + ", source=" + sourceImage);
                        System.out.println(destAlpha + ", dest=" + destImage);
                        System.out.println("timer done");
                        // The task and its timer are both cancelled so the timer's thread ends.
                        // Clearing fadeTask last lets the next startFade build a new timer only
                        // once this one is gone.
                        cancel();
                        repaint();
                        timer.cancel();
                        timer = null;
                        fadeTask = null;
                    }
                }
            };
            System.out.println(sourceAlpha + ", source=" + sourceImage);
            System.out.println(destAlpha + ", dest=" + destImage);
            timer = new Timer();
            timer.schedule(fadeTask, 0, frameDelay);
            System.out.println("timer started");
        }
    }
}
