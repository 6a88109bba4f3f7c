/*
 * Draws a JButton with a flat silver face when "GUI"/"DrawButtons" is set in AppSettings, and
 * otherwise falls back to look-and-feel painting. As in RoundButton, the constructors read the
 * flag once, and paintComponent, paintBorder and contains read it on every call. The face is built
 * from horizontal gradient bands plus a right-hand strip in an offscreen RGB image. That image is
 * copied over the whole component before JButton draws the text. paintBorder outlines it with a
 * dark gray rounded rectangle, and contains limits hits to that same rectangle.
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
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;

public class SilverButton extends JButton {
  /**
   * Cached hit-test shape, created lazily by contains.
   */
  Shape outline;

  public static float blurKernel[];

  static {
    blurKernel = new float[] {0.1f,0.1f,0.1f,
      0.1f,0.3f,0.1f,
      0.1f,0.1f,0.1f};
  }

  public SilverButton(String text) {
    super(text);

    Dimension size = getPreferredSize();
    // Makes the preferred size square using the larger side, so 80x26 becomes 80x80.
    size.width = size.height = Math.max(size.width, size.height);
    setPreferredSize(size);

    if(AppSettings.settings.getBoolean("GUI", "DrawButtons"))
    {
      setContentAreaFilled(false);
      setRolloverEnabled(true);
      setFocusable(false);
    }
  }

  public SilverButton(AbstractAction action) {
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

    if (getModel().isArmed()) {
      g.setColor(Color.lightGray);
    } else {
      g.setColor(getBackground());
    }

    Color silver = new Color(255,255,255);
    Color bezel = new Color(242, 242, 242);
    Color silverG = new Color(230, 230, 230);

    // While armed, the middle color drops from 242 to 230 gray, which also flattens the bottom
    // band, since it then fades from 230 to the same 230.
    if(getModel().isArmed())
    {
      bezel = new Color(230,230,230);
    }


    // Create an offscreen image
    int h = getHeight();
    int w = getWidth();
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = image.createGraphics();

    g2.setColor(Color.WHITE);
    // White remains wherever the bands and strip do not reach, such as the top and bottom 3 rows
    // of the right strip and the corners outside the rounded border.
    g2.fillRect(0, 0, w, h);

    // Render the bezel
    Graphics2D gctx = (Graphics2D)g;

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
    		RenderingHints.VALUE_ANTIALIAS_ON);

    // Bands use integer tenths of the height: for h=40 the top band fades over rows 0-3, the
    // middle fills rows 4-35 with one flat color, and the bottom covers rows 35-39.
    g2.setPaint(new GradientPaint(0f, 0f, silver,0, h/10, bezel, false));
    g2.fillRect(0, 0, w-5, h/10);

    g2.setPaint((new GradientPaint(0f, h/10, bezel,0, 9*h/10, bezel, false)));
    g2.fillRect(0, h/10, w-5, 8*h/10);

    g2.setPaint((new GradientPaint(0f, 9*h/10, bezel,0, h-1, silverG, true)));
    g2.fillRect(0, 9*h/10-1, w-5, h/10+1);

    // Draw the right side as well
    g2.setPaint(new GradientPaint(w-5f, 3f, bezel, 0, h-6, silverG, false));
    // The x here works out to w-5, so the 5-pixel strip fills the columns the bands leave out,
    // from row 3 to row h-4.
    g2.fillRect(3+w-5-3, 3, 5, h-6);

    // Render the image
    gctx.drawImage(image, 0, 0, null);

    // With the content fill off, the superclass adds only the text and icon over the image.
    super.paintComponent(g);
  }


  public void paint(Graphics g) {

    Graphics2D g2 = (Graphics2D)g;

    if(AppSettings.settings.getBoolean("GUI", "Antialiasing"))
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
        RenderingHints.VALUE_ANTIALIAS_ON);

    // The hint is set before delegating, so it applies to the face, border and text.
    super.paint(g2);
  }


  protected void paintBorder(Graphics g) {

    if(!AppSettings.settings.getBoolean("GUI", "DrawButtons"))
    {
      super.paintBorder(g);
      return;
    }

    // Rounded outline with 10-pixel arcs, matching the hit shape in contains.
    g.setColor(Color.DARK_GRAY);
    g.drawRoundRect(0, 0, getSize().width - 1, 
      getSize().height - 1, 10, 10);
  }

  public boolean contains(int x, int y) {

    if(!AppSettings.settings.getBoolean("GUI", "DrawButtons"))
    {
      return super.contains(x, y);
    }

    if (outline == null || !outline.getBounds().equals(getBounds())) {
      // Same size and arcs as the painted border, so clicks in its corners miss.
      outline = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10);
    }
    return outline.contains(x, y);
  }

  public static void main(String[] args) {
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
