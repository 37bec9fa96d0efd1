/*
 * Paints SEButtons with a vertical rounded gradient that shifts one colour down while pressed.
 * Other buttons get the default colours. The basic delegate then draws the text and icon on top.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * UI delegate of SEButton: paints a rounded gradient from the button's first to its second colour
 * (pressed: second to third), then text and icon as the basic button does.
 */
public class SEButtonUI extends BasicButtonUI
{
	/**
	 * The delegate keeps no state, so one instance serves every button.
	 */
	private static final SEButtonUI INSTANCE = new SEButtonUI();

	public static ComponentUI createUI(JComponent c)
	{
		return INSTANCE;
	}

	@Override
	public void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		// Without this the basic painting would fill the bounds and hide the rounded corners.
		b.setOpaque(false);
	}

	@Override
	public void paint(Graphics g, JComponent c)
	{
		AbstractButton b = (AbstractButton) c;
		Color top = SEButton.DEFAULT_COLOR1;
		Color bottom = SEButton.DEFAULT_COLOR2;
		if (c instanceof SEButton)
		{
			SEButton se = (SEButton) c;
			ButtonModel model = b.getModel();
			// A press dragged off the button leaves it unarmed, so it shows its normal colours.
			boolean pressed = model.isArmed() && model.isPressed();
			top = pressed ? se.getColor2() : se.getColor1();
			bottom = pressed ? se.getColor3() : se.getColor2();
		}
		if (top != null && bottom != null)
		{
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setPaint(new GradientPaint(0, 0, top, 0, c.getHeight(), bottom));
			g2.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), 8, 8);
			g2.dispose();
		}
		super.paint(g, c);
	}
}
