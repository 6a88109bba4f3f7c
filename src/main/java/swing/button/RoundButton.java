/*
 * Draws a JButton as a rounded, shaded panel when the "GUI"/"DrawButtons" setting in AppSettings
 * is true, and otherwise leaves painting and hit testing to the standard look and feel. The
 * constructors read that flag once to turn off the look-and-feel fill, while paintComponent,
 * paintBorder and contains read it on every call, so the custom body, the gray rounded border and
 * the rounded hit area switch together. paint separately turns on antialiasing from the
 * "GUI"/"Antialiasing" setting before any of that painting runs.
 */
package swing.button;

import gui.AppSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;

public class RoundButton extends JButton {
  /**
   * Cached hit-test shape, created lazily by contains.
   */
  Shape outline;
  
  public RoundButton(String text) {
    super(text);
    
    Dimension size = getPreferredSize();
    // Makes the preferred size square using the larger side, so text that would give 80x26 becomes
    // 80x80.
    size.width = size.height = Math.max(size.width, size.height);
    setPreferredSize(size);
    
    if(AppSettings.settings.getBoolean("GUI", "DrawButtons"))
    {
	    // The look-and-feel background fill is turned off so it does not cover the gradient drawn
	    // in paintComponent; rollover is enabled and focus disabled only on this path.
	    setContentAreaFilled(false);
	    setRolloverEnabled(true);
	    setFocusable(false);
    }
  }
  
  /**
   * Unlike the text constructor, this keeps the preferred size derived from the action and leaves
   * rollover and focus at their defaults.
   */
  public RoundButton(AbstractAction action) {
	    super(action);
	    
	    // Draw the buttons?
	    if(AppSettings.settings.getBoolean("GUI", "DrawButtons"))
	    {
		    setContentAreaFilled(false);
	    }
  }
  
  protected void paintComponent(Graphics g) {
	
	if(!AppSettings.settings.getBoolean("GUI", "DrawButtons"))
	{
		super.paintComponent(g);
		return;
	}
	  
    // An armed button (mouse pressed and still over it) gets a light gray outline; otherwise the
    // outline takes the background color.
    if (getModel().isArmed()) {
      g.setColor(Color.lightGray);
    } else {
      g.setColor(getBackground());
    }
    
    g.drawRoundRect(0, 0, getSize().width - 1, 
                    getSize().height - 1, 10, 10);
    Color silver = new Color(255,255,255);
    Color silverG = new Color(230, 230, 230);
    
    // While the button is pressed, both gradient stops are one shade darker, giving a pressed
    // look.
    if(getModel().isPressed())
    {
    	silver = new Color(240,240,240);
    	silverG = new Color(220, 220, 220);
    }
                					 
    Graphics2D g2 = (Graphics2D)g;
    
    // Vertical gradient from y=3 to y=height-6: for a height of 30 it runs from white at y=3 to
    // (230,230,230) at y=24, and rows outside that range take the end colors.
    g2.setPaint(new GradientPaint(3f,3f, silver, 0, getSize().height - 6, silverG));
    g2.fillRoundRect(1, 1, getSize().width - 1, getSize().height - 1, 10, 10);
    
    // With the content fill off, the superclass now paints only the text and icon on top of the
    // gradient.
    super.paintComponent(g);
  }

  
  public void paint(Graphics g) {
	  
	Graphics2D g2 = (Graphics2D)g;

    if(AppSettings.settings.getBoolean("GUI", "Antialiasing"))
    	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
    		RenderingHints.VALUE_ANTIALIAS_ON);

    // The hint is set before delegating, so it applies to the body, border and text painted
    // through this Graphics.
    super.paint(g2);
  }


  protected void paintBorder(Graphics g) {
	  
	  if(!AppSettings.settings.getBoolean("GUI", "DrawButtons"))
	  {
		  super.paintBorder(g);
		  return;
	  }
	  
    // The 10-pixel arcs match the fill and the hit shape used in contains.
    g.setColor(Color.GRAY);
    g.drawRoundRect(0, 0, getSize().width - 1, 
                    getSize().height - 1, 10, 10);
  }
  
  public boolean contains(int x, int y) {
	  
	  if(!AppSettings.settings.getBoolean("GUI", "DrawButtons"))
	  {
		  return super.contains(x, y);
	  }
	  
    // Hits count only inside the rounded rectangle that is drawn, so the rectangle's corners do
    // not.
    if (outline == null || !outline.getBounds().equals(getBounds())) {
      // Same size and arcs as the painted rectangle, so a click in a corner outside the arc misses
      // the button.
      outline = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10);
    }
    return outline.contains(x, y);
  }
  
  public static void main(String[] args) {
	// Demo showing a single button in a 150x150 frame; FlowLayout lets it keep its square
	// preferred size.
	RoundButton myButton = new RoundButton("Jackpot");
	myButton.setBackground(Color.green);
    JFrame frame = new JFrame();
    frame.getContentPane().setBackground(Color.yellow);
    frame.getContentPane().add(myButton);
    frame.getContentPane().setLayout( new FlowLayout() );
    frame.setSize(150, 150);
    frame.setVisible(true);
  }
  
}
