/*
 * Runs a modal Swing dialog that collects a current PIN and, in change and init modes, also a new
 * PIN and its repetition. It hands the typed characters to the callbacks object and then
 * overwrites them. The constructors call init, which builds a center panel of PIN fields chosen by
 * the configuration's BDialogMode and a control panel with OK and Cancel, installs focus
 * listeners, and sizes the window from the default screen. One shared OKEnabler listens to every
 * PIN document. It enables OK only while each length fits its field's minLength/maxLength client
 * properties and the new PIN equals its repetition. OK, Cancel, Escape and close(int) all end in
 * closeDialog, which stores the result code and passes PINs on only when that code is 0.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.default_gui;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.common.StringUtil;
import de.dalrefen.common.swing.MultiLineToolTipUI;
import de.dalrefen.common.swing.SwingUtil;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo.Usage;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVConfiguration;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVDialogProvider;
import de.dalrefen.gov2.jca_provider.ocf.cards.pingui.Closeable;
import de.dalrefen.gov2.jca_provider.ocf.cards.pingui.PinGUIUtil;
import de.dalrefen.gov2.jca_provider.ocf.cards.pingui.PinGUIUtil.Mode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;
import javax.swing.text.StringContent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Also acts as a Closeable, so the PIN GUI opened from the field buttons can end this dialog with
 * a result code through close(int).
 */
class GovCHV_JDialog extends JDialog implements Closeable
{

	/**
	 * Swaps the multi-line tooltip UI in while the dialog is shown and out again when it is
	 * hidden. A modal show blocks the caller until the dialog is hidden, so nothing placed after
	 * it could run first. For that reason the first modal show is done as a short non-modal round
	 * trip: show, SwingUtil.update, hide, make modal again. Only then does the real, blocking show
	 * happen.
	 */
	@Override
	public void setVisible(boolean b)
	{
		if (b)
		{
			MultiLineToolTipUI.install();
		}
		else
		{
			MultiLineToolTipUI.uninstall();
		}
		final boolean modal = isModal();
		// The round trip runs only when a modal dialog goes from hidden to shown; hiding, or
		// showing an already visible dialog, skips it.
		if (!this.isVisible() && b && modal)
		{
			super.setModal(false);
			super.setVisible(true);
			SwingUtil.update(this);
			super.setVisible(false);
			super.setModal(true);
		}
		super.setVisible(b);
		// A non-modal show does not block, so the update can simply run after it.
		if (!modal && b)
		{
			SwingUtil.update(this);
		}
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Used only to record, at debug level, a failure while building the certificate info panel.
	 */
	private static final Log log = LogFactory.getLog(GovCHV_JDialog.class);


	/**
	 * Selects the whole text of a focused text component, so that typing replaces an old PIN
	 * instead of appending to it.
	 */
	private static class SelectAllOnFocuser extends FocusAdapter
	{
		@Override
		public void focusGained(java.awt.event.FocusEvent e)
		{
			if (e.getSource() instanceof JTextComponent)
			{
				JTextComponent tc = (JTextComponent)e.getSource();
				tc.selectAll();
			}

		}
	}

	/**
	 * Re-asserts OK as the root pane's default button whenever any button gains or loses focus, so
	 * Enter keeps triggering OK wherever focus moves.
	 */
	private class OKButtonEnabler extends FocusAdapter
	{
		@Override
		public void focusGained(java.awt.event.FocusEvent e)
		{
			resetDefaultButton();
		}

		@Override
		public void focusLost(java.awt.event.FocusEvent e)
		{
			resetDefaultButton();
		}
	};

	/**
	 * Created in buildControlPanel, which runs after buildCenterPanel; OKEnabler.check reads it,
	 * so check must not run before the control panel exists.
	 */
	private JButton button_ok = null;

	/**
	 * Set by addDefaultComponents in every mode; OKEnabler and verifyInputs dereference it without
	 * a null check.
	 */
	private JPasswordField curPINField = null;
	/**
	 * newPINField and newPINRepeatField stay null except in CARD_CHANGE, FILE_CHANGE, CARD_INIT_2
	 * and CARD_INIT_3; OKEnabler uses a null newPINField to skip the new-PIN checks.
	 */
	private JPasswordField newPINField = null;
	private JPasswordField newPINRepeatField = null;

	/**
	 * One listener instance of each kind is shared by all components that
	 * installFocusListenersRecursive visits.
	 */
	private transient FocusAdapter defaultButtonEnabler = new OKButtonEnabler();
	private transient FocusAdapter selectAllOnFocus = new SelectAllOnFocuser();

	private Window parent = null;
	/**
	 * Supplies the configuration and every resource string, and receives the result code and the
	 * PIN arrays on close.
	 */
	private transient FindBugsRequiredInterface callbacks = null;

	/**
	 * Created in buildCenterPanel before any PIN document registers it as a listener.
	 */
	private OKEnabler okenabler;

	/**
	 * holds the first component to focus
	 */
	private Component firstFocus = null;

	/**
	 * The callbacks must be stored before init, because building the panels reads configuration
	 * and resources from them.
	 */
	public GovCHV_JDialog(Frame _parent, FindBugsRequiredInterface _callbacks)
	{
		super(_parent, true);
		this.callbacks = _callbacks;
		init(_parent);

	}

	/**
	 * Same as the Frame constructor, for a dialog owner.
	 */
	public GovCHV_JDialog(Dialog _parent, FindBugsRequiredInterface _callbacks)
	{
		super(_parent, true);
		this.callbacks = _callbacks;
		init(_parent);
	}

	/**
	 * The order of steps matters. initComponents creates the fields, okenabler and button_ok.
	 * Listeners can be installed only once those components exist. The check after pack sets the
	 * first OK state, which needs both okenabler and button_ok.
	 */
	private void init(Window _parent)
	{
		this.parent = _parent;
		super.setAlwaysOnTop(true);
		initComponents();
		installFocusListenersRecursive(getContentPane(), getRootPane());
		pack();
		// With an empty current field and minLength 4, for example, the check disables OK; in
		// CARD_INIT_2 the transport PIN is already in the field, so its length decides the state.
		this.okenabler.check(null);
		setResizable(true);
		// The size comes from the default screen's display mode, not from the parent. On a
		// 1920x1080 screen the preferred and actual size becomes 960x540 and the minimum 640x360.
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		int width = device.getDisplayMode().getWidth();
		int height = device.getDisplayMode().getHeight();
		float factorNormal = 2f;
		Dimension dimensionNormal = new Dimension((int)(width / factorNormal), (int)(height / factorNormal));
		float factorMin = 3f;
		Dimension dimensionMin = new Dimension((int)(width / factorMin), (int)(height / factorMin));
		this.setMinimumSize(dimensionMin);
		setPreferredSize(dimensionNormal);
		// Setting the size after pack replaces the packed size with the screen-derived one.
		this.setSize(dimensionNormal);
		setLocationRelativeTo(this.parent);
	}

	/**
	 * Walks the component tree depth first. Focusable buttons get the default-button listener and
	 * focusable text components get the select-all listener. Adding a component later needs
	 * another call to get these listeners.
	 */
	public void installFocusListenersRecursive(Component _comp, final JRootPane _root)
	{
		// A component that is not a JComponent ends the walk for its whole subtree.
		if (!(_comp instanceof JComponent))
		{
			return;
		}
		JComponent comp = (JComponent)_comp;
		if (comp instanceof JButton && comp.isFocusable())
		{
			comp.addFocusListener(this.defaultButtonEnabler);
		}
		if (comp instanceof JTextComponent && comp.isFocusable())
		{
			comp.addFocusListener(this.selectAllOnFocus);
		}

		Component[] comps = comp.getComponents();
		for (int i = 0; i < comps.length; i++)
		{
			installFocusListenersRecursive(comps[i], _root);
		}
	}

	/**
	 * Builds, top to bottom, the optional certificate info panel, the current-PIN panel and, for
	 * change and init modes, the new-PIN panel. It also creates okenabler and fills the shared
	 * components array that the PIN GUI buttons use for focus moves.
	 */
	private JComponent buildCenterPanel()
	{
		JPanel centerPanel = new JPanel(new GridBagLayout());
		GovCHVConfiguration configuration = this.callbacks.getConfiguration();
		Usage usage = configuration.getOCFCertificateInfo().getUsage();
		int gridy = 0;
		Insets insets = new Insets(5, 5, 5, 5);
		JComponent certificatePanel = null;
		// A failing info panel must not stop the dialog; any Throwable is logged and the panel is
		// simply left out.
		try
		{
			certificatePanel = this.callbacks.buildInfoPanel(usage);

		}
		catch (Throwable ex)
		{
			log.debug("", ex);
		}
		if (certificatePanel != null)
		{
			centerPanel.add(certificatePanel, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				insets,
					0, 0));
		}
		// A configured length of 0 means "use the default": min 4, max 20. max is then raised to
		// min if smaller, for example min 25 with max 0 gives max 20, then 25.
		int minLength = configuration.getMinLength();
		if (minLength == 0)
		{
			minLength = 4;
		}
		int maxLength = configuration.getMaxLength();
		if (maxLength == 0)
		{
			maxLength = 20;
		}
		maxLength = Math.max(maxLength, minLength);

		// Must exist before the add* methods below, which register it on each PIN document.
		this.okenabler = new OKEnabler();
		BDialogMode chvMode = configuration.getMode();
		// Index 0 holds the current-PIN field, 1 the new-PIN field and 2 its repetition; slots 1
		// and 2 stay null when no new-PIN panel is built.
		JComponent[] components = new JComponent[3];

		// Change and the two card init modes ask the PIN GUI for a modify entry; all other modes
		// use verify.
		Mode mode = Mode.MODE_VERIFY;
		if (chvMode == BDialogMode.CARD_CHANGE || chvMode == BDialogMode.FILE_CHANGE || chvMode == BDialogMode.CARD_INIT_2 ||
			chvMode == BDialogMode.CARD_INIT_3)
		{
			mode = Mode.MODE_MODIFY;
		}
		// In CARD_INIT_2 and CARD_INIT_3 the current field takes the init lengths, but only when
		// both are configured; otherwise it uses the defaulted lengths.
		if ((chvMode == BDialogMode.CARD_INIT_2 || chvMode == BDialogMode.CARD_INIT_3) && configuration.getMinLengthInit() != null &&
			configuration.getMaxLengthInit() != null)
		{
			gridy = addDefaultComponents(centerPanel, configuration, usage, gridy, insets,
				certificatePanel, configuration.getMinLengthInit(), configuration.getMaxLengthInit(), chvMode, components, mode);
		}
		else
		{
			gridy = addDefaultComponents(centerPanel, configuration, usage, gridy, insets,
				certificatePanel, minLength, maxLength, chvMode, components, mode);
		}

		// Both calls receive the same gridy; their mode checks do not overlap, so at most one of
		// them adds a panel.
		addChangeComponents(centerPanel, configuration, usage, gridy, insets, minLength, maxLength, chvMode, components, mode);
		addInitComponents(centerPanel, configuration, usage, gridy, insets, minLength, maxLength, chvMode, components, mode);

		return centerPanel;
	}

	/**
	 * Builds the titled panel for the current PIN (or CAN/PUK) with label, field, optional PIN GUI
	 * button and caps-lock icon. It sets curPINField and firstFocus and returns the next free row
	 * of centerPanel.
	 */
	private int addDefaultComponents(JPanel centerPanel, final GovCHVConfiguration configuration, Usage usage, int gridy, Insets insets,
		JComponent certificatePanel, int minLength, int maxLength, BDialogMode chvMode, final JComponent[] components, final Mode mode)
	{
		JPanel pinPanel = new JPanel(new GridBagLayout());
		int row = 0;

		// Later assignments override earlier ones, so the last matching mode wins. CARD_CHANGE
		// gives "old_" and the border key "chv_dialog.border.old_pin.title"; FILE_INIT gives
		// "init2_"; a mode matching none keeps "" and the key "chv_dialog.border.pin.title".
		String propertyKeyPartMode = (chvMode == BDialogMode.CARD_CHANGE || chvMode == BDialogMode.FILE_CHANGE) ? "old_" : "";
		propertyKeyPartMode = (chvMode == BDialogMode.CARD_INIT_2 || chvMode == BDialogMode.FILE_INIT) ? "init2_" : propertyKeyPartMode;
		propertyKeyPartMode = (chvMode == BDialogMode.CARD_INIT_3) ? "init3_" : propertyKeyPartMode;
		propertyKeyPartMode = (chvMode == BDialogMode.EID_CAN) ? "eid_can." : propertyKeyPartMode;
		propertyKeyPartMode = (chvMode == BDialogMode.EID_PUK) ? "eid_puk." : propertyKeyPartMode;
		propertyKeyPartMode = (chvMode == BDialogMode.RFID_CAN) ? "rfid_can." : propertyKeyPartMode;
		pinPanel.setBorder(new TitledBorder(null, this.callbacks.getResource("chv_dialog.border." + propertyKeyPartMode + "pin.title"),
			TitledBorder.LEFT, TitledBorder.TOP));
		String prompt = this.callbacks.getResource("chv_dialog." + usage.name + "." + propertyKeyPartMode + "pin.label");

		final JLabel pinLabel = new JLabel(prompt);
		// StringContent gets maxLength as its initial capacity, and the field is maxLength columns
		// wide.
		Document docCurPINField = new PlainDocument(new StringContent(maxLength));
		final JPasswordField pinField = new JPasswordField(docCurPINField, null, maxLength);
		pinLabel.setLabelFor(pinField);
		curPINField = pinField;

		// OKEnabler and PinGUIUtil.replaceTooltipText read these bounds back; they must be Integer
		// values, since check casts them.
		this.curPINField.putClientProperty("minLength", minLength);
		this.curPINField.putClientProperty("maxLength", maxLength);

		components[0] = this.curPINField;
		// Only EID_INIT and CARD_INIT_3 ask the PIN GUI to use init lengths for this field.
		boolean useInitPinLengths = chvMode == BDialogMode.EID_INIT || chvMode == BDialogMode.CARD_INIT_3;

		final JButton pinButton = new JButton(this.callbacks.getResource("button.1.dialog.pin.entry.txt"));
		pinButton
			.setToolTipText(this.callbacks.getResource("button.1.dialog.pin.entry.txt.tooltip") +
				(pinLabel.getToolTipText() != null ? " " + pinLabel.getToolTipText() : ""));
		// The mnemonic is the first character of the button text, so the resource must not be
		// empty or charAt throws.
		pinButton.setMnemonic((pinButton.getText()).charAt(0));

		// Without the PIN GUI the button is kept in the layout but hidden and disabled, so the
		// grid columns stay the same.
		if (!GovCHVDialogProvider.getInstance().isPinGuiEnabled())
		{
			pinButton.setEnabled(false);
			pinButton.setVisible(false);
		}
		else
		{
			pinButton.addActionListener(new ActionListener()
			{

				public void actionPerformed(java.awt.event.ActionEvent _e)
				{
					// This setEnabled resolves to the dialog, so the whole dialog is disabled
					// while the PIN GUI runs. Pausing okenabler keeps the OK button state
					// unchanged while the GUI fills the field.
					setEnabled(false);
					JComponent focusComponent = null;
					try
					{
						GovCHV_JDialog.this.okenabler.setEnabled(false);
						int result = PinGUIUtil.requestPIN(mode, GovCHV_JDialog.this,
							GovCHV_JDialog.this.callbacks.getResource("dialog.pin.entry.title"), pinLabel,
							configuration, GovCHV_JDialog.this.curPINField, GovCHV_JDialog.this, useInitPinLengths);

						// Result 0 moves focus back to the current field, 2 also keeps it there,
						// and any other result moves on to the new-PIN field; in verify modes that
						// slot is null, so focus is not moved.
						focusComponent = getFocusComponent(result, components[0], components[1], components[0]);
					}
					finally
					{
						// The finally block re-enables the dialog and okenabler even if requestPIN
						// throws; re-enabling okenabler re-runs its check so OK reflects the text
						// the GUI entered.
						GovCHV_JDialog.this.okenabler.setEnabled(true);
						setEnabled(true);
						if (focusComponent != null)
						{
							focusComponent.grabFocus();
						}
					}

				}
			});
		}
		JLabel capsLockInfo = new JLabel();
		capsLockInfo.setIcon(new CapsLockIcon(capsLockInfo, this.curPINField));
		capsLockInfo.getAccessibleContext().setAccessibleName("Icon-capslock-Feststelltaste");
		capsLockInfo.setToolTipText(this.callbacks.getResource("chv_dialog.capslock.tooltip"));

		// Row 0 holds the label across two columns. Row 1 holds the field in column 0, the
		// caps-lock icon in column 1 and the PIN GUI button in column 2.
		pinPanel.add(pinLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets,
				0, 0));
		pinPanel.add(this.curPINField, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			insets, 0, 0));
		pinPanel.add(pinButton, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, insets, 0, 0));
		pinPanel.add(capsLockInfo, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0,
				0));

		// gridy++ hands the next row to the new-PIN panel placed after this one.
		centerPanel.add(pinPanel, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, insets, 0, 0));
		this.firstFocus = this.curPINField;
		// In CARD_INIT_2 the current field is locked and pre-filled with the configured transport
		// PIN. This happens before okenabler is attached, so the text fires no check; init's later
		// check(null) picks it up.
		if (configuration.getMode() == BDialogMode.CARD_INIT_2)
		{
			this.curPINField.setEnabled(false);
			pinButton.setEnabled(false);
			this.curPINField.setText(new String(configuration.getTransportPIN()));
		}
		pinField.getDocument().addDocumentListener(this.okenabler);
		String tooltip;
		// For CAN/PUK modes the tooltip key follows the mode part, e.g.
		// "chv_dialog.<usage>.eid_can.pin.field". A ".d" suffix is added when min and max differ,
		// and the text is formatted with the raw configured lengths plus an "inputTooShort" note
		// carrying the field's current length.
		if (chvMode == BDialogMode.EID_CAN || chvMode == BDialogMode.EID_PUK || chvMode == BDialogMode.RFID_CAN)
		{
			tooltip = "chv_dialog." + usage.name + "." + propertyKeyPartMode + "pin.field";

			// Equal lengths, e.g. 6 and 6, need only one number in the message; otherwise the ".d"
			// variant takes min and max.
			if (configuration.getMinLength() == configuration.getMaxLength())
			{
				tooltip =
					StringUtil.format(
						this.callbacks.getResource(tooltip) + "\n", new Integer(configuration.getMinLength()),
						StringUtil.format(this.callbacks.getResource("inputTooShort"), new Integer(this.curPINField.getDocument().getLength())));
			}
			else
			{
				tooltip = tooltip + ".d";

				tooltip =
					StringUtil.format(this.callbacks.getResource(tooltip) + "\n",
						new Integer(configuration.getMinLength()), new Integer(configuration.getMaxLength()),
						StringUtil.format(this.callbacks.getResource("inputTooShort"), new Integer(this.curPINField.getDocument().getLength())));
			}

			this.curPINField.setToolTipText(tooltip);
		}
		else
		{

			// Other modes use the init_pin or old_pin message, with init lengths for the card init
			// modes where configured.
			tooltip =
				(configuration.getMode() == BDialogMode.CARD_INIT_2 || configuration.getMode() == BDialogMode.CARD_INIT_3)
					? "chv_dialog.enter.init_pin" : "chv_dialog.enter.old_pin";
			int minPinLength =
				(configuration.getMode() == BDialogMode.CARD_INIT_2 || configuration.getMode() == BDialogMode.CARD_INIT_3) &&
					configuration.getMinLengthInit() != null ? configuration.getMinLengthInit().intValue() : configuration.getMinLength();
			int maxPinLength =
				(configuration.getMode() == BDialogMode.CARD_INIT_2 || configuration.getMode() == BDialogMode.CARD_INIT_3) &&
					configuration.getMaxLengthInit() != null ? configuration.getMaxLengthInit().intValue() : configuration.getMaxLength();

			if (minPinLength == maxPinLength)
			{
				tooltip = StringUtil.format(this.callbacks.getResource(tooltip) + "\n", minPinLength,
					StringUtil.format(this.callbacks.getResource("inputTooShort"), this.curPINField.getDocument().getLength()));
			}
			else
			{
				tooltip = tooltip + ".d";

				tooltip = StringUtil.format(this.callbacks.getResource(tooltip) + "\n", minPinLength, maxPinLength,
					StringUtil.format(this.callbacks.getResource("inputTooShort"), this.curPINField.getDocument().getLength()));

			}

			// A non-empty tooltip of the certificate panel is put in front of the length hint,
			// separated by " - " and a line break.
			this.curPINField
				.setToolTipText((certificatePanel != null && certificatePanel.getToolTipText() != null && !certificatePanel.getToolTipText().isEmpty()) ?
					certificatePanel.getToolTipText() + " - \n" + tooltip : tooltip);

		}
		return gridy;
	}

	/**
	 * Only in CARD_CHANGE and FILE_CHANGE, adds a titled panel with the new-PIN field and its
	 * repetition. Both fields are wired to okenabler and to PIN GUI buttons, and the panel goes
	 * into row gridy of centerPanel.
	 */
	private void addChangeComponents(JPanel centerPanel, final GovCHVConfiguration configuration, Usage usage, int gridy, Insets insets,
		int minLength, int maxLength, BDialogMode chvMode, final JComponent[] components, final Mode mode)
	{
		if (chvMode == BDialogMode.CARD_CHANGE || chvMode == BDialogMode.FILE_CHANGE)
		{
			JPanel pinPanel = new JPanel(new GridBagLayout());
			int row = 0;
			pinPanel.setBorder(new TitledBorder(null, this.callbacks.getResource("chv_dialog.border.new_pin.title"), TitledBorder.LEFT,
				TitledBorder.TOP));
			String prompt = this.callbacks.getResource("chv_dialog." + usage.name + ".new_pin.label");
			final JLabel newPinLabel = new JLabel(prompt);
			newPinLabel.setFocusable(false);
			// The field is created first and then given a fresh PlainDocument; okenabler is
			// attached to that replacement document, which is the one it later compares.
			final JPasswordField pinField = new JPasswordField(maxLength);
			pinField.setDocument(new PlainDocument(new StringContent(maxLength)));
			this.newPINField = pinField;
			this.newPINField.putClientProperty("minLength", minLength);
			this.newPINField.putClientProperty("maxLength", maxLength);
			pinField.getDocument().addDocumentListener(this.okenabler);
			String tooltip = "chv_dialog.enter.new_pin";
			// The tooltip uses the raw configured lengths; "inputTooShort" is filled with the
			// still empty field's length.
			if (configuration.getMinLength() == configuration.getMaxLength())
			{
				tooltip = StringUtil.format(this.callbacks.getResource(tooltip), new Integer(configuration.getMinLength()),
					StringUtil.format(this.callbacks.getResource("inputTooShort"), new Integer(this.newPINField.getDocument().getLength())));
			}
			else
			{
				tooltip = tooltip + ".d";
				tooltip =
					StringUtil.format(this.callbacks.getResource(tooltip), new Integer(configuration.getMinLength()),
						new Integer(configuration.getMaxLength()),
						StringUtil.format(this.callbacks.getResource("inputTooShort"), new Integer(this.newPINField.getDocument().getLength())));
			}
			this.newPINField.setToolTipText(tooltip);

			// Fills slot 1 so the current-PIN button can move focus here after a successful entry.
			components[1] = this.newPINField;
			final JButton newPinButton = new JButton(this.callbacks.getResource("button.2.dialog.pin.entry.txt"));
			newPinButton
				.setToolTipText(this.callbacks.getResource("button.2.dialog.pin.entry.txt.tooltip") + " " +
					(newPinLabel.getToolTipText() != null ? " " + newPinLabel.getToolTipText() : ""));
			if (!GovCHVDialogProvider.getInstance().isPinGuiEnabled())
			{
				newPinButton.setEnabled(false);
				newPinButton.setVisible(false);
			}
			else
			{
				newPinButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent _e)
					{
						setEnabled(false);
						JComponent focusComponent = null;
						try
						{
							GovCHV_JDialog.this.okenabler.setEnabled(false);
							int result = PinGUIUtil.requestPIN(mode, GovCHV_JDialog.this,
								GovCHV_JDialog.this.callbacks.getResource("dialog.pin.entry.title"), newPinLabel,
								configuration, GovCHV_JDialog.this.newPINField, GovCHV_JDialog.this, false);
							// For the new-PIN button, result 0 or 2 keeps focus on the new field
							// and any other result moves it to the repetition field.
							focusComponent = getFocusComponent(result, components[1], components[2], components[1]);
						}
						finally
						{
							GovCHV_JDialog.this.okenabler.setEnabled(true);
							setEnabled(true);
							if (focusComponent != null)
							{
								focusComponent.grabFocus();
							}
						}

					}
				});
			}

			JLabel capsLockInfo = new JLabel();
			capsLockInfo.setIcon(new CapsLockIcon(capsLockInfo, this.newPINField));
			capsLockInfo.setToolTipText(this.callbacks.getResource("chv_dialog.capslock.tooltip"));
			pinPanel
				.add(newPinLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets,
						0, 0));
			pinPanel.add(this.newPINField, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
			pinPanel.add(newPinButton, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, insets, 0,
				0));
			pinPanel.add(capsLockInfo, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				insets, 0, 0));

			prompt = this.callbacks.getResource("chv_dialog." + usage.name + ".repeat_new_pin.label");

			JLabel repeatPinLabel = new JLabel(prompt);
			repeatPinLabel.setFocusable(false);
			final JPasswordField repeatPinField = new JPasswordField(maxLength);
			repeatPinField.setDocument(new PlainDocument(new StringContent(maxLength)));
			this.newPINRepeatField = repeatPinField;
			this.newPINRepeatField.putClientProperty("minLength", minLength);
			this.newPINRepeatField.putClientProperty("maxLength", maxLength);

			repeatPinField.getDocument().addDocumentListener(this.okenabler);
			tooltip = "chv_dialog.enter.new_pin_confirm";
			if (configuration.getMinLength() == configuration.getMaxLength())
			{
				tooltip = StringUtil.format(this.callbacks.getResource(tooltip), configuration.getMinLength(),
					StringUtil.format(this.callbacks.getResource("inputTooShort"), new Integer(this.newPINRepeatField.getDocument().getLength())));
			}
			else
			{
				tooltip = tooltip + ".d";
				tooltip =
					StringUtil.format(this.callbacks.getResource(tooltip), new Integer(configuration.getMinLength()),
						new Integer(configuration.getMaxLength()), StringUtil.format(
							this.callbacks.getResource("inputTooShort"), new Integer(this.newPINRepeatField.getDocument().getLength())));

			}

			this.newPINRepeatField.setToolTipText(tooltip);

			// Stores a reference to the new-PIN field on the repetition field under this key,
			// linking the two fields for code that reads the property.
			this.newPINRepeatField.putClientProperty("KEY_CLIENT_PROPERTY_COMPARE_PASSWORDFIELD", this.newPINField);
			components[2] = this.newPINRepeatField;
			final JButton repeatPinButton = new JButton(this.callbacks.getResource("button.3.dialog.pin.entry.txt"));
			repeatPinButton
				.setToolTipText(this.callbacks.getResource("button.3.dialog.pin.entry.txt.tooltip") + " " +
					(repeatPinLabel.getToolTipText() != null ? " " + repeatPinLabel.getToolTipText() : ""));
			if (!GovCHVDialogProvider.getInstance().isPinGuiEnabled())
			{
				repeatPinButton.setEnabled(false);
				repeatPinButton.setVisible(false);
			}
			else
			{
				repeatPinButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent _e)
					{
						setEnabled(false);
						JComponent focusComponent = null;
						try
						{
							GovCHV_JDialog.this.okenabler.setEnabled(false);
							// The repetition is always requested in verify mode, whatever mode the
							// other buttons use.
							int result = PinGUIUtil.requestPIN(PinGUIUtil.Mode.MODE_VERIFY, GovCHV_JDialog.this,
								GovCHV_JDialog.this.callbacks.getResource("dialog.pin.entry.title"), repeatPinLabel,
								configuration, GovCHV_JDialog.this.newPINRepeatField, GovCHV_JDialog.this, false);
							// Only result 0 returns focus to the repetition field; other results
							// leave focus where it is.
							focusComponent = getFocusComponent(result, components[2], null, null);
						}
						finally
						{
							GovCHV_JDialog.this.okenabler.setEnabled(true);
							setEnabled(true);
							if (focusComponent != null)
							{
								focusComponent.grabFocus();
							}
						}

					}
				});
			}

			capsLockInfo = new JLabel();
			capsLockInfo.setIcon(new CapsLockIcon(capsLockInfo, this.newPINRepeatField));
			capsLockInfo.setToolTipText(this.callbacks.getResource("chv_dialog.capslock.tooltip"));

			pinPanel
				.add(repeatPinLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets,
						0, 0));
			pinPanel.add(this.newPINRepeatField, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));
			pinPanel.add(repeatPinButton, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, insets, 0,
				0));
			pinPanel.add(capsLockInfo, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				insets, 0, 0));

			// Takes the remaining vertical space (weighty 1.0) below the current-PIN panel.
			centerPanel.add(pinPanel, new GridBagConstraints(0, gridy, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, insets,
				0, 0));

		}
	}

	/**
	 * Only in CARD_INIT_2 and CARD_INIT_3, adds the same new-PIN and repetition panel as
	 * addChangeComponents, with the same fields, listeners and focus rules.
	 */
	private void addInitComponents(JPanel centerPanel, final GovCHVConfiguration configuration, Usage usage, int gridy, Insets insets,
		int minLength, int maxLength, BDialogMode chvMode, final JComponent[] components, final Mode mode)
	{
		if (chvMode == BDialogMode.CARD_INIT_2 || chvMode == BDialogMode.CARD_INIT_3)
		{
			JPanel pinPanel = new JPanel(new GridBagLayout());
			int row = 0;
			pinPanel.setBorder(new TitledBorder(null, this.callbacks.getResource("chv_dialog.border.new_pin.title"), TitledBorder.LEFT,
				TitledBorder.TOP));
			String prompt = this.callbacks.getResource("chv_dialog." + usage.name + ".new_pin.label");
			final JLabel newPinLabel = new JLabel(prompt);
			newPinLabel.setFocusable(false);
			final JPasswordField pinField = new JPasswordField(maxLength);
			pinField.setDocument(new PlainDocument(new StringContent(maxLength)));
			this.newPINField = pinField;
			this.newPINField.putClientProperty("minLength", minLength);
			this.newPINField.putClientProperty("maxLength", maxLength);
			pinField.getDocument().addDocumentListener(this.okenabler);
			// In CARD_INIT_2 the current field is locked with the transport PIN, so the first
			// focus goes to the new-PIN field instead.
			if (chvMode == BDialogMode.CARD_INIT_2)
			{
				this.firstFocus = this.newPINField;
			}
			String tooltip = "chv_dialog.enter.new_pin";
			if (configuration.getMinLength() == configuration.getMaxLength())
			{
				tooltip = StringUtil.format(this.callbacks.getResource(tooltip), new Integer(configuration.getMinLength()),
					StringUtil.format(this.callbacks.getResource("inputTooShort"), new Integer(this.newPINField.getDocument().getLength())));
			}
			else
			{
				tooltip = tooltip + ".d";
				tooltip =
					StringUtil.format(this.callbacks.getResource(tooltip), new Integer(configuration.getMinLength()),
						new Integer(configuration.getMaxLength()),
						StringUtil.format(this.callbacks.getResource("inputTooShort"), new Integer(this.newPINField.getDocument().getLength())));
			}
			this.newPINField.setToolTipText(tooltip);

			components[1] = this.newPINField;
			final JButton newPinButton = new JButton(this.callbacks.getResource("button.2.dialog.pin.entry.txt"));
			newPinButton
				.setToolTipText(this.callbacks.getResource("button.2.dialog.pin.entry.txt.tooltip") + " " +
					(newPinLabel.getToolTipText() != null ? " " + newPinLabel.getToolTipText() : ""));
			if (!GovCHVDialogProvider.getInstance().isPinGuiEnabled())
			{
				newPinButton.setEnabled(false);
				newPinButton.setVisible(false);
			}
			else
			{
				newPinButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent _e)
					{
						setEnabled(false);
						JComponent focusComponent = null;
						try
						{
							GovCHV_JDialog.this.okenabler.setEnabled(false);
							int result = PinGUIUtil.requestPIN(mode, GovCHV_JDialog.this,
								GovCHV_JDialog.this.callbacks.getResource("dialog.pin.entry.title"), newPinLabel,
								configuration, GovCHV_JDialog.this.newPINField, GovCHV_JDialog.this, false);
							focusComponent = getFocusComponent(result, components[1], components[2], components[1]);
						}
						finally
						{
							GovCHV_JDialog.this.okenabler.setEnabled(true);
							setEnabled(true);
							if (focusComponent != null)
							{
								focusComponent.grabFocus();
							}
						}

					}
				});
			}

			JLabel capsLockInfo = new JLabel();
			capsLockInfo.setIcon(new CapsLockIcon(capsLockInfo, this.newPINField));
			capsLockInfo.setToolTipText(this.callbacks.getResource("chv_dialog.capslock.tooltip"));
			pinPanel
				.add(newPinLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets,
						0, 0));
			pinPanel.add(this.newPINField, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
			pinPanel.add(newPinButton, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, insets, 0,
				0));
			pinPanel.add(capsLockInfo, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				insets, 0, 0));

			prompt = this.callbacks.getResource("chv_dialog." + usage.name + ".repeat_new_pin.label");

			JLabel repeatPinLabel = new JLabel(prompt);
			repeatPinLabel.setFocusable(false);
			final JPasswordField repeatPinField = new JPasswordField(maxLength);
			repeatPinField.setDocument(new PlainDocument(new StringContent(maxLength)));
			this.newPINRepeatField = repeatPinField;
			this.newPINRepeatField.putClientProperty("minLength", minLength);
			this.newPINRepeatField.putClientProperty("maxLength", maxLength);

			repeatPinField.getDocument().addDocumentListener(this.okenabler);
			tooltip = "chv_dialog.enter.new_pin_confirm";
			if (configuration.getMinLength() == configuration.getMaxLength())
			{
				tooltip = StringUtil.format(this.callbacks.getResource(tooltip), new Integer(configuration.getMinLength()),
					StringUtil.format(this.callbacks.getResource("inputTooShort"), new Integer(this.newPINRepeatField.getDocument().getLength())));
			}
			else
			{
				tooltip = tooltip + ".d";
				tooltip =
					StringUtil.format(this.callbacks.getResource(tooltip), new Integer(configuration.getMinLength()),
						new Integer(configuration.getMaxLength()), StringUtil
							.format(this.callbacks.getResource("inputTooShort"), new Integer(this.newPINRepeatField.getDocument().getLength())));
			}

			this.newPINRepeatField.setToolTipText(tooltip);

			this.newPINRepeatField.putClientProperty("KEY_CLIENT_PROPERTY_COMPARE_PASSWORDFIELD", this.newPINField);
			components[2] = this.newPINRepeatField;
			final JButton repeatPinButton = new JButton(this.callbacks.getResource("button.3.dialog.pin.entry.txt"));
			repeatPinButton
				.setToolTipText(this.callbacks.getResource("button.3.dialog.pin.entry.txt.tooltip") + " " +
					(repeatPinLabel.getToolTipText() != null ? " " + repeatPinLabel.getToolTipText() : ""));
			if (!GovCHVDialogProvider.getInstance().isPinGuiEnabled())
			{
				repeatPinButton.setEnabled(false);
				repeatPinButton.setVisible(false);
			}
			else
			{
				repeatPinButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent _e)
					{
						setEnabled(false);
						JComponent focusComponent = null;
						try
						{
							GovCHV_JDialog.this.okenabler.setEnabled(false);
							int result = PinGUIUtil.requestPIN(PinGUIUtil.Mode.MODE_VERIFY, GovCHV_JDialog.this,
								GovCHV_JDialog.this.callbacks.getResource("dialog.pin.entry.title"), repeatPinLabel,
								configuration, GovCHV_JDialog.this.newPINRepeatField, GovCHV_JDialog.this, false);
							focusComponent = getFocusComponent(result, components[2], null, null);
						}
						finally
						{
							GovCHV_JDialog.this.okenabler.setEnabled(true);
							setEnabled(true);
							if (focusComponent != null)
							{
								focusComponent.grabFocus();
							}
						}

					}
				});
			}

			capsLockInfo = new JLabel();
			capsLockInfo.setIcon(new CapsLockIcon(capsLockInfo, this.newPINRepeatField));
			capsLockInfo.setToolTipText(this.callbacks.getResource("chv_dialog.capslock.tooltip"));

			pinPanel
				.add(repeatPinLabel, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets,
						0, 0));
			pinPanel.add(this.newPINRepeatField, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));
			// Here the caps-lock icon is added before the button, but both sit in the same row, so
			// the layout matches the other panels.
			pinPanel.add(capsLockInfo, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				insets, 0, 0));
			pinPanel.add(repeatPinButton, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, insets,
				0, 0));
			centerPanel.add(pinPanel, new GridBagConstraints(0, gridy, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, insets,
				0, 0));
		}
	}

	/**
	 * Makes OK the target of Enter; button_ok must already exist, otherwise the default button is
	 * cleared.
	 */
	void resetDefaultButton()
	{
		getRootPane().setDefaultButton(this.button_ok);

	}

	/**
	 * Maps a PIN GUI result code to a component: 0 gives backComponent, 2 gives cancelComponent,
	 * and every other value, including negative ones, gives okComponent. Any of them may be null,
	 * which callers treat as "don't move focus".
	 */
	protected JComponent getFocusComponent(int result, final JComponent backComponent, final JComponent okComponent, final JComponent cancelComponent)
	{
		JComponent focusComponent;
		switch (result)
		{
			case 0:
				focusComponent = backComponent;
				break;
			case 2:
				focusComponent = cancelComponent;
				break;
			default:
				focusComponent = okComponent;
		}
		return focusComponent;
	}

	/**
	 * Builds the OK/Cancel row and wires both buttons, plus Escape, to closeDialog with result
	 * codes 0 and 2.
	 */
	private JComponent buildControlPanel()
	{
		this.button_ok = new JButton(this.callbacks.getResource("chv_dialog.button.ok.text"));
		this.button_ok.setToolTipText(this.callbacks.getResource("chv_dialog.button.ok.tooltiptext"));
		this.button_ok.setMnemonic((this.button_ok.getText()).charAt(0));

		JButton button_cancel = new JButton(this.callbacks.getResource("chv_dialog.button.cancel.text"));
		button_cancel.setToolTipText(this.callbacks.getResource("chv_dialog.button.cancel.tooltiptext"));
		// Called only after button_ok is assigned, so the root pane gets a real default button.
		resetDefaultButton();
		button_cancel.setMnemonic((button_cancel.getText()).charAt(0));
		ActionListener cancelAction = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				closeDialog(2);
			}
		};
		button_cancel.addActionListener(cancelAction);
		// Escape reaches the same cancel action from anywhere in the window, since it is
		// registered on the root pane with WHEN_IN_FOCUSED_WINDOW.
		getRootPane().registerKeyboardAction(cancelAction, "Cancel Command", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		this.button_ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				closeDialog(0);
			}
		});

		JPanel p = new JPanel(new GridBagLayout());

		p.add(this.button_ok, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10,
			10), 0, 0));
		p.add(button_cancel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10,
			10), 0, 0));

		return p;
	}

	/**
	 * The center panel is built before the control panel. That is why button_ok does not yet exist
	 * while the PIN fields are created and must not be touched by okenabler during that phase.
	 */
	private void initComponents()
	{
		Container content = getContentPane();
		content.setLayout(new BorderLayout(10, 10));
		content.add(buildCenterPanel(), BorderLayout.CENTER);
		content.add(buildControlPanel(), BorderLayout.SOUTH);
		Usage usage = this.callbacks.getConfiguration().getOCFCertificateInfo().getUsage();
		// The title key combines the usage name with the string form of the mode, for example
		// "chv_dialog.<usage>.CARD_CHANGE.title".
		String title =
			this.callbacks.getResource("chv_dialog." + usage.name + "." +
				this.callbacks.getConfiguration().getMode() + ".title");
		setTitle(title);
	}

	/**
	 * The result is stored first, because verifyInputs reads it back to decide whether the PINs
	 * are handed over. Hiding goes through the overridden setVisible, which also uninstalls the
	 * multi-line tooltip UI.
	 */
	private void closeDialog(int _result)
	{
		this.callbacks.setResult(_result);
		verifyInputs(this.callbacks.getResult() == 0);
		setVisible(false);
		dispose();
	}

	// ausgabevariablen resetten, um zu vermeiden, dass der richtige pin nach
	// einem cancel/escape
	// noch rausgegeben wird (hypothetisch).
	private boolean verifyInputs(boolean _okPressed)
	{
		// Reads the current PIN into a Segment; in change modes an empty field is first replaced
		// by a six-character array.
		Document d = this.curPINField.getDocument();
		Segment s = new Segment();
		if (this.callbacks.getConfiguration().getMode() == BDialogMode.CARD_CHANGE ||
			this.callbacks.getConfiguration().getMode() == BDialogMode.FILE_CHANGE)
		{
			if (d.getLength() == 0)
			{
				// an empty current PIN is passed on as six zero characters
				s.array = new char[6];
				s.count = 6;
			}
		}
		// A Segment with count 0 means no substitute was set, so the document text is read; a
		// failed read is ignored.
		if (s.count == 0)
		{
			try
			{
				d.getText(0, d.getLength(), s);
			}
			catch (BadLocationException e)
			{
			}
		}
		// On OK the array has the PIN length; on any other result an empty array is passed, so the
		// callbacks never receive the typed characters.
		char[] pin = new char[_okPressed ? s.count : 0];
		System.arraycopy(s.array, s.offset, pin, 0, pin.length);
		this.callbacks.setPINVariable(pin);
		// The array is zeroed right after the hand-over, so the callbacks must copy the
		// characters; a kept reference will contain only '\0'.
		Arrays.fill(pin, 0, pin.length, '\0');

		// Overwrites the characters the segment exposes with the field's echo character.
		Arrays.fill(s.array, s.offset, s.count, this.curPINField.getEchoChar());

		// The new PIN is read only in the modes that build a new-PIN field, so newPINField is
		// non-null here.
		if (this.callbacks.getConfiguration().getMode() == BDialogMode.CARD_CHANGE ||
			this.callbacks.getConfiguration().getMode() == BDialogMode.CARD_INIT_2 ||
			this.callbacks.getConfiguration().getMode() == BDialogMode.CARD_INIT_3 ||
			this.callbacks.getConfiguration().getMode() == BDialogMode.FILE_CHANGE)
		{
			d = this.newPINField.getDocument();
			s = new Segment();
			try
			{
				d.getText(0, d.getLength(), s);
			}
			catch (BadLocationException e)
			{
			}
			pin = new char[_okPressed ? s.count : 0];
			System.arraycopy(s.array, s.offset, pin, 0, pin.length);
			this.callbacks.setNewPINVariable(pin);
			Arrays.fill(pin, 0, pin.length, '\0');

			Arrays.fill(s.array, s.offset, s.count, this.newPINField.getEchoChar());

			// The repetition is never handed over; it is read only so its characters can be
			// overwritten with the echo character.
			d = this.newPINRepeatField.getDocument();
			s = new Segment();
			try
			{
				d.getText(0, d.getLength(), s);
			}
			catch (BadLocationException e)
			{
			}
			Arrays.fill(s.array, s.offset, s.count, this.newPINRepeatField.getEchoChar());
		}

		// Every path returns true; failed reads are swallowed above.
		return true;
	}

	/**
	 * Returns the current-PIN field, or in CARD_INIT_2 the new-PIN field, as set while the panels
	 * were built.
	 */
	public Component getFirstFocus()
	{
		return firstFocus;
	}

	/**
	 * Recomputes OK availability and the length tooltips of the field being edited after every
	 * insert or remove in any registered PIN document.
	 */
	private class OKEnabler implements DocumentListener
	{
		public static final String KEY_MIN_LENGTH = "minLength";
		public static final String KEY_MAX_LENGTH = "maxLength";

		/**
		 * While false, check still runs but does not change the OK button; the PIN GUI buttons
		 * clear it during requestPIN.
		 */
		private boolean enabled = true;

		public boolean isEnabled()
		{
			return enabled;
		}

		/**
		 * Re-running check right away lets the button catch up with edits made while the enabler
		 * was paused.
		 */
		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
			check(null);
		}

		/**
		 * Plain documents report only text inserts and removals here, so attribute changes need no
		 * check.
		 */
		public void changedUpdate(DocumentEvent _e)
		{
		}

		public void insertUpdate(DocumentEvent _e)
		{
			check(_e);
		}

		public void removeUpdate(DocumentEvent _e)
		{
			check(_e);
		}

		/**
		 * OK needs the current length within its bounds. When a new-PIN field exists, it also
		 * needs equal new and repetition lengths within the new field's bounds and identical
		 * characters.
		 */
		private void check(DocumentEvent _e)
		{
			// With min 4 and max 20, for example, three characters keep OK disabled and four
			// enable it.
			int curLength = GovCHV_JDialog.this.curPINField.getDocument().getLength();
			boolean okEnabled =
				curLength >= ((Integer)GovCHV_JDialog.this.curPINField.getClientProperty(KEY_MIN_LENGTH)).intValue() &&
					curLength <= ((Integer)GovCHV_JDialog.this.curPINField.getClientProperty(KEY_MAX_LENGTH)).intValue();
			boolean wrongRepeat = false;
			// When the current PIN is already out of range, the comparison is skipped, so
			// wrongRepeat stays false and no mismatch is flagged.
			if (okEnabled && GovCHV_JDialog.this.newPINField != null)
			{
				Document newDoc = GovCHV_JDialog.this.newPINField.getDocument();
				Segment newSegment = new Segment();
				try
				{
					newDoc.getText(0, newDoc.getLength(), newSegment);
				}
				catch (BadLocationException e)
				{
				}
				Document repeatDoc = GovCHV_JDialog.this.newPINRepeatField.getDocument();
				Segment repeatSegment = new Segment();
				try
				{
					repeatDoc.getText(0, repeatDoc.getLength(), repeatSegment);
				}
				catch (BadLocationException e)
				{
				}
				// Different lengths fail here without setting wrongRepeat; "123" against "1234"
				// just disables OK.
				okEnabled =
					(newSegment.count == repeatSegment.count) &&
						newSegment.count >= ((Integer)GovCHV_JDialog.this.newPINField.getClientProperty(KEY_MIN_LENGTH)).intValue() &&
						newSegment.count <= ((Integer)GovCHV_JDialog.this.newPINField.getClientProperty(KEY_MAX_LENGTH)).intValue();
				// Walks both segments in step and stops at the first difference: "1234" against
				// "1235" fails on the fourth character and sets wrongRepeat.
				char newChar = newSegment.first();
				char repeatChar = repeatSegment.first();
				while (okEnabled && newChar != Segment.DONE)
				{
					okEnabled = newChar == repeatChar;
					if (!okEnabled)
					{
						wrongRepeat = true;
					}
					newChar = newSegment.next();
					repeatChar = repeatSegment.next();
				}
			}
			// The button is touched only when its state must change and the enabler is not paused.
			if (okEnabled != GovCHV_JDialog.this.button_ok.isEnabled())
			{
				if (isEnabled())
				{
					GovCHV_JDialog.this.button_ok.setEnabled(okEnabled);
				}
			}
			// A call from setEnabled or init passes null and updates no tooltip; an edit updates
			// the tooltip of the field whose document fired.
			if (_e != null)
			{
				JPasswordField p = null;
				Document d = _e.getDocument();
				// The field is found by identity of its document; newPINField is dereferenced only
				// when the event is not from the current field, which in modes without a new-PIN
				// field cannot happen.
				if (GovCHV_JDialog.this.curPINField.getDocument() == d)
				{
					p = GovCHV_JDialog.this.curPINField;
				}
				else
				{
					if (GovCHV_JDialog.this.newPINField.getDocument() == d)
					{
						p = GovCHV_JDialog.this.newPINField;
					}
					else
					{
						if (GovCHV_JDialog.this.newPINRepeatField.getDocument() == d)
						{
							p = GovCHV_JDialog.this.newPINRepeatField;
						}
					}
				}
				if (p != null)
				{
					int min = ((Integer)p.getClientProperty(KEY_MIN_LENGTH)).intValue();
					int max = ((Integer)p.getClientProperty(KEY_MAX_LENGTH)).intValue();
					// Only the repetition field gets the mismatch variant of the tooltip; every
					// other case shows the plain length hint with the field's own bounds.
					if (wrongRepeat && p == GovCHV_JDialog.this.newPINRepeatField)
					{
						PinGUIUtil.replaceTooltipText(GovCHV_JDialog.this.newPINRepeatField, min, max, true);
					}
					else
					{
						PinGUIUtil.replaceTooltipText(p, min, max, false);
					}
				}
			}
		}
	}

	/**
	 * Ends the dialog the same way the buttons do, so the option code decides whether the PINs are
	 * handed over.
	 */
	@Override
	public void close(int option)
	{
		closeDialog(option);

	}
}
