/*
 * Draws a 13-pixel arrow icon whose colour follows the caps lock state, for a JLabel that shows
 * it. The constructor ties a toolkit-wide key listener to the label's ancestor events, so the
 * listener is registered only while the label is shown. Each caps lock key event re-reads the lock
 * state into capsLocked and repaints the label, and paintIcon picks opaque or transparent red from
 * that flag.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.default_gui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.JTextComponent;

public class CapsLockIcon implements Icon {

	private final static Shape CAPSLOCK;
	private final static int SIZE = 13;
	
	protected final static Color RED;
	/**
	 * Transparent red color
	 */
	protected final static Color HRED;
	static {
		// Outline of a downward arrow in a unit square: a stem from x 0.25 to 0.75 down to y 0.5,
		// then a head spanning the full width that meets at (0.5, 1).
		GeneralPath p = new GeneralPath();
		p.moveTo(0.25f, 0f);
		p.lineTo(0.75f, 0f);
		p.lineTo(0.75f, 0.5f);
		p.lineTo(1f, 0.5f);
		p.lineTo(0.5f, 1f);
		p.lineTo(0f, 0.5f);
		p.lineTo(0.25f, 0.5f);
		p.closePath();
		// Scaling by SIZE - 1 = 12 puts the corners on 0..12, so (0.75, 0.5) becomes (9, 6) and
		// the outline stays inside the 13 by 13 icon.
		CAPSLOCK = p.createTransformedShape(
				AffineTransform.getScaleInstance(SIZE - 1, SIZE - 1));
		RED = new Color(0xC0, 0x00, 0x00, 0xFF);
		// Alpha 0, so with caps lock off the arrow is drawn but not seen, and the icon still keeps
		// its size.
		HRED = new Color(192, 0, 0, 0);
	}

	private boolean capsLocked = false;
	private final JLabel capsLockInfo;
	private final AWTEventListener capsListener;
	
	/**
	 * Creates a new icon to present the caps lock state
	 * I make sure that the JLabel will be rendered if
	 * the caps lock key is pressed.
	 *
	 */
	public CapsLockIcon(final JLabel _capsLockInfo,
			final JTextComponent _text) {
		super();
		// Watches key events from every window so caps lock toggles are seen wherever focus is,
		// while the label is showing.
		capsListener = new AWTEventListener() {
					@Override
					public void eventDispatched(final AWTEvent event) {
						// Only caps lock key codes pass, whether pressed or released; each pass
						// re-reads the real state instead of toggling the flag.
						if(KeyEvent.class.isInstance(event)) {
							 KeyEvent _e = (KeyEvent)event;
							 if(_e.getKeyCode() != KeyEvent.VK_CAPS_LOCK) {
								 return;
							 }
						} else {
							return;
						}
						capsChanged();
					}
				};
		capsLockInfo = _capsLockInfo;
		capsLockInfo.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(final AncestorEvent event) {
				Toolkit.getDefaultToolkit().addAWTEventListener(
						capsListener, AWTEvent.KEY_EVENT_MASK);
				// Refresh on showing, since the lock may have changed while no listener was
				// registered.
				capsChanged();
			}
			@Override
			public void ancestorRemoved(final AncestorEvent event) {
				Toolkit.getDefaultToolkit().removeAWTEventListener(capsListener);
			}
			@Override
			public void ancestorMoved(final AncestorEvent event) {
			}
		});
		// A label that is already showing gets no ancestorAdded for that state, so the listener is
		// added here.
		if(capsLockInfo.isShowing()) {
			Toolkit.getDefaultToolkit().addAWTEventListener(
					capsListener, AWTEvent.KEY_EVENT_MASK);
		}
		capsLockInfo.setForeground(RED);
		capsChanged();
		capsLockInfo.setVisible(true);
	}

	private void capsChanged() {
		// Cleared first so a platform without lock-state support leaves the icon in the off
		// colour.
		capsLocked = false;
		try {
			capsLocked = Toolkit.getDefaultToolkit().getLockingKeyState(
							KeyEvent.VK_CAPS_LOCK);
		} catch (UnsupportedOperationException e) {
			/* nothing we can do here */
		}
		// Repaints the label so the icon is redrawn wherever it is placed.
		capsLockInfo.repaint();
	}
	
	
	@Override
	public int getIconHeight() {
		return SIZE;
	}

	@Override
	public int getIconWidth() {
		return SIZE;
	}

	@Override
	public void paintIcon(final Component _c, final Graphics _g, 
			final int _x, final int _y) {
		Graphics2D g = (Graphics2D)_g;
		if(capsLocked) {
			g.setColor(RED);
		} else {
			g.setColor(HRED);
		}
		// Anti-aliasing is switched on only for this draw and restored afterwards, so the caller's
		// Graphics keeps its setting.
		Object old = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		if(old != RenderingHints.VALUE_ANTIALIAS_ON) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		}
		// Shape coordinates start at 0, so the origin is moved to the requested corner and then
		// moved back.
		g.translate(_x, _y);
		g.draw(CAPSLOCK);
		g.translate(-_x, -_y);
		if(old != g.getRenderingHint(RenderingHints.KEY_ANTIALIASING)) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					old);
		}
	}
}
