package swing.button;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.event.MouseInputListener;

/**
 * Button that paints its own glossy rounded body. The default content fill and border are turned
 * off, and mouse presses shift the body down while held.
 */
public final class GlossButton extends JButton implements MouseInputListener {
    private Color baseColor;

    private boolean highlighted;

    private ActionListener actionListener;

    /**
     * Every constructor must call initialize(), or the default JButton look is painted under the
     * gloss.
     */
    private GlossButton(AbstractAction action_) {
        super(action_);
        initialize();
    }

    private void initialize() {
        setContentAreaFilled(false);
        setBorderPainted(false);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public GlossButton() {
        initialize();
    }

    public final Dimension getPreferredSize() {
        return (super.getPreferredSize());
    }

    public final void setBaseColor(Color base_color_) {
        baseColor = base_color_;
    }

    /**
     * setBaseColor must be called before the first paint, because paintBody calls brighter() on
     * the base color. The icon is optional.
     */
    public final void paintComponent(Graphics graphics_) {
        Graphics2D graphics2d = (Graphics2D) graphics_;
        graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2d.setColor(getBackground());
        graphics2d.fillRect(0, 0, getWidth(), getHeight());
        // The radius is fixed at 50, so every derived offset below is a few whole pixels.
        paintButton(baseColor, getWidth(), getHeight(), getText(), 50.0f, graphics2d);
    }

    protected boolean pressed = false;

    private void paintButton(Color base_, int w, int h, String text, float radius_,
            Graphics2D g2_) {
        // With radius 50, shadowHeight is 2. The width shrinks by 2*2+1 = 5 and the height by 5+1
        // = 6, so a 100x40 button paints a 95x34 body.
        int shadowHeight = (int) (radius_ * .04f);
        w = w - 2 * shadowHeight - 1;
        h = h - (int) (radius_ * .10f) - 1;
        // Shifting right by shadowHeight keeps the outer shadow, which starts at x = -0.04*radius
        // = -2, inside the component.
        g2_.translate(shadowHeight, 0);
        paintShadow(w, h, radius_, g2_);
        if (pressed) {
            // While pressed, the body, text, highlight and outline are drawn 2px lower. The shadow
            // is not moved.
            g2_.translate(0, radius_ * .04f); // move down
        }
        paintBody(w, h, radius_, base_, g2_);
        // The icon's width is left out, so the text centers in the space left of the icon.
        paintText(w - (getIcon() == null ? 0 : getIcon().getIconWidth()), h, radius_, text, g2_);
        paintHighlight(w, radius_, g2_);
        paintOutline(w, h, radius_, g2_);
        if (pressed) {
            g2_.translate(0, -radius_ * .04f); // move back up
        }
        // Undoes the horizontal shift so the caller's Graphics is left unmoved.
        g2_.translate(-shadowHeight, 0);
    }

    private static void paintShadow(final int width_, final int height_, final float radius_,
            Graphics2D graphics_) {
        // Two layers: a faint, slightly larger one (alpha 50), then a darker one (alpha 100)
        // offset 3px down.
        graphics_.setColor(new Color(0, 0, 0, 50));
        fillRoundRect(graphics_, -0.04f * radius_, .02f * radius_, width_ + .08f * radius_,
                height_ + .08f * radius_, radius_ * 1.04f, radius_ * 1.04f);
        graphics_.setColor(new Color(0, 0, 0, 100));
        fillRoundRect(graphics_, 0.0f, .06f * radius_, width_, height_, radius_, radius_);
    }

    private static void paintBody(int width_, int height_, float radius_, Color base_,
            Graphics2D graphics_) {
        // Vertical gradient from brighter at the top to darker at the bottom. After it, a
        // translucent gloss is filled, inset by 0.4*radius = 20px.
        final Color topColor = base_.brighter();
        final Color bottomColor = base_.darker();
        graphics_.setPaint(new GradientPaint(new Point(0, 0), topColor, new Point(0,
                height_), bottomColor));
        fillRoundRect(graphics_, 0.0f * radius_, 0.0f * radius_, width_, height_,
                1.0f * radius_, 1.0f * radius_);
        final Color highlightColor = base_.brighter();
        graphics_.setColor(withAlpha(highlightColor, 75));
        fillRoundRect(graphics_, .4f * radius_, .4f * radius_,
                width_ - .8f * radius_, height_ - .5f * radius_, .6f * radius_, .4f * radius_);
    }

    private void paintText(int width_, int height_, float radius_, final String tmpText,
            Graphics2D graphics_) {
        String text[] = wrapText(tmpText);
        for (int i = 0; i < text.length; i++) {
            int textWidth_ = graphics_.getFontMetrics().stringWidth(text[i]);
            // Ascent minus descent is used as the line height for vertical centering.
            int textHeight_ = graphics_.getFontMetrics().getAscent()
                    - graphics_.getFontMetrics().getDescent();
            int x_ = (width_ - textWidth_) / 2;
            // Lines are stacked around the middle. For example, with h = 34, a line height of 8
            // and 2 lines, the baselines are at 17-8+8 = 17 and 25.
            int y_ = (height_ / 2) - (textHeight_ * text.length) / 2 + (textHeight_ * (i + 1));
            // A faint copy offset by 2px is drawn first, so the black text sits on top of its
            // shadow.
            graphics_.setColor(new Color(0, 0, 0, 40));
            graphics_.drawString(text[i], (int) (x_ + radius_ * .04f), (int) (y_ + radius_
                    * .04f));
            graphics_.setColor(Color.black);
            graphics_.drawString(text[i], x_, y_);
        }
        // paint the button's icon near the right edge, vertically centered
        if (getIcon() == null) return;
        int iconWidth = getIcon().getIconWidth();
        int iconHeight = getIcon().getIconHeight();
        // Placed from the full component size, 20px from the right edge and 2px above center.
        getIcon().paintIcon(this, graphics_, getWidth() - iconWidth - 20,
                getHeight() / 2 - iconHeight / 2 - 2);
    }

    /**
     * Strips HTML tags and breaks the text into lines of at most 12 characters,
     * preferring to break at spaces.
     */
    private static String[] wrapText(String html_) {
        // Tags are stripped so that HTML button text wraps as plain characters. For example, "Open
        // the new file" becomes "Open the new" and "file". Empty text gives one empty line.
        String text = html_.replaceAll("<[^>]*>", "");
        int textPos = 0; // the current character index in the text
        int textLineNum = 0; // the index of the current line
        int maxNumChars = 12; // the max number of characters per line
        int charCounter = 0; // counts the current number of characters for
        // the current line
        String textLines[] = new String[1]; // at the beginning we have 1 line
        textLines[textLineNum] = "";
        int tmpLastBlankPos = 0; // the most right position of a space in the
        // current line
        int lastLineStartTemp = 0; // the start index of the current line
        // while we are not at the end of the text
        while (textPos < text.length()) {
            charCounter++;
            if (text.charAt(textPos) == ' ')
                tmpLastBlankPos = textPos;
            // if we reached the max number of characters
            if (charCounter > maxNumChars) {
                // A space at index 0 also counts as "no space found".
                if (tmpLastBlankPos == 0) // no spaces were found so we will
                    // make a new line anyway
                    tmpLastBlankPos = textPos;
                textLines[textLineNum] = text.substring(lastLineStartTemp, tmpLastBlankPos);
                // The next line starts after a space, so the space is not carried over, or at the
                // character where a word without space was broken.
                lastLineStartTemp = text.charAt(tmpLastBlankPos) == ' ' ? tmpLastBlankPos + 1 : tmpLastBlankPos;
                // add a new line
                textLineNum++;
                // copy the old array into a new one containing 1 extra
                // gap in the end for the new line that we will add
                String tmpStr[] = new String[textLineNum + 1];
                for (int e = 0; e < textLineNum; e++)
                    tmpStr[e] = textLines[e];
                tmpStr[textLineNum] = "";
                textLines = tmpStr;
                // reset blanks and charcounter
                tmpLastBlankPos = 0;
                charCounter = 0;
            }
            textPos++;
        }
        // adding the last line
        textLines[textLineNum] += text.substring(lastLineStartTemp);
        // printing out the lines
        for (int i = 0; i < textLines.length; i++) {
            System.out.println(i + ":" + textLines[i]);
        }
        return textLines;
    }

    private static void paintHighlight(int width_, float radius_, Graphics2D graphics_) {
        // Gradient from white at alpha 175 at y = 10 to fully transparent at y = 27.5, over a
        // strip 20px tall.
        graphics_.setPaint(new GradientPaint(new Point2D.Float(.2f * radius_, .2f * radius_),
                new Color(255, 255, 255, 175), new Point2D.Float(.2f * radius_, .55f
                        * radius_), new Color(255, 255, 255, 0)));
        fillRoundRect(graphics_, .2f * radius_, .1f * radius_, width_ - .4f * radius_,
                0.4f * radius_, .8f * radius_, .4f * radius_);
        drawRoundRect(graphics_, .2f * radius_, .1f * radius_, width_ - .4f * radius_,
                0.4f * radius_, .8f * radius_, .4f * radius_);
    }

    private static void paintOutline(int width_, int height_, float radius_, Graphics2D graphics_) {
        graphics_.setColor(new Color(0, 0, 0, 150));
        drawRoundRect(graphics_, 0.0f * radius_, 0.0f * radius_, width_, height_, radius_,
                radius_);
    }

    /* convenience drawing methods so I can pass in floats */
    private static void fillRoundRect(Graphics2D graphics_, float x_, float y_, float width_,
            float height_, float arcw_, float arch_) {
        // Float arguments are truncated toward zero by the int casts.
        graphics_.fillRoundRect((int) x_, (int) y_, (int) width_, (int) height_, (int) arcw_,
                (int) arch_);
    }

    private static void drawRoundRect(Graphics2D graphics_, float x_, float y_, float width_,
            float height_, float arcw_, float arch_) {
        graphics_.drawRoundRect((int) x_, (int) y_, (int) width_, (int) height_, (int) arcw_,
                (int) arch_);
    }

    private static Color withAlpha(Color color_, int alpha_) {
        return new Color(color_.getRed(), color_.getGreen(), color_.getBlue(), alpha_);
    }

    public final void mouseExited(MouseEvent event_) {
    }

    public final void mouseEntered(MouseEvent event_) {
    }

    public final void mouseClicked(MouseEvent event_) {
    }

    public final void mouseReleased(MouseEvent event_) {
        pressed = false;
    }

    public final void mousePressed(MouseEvent event_) {
        // Drives the 2px downward shift in paintButton.
        pressed = true;
    }

    private static void logMessage(String msg_) {
        System.out.println(msg_);
    }

    public final void mouseDragged(MouseEvent event_) {
    }

    public final void mouseMoved(MouseEvent event_) {
        // Fires on every mouse move inside the bounds, not on clicks. The listener gets an event
        // with id 0 and an empty command. It is separate from the listeners that JButton's actions
        // notify.
        if (contains(event_.getX(), event_.getY())) {
            if (actionListener != null)
                actionListener.actionPerformed(new ActionEvent(this, 0, ""));
        }
    }

    /**
     * Sets the actionListener value for this GlossButton.
     * 
     * @param actionListener_
     */
    public final void setActionListener(ActionListener actionListener_) {
        this.actionListener = actionListener_;
    }
}
