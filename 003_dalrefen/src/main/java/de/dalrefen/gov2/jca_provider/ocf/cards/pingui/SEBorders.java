/*
 * Paints the rounded outline used by SEButton and hands out one shared border instance.
 * ButtonBorder chooses an outline style from the button model's state on every paint, and
 * getButtonBorder wraps it with a MarginBorder in a compound border that is cached in a static
 * field after the first call.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class SEBorders
{
	private SEBorders()
	{

	}

	static final Object NO_BUTTON_ROLLOVER = new StringBuilder("NoButtonRollover");

	/**
	 * The client property key for making a button not respond to rollover state
	 * change. If the property is set on a button, no rollover border is
	 * painted for it.
	 */
	public static final String KEY_CLIENT_PROPERTY_KEY_NO_BUTTON_ROLLOVER = "NoButtonRollover";

	private static Border buttonBorder;

	/**
	 * Only works on an AbstractButton; painting it on any other component fails with a
	 * ClassCastException.
	 */
	public static class ButtonBorder extends AbstractBorder implements UIResource
	{

		private static final long serialVersionUID = 1L;

		/**
		 * Insets that are re-used.
		 */
		protected static Insets borderInsets = new Insets(3, 3, 3, 3);

		public void paintBorder(Component c, Graphics g, int x, int y,
				int w, int h)
		{

			AbstractButton button = (AbstractButton) c;
			ButtonModel model = ((AbstractButton) c).getModel();
			// After translating, shapes are drawn relative to the border's origin, all with corner
			// arcs of 50.
			g.translate(x, y);

			Graphics2D g2 = (Graphics2D) g;

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// States are tested in priority order: a default button keeps its double grey outline
			// even when pressed or rolled over, and pressed wins over rollover.
			if (model.isEnabled())
			{
				boolean pressed = model.isPressed();

				if ((c instanceof JButton) && ((JButton) c).isDefaultButton())
				{
					// paint grey double outline
					g2.setColor(Color.GRAY);
					g2.drawRoundRect(0, 0, w - 1, h - 1, 50, 50);
					g2.drawRoundRect(1, 1, w - 3, h - 3, 50, 50);
				} else if (pressed)
				{
					g2.setColor(Color.GRAY);
					// Fills thin grey strips: 2 pixels along the top and left, 1 pixel along the
					// right and bottom.
					g2.fillRoundRect(0, 0, w, 2, 50, 50);
					g2.fillRoundRect(0, 2, 2, h - 2, 50, 50);
					g2.fillRoundRect(w - 1, 1, 1, h - 1, 50, 50);
					g2.fillRoundRect(1, h - 1, w - 2, 1, 50, 50);
				} else if (model.isRollover()
						&& button.getClientProperty(KEY_CLIENT_PROPERTY_KEY_NO_BUTTON_ROLLOVER) == null)
				{
					// Draw a rollover border, except when the client
					// property KEY_CLIENT_PROPERTY_KEY_NO_BUTTON_ROLLOVER is set

					g2.setColor(Color.WHITE);
					// Only null is tested, so any value stored under the client property turns
					// this rollover outline off.
					g2.drawRoundRect(0, 0, w - 1, h - 1, 50, 50);
					g2.drawRoundRect(2, 2, w - 5, h - 5, 50, 50);
					g2.setColor(Color.GRAY);
					g2.drawRoundRect(1, 1, w - 3, h - 3, 50, 50);

				} else
				{
					g2.setColor(Color.DARK_GRAY);
					g2.drawRoundRect(0, 0, w - 1, h - 1, 50, 50);
				}
			} else
			{
				// Disabled buttons use the Metal inactive text colour, drawn twice for a default
				// button.
				g2.setColor(MetalLookAndFeel.getInactiveControlTextColor());
				g2.drawRoundRect(0, 0, w - 1, h - 1, 50, 50);
				if ((c instanceof JButton) && ((JButton) c).isDefaultButton())
				{
					g2.drawRoundRect(1, 1, w - 3, h - 3, 50, 50);
				}
			}
		}

		/**
		 * Returns the shared static Insets of 3 on each side, so callers must not change it; the
		 * two-argument version copies the values into the caller's object instead.
		 */
		public Insets getBorderInsets(Component c)
		{
			return borderInsets;
		}

		public Insets getBorderInsets(Component c, Insets newInsets)
		{
			newInsets.top = borderInsets.top;
			newInsets.left = borderInsets.left;
			newInsets.bottom = borderInsets.bottom;
			newInsets.right = borderInsets.right;
			return newInsets;
		}
	}

	/**
	 * ButtonBorder is the outer part and the button's margin the inner part.
	 */
	public static Border getButtonBorder()
	{
		if (buttonBorder == null)
		{
			buttonBorder = new BorderUIResource.CompoundBorderUIResource(new ButtonBorder(),
					new BasicBorders.MarginBorder());
		}
		return buttonBorder;
	}
}
