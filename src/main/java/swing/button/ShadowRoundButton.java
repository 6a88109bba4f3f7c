/*
 * Paints a pill-shaped button in a chosen color. paintComponent first renders a dark-to-light
 * bevel and a translucent white highlight over the top half into an offscreen image. It optionally
 * blurs that image with a 3x3 convolution, draws it clipped to the rounded outline, and then lets
 * JButton draw the text on top. configure, called by every constructor, turns off the standard
 * fill, border and focus painting so only this drawing shows, and registers the button as its own
 * mouse-motion listener. Pointer moves inside the elliptical hit area from contains are forwarded
 * to the ActionListener held in listener.
 */
package swing.button;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public final class ShadowRoundButton extends JButton 
implements MouseMotionListener 
{
	// Standard properties 
	//---------------------------------
	private boolean antialiased = true;
	/**
	 * When true, paintComponent blurs the offscreen image with blurKernel before drawing it.
	 */
	private boolean shadow = false;
	private boolean selected;
	/**
	 * Receives an ActionEvent on each mouse move over the hit area; when null, nobody is notified.
	 */
	private ActionListener listener;
	
	// Blur kernel
	//---------------------------------
	public float blurKernel[] = {0.1f,0.1f,0.1f,
								 0.1f,0.3f,0.1f,
								 0.1f,0.1f,0.1f};
	
	// Inset of the button shape from the component edges.
	private int inset = 2;
	
	/**
	 * Base color for the bevel and for the lower end of the highlight.
	 */
	private Color color = Color.RED;
	
	private void configure()
	{
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);	
		// The button listens to its own motion events, which mouseMoved turns into listener
		// notifications.
		addMouseMotionListener(this);
	}
	
	public ShadowRoundButton() {
		super();
		
		configure();
	}
	
	private ShadowRoundButton(String text) {
		super(text);
		
		configure();
	}
	
	private ShadowRoundButton(AbstractAction action) {
		super(action);
		
		configure();
	}
	
	
	/**
	 * Sets the listener notified when the mouse moves over the button.
	 * @param al
	 */
	private void setListener(ActionListener al)
	{
		listener = al;
	}
	
	/**
	 * Set our color
	 * @param colr
	 */
	private void setColor(Color colr)
	{
		color = colr;
	}
	
	private Color getColor()
	{
		return color;
	}
	
	private void setAntialiased(boolean v)
	{
		antialiased = v;
	}
	
	private boolean isAntialiased()
	{
		return antialiased;
	}
	
	private void setShadow(boolean v)
	{
		shadow = v;
	}
	
	private boolean isShadow()
	{
		return shadow;
	}
	
	protected final void paintComponent(Graphics g) 
	{		
		
		final boolean armed = getModel().isArmed();
		
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
			RenderingHints.VALUE_ANTIALIAS_ON);
		
		final int width = getWidth();
		final int height = getHeight();
		// Inner height and corner arc: for a 100x30 button h=r=26 and rw=96, so the arc equals the
		// height and both ends are full semicircles.
		final int h = height - inset * 2;
		final int r = h;
		final int rw = width - inset * 2;
		
		// Highlight sizes, 2 pixels in from the bevel on each side; in the 100x30 case hh=22 and
		// rwhh=92.
		final int hh = h- 4;
		final int rwhh = rw- 4;
		
		// Clip to the rounded button outline
		g2d.setClip(new RoundRectangle2D.Float(inset-1, inset-1, rw+2, h+2, r, r));
			
		// Now draw the actual button
		// ----------------------------------
				
		// Create an offscreen image
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Drawing goes into an opaque RGB image first so the optional blur can be applied to the
		// finished picture as a whole.
		final Graphics2D g2 = image.createGraphics();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);

		
		// Clear the background
		g2.setColor(getBackground());
		// Fills the whole image so pixels outside the bevel carry the background color rather than
		// black.
		g2.fillRect(0, 0, width, height);
				
		//PAINT BEVEL
		Color top = color.darker().darker().darker();
		// Each darker() step multiplies by 0.7 and truncates, so Color.RED (255,0,0) becomes
		// (86,0,0) by way of 178 and 124.
		Color bottom  = color.brighter().brighter().brighter();
		
		// An armed button darkens both bevel ends one more step for a pressed look.
		if(armed)
		{
			top = top.darker();
			bottom = bottom.darker();
		}
		
		g2.setPaint(new GradientPaint(0f, inset, top,0, h, bottom, false));
		g2.fillRoundRect(inset, inset, rw, h, r, r);
		
		// Paint highlight
		Color highlightTop    = Color.WHITE;
		Color highlightBottom = color.brighter();
		
		if(armed)
		{
			highlightTop = highlightTop.darker();
		}
		
		// The highlight fades from white at inset+2 to a brighter base color halfway down the
		// highlight box, 11 pixels lower when hh=22.
		GradientPaint highlight = new GradientPaint(0f, inset + 2, highlightTop,  0, inset + 2 + hh/2, highlightBottom, false);
		
		// Make alpha
		// 0 means transparent, 1 means opaque
		final float alpha = 0.8f;
		
		// Blends the highlight at 80% opacity over the bevel so the base color shows through.
		g2.setComposite(AlphaComposite.getInstance( AlphaComposite.SRC_OVER, alpha ));
		g2.setPaint(highlight);
		// The clip keeps only the upper hh/2 rows, so the full-height rounded fill on the next
		// line shows as a band across the top half of the button.
		g2.setClip(new RoundRectangle2D.Float(inset+2, inset+2, rwhh, hh/2, hh/3, hh/3));
		g2.fillRoundRect(inset + 2, inset + 2, rwhh, hh, hh, hh);

		
		// The blurKernel weights sum to 1.1 (eight 0.1 cells plus 0.3), so the blur also brightens
		// slightly. A ConvolveOp built this way zero-fills the one-pixel image edge, and the clip
		// set earlier, which starts at inset-1 and ends one pixel before the right and bottom
		// edges, keeps that edge off screen.
		if(shadow)
		{
			// Apply the convolution
						
			final Kernel k = new Kernel(3, 3, blurKernel);
			final ConvolveOp blur = new ConvolveOp(k);
			
			// Render the image


			g2d.drawImage(blur.filter(image, null), 0, 0, null);
		} else {
			// Without shadow, the image is drawn unchanged through the same rounded clip.
			g2d.drawImage(image, 0, 0, null);
		}
				
		// Now draw the text
		// --------------------------------
		super.paintComponent(g2d);
	}
	
	public final void paint(Graphics g) {
		final Graphics2D g2 = (Graphics2D)g;
	
	    // antialiased starts true, so the hint is normally set before the component, border and
	    // children paint.
	    if(antialiased)
	    	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
	    		RenderingHints.VALUE_ANTIALIAS_ON);
	
	    super.paint(g2);
	}
	
	
	/**
	 * No border painted.
	 */
	protected final void paintBorder(Graphics g) {}
	
	Shape outline;
	
	public final boolean contains(int x, int y) 
	{		
	    if (outline == null || !outline.getBounds().equals(getBounds())) {
	      // The ellipse spans the whole component, so on a 100x30 button the point (10,5) lies
	      // inside the painted rounded end but outside the ellipse, and it does not count as a
	      // hit.
	      outline = new Ellipse2D.Float(0, 0, getWidth(), getHeight());
	    }
	    return outline.contains(x, y);
	}

	/**
	 * Drag motion is ignored, so moving with a mouse button held never notifies listener.
	 */
	@Override
	public final void mouseDragged(final MouseEvent e) { }

	@Override
	public final void mouseMoved(final MouseEvent e) 
	{	    
	    // Moves outside the ellipse are ignored; moves inside notify once per motion event, not
	    // once per entry.
	    if(!contains(e.getX(), e.getY()))
	    {
	    	return;
	    }
	    
	    if(listener != null)
	    {
	    	// The event carries id 0 and an empty command string.
	    	listener.actionPerformed(new ActionEvent(this, 0, ""));
	    }
		
	}
	  
}
