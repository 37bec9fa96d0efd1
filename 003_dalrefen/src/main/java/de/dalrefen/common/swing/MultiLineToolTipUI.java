/*
 * Paints a tool tip's text one line per '\n'-separated piece and sizes the tip to fit, using one
 * shared instance for every tool tip. install records the look and feel's current ToolTipUI entry
 * and points it at this class; uninstall writes that entry back. The installed flag makes repeated
 * calls of either one do nothing.
 */
package de.dalrefen.common.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * Tool tip look that shows each line of the tip text ('\n' separated) on its own line.
 * {@link #install()} makes it the tool tip UI of the look and feel, {@link #uninstall()}
 * restores the one before.
 */
public class MultiLineToolTipUI extends BasicToolTipUI {

	private static final String KEY = "ToolTipUI";

	private static final MultiLineToolTipUI SHARED = new MultiLineToolTipUI();

	private static Object previous = null;

	private static boolean installed = false;

	public static ComponentUI createUI(final JComponent c) {
		return SHARED;
	}

	public static synchronized void install() {
		if (!installed) {
			previous = UIManager.get(KEY);
			// UIDefaults resolves the ToolTipUI key to a class name and then looks that name up
			// before loading by name, so the next entry maps the name straight to this class.
			UIManager.put(KEY, MultiLineToolTipUI.class.getName());
			UIManager.put(MultiLineToolTipUI.class.getName(), MultiLineToolTipUI.class);
			installed = true;
		}
	}

	public static synchronized void uninstall() {
		if (installed) {
			UIManager.put(KEY, previous);
			installed = false;
		}
	}

	private static String[] lines(final JComponent c) {
		final String text = ((JToolTip) c).getTipText();
		return text == null ? new String[0] : text.split("\n");
	}

	@Override
	public void paint(final Graphics g, final JComponent c) {
		final FontMetrics fm = g.getFontMetrics(c.getFont());
		g.setColor(c.getForeground());
		int y = fm.getAscent() + 2;
		for (final String line : lines(c)) {
			g.drawString(line, 3, y);
			y += fm.getHeight();
		}
	}

	@Override
	public Dimension getPreferredSize(final JComponent c) {
		final FontMetrics fm = c.getFontMetrics(c.getFont());
		int width = 0;
		final String[] lines = lines(c);
		for (final String line : lines) {
			width = Math.max(width, fm.stringWidth(line));
		}
		// Adds 3 pixels on each side and 2 at top and bottom, and null text still gets one line of
		// height; two lines in a 15-pixel-high font give 15 * 2 + 4 = 34.
		return new Dimension(width + 6, fm.getHeight() * Math.max(1, lines.length) + 4);
	}
}
