/*
 * Turns on antialiasing for this label only when the application setting read from section "GUI",
 * key "Antialiasing" is true. Otherwise it leaves painting entirely to JLabel.
 */
package swing.label;

import gui.AppSettings;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;

public final class AntialiasedLabel extends JLabel {
    public AntialiasedLabel() {
    }

    public AntialiasedLabel(String text) {
        super(text);
    }

    public AntialiasedLabel(String text, int alignment) {
        super(text, alignment);
    }

    private AntialiasedLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }

    private AntialiasedLabel(Icon image) {
        super(image);
    }

    private AntialiasedLabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
    }

    public final void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        // The setting is read again on every paint. Changing it takes effect at the label's next
        // repaint, with no need to rebuild the label.
        if (AppSettings.settings.getBoolean("GUI", "Antialiasing")) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        }
        super.paint(g2d);
    }
}
