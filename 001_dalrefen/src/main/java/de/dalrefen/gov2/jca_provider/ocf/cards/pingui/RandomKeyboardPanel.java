/*
 * Shows twelve buttons: ten digit buttons labelled with a fresh random order of 0 to 9, a yellow
 * clear key (F1) and a red cancel key (F2). The constructor builds everything through init. init
 * keeps the buttons in listButtons in a fixed order, and both actionPerformed and keyReleased look
 * buttons up by that index. Clicks, Enter and digit keys all end in actionPerformed, which sends
 * the button's label digit or a clear request to the PinInputCallback, or marks the panel
 * cancelled. Arrow keys move focus as if there were three buttons per row.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * GUI class to present a keyboard-like panel of 12 buttons for digits and
 * functions. The digits are shuffled.
 */
public class RandomKeyboardPanel extends JPanel implements ActionListener,
		KeyListener {

	/**
	 * Set to true on this panel when F2 is activated, so the owner can tell a cancel from a normal
	 * close by reading the client property.
	 */
	public static final String PROPERTY_KEY_CANCELLED = "KEY_CANCELLED";
	/**
	 * An owner may put the JOptionPane showing this panel under this key; F2 then also sets that
	 * pane's value to CANCEL_OPTION, otherwise only the cancelled flag is set.
	 */
	public static final String PROPERTY_KEY_OPTIONPANE = "KEY_OPTIONPANE";
	/**
	 * Client property that addDigitButton sets to the first digit button, at list index 0.
	 */
	public static final String KEY_INITIAL_VALUE = "KEY_INITIAL_VALUE";
	// Button Indices in list
	private static final int IDX_BUTTON_INITIAL = 0;
	/**
	 * These positions follow from init adding F1 just before the tenth digit and F2 just after it.
	 */
	private static final int IDX_BUTTON_F1 = 9;
	private static final int IDX_BUTTON_F2 = 11;
	private static final long serialVersionUID = 1L;
	private ResourceBundle bundle = null;
	private PinInputCallback callback = null;
	private List<JButton> listButtons = null;
	private PinGUIUtil.Mode mode = null;

	/**
	 * @param callback
	 *            the input callback
	 * @param mode
	 *            the {@link PinGUIUtil.Mode}
	 * @throws IllegalArgumentException
	 *             if the callback or mode is null
	 */
	public RandomKeyboardPanel(PinInputCallback callback, PinGUIUtil.Mode mode)
			throws IllegalArgumentException {
		AssertUtil.notNull(callback, "Callback");
		AssertUtil.notNull(mode, "Mode");
		init(callback, mode);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == listButtons.get(IDX_BUTTON_F2)) {
			putClientProperty(PROPERTY_KEY_CANCELLED, true);
			Object o = getClientProperty(PROPERTY_KEY_OPTIONPANE);
			if (o instanceof JOptionPane) {
				((JOptionPane) o).setValue(JOptionPane.CANCEL_OPTION);
			}
		} else if (src == listButtons.get(IDX_BUTTON_F1)) {
			// Clear digits
			callback.clearDigits();
		} else if (listButtons.contains(src)
				&& listButtons.indexOf(src) != IDX_BUTTON_F1
				&& listButtons.indexOf(src) != IDX_BUTTON_F2) {
			// Adds the first character of the label, which is the shuffled digit and not the
			// position: a button at index 0 labelled 7 adds '7'.
			callback.addDigit(((JButton) src).getText().toCharArray()[0]);
		}

	}

	private void adjustButton(JButton b, int buttonMode) {
		// Fixed 70x70 starting size; componentResized later rescales only the font, from the
		// height the layout gives the button.
		Dimension d = new Dimension(70, 70);
		b.setPreferredSize(d);
		b.setMinimumSize(d);
		b.setSize(d);
		b.setIconTextGap(0);
		b.setFont(b.getFont().deriveFont(Font.BOLD));
		switch (buttonMode) {
		case MODE_YELLOW:
			b.setBackground(Color.YELLOW);
			b.setForeground(Color.BLACK);
			break;
		case MODE_RED:
			b.setBackground(Color.RED);
			b.setForeground(Color.BLACK);
			break;
		default:
			b.setBackground(Color.BLACK);
			b.setForeground(Color.WHITE);
			break;
		}
	}

	/**
	 * Builds a random order of the digits 0 to 9 by redrawing until an unused digit comes up, so
	 * the result holds each digit exactly once.
	 */
	private List<Integer> createMapping() {
		List<Integer> values = new ArrayList<Integer>();
		SecureRandom sr = new SecureRandom();
		for (int i = 0; i < 10; i++) {
			// nextInt may be negative, so the remainder lies in -9..9 and Math.abs folds it into
			// 0..9.
			int tmp = Math.abs(sr.nextInt() % 10);
			while (values.contains(tmp)) {
				tmp = Math.abs(sr.nextInt() % 10);
			}
			values.add(tmp);
		}
		return values;
	}

	private void init(PinInputCallback callback, PinGUIUtil.Mode mode) {
		super.removeAll();
		this.mode = mode;
		bundle = ResourceBundle.getBundle(RandomKeyboardPanel.class.getName());

		// Create Mapping
		List<Integer> mapping = createMapping();

		setLayout(new SquareGridLayout(4, 3, 5, 5, 0));
		this.callback = callback;
		listButtons = new ArrayList<JButton>();
		final double min = 10;
		final double max = 48;
		final double relation = 0.7;
		ComponentListener cl = new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent e) {
				JButton b = (JButton) e.getSource();
				Font f = b.getFont();
				// Font size is 70 percent of the button height, clamped to 10..48: a 50 pixel high
				// button gets 35, a 100 pixel one 48, a 10 pixel one 10.
				int h = (int) (b.getSize().height * relation);
				if (h < min)
					h = (int) min;
				else if (h > max)
					h = (int) max;
				Font nf = f.deriveFont((float) h);
				b.setFont(nf);
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}
		};

		// Resulting list order: digits 0..8, F1 (9), last digit (10), F2 (11)
		for (int i = 0; i < 10; i++) {

			addButtonF1(cl, i);
			addDigitButton(mapping, cl, i);
			addButtonF2(cl, i);

		}

	}

	private void addDigitButton(List<Integer> mapping, ComponentListener cl,
			int i) {
		String txt = String.valueOf(mapping.get(i));
		JButton b = new JButton(txt);
		listButtons.add(b);
		// The mnemonic comes from the position, not the label, like a phone keypad: i = 0 gets 1,
		// i = 8 gets 9, and the tenth digit (i = 9) gets 0.
		int n = (i + 1) % 10;
		char mn = String.valueOf(n).toCharArray()[0];
		b.setMnemonic(mn);

		adjustButton(b, MODE_DEFAULT);

		addButton(b);
		b.addKeyListener(this);
		b.addActionListener(this);
		b.addComponentListener(cl);
		// The bundle pattern is filled with the label and, twice, the mnemonic digit.
		String tooltip = StringUtil.format(
				bundle.getString("button.digit.tooltip"), txt, n, n);
		b.setToolTipText(tooltip);
		if (i == 0) {
			putClientProperty(KEY_INITIAL_VALUE, b);
		}
	}

	private void addButtonF2(ComponentListener cl, int i) {
		if (i == 9) {

			JButton bcAll = new JButton(bundle.getString("button.f2.txt"));
			listButtons.add(bcAll);

			// 2 equals MODE_RED, so the cancel key is red with black text.
			adjustButton(bcAll, 2);
			addButton(bcAll);
			bcAll.addKeyListener(this);
			bcAll.addActionListener(this);
			bcAll.addComponentListener(cl);
			bcAll.setToolTipText(bundle
					.getString("button.f2.tooltip."
							+ (mode == PinGUIUtil.Mode.MODE_VERIFY ? "verify" : "modify")));
		}
	}

	private void addButtonF1(ComponentListener cl, int i) {
		if (i == 9) {

			JButton bC = new JButton(bundle.getString("button.f1.txt"));
			listButtons.add(bC);

			adjustButton(bC, MODE_YELLOW);
			addButton(bC);
			bC.addKeyListener(this);
			bC.addActionListener(this);
			bC.addComponentListener(cl);
			bC.setToolTipText(bundle
					.getString("button.f1.tooltip."
							+ (mode == PinGUIUtil.Mode.MODE_VERIFY ? "verify" : "modify")));
		}
	}

	private void addButton(JButton b) {
		add(b);
	}

	private static final int MODE_DEFAULT = 0;
	private static final int MODE_YELLOW = 1;
	private static final int MODE_RED = 2;

	/**
	 * Keys are handled only on release, in keyReleased.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (e.getSource() instanceof JButton) {
			JButton button = (JButton) e.getSource();
			JButton focusButton = null;
			int idx = listButtons.indexOf(button);
			switch (e.getKeyCode()) {
			case KeyEvent.VK_LEFT:
				// Adding 12 before the modulo keeps the index non-negative and wraps around the
				// twelve buttons: left from index 0 goes to 11 (F2).
				idx = (idx - 1 + 12) % 12;
				focusButton = listButtons.get(idx);
				if (!focusButton.isVisible())
					focusButton = listButtons.get(8);
				if (focusButton != null)
					focusButton.grabFocus();
				break;
			case KeyEvent.VK_RIGHT:
				idx = (idx + 1 + 12) % 12;
				focusButton = listButtons.get(idx);
				if (!focusButton.isVisible())
					focusButton = listButtons.get(10);
				if (focusButton != null)
					focusButton.grabFocus();
				break;
			case KeyEvent.VK_UP:
				idx = (idx - 3 + 12) % 12;
				focusButton = listButtons.get(idx);
				if (!focusButton.isVisible())
					focusButton = listButtons.get(6);
				if (focusButton != null)
					focusButton.grabFocus();
				break;
			case KeyEvent.VK_DOWN:
				idx = (idx + 3 + 12) % 12;
				focusButton = listButtons.get(idx);
				if (!focusButton.isVisible())
					focusButton = listButtons.get(0);
				if (focusButton != null)
					focusButton.grabFocus();
				break;
			// Enter activates the focused button exactly like a click.
			case KeyEvent.VK_ENTER:
				actionPerformed(new ActionEvent(button,
						-1, button
								.getActionCommand()));
				break;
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
				// VK_0 to VK_9 are consecutive, so this gives the pressed digit; key d reaches the
				// button whose mnemonic is d, and that button's shuffled label is what gets added.
				int tmp = e.getKeyCode() - KeyEvent.VK_0;
				// key 0 belongs to the last digit button, which sits after F1
				focusButton = listButtons.get(tmp == 0 ? 10 : tmp - 1);
				if (focusButton != null) {
					focusButton.grabFocus();
					actionPerformed(new ActionEvent(focusButton,
							-1, focusButton
									.getActionCommand()));

				}
				break;
			}

		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

}
