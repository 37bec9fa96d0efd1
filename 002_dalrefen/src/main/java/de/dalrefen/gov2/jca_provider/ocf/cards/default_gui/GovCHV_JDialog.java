/*
 * Builds and runs a modal Swing dialog that asks for a card PIN, and in change or init modes also
 * a new PIN and its repetition, then hands the entered characters to the callbacks object. The
 * constructor builds the center panel (certificate info and PIN panels) and the button panel,
 * wires focus listeners over the finished tree, and sizes the window from the default screen. A
 * shared OKEnabler listens to every PIN document. It enables OK only while each length fits the
 * min and max stored as client properties on its field and the new and repeated PIN match.
 * Optional entry buttons open PinGUIUtil sub-dialogs, and while one runs this dialog and the OK
 * checks are frozen. OK, Cancel, Escape or close(int) all end in closeDialog, which stores the
 * result, copies the PINs out on OK, overwrites the characters read with echo characters and
 * disposes the window.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.default_gui;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.common.StringUtil;
import de.dalrefen.common.swing.MultiLineToolTipUI;
import de.dalrefen.common.swing.SwingUtil;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVConfiguration;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVDialogProvider;
import de.dalrefen.gov2.jca_provider.ocf.cards.pingui.Closeable;
import de.dalrefen.gov2.jca_provider.ocf.cards.pingui.PinGUIUtil;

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
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.text.CharacterIterator;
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
 * Implements Closeable so that close(option) ends the dialog through the same path as its own
 * buttons; it is always built modal, against either a Frame or a Dialog owner.
 */
class GovCHV_JDialog extends JDialog implements Closeable{
	private static final String RESOURCE_KEY_PREFIX_CHV_DIALOG = "chv_dialog.";

	/**
	 * Looked up without the chv_dialog. prefix, unlike the caps-lock key; its text is formatted
	 * with a document length and passed into every PIN field tooltip.
	 */
	private static final String RESOURCE_KEY_INPUT_TOO_SHORT
		= "inputTooShort";

	private static final String RESOURCE_KEY_CHV_DIALOG_CAPSLOCK_TOOLTIP
		= RESOURCE_KEY_PREFIX_CHV_DIALOG + "capslock.tooltip";

	private static final String RESOURCE_KEY_DIALOG_PIN_ENTRY_TITLE
		= "dialog.pin.entry.title";

	private static final long serialVersionUID = 1L;

	/**
	 * Installs the multi-line tooltip UI on show and removes it on hide. A modal setVisible(true)
	 * blocks until the dialog closes, so on the first modal show the window is shown non-modally
	 * once, refreshed by SwingUtil.update, hidden and made modal again before the blocking call.
	 * Non-modal dialogs are refreshed right after being shown instead.
	 */
	public void setVisible(boolean b) {
		if(b) {
			MultiLineToolTipUI.install();
		} else {
			MultiLineToolTipUI.uninstall();
		}
		// Modality is captured before the temporary switch below, so the later non-modal test sees
		// the original setting.
		boolean modal = super.isModal();
		// show a modal dialog once non-modally so it can be updated before it blocks
		if (!isVisible() && b && modal) {
			super.setModal(false);
			super.setVisible(true);
			SwingUtil.update(this);
			super.setVisible(false);
			super.setModal(true);
		}
		super.setVisible(b);
		if(modal==false && b) {
			SwingUtil.update(this);
		}
	}

	private static final Log log = LogFactory.getLog(GovCHV_JDialog.class);

	/**
	 * Selects the whole content when a text component gains focus, so typing replaces an existing
	 * PIN instead of adding to it.
	 */
	private static class SelectAllOnFocuser extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			if (e.getSource() instanceof JTextComponent) {
				JTextComponent tc = (JTextComponent) e.getSource();
				tc.selectAll();
			}
		}
	}

	/**
	 * Re-applies OK as the root pane's default button whenever any button gains or loses focus, so
	 * the Enter default returns to OK after focus passes through another button.
	 */
	private class OKButtonEnabler extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			resetDefaultButton();
		}

		public void focusLost(FocusEvent e) {
			resetDefaultButton();
		}
	}

	/**
	 * Created in buildControlPanel; OKEnabler toggles it, so it must exist before any document
	 * event reaches OKEnabler.check.
	 */
	private JButton buttonOk = null;
	/**
	 * Always created by addDefaultComponents; newPINField and newPINRepeatField stay null unless
	 * the mode is CARD_CHANGE, FILE_CHANGE, CARD_INIT_2 or CARD_INIT_3.
	 */
	private JPasswordField curPINField = null;
	private JPasswordField newPINField = null;
	private JPasswordField newPINRepeatField = null;
	/**
	 * Both focus listeners are single shared instances, attached to many components by
	 * installFocusListenersRecursive.
	 */
	private transient FocusAdapter defaultButtonEnabler = new OKButtonEnabler();
	private transient FocusAdapter selectAllOnFocus = new SelectAllOnFocuser();
	private Window parent = null;
	/**
	 * Supplies configuration and localized resources, and receives the result and the PIN arrays.
	 */
	private transient FindBugsRequiredInterface callbacks = null;
	/**
	 * Created in buildCenterPanel before any PIN document gets it as listener.
	 */
	private OKEnabler okenabler;
	/**
	 * Component meant to receive initial focus, read through getFirstFocus: the current PIN field,
	 * or the new PIN field in CARD_INIT_2 where the current one is disabled.
	 */
	private Component firstFocus = null;

	/**
	 * Modal dialog owned by a Frame; callbacks must be assigned before init, because building the
	 * panels reads configuration and resources from it.
	 */
	public GovCHV_JDialog(Frame parent, FindBugsRequiredInterface callbacks) {
		super(parent, true);
		this.callbacks = callbacks;
		init(parent);
	}

	/**
	 * Same as the Frame variant, for a Dialog owner.
	 */
	public GovCHV_JDialog(Dialog parent, FindBugsRequiredInterface callbacks) {
		super(parent, true);
		this.callbacks = callbacks;
		init(parent);
	}

	/**
	 * Order matters: components are built first, then focus listeners are installed over the
	 * finished tree, then pack and the initial OK check, which needs buttonOk and every field in
	 * place. The size is then forced from the default screen's display mode, preferred half and
	 * minimum a third of each dimension: 1920x1080 gives 960x540 preferred and 640x360 minimum,
	 * replacing the packed size.
	 */
	private void init(Window newParent) {
		this.parent = newParent;
		super.setAlwaysOnTop(true);
		initComponents();
		installFocusListenersRecursive(getContentPane(), getRootPane());
		pack();
		// First evaluation with no event: sets OK from the content present at construction, which
		// is empty or, in CARD_INIT_2, the transport PIN.
		okenabler.check(null);
		setResizable(true);
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice();
		int width = gd.getDisplayMode().getWidth();
		int height = gd.getDisplayMode().getHeight();
		float factorNormal = 2;
		Dimension dimensionNormal = new Dimension((int) (width / factorNormal),
				(int) (height / factorNormal));
		float factorMin = 3;
		Dimension dimensionMin = new Dimension((int) (width / factorMin),
				(int) (height / factorMin));
		setMinimumSize(dimensionMin);
		setPreferredSize(dimensionNormal);
		setSize(dimensionNormal);
		// Centers on the owner window stored in parent.
		setLocationRelativeTo(parent);
	}

	/**
	 * Walks the component tree depth first, adding the default-button listener to focusable
	 * buttons and select-all to focusable text components. Recursion stops at any child that is
	 * not a JComponent, and its children are not visited. The root pane argument is passed along
	 * unchanged.
	 */
	public void installFocusListenersRecursive(Component newComp, JRootPane newRoot) {
		if (!(newComp instanceof JComponent)) {
			return;
		}
		JComponent comp = (JComponent) newComp;
		if (comp instanceof JButton && comp.isFocusable()) {
			comp.addFocusListener(defaultButtonEnabler);
		}
		if (comp instanceof JTextComponent && comp.isFocusable()) {
			comp.addFocusListener(selectAllOnFocus);
		}
		Component comps[] = comp.getComponents();
		for (int i = 0; i < comps.length; i++) {
			installFocusListenersRecursive(comps[i], newRoot);
		}
	}

	/**
	 * Lays out rows top to bottom in a GridBagLayout: an optional certificate info panel, the
	 * current PIN panel, then, in change or init modes, one panel with new and repeated PIN. It
	 * also creates okenabler, which must exist before the add methods attach it to the documents.
	 */
	private JComponent buildCenterPanel() {
		JPanel centerPanel = new JPanel(new GridBagLayout());

		GovCHVConfiguration configuration = (GovCHVConfiguration) callbacks
				.getConfiguration();
		OCFCertificateInfo.Usage usage = configuration
				.getOCFCertificateInfo().getUsage();

		// Next free row; incremented after each row that is added.
		int gridy = 0;

		Insets insets5 = new Insets(5, 5, 5, 5);

		JComponent certificatePanel = null;
		// A failure while building the info panel is logged at debug level and the dialog is shown
		// without it.
		try {
			certificatePanel = callbacks.buildInfoPanel(usage);
		} catch (Exception ex) {
			// just do not add it, if it can't be built
			log.debug("", ex);
		}
		if (certificatePanel != null) {
			centerPanel.add(certificatePanel, new GridBagConstraints(0,
					gridy++/* y */, 1 /* width */, 1, 1.0 /* weight x */, 1.0,
					GridBagConstraints.NORTH,
					GridBagConstraints.BOTH, insets5, 0, 0));
		}

		// get data from the GovCHVConfiguration
		int minLength = configuration.getMinLength();
		// A zero from the configuration means unset and falls back to 4 and 20; the max is then
		// raised to at least the min, so min 8 with max 6 becomes 8..8, while min 8 with max 0
		// becomes 8..20.
		if (minLength == 0) {
			minLength = 4;
		}

		int maxLength = configuration.getMaxLength();
		if (maxLength == 0) {
			maxLength = 20;
		}
		maxLength = Math.max(maxLength, minLength);

		okenabler = new OKEnabler();

		BDialogMode chvMode = configuration.getMode();
		// Shared by the entry-button listeners: index 0 is the current PIN, 1 the new PIN, 2 the
		// repeated PIN, used to choose where focus goes after a PinGUI sub-dialog.
		JComponent[] components = new JComponent[3];

		// Change and init modes open the current and new PIN sub-dialogs in modify mode; every
		// other mode uses verify mode.
		PinGUIUtil.Mode mode;
		// mode
		if (chvMode == BDialogMode.CARD_CHANGE
				|| chvMode == BDialogMode.FILE_CHANGE
				|| chvMode == BDialogMode.CARD_INIT_2
				|| chvMode == BDialogMode.CARD_INIT_3) {
			mode = PinGUIUtil.Mode.MODE_MODIFY;
		} else {
			mode = PinGUIUtil.Mode.MODE_VERIFY;
		}
		// In CARD_INIT_2 or CARD_INIT_3 with both init lengths set, the current PIN field takes
		// those lengths; the new and repeat fields below still get the general min and max.
		if ((chvMode == BDialogMode.CARD_INIT_2 || chvMode == BDialogMode.CARD_INIT_3)
				&& configuration.getMinLengthInit() != null
				&& configuration.getMaxLengthInit() != null) {
			gridy = addDefaultComponents(centerPanel, configuration,
					usage, gridy, insets5, certificatePanel,
					configuration.getMinLengthInit(),
					configuration.getMaxLengthInit(), chvMode, components, mode);
		} else {
			gridy = addDefaultComponents(centerPanel, configuration,
					usage, gridy, insets5, certificatePanel, minLength,
					maxLength, chvMode, components, mode);
		}

		// Both receive the same gridy; their mode tests are disjoint, so at most one of them adds
		// a panel.
		addChangeComponents(centerPanel, configuration,
				usage, gridy, insets5, minLength, maxLength,
				chvMode, components, mode);
		addInitComponents(centerPanel, configuration,
				usage, gridy, insets5, minLength, maxLength,
				chvMode, components, mode);
		return centerPanel;
	}

	/**
	 * Builds the titled panel for the first PIN field, registers the field as curPINField and
	 * components[0], and returns gridy advanced by one. Resource keys for border, label and
	 * tooltip are derived from the mode and the usage name.
	 */
	private int addDefaultComponents(JPanel centerPanel, GovCHVConfiguration configuration, OCFCertificateInfo.Usage usage, int gridy,
			Insets insets5, JComponent certificatePanel, int minLength, int maxLength, BDialogMode chvMode,
			JComponent[] components, PinGUIUtil.Mode mode) {
		JPanel pinPanel = new JPanel(new GridBagLayout());
		int row = 0;
		// Each later assignment overrides the earlier one, so the last matching mode wins:
		// CARD_CHANGE and FILE_CHANGE give "old_", CARD_INIT_2 and FILE_INIT "init2_", CARD_INIT_3
		// "init3_", EID_CAN, EID_PUK and RFID_CAN their own dotted parts, any other mode "".
		// CARD_INIT_3, for example, yields the border key chv_dialog.border.init3_pin.title.
		String propertyKeyPartMode = chvMode == BDialogMode.CARD_CHANGE
				|| chvMode == BDialogMode.FILE_CHANGE ? "old_" : "";
		propertyKeyPartMode = chvMode == BDialogMode.CARD_INIT_2
				|| chvMode == BDialogMode.FILE_INIT ? "init2_"
				: propertyKeyPartMode;
		propertyKeyPartMode = chvMode == BDialogMode.CARD_INIT_3 ? "init3_"
				: propertyKeyPartMode;
		propertyKeyPartMode = chvMode == BDialogMode.EID_CAN ? "eid_can." : propertyKeyPartMode;
		propertyKeyPartMode = chvMode == BDialogMode.EID_PUK ? "eid_puk." : propertyKeyPartMode;
		propertyKeyPartMode = chvMode == BDialogMode.RFID_CAN ? "rfid_can." : propertyKeyPartMode;
		pinPanel.setBorder(new TitledBorder(null, callbacks
				.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG + "border."
						+ propertyKeyPartMode + "pin.title"),
				TitledBorder.LEFT, TitledBorder.TOP));
		String labelText = callbacks
		.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG + usage.name
				+ "." + propertyKeyPartMode + "pin.label");
		JLabel pinLabel = new JLabel(labelText);
		// StringContent gets maxLength as its initial capacity, and the field gets maxLength
		// columns.
		Document pinDocument = new PlainDocument(new StringContent(maxLength));
		JPasswordField pinField = new JPasswordField(pinDocument,
				null, maxLength);
		pinLabel.setLabelFor(pinField);
		curPINField = pinField;
		// OKEnabler casts these client properties to Integer, so both must be set on every PIN
		// field it listens to.
		curPINField.putClientProperty(OKEnabler.KEY_MIN_LENGTH,
				minLength);
		curPINField.putClientProperty(OKEnabler.KEY_MAX_LENGTH,
				maxLength);
		components[0] = curPINField;

		// The sub-dialog is told to use init lengths only for EID_INIT and CARD_INIT_3.
		boolean useInitPinLengths = (chvMode == BDialogMode.EID_INIT)
		|| (chvMode == BDialogMode.CARD_INIT_3);
		JButton entryButton = new JButton(callbacks
				.getResource("button.1.dialog.pin.entry.txt"));
		entryButton.setToolTipText(callbacks
				.getResource("button.1.dialog.pin.entry.txt.tooltip")
				+ (pinLabel.getToolTipText() != null ? " "
						+ pinLabel.getToolTipText() : ""));
		// The mnemonic is the first character of the localized text; an empty resource string
		// would make charAt throw.
		entryButton.setMnemonic(entryButton
				.getText().charAt(0));
		// Without the PIN GUI the button stays in the layout but is disabled and hidden.
		if (GovCHVDialogProvider.getInstance().isPinGuiEnabled() == false) {
			entryButton.setEnabled(false);
			entryButton.setVisible(false);
		} else {
			entryButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// While the sub-dialog runs, the whole dialog is disabled and OK updates are
					// frozen; the finally block restores both, re-running the OK check through
					// setEnabled(true), and then moves focus, even when requestPIN throws.
					setEnabled(false);
					JComponent focusComponent = null;
					try {
						okenabler.setEnabled(false);
						int r = PinGUIUtil.requestPIN(mode,
								GovCHV_JDialog.this,
								callbacks.getResource("dialog.pin.entry.title"),
								pinLabel, configuration, curPINField, GovCHV_JDialog.this,
								useInitPinLengths);
						// The array is read at click time, after the later add methods have filled
						// indexes 1 and 2. Result 0 or 2 keeps focus on the current field, and any
						// other result moves to the new PIN field, which is null in verify modes,
						// so then no focus is grabbed.
						focusComponent = getFocusComponent(r, components[0],
								components[1], components[0]);
					} finally {
						okenabler.setEnabled(true);
						setEnabled(true);
						if (focusComponent != null) {
							focusComponent.grabFocus();
						}
					}
				}
			});
		}
		JLabel capsLockInfo = new JLabel();
		capsLockInfo.setIcon(new CapsLockIcon(capsLockInfo, curPINField));
		capsLockInfo.getAccessibleContext().setAccessibleName("Icon-capslock-Feststelltaste");	// FIXME translation
		capsLockInfo.setToolTipText(callbacks.getResource(RESOURCE_KEY_CHV_DIALOG_CAPSLOCK_TOOLTIP));
		// Row layout: the label spans two columns above, and field, caps-lock icon and entry
		// button share the next row in columns 0, 1 and 2.
		pinPanel.add(pinLabel, new GridBagConstraints(0, row++,
				2/* x-size */, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, insets5, 0, 0));
		pinPanel.add(curPINField, new GridBagConstraints(0, row, 1,
				1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, insets5, 0, 0));
		pinPanel.add(entryButton, new GridBagConstraints(2,
				row, 1/* x-size */, 1, 0.0, 0.0,
				GridBagConstraints.NORTHEAST,
				GridBagConstraints.NONE, insets5, 0, 0));
		pinPanel.add(capsLockInfo, new GridBagConstraints(
				1, row, 1/* x-size */, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets5, 0, 0));
		// Vertical weight 0, unlike the second PIN panel, so extra height goes to the certificate
		// panel and the new PIN panel.
		centerPanel.add(pinPanel, new GridBagConstraints(0,
				gridy++/* y */, 1 /* width */, 1, 1.0 /* weight x */, 0.0,
				GridBagConstraints.NORTH,
				GridBagConstraints.BOTH, insets5, 0, 0));
		firstFocus = curPINField;
		// CARD_INIT_2: the current field is filled with the transport PIN from the configuration
		// and locked, leaving only the new PIN to type.
		if (configuration.getMode() == BDialogMode.CARD_INIT_2) {
			curPINField.setEnabled(false);
			entryButton.setEnabled(false);
			curPINField.setText(new String(
					configuration.getTransportPIN()));
		}

		// The listener is attached only after the CARD_INIT_2 setText, so that text does not
		// trigger check while buttonOk is still null; the first check runs later in init.
		pinField.getDocument().addDocumentListener(okenabler);

		// Tooltip for the eID and RFID modes: key from usage and mode part, with suffix .d and
		// both bounds when min and max differ, otherwise the single length. The too-short text,
		// formatted with the current document length, is the last argument. These bounds are the
		// configuration's own, not the 4 and 20 defaults.
		if (chvMode == BDialogMode.EID_CAN || chvMode == BDialogMode.EID_PUK || chvMode == BDialogMode.RFID_CAN){
			String k = RESOURCE_KEY_PREFIX_CHV_DIALOG + usage.name
			+ "." + propertyKeyPartMode + "pin.field";
			if (configuration.getMinLength() == configuration.getMaxLength()) {
				k = StringUtil.format(callbacks.getResource(k)
						+ "\n", configuration.getMinLength(),
						StringUtil.format(callbacks
								.getResource(RESOURCE_KEY_INPUT_TOO_SHORT),
								curPINField.getDocument().getLength()));
			} else {
				k += ".d";
				k = StringUtil.format(callbacks.getResource(k)
						+ "\n", configuration.getMinLength(),
						configuration.getMaxLength(),
						StringUtil.format(callbacks
								.getResource(RESOURCE_KEY_INPUT_TOO_SHORT),
								curPINField.getDocument().getLength()));
			}
			curPINField.setToolTipText(k);
		} else {
			String k = RESOURCE_KEY_PREFIX_CHV_DIALOG
			+ "enter."
			+ (configuration.getMode() == BDialogMode.CARD_INIT_2
					|| configuration.getMode() == BDialogMode.CARD_INIT_3 ? "init_pin"
							: "old_pin");
			// Init modes use the init lengths when present, otherwise the configuration's min and
			// max.
			int minPinLength = (configuration.getMode() == BDialogMode.CARD_INIT_2 || configuration
					.getMode() == BDialogMode.CARD_INIT_3)
					&& configuration.getMinLengthInit() != null ? configuration
							.getMinLengthInit().intValue()
							: configuration.getMinLength();
							int maxPinLength = (configuration.getMode() == BDialogMode.CARD_INIT_2 || configuration
									.getMode() == BDialogMode.CARD_INIT_3)
									&& configuration.getMaxLengthInit() != null ? configuration
											.getMaxLengthInit().intValue()
											: configuration.getMaxLength();
											if (minPinLength == maxPinLength) {
												k = StringUtil.format(callbacks.getResource(k)
														+ "\n", minPinLength,
														StringUtil
														.format(callbacks
																.getResource(RESOURCE_KEY_INPUT_TOO_SHORT),
																curPINField.getDocument().getLength()));
											} else {
												k += ".d";
												
												k = StringUtil.format(callbacks.getResource(k)
														+ "\n", minPinLength,
														maxPinLength, StringUtil.format(
														callbacks.getResource( RESOURCE_KEY_INPUT_TOO_SHORT), curPINField.getDocument().getLength()));
											}
											// A non-empty tooltip on the certificate panel is put
											// in front, joined with " - " and a line break.
											curPINField.setToolTipText((certificatePanel != null && certificatePanel.getToolTipText()!=null && certificatePanel.getToolTipText().isEmpty()==false) ? certificatePanel.getToolTipText() + " - \n" + k : k);
		}
		return gridy;
	}

	/**
	 * Only for CARD_CHANGE and FILE_CHANGE: adds one titled panel holding the new PIN and its
	 * repetition at row gridy, fills newPINField, newPINRepeatField and components[1] and [2], and
	 * hooks both documents to okenabler. The fields use the defaulted minLength and maxLength,
	 * while the tooltips quote the configuration's raw min and max.
	 */
	private void addChangeComponents(JPanel centerPanel, GovCHVConfiguration configuration,
			OCFCertificateInfo.Usage usage, int gridy, Insets insets5, int minLength, int maxLength, BDialogMode chvMode,
			JComponent[] components, PinGUIUtil.Mode mode) {
		if (chvMode == BDialogMode.CARD_CHANGE
				|| chvMode == BDialogMode.FILE_CHANGE) {
			JPanel pinPanel = new JPanel(new GridBagLayout());
			int row = 0;
			pinPanel.setBorder(new TitledBorder(null, callbacks
					.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG
							+ "border.new_pin.title"),
							TitledBorder.LEFT, TitledBorder.TOP));
			String labelText = callbacks
			.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG
					+ usage.name + (".new_pin.label"));
			JLabel newPinLabel = new JLabel(labelText);
			newPinLabel.setFocusable(false);
			// The document is replaced right after construction so its StringContent is sized to
			// maxLength like the current field's.
			JPasswordField newField = new JPasswordField(
					maxLength);
			newField.setDocument(new PlainDocument(new StringContent(
					maxLength)));
			newPINField = newField;
			newPINField.putClientProperty(OKEnabler.KEY_MIN_LENGTH,
					minLength);
			newPINField.putClientProperty(OKEnabler.KEY_MAX_LENGTH,
					maxLength);
			newField.getDocument().addDocumentListener(okenabler);
			String k = RESOURCE_KEY_PREFIX_CHV_DIALOG + "enter.new_pin";
			if (configuration.getMinLength() == configuration.getMaxLength()) {
				k = StringUtil.format(callbacks.getResource(k),
						configuration.getMinLength(),
						StringUtil.format(callbacks
								.getResource(RESOURCE_KEY_INPUT_TOO_SHORT),
								newPINField.getDocument().getLength()));
			} else {
				k += ".d";
				k = StringUtil.format(callbacks.getResource(k),
						configuration.getMinLength(),
						configuration.getMaxLength(),
						StringUtil.format(callbacks
								.getResource(RESOURCE_KEY_INPUT_TOO_SHORT),
								newPINField.getDocument().getLength()));
			}
			newPINField.setToolTipText(k);
			components[1] = newPINField;
			JButton newEntryButton = new JButton(
					callbacks.getResource("button.2.dialog.pin.entry.txt"));
			// Tooltip is the resource text, a space, and then the label's tooltip with another
			// leading space when one is set.
			newEntryButton
					.setToolTipText(callbacks
							.getResource("button.2.dialog.pin.entry.txt.tooltip")
							+ " "
							+ (newPinLabel.getToolTipText() != null ? " "
									+ newPinLabel.getToolTipText() : ""));
			if (GovCHVDialogProvider.getInstance().isPinGuiEnabled() == false) {
				newEntryButton.setEnabled(false);
				newEntryButton.setVisible(false);
			} else {
				newEntryButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setEnabled(false);
						JComponent focusComponent = null;
						try {
							okenabler.setEnabled(false);
							int r = PinGUIUtil.requestPIN(mode,
									GovCHV_JDialog.this, callbacks
											.getResource(RESOURCE_KEY_DIALOG_PIN_ENTRY_TITLE),
											newPinLabel, configuration, newPINField,
											GovCHV_JDialog.this, false);
							// After the sub-dialog, result 0 or 2 stays on the new field and any
							// other result moves to the repeat field.
							focusComponent = getFocusComponent(r, components[1],
									components[2], components[1]);
						} finally {
							okenabler.setEnabled(true);
							setEnabled(true);
							if (focusComponent != null) {
								focusComponent.grabFocus();
							}
						}
					}
				});
			}
			JLabel capsLockInfo = new JLabel();
			capsLockInfo.setIcon(new CapsLockIcon(capsLockInfo,
					newPINField));
			capsLockInfo.setToolTipText(callbacks
					.getResource(RESOURCE_KEY_CHV_DIALOG_CAPSLOCK_TOOLTIP));
			pinPanel.add(newPinLabel, new GridBagConstraints(0, row++,
					2/* x-size */, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, insets5, 0, 0));
			pinPanel.add(newPINField, new GridBagConstraints(0, row, 1,
					1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, insets5, 0, 0));
			pinPanel.add(newEntryButton, new GridBagConstraints(2,
					row, 1/* x-size */, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
					GridBagConstraints.NONE, insets5, 0, 0));
			pinPanel.add(capsLockInfo, new GridBagConstraints(
					1, row++, 1/* x-size */, 1, 0.0, 0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE, insets5, 0, 0));
			labelText = callbacks
			.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG
					+ usage.name
					+ (".repeat_new_pin.label"));
			JLabel repeatPinLabel = new JLabel(labelText);
			repeatPinLabel.setFocusable(false);
			JPasswordField repeatField = new JPasswordField(
					maxLength);
			repeatField.setDocument(new PlainDocument(new StringContent(
					maxLength)));
			newPINRepeatField = repeatField;
			newPINRepeatField.putClientProperty(OKEnabler.KEY_MIN_LENGTH,
					minLength);
			newPINRepeatField.putClientProperty(OKEnabler.KEY_MAX_LENGTH,
					maxLength);
			repeatField.getDocument().addDocumentListener(okenabler);
			k = RESOURCE_KEY_PREFIX_CHV_DIALOG
			+ "enter.new_pin_confirm";
			if (configuration.getMinLength() == configuration.getMaxLength()) {
				k = StringUtil.format(callbacks.getResource(k), configuration.getMinLength(),
						StringUtil.format(callbacks
								.getResource(RESOURCE_KEY_INPUT_TOO_SHORT),
								newPINRepeatField.getDocument().getLength()));
			} else {
				k += ".d";
				k = StringUtil.format(callbacks.getResource(k),
						configuration.getMinLength(),
						configuration.getMaxLength(),
						StringUtil.format(callbacks
								.getResource(RESOURCE_KEY_INPUT_TOO_SHORT),
								newPINRepeatField.getDocument().getLength()));
			}
			newPINRepeatField.setToolTipText(k);
			newPINRepeatField.putClientProperty("KEY_CLIENT_PROPERTY_COMPARE_PASSWORDFIELD", newPINField);
			components[2] = newPINRepeatField;
			JButton repeatEntryButton = new JButton(callbacks
					.getResource("button.3.dialog.pin.entry.txt"));
			repeatEntryButton.setToolTipText(callbacks.getResource(
					"button.3.dialog.pin.entry.txt.tooltip")
					+ " "
					+ (repeatPinLabel.getToolTipText() != null ? " "
							+ repeatPinLabel.getToolTipText() : ""));
			if (GovCHVDialogProvider.getInstance().isPinGuiEnabled() == false) {
				repeatEntryButton.setEnabled(false);
				repeatEntryButton.setVisible(false);
			} else {
				repeatEntryButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setEnabled(false);
						JComponent focusComponent = null;
						try {
							okenabler.setEnabled(false);
							// The repeat sub-dialog always runs in verify mode, whatever the
							// dialog's mode.
							int r = PinGUIUtil.requestPIN(
									PinGUIUtil.Mode.MODE_VERIFY,
									GovCHV_JDialog.this,
									callbacks.getResource(
											RESOURCE_KEY_DIALOG_PIN_ENTRY_TITLE),
									repeatPinLabel, configuration,
									newPINRepeatField, GovCHV_JDialog.this, false);
							// Only result 0 returns focus to the repeat field; other results leave
							// focus unchanged.
							focusComponent = getFocusComponent(r, components[2],
									null, null);
						} finally {
							okenabler.setEnabled(true);
							setEnabled(true);
							if (focusComponent != null) {
								focusComponent.grabFocus();
							}
						}
					}
				});
			}
			capsLockInfo = new JLabel();
			capsLockInfo.setIcon(new CapsLockIcon(capsLockInfo,
					newPINRepeatField));
			capsLockInfo.setToolTipText(callbacks
					.getResource(RESOURCE_KEY_CHV_DIALOG_CAPSLOCK_TOOLTIP));
			pinPanel.add(repeatPinLabel, new GridBagConstraints(0,
					row++, 2/* x-size */, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, insets5, 0, 0));
			pinPanel.add(newPINRepeatField, new GridBagConstraints(0,
					row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, insets5, 0, 0));
			pinPanel.add(repeatEntryButton, new GridBagConstraints(2,
					row, 1/* x-size */, 1, 0.0, 0.0,
					GridBagConstraints.NORTHEAST,
					GridBagConstraints.NONE, insets5, 0, 0));
			pinPanel.add(capsLockInfo, new GridBagConstraints(
					1, row, 1/* x-size */, 1, 0.0, 0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE, insets5, 0, 0));
			// Vertical weight 1 lets this panel take extra height.
			centerPanel.add(pinPanel, new GridBagConstraints(0,
					gridy/* y */, 1 /* width */, 1, 1.0 /* weight x */,
					1.0, GridBagConstraints.NORTH,
					GridBagConstraints.BOTH, insets5, 0, 0));
		}
	}

	/**
	 * Same layout and wiring as addChangeComponents, but for CARD_INIT_2 and CARD_INIT_3.
	 */
	private void addInitComponents(JPanel centerPanel, GovCHVConfiguration configuration,
			OCFCertificateInfo.Usage usage, int gridy, Insets insets5, int minLength, int maxLength, BDialogMode chvMode,
			JComponent[] components, PinGUIUtil.Mode mode) {
		if (chvMode == BDialogMode.CARD_INIT_2
				|| chvMode == BDialogMode.CARD_INIT_3) {
			JPanel pinPanel = new JPanel(new GridBagLayout());
			int row = 0;
			pinPanel.setBorder(new TitledBorder(null, callbacks
					.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG
							+ "border.new_pin.title"),
							TitledBorder.LEFT, TitledBorder.TOP));
			String labelText = callbacks
					.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG
							+ usage.name + (".new_pin.label"));
			JLabel newPinLabel = new JLabel(labelText);
			newPinLabel.setFocusable(false);
			JPasswordField newField = new JPasswordField(
					maxLength);
			newField.setDocument(new PlainDocument(new StringContent(
					maxLength)));
			newPINField = newField;
			newPINField.putClientProperty(OKEnabler.KEY_MIN_LENGTH,
					minLength);
			newPINField.putClientProperty(OKEnabler.KEY_MAX_LENGTH,
					maxLength);
			newField.getDocument().addDocumentListener(okenabler);

				// In CARD_INIT_3 first focus stays on the current field, which is editable there.
				if (chvMode == BDialogMode.CARD_INIT_2) {
				firstFocus = newPINField;
			}

			String k = RESOURCE_KEY_PREFIX_CHV_DIALOG + "enter.new_pin";
			if (configuration.getMinLength() == configuration.getMaxLength()) {
				k = StringUtil.format(callbacks.getResource(k), configuration.getMinLength(),
						StringUtil.format(callbacks
								.getResource(RESOURCE_KEY_INPUT_TOO_SHORT),
								newPINField.getDocument().getLength()));
			} else {
				k += ".d";
				k = StringUtil.format(callbacks.getResource(k),
						configuration.getMinLength(),
						configuration.getMaxLength(),
						StringUtil.format(callbacks
								.getResource(RESOURCE_KEY_INPUT_TOO_SHORT),
								newPINField.getDocument().getLength()));
			}

			newPINField.setToolTipText(k);
			components[1] = newPINField;
			JButton newEntryButton = new JButton(
					callbacks.getResource("button.2.dialog.pin.entry.txt"));
			newEntryButton
					.setToolTipText(callbacks
							.getResource("button.2.dialog.pin.entry.txt.tooltip")
							+ " "
							+ (newPinLabel.getToolTipText() != null ? " "
									+ newPinLabel.getToolTipText() : ""));
			if (GovCHVDialogProvider.getInstance().isPinGuiEnabled() == false) {
				newEntryButton.setEnabled(false);
				newEntryButton.setVisible(false);
			} else {
				newEntryButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setEnabled(false);
						JComponent focusComponent = null;
						try {
							okenabler.setEnabled(false);
							int r = PinGUIUtil.requestPIN(mode,
									GovCHV_JDialog.this, callbacks
											.getResource(RESOURCE_KEY_DIALOG_PIN_ENTRY_TITLE),
											newPinLabel, configuration, newPINField,
											GovCHV_JDialog.this, false);
							focusComponent = getFocusComponent(r, components[1],
									components[2], components[1]);
						} finally {
							okenabler.setEnabled(true);
							setEnabled(true);
							if (focusComponent != null) {
								focusComponent.grabFocus();
							}
						}
					}
				});
			}
			JLabel capsLockInfo = new JLabel();
			capsLockInfo.setIcon(new CapsLockIcon(capsLockInfo,
					newPINField));
			capsLockInfo.setToolTipText(callbacks
					.getResource(RESOURCE_KEY_CHV_DIALOG_CAPSLOCK_TOOLTIP));
			pinPanel.add(newPinLabel, new GridBagConstraints(0, row++,
					2/* x-size */, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, insets5, 0, 0));
			pinPanel.add(newPINField, new GridBagConstraints(0, row, 1,
					1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, insets5, 0, 0));
			pinPanel.add(newEntryButton, new GridBagConstraints(2,
					row, 1/* x-size */, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
					GridBagConstraints.NONE, insets5, 0, 0));
			pinPanel.add(capsLockInfo, new GridBagConstraints(
					1, row++, 1/* x-size */, 1, 0.0, 0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE, insets5, 0, 0));
			labelText = callbacks
			.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG
					+ usage.name
					+ (".repeat_new_pin.label"));
			JLabel repeatPinLabel = new JLabel(labelText);
			repeatPinLabel.setFocusable(false);
			JPasswordField repeatField = new JPasswordField(
					maxLength);
			repeatField.setDocument(new PlainDocument(new StringContent(
					maxLength)));
			newPINRepeatField = repeatField;
			newPINRepeatField.putClientProperty(OKEnabler.KEY_MIN_LENGTH,
					minLength);
			newPINRepeatField.putClientProperty(OKEnabler.KEY_MAX_LENGTH,
					maxLength);
			repeatField.getDocument().addDocumentListener(okenabler);
			k = RESOURCE_KEY_PREFIX_CHV_DIALOG
			+ "enter.new_pin_confirm";
			if (configuration.getMinLength() == configuration.getMaxLength()) {
				k = StringUtil.format(callbacks.getResource(k), configuration.getMinLength(),
						StringUtil.format(callbacks
								.getResource(RESOURCE_KEY_INPUT_TOO_SHORT),
								newPINRepeatField.getDocument().getLength()));
			} else {
				k += ".d";
				k = StringUtil.format(callbacks.getResource(k),
						configuration.getMinLength(),
						configuration.getMaxLength(),
						StringUtil.format(callbacks
								.getResource(RESOURCE_KEY_INPUT_TOO_SHORT),
								newPINRepeatField.getDocument().getLength()));
			}
			newPINRepeatField.setToolTipText(k);
			newPINRepeatField.putClientProperty("KEY_CLIENT_PROPERTY_COMPARE_PASSWORDFIELD", newPINField);
			components[2] = newPINRepeatField;
			JButton repeatEntryButton = new JButton(callbacks
					.getResource("button.3.dialog.pin.entry.txt"));
			repeatEntryButton.setToolTipText(callbacks.getResource(
					"button.3.dialog.pin.entry.txt.tooltip")
					+ " "
					+ (repeatPinLabel.getToolTipText() != null ? " "
							+ repeatPinLabel.getToolTipText() : ""));
			if (GovCHVDialogProvider.getInstance().isPinGuiEnabled() == false) {
				repeatEntryButton.setEnabled(false);
				repeatEntryButton.setVisible(false);
			} else {
				repeatEntryButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setEnabled(false);
						JComponent focusComponent = null;
						try {
							okenabler.setEnabled(false);
							int r = PinGUIUtil.requestPIN(
									PinGUIUtil.Mode.MODE_VERIFY,
										GovCHV_JDialog.this,
									callbacks.getResource(
											RESOURCE_KEY_DIALOG_PIN_ENTRY_TITLE),
									repeatPinLabel, configuration,
									newPINRepeatField, GovCHV_JDialog.this, false);
							focusComponent = getFocusComponent(r, components[2],
									null, null);
						} finally {
							okenabler.setEnabled(true);
							setEnabled(true);
							if (focusComponent != null) {
								focusComponent.grabFocus();
							}
						}
					}
				});
			}
			capsLockInfo = new JLabel();
			capsLockInfo.setIcon(new CapsLockIcon(capsLockInfo,
					newPINRepeatField));
			capsLockInfo.setToolTipText(callbacks
					.getResource(RESOURCE_KEY_CHV_DIALOG_CAPSLOCK_TOOLTIP));
			pinPanel.add(repeatPinLabel, new GridBagConstraints(0,
					row++, 2/* x-size */, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, insets5, 0, 0));
			pinPanel.add(newPINRepeatField, new GridBagConstraints(0,
					row, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, insets5, 0, 0));
			pinPanel.add(capsLockInfo, new GridBagConstraints(
					1, row, 1/* x-size */, 1, 0.0, 0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE, insets5, 0, 0));
			pinPanel.add(repeatEntryButton, new GridBagConstraints(2,
					row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
					GridBagConstraints.NONE, insets5, 0, 0));
			centerPanel.add(pinPanel, new GridBagConstraints(0,
					gridy/* y */, 1 /* width */, 1, 1.0 /* weight x */,
					1.0, GridBagConstraints.NORTH,
					GridBagConstraints.BOTH, insets5, 0, 0));
		}
	}

	/**
	 * Called from buildControlPanel once buttonOk exists, and from the button focus listener.
	 */
	void resetDefaultButton() {
		getRootPane().setDefaultButton(buttonOk);
	}

	/**
	 * Maps a PinGUIUtil result to the component to focus: 0 gives backComponent, 2 gives
	 * cancelComponent, any other value okComponent; each may be null, which callers treat as no
	 * focus change.
	 */
	protected JComponent getFocusComponent(int result, JComponent backComponent, JComponent okComponent, JComponent cancelComponent) {
		JComponent focusComponent;
		switch(result) {
			case 0 : focusComponent = backComponent; break;
			case 2 : focusComponent = cancelComponent; break;
			default : focusComponent = okComponent; break;
		}
		return focusComponent;
	}

	/**
	 * OK ends with result 0 and Cancel or Escape with result 2, both through closeDialog. Escape
	 * is bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so it works whichever child has
	 * focus.
	 */
	private JComponent buildControlPanel() {

		buttonOk = new JButton(
				callbacks.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG
						+ "button.ok.text"));
		buttonOk.setToolTipText(callbacks
				.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG
						+ "button.ok.tooltiptext"));
		buttonOk.setMnemonic(buttonOk.getText().charAt(0));

		JButton buttonCancel = new JButton(
				callbacks.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG
						+ "button.cancel.text"));
		buttonCancel.setToolTipText(callbacks
				.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG
						+ "button.cancel.tooltiptext"));
		// Must come after buttonOk is created above.
		resetDefaultButton();
		buttonCancel.setMnemonic(buttonCancel.getText().charAt(0));
		ActionListener cancelAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog(2);
			}
		};
		buttonCancel.addActionListener(cancelAction);

		getRootPane().registerKeyboardAction(cancelAction,
					"Cancel Command",
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
		buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog(0);
			}
		});

		JPanel p = new JPanel(new GridBagLayout());
		// Weight 1 on both cells with EAST and WEST anchors pulls the two buttons together toward
		// the middle.
		p.add(buttonOk, new GridBagConstraints(0, 0 /* x,y */, 1,
				1, 1.0 /* weight x */, 0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(10, 10, 10, 10) /* insets */, 0, 0));

		p.add(buttonCancel, new GridBagConstraints(1, 0 /* x,y */, 1,
				1, 1.0 /* weight x */, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(10, 10, 10, 10) /* insets */, 0, 0));

		return p;
	}

	private void initComponents() {

		Container content = getContentPane();
		content.setLayout(new BorderLayout(10, 10));

		// Create center panel
		JComponent component = buildCenterPanel();
		content.add(/* center panel */component, BorderLayout.CENTER);

		// Create button panel
		component = buildControlPanel();
		content.add(/* control panel */component, BorderLayout.SOUTH);

		// Set title
		OCFCertificateInfo.Usage usage = (OCFCertificateInfo.Usage) ((GovCHVConfiguration) callbacks
				.getConfiguration()).getOCFCertificateInfo()
				.getUsage();
		// The title key combines the usage name and the mode's string form, as
		// chv_dialog.<usage>.<mode>.title.
		String title = callbacks.getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG
				+ usage.name + "." + callbacks.getConfiguration().getMode() + ".title");
		setTitle(title);

	}

	/**
	 * The result is stored before verifyInputs so it can be read back there: only result 0 hands
	 * the PIN characters over, otherwise empty arrays are passed. Hiding also uninstalls the
	 * multi-line tooltip UI through the overridden setVisible.
	 */
	private void closeDialog(int result) {
		callbacks.setResult(result);
		verifyInputs(callbacks.getResult() == 0);
		setVisible(false);
		dispose();
	}

	/**
	 * Reads each field through a Segment rather than a String, copies it into a new char array
	 * whose length is 0 unless okPressed, passes that to callbacks, zeroes the array and
	 * overwrites the characters read with the field's echo char. The repeated PIN is only read and
	 * overwritten, never passed on; the return value is always true.
	 */
	private boolean verifyInputs(boolean okPressed) {
		char[] pin;
		// PIN-Eingabe prüfen
		Document d = curPINField.getDocument();
		Segment s = new Segment();
		// In CARD_CHANGE and FILE_CHANGE an empty current field is replaced by six zero chars, and
		// the document is not read.
		if (d.getLength() == 0
				&& (callbacks.getConfiguration().getMode() == BDialogMode.CARD_CHANGE
				|| callbacks.getConfiguration().getMode() == BDialogMode.FILE_CHANGE)) {
			s.array = new char[6];
			s.count = 6;
		}
		// Reads the document only when the six-char placeholder above was not set.
		if (s.count == 0) {
			try {
				d.getText(0, d.getLength(), s);
			} catch (BadLocationException e) {
				// javadoc => unchecked
			}
		}
		// Cancel yields an empty array, so callbacks still receive a call, with no characters.
		pin = new char[okPressed ? s.count : 0];
		System.arraycopy(s.array, s.offset, pin, 0, pin.length);
		// The array given to setPINVariable is zeroed as soon as the call returns.
		callbacks.setPINVariable(pin);
		Arrays.fill(pin, 0, pin.length, (char) 0);
		Arrays.fill(s.array, s.offset, s.count, curPINField.getEchoChar());

		// newPINField is read only in the modes that created it; in every other mode it is null.
		if (callbacks.getConfiguration().getMode() == BDialogMode.CARD_CHANGE
				|| callbacks.getConfiguration().getMode() == BDialogMode.CARD_INIT_2
				|| callbacks.getConfiguration().getMode() == BDialogMode.CARD_INIT_3
				|| callbacks.getConfiguration().getMode() == BDialogMode.FILE_CHANGE) {
			// neuen PIN prüfen
			d = newPINField.getDocument();
			s = new Segment();
			try {
				d.getText(0, d.getLength(), s);
			} catch (BadLocationException e) {
				// javadoc => unchecked
			}
			pin = new char[okPressed ? s.count : 0];
			System.arraycopy(s.array, s.offset, pin, 0, pin.length);
			callbacks.setNewPINVariable(pin);
			Arrays.fill(pin, 0, pin.length, (char) 0);
			Arrays.fill(s.array, s.offset, s.count, newPINField.getEchoChar());

			// wiederholten neuen PIN prüfen
			d = newPINRepeatField.getDocument();
			s = new Segment();
			try {
				d.getText(0, d.getLength(), s);
			} catch (BadLocationException e) {
				// javadoc => unchecked
			}
			Arrays.fill(s.array, s.offset, s.count, newPINRepeatField
					.getEchoChar());
		}
		return true;
	}

	public Component getFirstFocus() {
		return firstFocus;
	}

	/**
	 * A single instance listens to every PIN document. check enables OK when the current PIN
	 * length is within its bounds and, if a new PIN field exists, the new and repeated PIN have
	 * equal length within the new field's bounds and match character by character. With an event
	 * it also refreshes the tooltip of the field whose document changed.
	 */
	private class OKEnabler implements DocumentListener {
		public static final String KEY_MIN_LENGTH = "minLength";
		public static final String KEY_MAX_LENGTH = "maxLength";

		/**
		 * When false, checks still run but the OK button state is left unchanged; used while a PIN
		 * sub-dialog is open.
		 */
		private boolean enabled = true;

		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * Re-evaluates at once, so re-enabling applies the state reached while frozen.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			check(null);
		}

		public void changedUpdate(DocumentEvent e) {
			// NOT USED
		}

		public void insertUpdate(DocumentEvent e) {
			check(e);
		}

		public void removeUpdate(DocumentEvent e) {
			check(e);
		}

		@SuppressWarnings("boxing")
		private void check(DocumentEvent event) {
			int curLength = curPINField.getDocument().getLength();
			boolean okEnabled = ((curLength >= ((Integer) curPINField
					.getClientProperty(KEY_MIN_LENGTH)).intValue() && curLength <= ((Integer) curPINField
					.getClientProperty(KEY_MAX_LENGTH)).intValue()));
			boolean wrongRepeat = false;
			// newPINField is null in verify modes, so there only the current field counts.
			if (okEnabled && newPINField != null) {
				Document newDoc = newPINField.getDocument();
				Segment newSegment = new Segment();
				try {
					newDoc.getText(0, newDoc.getLength(), newSegment);
				} catch (BadLocationException e) {
					// javadoc => unchecked
				}
				Document repeatDoc = newPINRepeatField.getDocument();
				Segment repeatSegment = new Segment();
				try {
					repeatDoc.getText(0, repeatDoc.getLength(), repeatSegment);
				} catch (BadLocationException e) {
					// javadoc => unchecked
				}
				okEnabled = (newSegment.count == repeatSegment.count && newSegment.count >= ((Integer) newPINField
						.getClientProperty(KEY_MIN_LENGTH)).intValue() && newSegment.count <= ((Integer) newPINField
						.getClientProperty(KEY_MAX_LENGTH)).intValue());
				// first returns DONE for an empty segment, so two empty new fields skip the loop;
				// they are then held back by the length test above whenever the min is above zero.
				char newChar = newSegment.first();
				char repeatChar = repeatSegment.first();
				// Stops at the first mismatch; equal lengths were already checked, so both
				// segments end together.
				while (okEnabled && newChar != CharacterIterator.DONE) {
					okEnabled = (newChar == repeatChar);
					if (!okEnabled) {
						wrongRepeat = true;
					}
					newChar = newSegment.next();
					repeatChar = repeatSegment.next();
				}

			}
			// The button is touched only on an actual change and only while this enabler is
			// enabled.
			if (okEnabled != buttonOk.isEnabled() && isEnabled()) {
				buttonOk.setEnabled(okEnabled);
			}
			// A null event, from init or setEnabled, skips the tooltip update.
			if (event != null) {
				// if the invoking component is set, update its tooltip
				JPasswordField p = null;
				Document d = event.getDocument();
				if (curPINField.getDocument() == d) {
					p = curPINField;
				} else {
					if (newPINField != null
							&& newPINField.getDocument() != null
							&& newPINField.getDocument() == d) {
						p = newPINField;
					} else if (newPINRepeatField.getDocument() == d) {
						p = newPINRepeatField;
					} else {
						// Any document not belonging to the three fields is rejected.
						throw new IllegalArgumentException("pin field with document not found");
					}
				}
				// Bounds come from the changed field's own client properties, so the current field
				// may show init lengths while the new fields show the general ones.
				int min = ((Integer) p.getClientProperty(KEY_MIN_LENGTH)).intValue();
				int max = ((Integer) p.getClientProperty(KEY_MAX_LENGTH)).intValue();
				// use correct PW field to create new text
				if (wrongRepeat && p == newPINRepeatField) {
					PinGUIUtil.replaceTooltipText(newPINRepeatField, min, max, true);
				} else {
					PinGUIUtil.replaceTooltipText(p, min, max, false);
				}
			}
		}
	}

	/**
	 * Entry point for the Closeable interface; ends the dialog with the given option exactly as
	 * the buttons do, so option 0 counts as OK and passes the PINs on.
	 */
	@Override
	public void close(int option) {
		closeDialog(option);
	}

}
