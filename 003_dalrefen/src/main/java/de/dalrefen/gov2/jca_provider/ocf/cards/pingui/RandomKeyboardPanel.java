/*
 * Builds a PIN keypad whose ten digit buttons show a freshly shuffled arrangement of 0–9, plus a
 * yellow clear button and a red cancel button, and turns clicks and key presses into calls on a
 * PinInputCallback. init creates the shuffle, adds twelve SEButtons to a 4×3 grid in list order,
 * and wires every button to this panel as action and key listener and to a shared resize listener.
 * Digit keys and mnemonics pick a button by its position, not by its value, so the digit entered
 * is the random one printed on that button. A cancel is reported through client properties that a
 * hosting dialog can read.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.StringUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.pingui.PinGUIUtil.Mode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.ColorUIResource;

public class RandomKeyboardPanel extends JPanel implements ActionListener,
		KeyListener
{
	/**
	 * If set to TRUE, the current running keyboard input session has been
	 * cancelled by the user.
	 */
	public static final String PROPERTY_KEY_CANCELLED = "KEY_CANCELLED";

	/**
	 * The JOptionPane of the hosting dialog running this keyboard input.
	 */
	public static final String PROPERTY_KEY_OPTIONPANE = "KEY_OPTIONPANE";

	/**
	 * The button which is initially selected (first digit button). Getter
	 * returns a SEButton object.
	 */
	public static final String KEY_INITIAL_VALUE = "KEY_INITIAL_VALUE";

	/**
	 * Index of the top-left digit button in listButtons; the down-arrow fallback focuses it.
	 */
	private static final int IDX_BUTTON_INITIAL = 0;

	/**
	 * listButtons is filled as digits 0–8, then clear (9), the last digit (10) and cancel (11), so
	 * clear sits bottom left in the grid.
	 */
	private static final int IDX_BUTTON_F1 = 9;

	/**
	 * Cancel is the last entry, bottom right in the grid.
	 */
	private static final int IDX_BUTTON_F2 = 11;

	private static final long serialVersionUID = 1L;

	/**
	 * Loaded in init from a bundle named after this class; supplies button labels and tooltips.
	 */
	private ResourceBundle bundle = null;

	private PinInputCallback callback = null;

	/**
	 * Holds all twelve buttons in grid order; arrow keys, digit keys and the IDX_ constants all
	 * work on these indices.
	 */
	private List<SEButton> listButtons = null;

	/**
	 * Selects the verify or modify variant of the clear and cancel tooltips.
	 */
	private Mode mode = null;

	/**
	 * Styles for adjustButton: default keeps SEButton's own colours with white text, yellow is
	 * used for clear, red for cancel.
	 */
	private static final int MODE_DEFAULT = 0;

	private static final int MODE_YELLOW = 1;

	private static final int MODE_RED = 2;

	/**
	 * Both arguments are checked for null before init builds the keypad.
	 */
	public RandomKeyboardPanel(PinInputCallback callback, Mode mode)
			throws IllegalArgumentException
	{
		AssertUtil.notNull(callback, "Callback");
		AssertUtil.notNull(mode, "Mode");
		init(callback, mode);
	}

	/**
	 * Maps a click, or a synthetic event from keyReleased, to its effect: cancel sets
	 * PROPERTY_KEY_CANCELLED and, if a JOptionPane is stored under PROPERTY_KEY_OPTIONPANE, sets
	 * its value to CANCEL_OPTION; clear empties the callback's digits; any other listed button
	 * passes the first character of its label, the shuffled digit, to addDigit. Sources not in
	 * listButtons are ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{

		Object src = e.getSource();
		if (src == listButtons.get(IDX_BUTTON_F2))
		{
			// cancel
			putClientProperty(PROPERTY_KEY_CANCELLED, true);
			// The option pane is optional; without it only the client property records the cancel.
			Object o = getClientProperty(PROPERTY_KEY_OPTIONPANE);
			if (JOptionPane.class.isInstance(o))
			{
				((JOptionPane) o).setValue(JOptionPane.CANCEL_OPTION);

			}
		} else if (src == listButtons.get(IDX_BUTTON_F1))
		{
			// clear
			callback.clearDigits();
		}

		else if (listButtons.contains(src))
		{
			if (listButtons.indexOf(src) != IDX_BUTTON_F1
					&& listButtons.indexOf(src) != IDX_BUTTON_F2)
			{
				// add digit
				callback.addDigit(((JButton) src).getText().toCharArray()[0]);
			}
		}
	}

	/**
	 * Gives every button the same 70×70 preferred and minimum size and a bold font, then sets a
	 * brighter, base and darker shade as the three colours SEButton keeps as client properties.
	 */
	private void adjustButton(SEButton b, int buttonMode)
	{
		Dimension d = new Dimension(70, 70);
		b.setPreferredSize(d);
		b.setMinimumSize(d);
		b.setSize(d);
		b.setIconTextGap(0);
		b.setFont(b.getFont().deriveFont(Font.BOLD));
		switch (buttonMode)
		{
		case MODE_YELLOW:
			b.setColor1(new ColorUIResource(Color.YELLOW.brighter()));
			b.setColor2(new ColorUIResource(Color.YELLOW));
			b.setColor3(new ColorUIResource(Color.YELLOW.darker()));
			b.setForeground(Color.BLACK);
			break;
		case MODE_RED:
			b.setColor1(new ColorUIResource(Color.RED.brighter()));
			b.setColor2(new ColorUIResource(Color.RED));
			b.setColor3(new ColorUIResource(Color.RED.darker()));
			b.setForeground(Color.BLACK);
			break;
		default:
			b.setForeground(Color.white);
			break;
		}
	}

	/**
	 * Produces a random permutation of 0–9 by drawing values and redrawing whenever a value is
	 * already taken. Math.abs(nextInt() % 10) keeps each draw in 0..9, since the remainder of a
	 * negative int lies in -9..0; for example -37 % 10 is -7, giving 7. Later slots mostly hit
	 * taken values, so the last one may need several tries.
	 */
	private List<Integer> createMapping()
	{
		List<Integer> values = new ArrayList<Integer>();
		SecureRandom sr = new SecureRandom();
		for (int i = 0; i < 10; i++)
		{
			int tmp = Math.abs(sr.nextInt() % 10);
			while (values.contains(tmp))
			{
				tmp = Math.abs(sr.nextInt() % 10);
			}
			values.add(tmp);
		}
		return values;
	}

	private void init(PinInputCallback callback, Mode mode)
	{
		// Removes any existing children first, so the panel holds only the twelve buttons built
		// here.
		super.removeAll();
		this.mode = mode;
		// ResourceBundle.getBundle throws MissingResourceException if no bundle of this name is
		// found.
		bundle = ResourceBundle.getBundle(RandomKeyboardPanel.class.getName());
		List<Integer> mapping = createMapping();
		setLayout(new SquareGridLayout(4, 3, 5, 5, SwingConstants.CENTER));
		this.callback = callback;
		listButtons = new ArrayList<SEButton>();

		// The resize listener sets each button's font size to 70% of its height, kept within 10 to
		// 48: a 50-pixel button gets 35, an 80-pixel one gets 56 clamped to 48, and a 12-pixel one
		// gets 8 raised to 10.
		double min = 10d;
		double max = 48d;
		double relation = 0.7d;
		ComponentListener cl = new ComponentListener()
		{

			@Override
			public void componentResized(ComponentEvent e)
			{
				JButton b = (JButton) e.getSource();
				Font f = b.getFont();
				int h = (int) (b.getSize().height * relation);
				if (h < min)
				{
					h = (int) min;
				} else if (h > max)
				{
					h = (int) max;
				}
				Font nf = f.deriveFont((float) h);
				b.setFont(nf);
			}

			@Override
			public void componentShown(ComponentEvent e)
			{

			}

			@Override
			public void componentMoved(ComponentEvent e)
			{

			}

			@Override
			public void componentHidden(ComponentEvent e)
			{

			}
		};
		// The F1 and F2 helpers add nothing until the last pass, which adds clear, the tenth digit
		// and cancel in that order, filling indices 9, 10 and 11 as the bottom row.
		for (int i = 0; i < 10; i++)
		{
			// F1 button
			addButtonF1(cl, i);

			/* add digit */
			addDigitButton(mapping, cl, i);

			// F2 button
			addButtonF2(cl, i);
		}

	}

	/**
	 * Mapping entry i becomes the label of the i-th digit button. Its mnemonic and tooltip key are
	 * (i + 1) % 10, so positions 0–8 answer to keys 1–9 and the tenth digit button to 0, like a
	 * phone keypad; the tooltip format receives the label and that key twice.
	 */
	private void addDigitButton(List<Integer> mapping, ComponentListener cl,
			int i)
	{
		String txt = String.valueOf(mapping.get(i));
		SEButton b = new SEButton(txt);
		listButtons.add(b);
		char mn = String.valueOf((i + 1) % 10).toCharArray()[0];
		b.setMnemonic(mn);
		adjustButton(b, MODE_DEFAULT);
		addButton(b);
		b.addKeyListener(this);
		b.addActionListener(this);
		b.addComponentListener(cl);
		String tooltip = StringUtil.format(bundle.getString("button.digit.tooltip"), txt, (i + 1) % 10, (i + 1) % 10);
		b.setToolTipText(tooltip);
		// Only the button at index 0 is stored under KEY_INITIAL_VALUE.
		if (i == 0)
		{
			putClientProperty(KEY_INITIAL_VALUE, b);
		}
	}

	/**
	 * Adds the red cancel button on the last pass only; its tooltip key ends in verify for
	 * MODE_VERIFY and in modify for any other mode.
	 */
	private void addButtonF2(ComponentListener cl, int i)
	{
		if (i == 9)
		{
			SEButton bcAll = new SEButton(bundle.getString("button.f2.txt"));
			listButtons.add(bcAll);
			Icon cancel = new Icon()
			{

				@Override
				public void paintIcon(Component c, Graphics g, int x, int y)
				{
					Graphics2D g2 = (Graphics2D) g;

					g2.setStroke(new BasicStroke(2f));
					g2.setColor(Color.BLACK);

					int ox = 2;
					int oy = 0;
					Path2D s = new Path2D.Double();
					s.append(new Line2D.Double(x + ox + 0, y + oy + 0, x + ox
							+ 30, y + oy + 0), false);
					s.append(new Line2D.Double(x + ox + 2, y + oy + 7, x + ox
							+ 28, y + oy + 7), false);
					s.append(new Line2D.Double(x + ox + 3, y + oy + 15, x + ox
							+ 27, y + oy + 15), false);
					s.append(new Line2D.Double(x + ox + 4, y + oy + 22, x + ox
							+ 26, y + oy + 22), false);
					s.append(new Line2D.Double(x + ox + 5, y + oy + 30, x + ox
							+ 25, y + oy + 30), false);
					s.append(new Line2D.Double(x + ox + 0, y + oy + 0, x + ox
							+ 5, y + oy + 30), false);
					s.append(new Line2D.Double(x + ox + 30, y + oy + 0, x + ox
							+ 25, y + oy + 30), false);
					s.append(new Line2D.Double(x + ox + 15, y + oy + 0, x + ox
							+ 15, y + oy + 30), false);
					s.append(new Line2D.Double(x + ox + 22, y + oy + 0, x + ox
							+ 20, y + oy + 30), false);
					s.append(new Line2D.Double(x + ox + 7, y + oy + 0, x + ox
							+ 10, y + oy + 30), false);

					g2.draw(s);
				}

				@Override
				public int getIconWidth()
				{
					return 35;
				}

				@Override
				public int getIconHeight()
				{
					return 35;
				}
			};
			adjustButton(bcAll, MODE_RED);
			addButton(bcAll);
			bcAll.addKeyListener(this);
			bcAll.addActionListener(this);
			bcAll.addComponentListener(cl);
			bcAll.setToolTipText(bundle.getString("button.f2.tooltip."
					+ (mode == Mode.MODE_VERIFY ? "verify" : "modify")));
		}
	}

	/**
	 * Adds the yellow clear button on the last pass only; it must come before that pass's digit
	 * button so it lands at index 9.
	 */
	private void addButtonF1(ComponentListener cl, int i)
	{
		if (i == 9)
		{
			SEButton bC = new SEButton(bundle.getString("button.f1.txt"));
			listButtons.add(bC);
			adjustButton(bC, MODE_YELLOW);
			addButton(bC);
			bC.addKeyListener(this);
			bC.addActionListener(this);
			bC.addComponentListener(cl);
			bC.setToolTipText(bundle.getString("button.f1.tooltip."
					+ (mode == Mode.MODE_VERIFY ? "verify" : "modify")));
		}
	}

	private void addButton(JButton b)
	{
		add(b);
	}

	@Override
	public void keyPressed(KeyEvent e)
	{

	}

	/**
	 * Enter replays the focused button as an action. Arrow keys move focus through the 12-slot
	 * list with wraparound: left and right step by one, up and down by three, one grid row; for
	 * example down from clear gives (9 + 3) % 12 = 0, the top-left digit, and left from index 0
	 * gives 11, cancel. If the target button is hidden, focus goes to a fixed fallback button
	 * instead.
	 */
	@Override
	public void keyReleased(KeyEvent e)
	{

		if (JButton.class.isInstance(e.getSource()))
		{
			JButton button = (JButton) e.getSource();
			JButton focusButton = null;
			int idx = listButtons.indexOf(button);
			switch (e.getKeyCode())
			{
			case KeyEvent.VK_ENTER:
				actionPerformed(new ActionEvent(button, -1,
						button.getActionCommand()));
				break;
			case KeyEvent.VK_LEFT:
				idx = (idx - 1 + 12) % 12;
				focusButton = listButtons.get(idx);
				if (!focusButton.isVisible())
					focusButton = listButtons.get(IDX_BUTTON_F1 - 1);
				if (focusButton != null)
					focusButton.grabFocus();
				break;
			case KeyEvent.VK_RIGHT:
				idx = (idx + 1 + 12) % 12;
				focusButton = listButtons.get(idx);
				if (!focusButton.isVisible())
					focusButton = listButtons.get(IDX_BUTTON_F2 - 1);
				if (focusButton != null)
					focusButton.grabFocus();
				break;
			case KeyEvent.VK_UP:
				idx = (idx - 3 + 12) % 12;
				focusButton = listButtons.get(idx);
				if (!focusButton.isVisible())
					focusButton = listButtons.get(IDX_BUTTON_F1 - 3);
				if (focusButton != null)
					focusButton.grabFocus();
				break;
			case KeyEvent.VK_DOWN:
				idx = (idx + 3 + 12) % 12;
				focusButton = listButtons.get(idx);
				if (!focusButton.isVisible())
					focusButton = listButtons.get(IDX_BUTTON_INITIAL);
				if (focusButton != null)
					focusButton.grabFocus();
				break;
			// VK_0..VK_9 have the same codes as the characters '0'..'9', so subtracting 0x30
			// yields 0..9.
			case KeyEvent.VK_0:
			case KeyEvent.VK_1:
			case KeyEvent.VK_2:
			case KeyEvent.VK_3:
			case KeyEvent.VK_4:
			case KeyEvent.VK_5:
			case KeyEvent.VK_6:
			case KeyEvent.VK_7:
			case KeyEvent.VK_8:
			case KeyEvent.VK_9:
				// map to the real digits
				int tmp = e.getKeyCode() - 0x30;
				// key '0' belongs to the digit button between F1 and F2
				int digitIdx = (tmp == 0) ? IDX_BUTTON_F1 + 1 : tmp - 1;
				// Key 0 maps to index 10 and keys 1–9 to indices 0–8, matching the mnemonics; key
				// 3, for example, focuses index 2 and enters whatever digit that button shows.
				focusButton = listButtons.get(digitIdx);
				if (focusButton != null)
				{
					focusButton.grabFocus();
					actionPerformed(new ActionEvent(focusButton,
							-1, focusButton.getActionCommand()));
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void keyTyped(KeyEvent e)
	{

	}

}
