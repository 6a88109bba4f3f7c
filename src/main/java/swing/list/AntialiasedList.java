/*
 * Works like the label in swing.label: it turns on antialiasing for this list only when the "GUI"
 * / "Antialiasing" setting is true. All other painting is left to JList.
 */
package swing.list;

import gui.AppSettings;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

public final class AntialiasedList extends JList {
    public AntialiasedList() {
    }

    private AntialiasedList(Object[] listData) {
        super(listData);
    }

    private AntialiasedList(Vector listData) {
        super(listData);
    }

    public AntialiasedList(ListModel dataModel) {
        super(dataModel);
    }

    public final void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        // The rendering hint is set before super.paint, so the list's cell renderers paint with
        // it.
        if (AppSettings.settings.getBoolean("GUI", "Antialiasing")) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        }
        super.paint(g2d);
    }
}
