/*
 * Paints a rounded panel whose background lies inside the insets. The shape has 30-pixel corner
 * arcs. It has two outline strokes shaded from a light top to a dark bottom, then a background
 * fill inset by a 2-pixel gap. The panel does not call super.paintComponent, so Swing's usual
 * background fill is skipped and only the rounded shape is painted.
 */
package swing.panel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

public final class RoundedBorderPanel extends JPanel {
    private Color borderColor = new Color(150, 150, 150);

    private Color darkBorderColor = new Color(90, 90, 90);

    private Color highlightColor = new Color(250, 250, 250);

    // The corners outside the rounded shape are left unpainted, so the panel is not opaque.
    public RoundedBorderPanel() {
        setOpaque(false);
    }

    protected final void paintComponent(Graphics g_) {
        Graphics2D g2 = (Graphics2D) g_;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Insets insets_ = getInsets();
        int width = getWidth() - (insets_.left + insets_.right);
        int height = getHeight() - (insets_.top + insets_.bottom);
        int offset = insets_.left;
        int offsetY = insets_.top;
        int arcW = 30;
        int arcH = 30;
        int gap = 2;
        // Rounded shape covering the area inside the insets. It later clips the background fill so
        // the fill's corners stay within the rounded outline.
        Shape clip = new RoundRectangle2D.Double(offset, offsetY, width, height, arcW, arcH);
        g2.setClip(g_.getClip());
        GradientPaint gp = new GradientPaint(offset, offsetY, highlightColor, offset,
                offsetY + height, darkBorderColor);
        g2.setPaint(gp);
        g2.drawRoundRect(offset + 0, offsetY + 0, width - 2, height - 1, arcW, arcH);
        gp = new GradientPaint(offset, offsetY, highlightColor, offset + width, offsetY
                + height, borderColor);
        g2.drawRoundRect(offset + 1, offsetY + 1, width - 4, height - 3, arcW, arcH);
        g2.setClip(clip);
        g2.setColor(getBackground());
        // For example, a 200x100 panel with zero insets gets an outer outline of 198x99 at (0,0)
        // and an inner one of 196x97 at (1,1). The fill is 195x96 at (2,2).
        g2.fillRoundRect(offset + gap, offsetY + gap, width - 3 - gap, height - 2 - gap,
                arcW, arcH);
    }
}
