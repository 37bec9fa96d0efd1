/*
 * A JButton drawn by SEButtonUI: the static block registers that class under the UI key and
 * getUIClassID returns the key, so Swing's UIManager creates that delegate for each instance.
 * Three colours are kept as client properties; each constructor sets them to black, dark grey and
 * grey and installs the shared SEBorders border.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

public class SEButton extends JButton
{
	public static final String KEY_UI = "SEButtonUI";

	static {
		// Runs when the class is initialized, before any constructor calls updateUI, so the lookup
		// of KEY_UI already finds this entry.
		UIManager.getDefaults().put(KEY_UI, SEButtonUI.class.getName());
	}

	public static final String KEY_COLOR1 = "COLOR1";

	public static final String KEY_COLOR2 = "COLOR2";

	public static final String KEY_COLOR3 = "COLOR3";

	public static final ColorUIResource DEFAULT_COLOR1 = new ColorUIResource(
			Color.black);

	public static final ColorUIResource DEFAULT_COLOR2 = new ColorUIResource(
			Color.darkGray);

	public static final ColorUIResource DEFAULT_COLOR3 = new ColorUIResource(
			Color.gray);

	private static final long serialVersionUID = 1L;

	public final Color getColor1()
	{
		// Returns null after a colour was set to null, because putClientProperty removes a key
		// given a null value.
		return (Color) getClientProperty(KEY_COLOR1);
	}

	public final void setColor1(ColorUIResource color)
	{
		putClientProperty(KEY_COLOR1, color);
	}

	public final Color getColor2()
	{
		return (Color) getClientProperty(KEY_COLOR2);
	}

	public final void setColor2(ColorUIResource color)
	{
		putClientProperty(KEY_COLOR2, color);
	}

	public final Color getColor3()
	{
		return (Color) getClientProperty(KEY_COLOR3);
	}

	public final void setColor3(ColorUIResource color)
	{
		putClientProperty(KEY_COLOR3, color);
	}

	private void initDefaults()
	{
		setColor1(DEFAULT_COLOR1);
		setColor2(DEFAULT_COLOR2);
		setColor3(DEFAULT_COLOR3);
		setBorder(SEBorders.getButtonBorder());
	}

	public SEButton()
	{
		super();
		initDefaults();
	}

	public SEButton(Icon icon)
	{
		super(icon);
		initDefaults();
	}

	public SEButton(String text)
	{
		super(text);
		initDefaults();
	}

	public SEButton(Action a)
	{
		super(a);
		initDefaults();
	}

	public SEButton(String text, Icon icon)
	{
		super(text, icon);
		initDefaults();
	}

	@Override
	public String getUIClassID()
	{
		return KEY_UI;
	}

	/**
	 * Zero insets leave the whole button area to the UI delegate; a new object is returned on each
	 * call, and the argument of the second version is ignored.
	 */
	@Override
	public Insets getInsets()
	{
		return new Insets(0, 0, 0, 0);
	}

	@Override
	public Insets getInsets(Insets insets)
	{
		return new Insets(0, 0, 0, 0);
	}

}
