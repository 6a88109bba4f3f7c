/*
 * Builds Swing widgets with a shared look, so callers get consistent buttons and menus without
 * repeating setup code. The package-level debugMode flag picks which panel, frame and toolbar
 * class the create methods return. Button makers load a named image and style it, while the menu
 * makers read an ampersand marker in the label to pick a mnemonic that is applied only when the
 * GUI/UseMnemonics setting is on.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import swing.button.SilverButton;
import swing.button.GlossButton;

import util.ImageTransparency;
import util.Utils;

/**
 * Component factory for easy component creation.
 */
public final class ComponentFactory {
    /** This is a plain menu item. */
    public static final int TYPE_PLAIN = 0;
    
    /** This is a checkbox menu item. */
    public static final int TYPE_CHECKBOX = 1;
    
    /** This is a radiobutton menu item. */
    public static final int TYPE_RADIO = 2;
    
    /** Only for debugging. */
    static boolean debugMode = false;

    /** Creates either ActionFrame or SelectActionFrame depending on debug mode. */
    public static ActionFrame createActionFrame() {
        // With debugMode false, which is its initial value, each of these three methods returns
        // its non-debug variant.
        if (debugMode) return new SelectActionFrame();
        else return new ActionFrame();
    }
    
    /** Creates either Display or DebugDisplay depending on debug mode. */
    public static DisplayPanel createDisplay() {
        if (debugMode) return new DebugDisplayPanel();
        else return new DisplayPanel();
    }
    
    /** Creates either Toolbar or DefaultFrame, depending on debug mode. */
    public static Toolbar createToolbar() {
        // The branches are the reverse of the other two create methods: debug mode yields a plain
        // Toolbar and normal mode a DefaultFrame.
        if (debugMode) return new Toolbar();
        else return new DefaultFrame();
    }
    
    /** Create a silver button with the given action and icon. */
    public static JButton createButton(AbstractAction action, String imageName) {
        SilverButton b;
        Image image;
        
        b = new SilverButton(action);
        b.setOpaque(false);
        
        image = Utils.loadImage(imageName);
        // The loaded image has its background stripped before it becomes the icon.
        b.setIcon(new ImageIcon(ImageTransparency.removeBackground(image)));
        
        b.setVerticalAlignment(SwingUtilities.CENTER);
        // The icon is centred with the action's name drawn beneath it.
        b.setVerticalTextPosition(SwingUtilities.BOTTOM);
        
        b.setForeground(Color.RED);
        b.setFont(new Font("Serif", Font.BOLD, 14));
        b.setHorizontalTextPosition(SwingUtilities.CENTER);
        b.setText((String)action.getValue(Action.NAME));
        
        return b;
    }
    
    /** Create a big gloss button with the given action and optional icon. */
    public static GlossButton createBigButton(AbstractAction action, String imageName) {
        GlossButton b;
        
        b = new GlossButton();
        b.setPreferredSize(new Dimension(250, 62));
        b.setFont(new Font("Dialog", Font.PLAIN, 22));
        b.setBackground(Color.black);
        b.setBaseColor(new Color(150, 62, 62));
        b.setForeground(new Color(0, 0, 0, 70));
        b.setAction(action);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        if (imageName != null) {
            Image image;
            
            image = Utils.loadImage(imageName);
            
            // Oversized images are forced to exactly 48x48 whatever their shape, so a 96x64 image
            // becomes 48x48; images already within 48 on both sides keep their size.
            if ((image.getHeight(null) > 48) || (image.getWidth(null) > 48)) image = image.getScaledInstance(48, 48, Image.SCALE_SMOOTH);
            b.setIcon(new ImageIcon(image));
            // LEADING places the text before the icon, so the icon follows the label.
            b.setHorizontalTextPosition(AbstractButton.LEADING);
        }
        
        return b;
    }

    /** Add a menu item to the given menu. */
    public static JMenuItem addMenuItem(JComponent c, int type, String text, ActionListener listener, int accelKey, int accelModifier) {
        JMenuItem m;
        
        switch (type) {
            case TYPE_CHECKBOX: m = new JCheckBoxMenuItem(); break;
            case TYPE_RADIO:    m = new JRadioButtonMenuItem(); break;
            default:            m = new JMenuItem();
        }
        
        char accel;
        int index;
        accel = 0;
        
        // Mnemonic handling
        if (((index = text.indexOf('&')) >= 0) && (index < text.length() - 1)) {
            // The character after the first ampersand becomes the mnemonic, then every ampersand
            // is removed, so "&File" gives mnemonic 'F' and text "File". An ampersand in the last
            // position fails the check and stays in the text.
            accel = text.charAt(text.indexOf('&') + 1);
            text = text.replaceAll("\\&", "");
        }
        
        m.setText(text);
        m.addActionListener(listener);
        // An accelKey of zero means no keyboard accelerator is set.
        if (accelKey != 0) {
            KeyStroke k;
            
            k = KeyStroke.getKeyStroke(accelKey, accelModifier);
            m.setAccelerator(k);
        }
        if ((AppSettings.settings.getBoolean("GUI", "UseMnemonics")) && (accel != 0)) m.setMnemonic(accel);
        
        c.add(m);
        
        return m;
    }
    
    /** Create a menu. */
    public static JMenu newMenu(String text) {
        JMenu m;
        char accel;
        int index;
        
        // Mnemonic handling
        accel = 0;
        // Same ampersand parsing as addMenuItem: "E&xit" gives mnemonic 'x' and menu text "Exit".
        if (((index = text.indexOf('&')) >= 0) && (index < text.length() - 1)) {
            accel = text.charAt(text.indexOf('&') + 1);
            text = text.replaceAll("\\&", "");
        }
        
        m = new JMenu(text);
        if ((AppSettings.settings.getBoolean("GUI", "UseMnemonics")) && (accel != 0)) m.setMnemonic(accel);
        
        return m;
    }

}
