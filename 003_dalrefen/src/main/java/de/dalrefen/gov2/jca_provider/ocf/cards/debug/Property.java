package de.dalrefen.gov2.jca_provider.ocf.cards.debug;

import de.dalrefen.common.CollectionUtil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * All special settings for dialog, keystore and pin handling, prefered key,
 * certificate, driver and Pinpad and other of the test driver will be setted
 * with these values.
 * 
 */
enum Property implements PropertyConstants {
	/**
	 * configuration of dialog creation
	 * 
	 */
	DIALOG(KEY_DIALOG, PropertyConstants.DEFAULT_VALUE_DIALOG, "Dialog",
			"show this dialog (only changeable with Editor)",
			Arrays.asList("true", PropertyConstants.DEFAULT_VALUE_DIALOG),
			false, PropertyType.BOOLEAN, 0),
	/**
	 * Configuration of used certificate
	 * 
	 */
	CERTIFICATE_FILE(
			KEY_CERTIFICATE_FILE,
			PropertyConstants.DEFAULT_VALUE_CERTIFICATE_FILE,
			"Certificate file",
			"file for certificate",
			null,
			true,
			PropertyType.STRING, 1),

	/**
	 * configuration of initialization state
	 * 
	 */
	INITIALIZED(KEY_INITIALIZED,
			PropertyConstants.DEFAULT_VALUE_INITIALIZED,
			"Initialized",
			"edit initialization state",
			Arrays.asList("true", PropertyConstants.DEFAULT_VALUE_INITIALIZED),
			true,
			PropertyType.BOOLEAN, 2),

	/**
	 * Whether a null PIN is used
	 * 
	 */
	USES_NULL_PIN(KEY_USES_NULL_PIN,
			PropertyConstants.DEFAULT_VALUE_USES_NULL_PIN,
			"NullPin",
			"edit use of null PIN",
			Arrays.asList("true",
					PropertyConstants.DEFAULT_VALUE_USES_NULL_PIN), true,
			PropertyType.BOOLEAN, 3),
	/**
	 * Kind of encoding for PIN
	 * 
	 */
	PIN_FORMAT(KEY_PIN_FORMAT,
			PropertyConstants.DEFAULT_VALUE_PIN_FORMAT,
			"PinFormat",
			"edit format of PIN",
			Arrays.asList("T.50 Encoding", "Format 2 Pin Block Encoding",
					"Format 1 Pin Block Encoding", "BCD Encoding"), true,
			PropertyType.STRING, 4),
	/**
	 * general max length of the PIN, which exist at the card
	 * 
	 */
	PIN_MAX_LENGTH(KEY_PIN_MAX_LENGTH,
			PropertyConstants.DEFAULT_VALUE_PIN_MAX_LENGTH,
			"Max length",
			"edit max length of PIN",
			Arrays.asList("4", "5", "6", "7", "8", "9", "10",
					"11", "12", "13", "14", "15"), true, PropertyType.INT, 5),
	/**
	 * general min length of the PIN, which exist at the card
	 * 
	 */
	PIN_MIN_LENGTH(KEY_PIN_MIN_LENGTH,
			PropertyConstants.DEFAULT_VALUE_PIN_MIN_LENGTH,
			"Min length",
			"edit min length of PIN",
			Arrays.asList("4", "5", "6", "7", "8", "9", "10",
					"11", "12", "13", "14", "15"),
			true,
			PropertyType.INT, 6),
	/**
	 * real length in the block, which sent to the card instead of the PIN
	 * 
	 */
	PIN_BLOCK_LENGTH(
			KEY_PIN_BLOCK_LENGTH,
			PropertyConstants.DEFAULT_VALUE_PIN_BLOCK_LENGTH,
			"length of PIN block",
			"edit length of PIN block",
			Arrays.asList("-1",
					PropertyConstants.DEFAULT_VALUE_PIN_BLOCK_LENGTH, "8",
					"16"), true, PropertyType.INT, 7),
	/**
	 * sign for not used area on block, which sent to the card instead of the
	 * PIN
	 * 
	 */
	PIN_BLOCK_FILLER(KEY_PIN_BLOCK_FILLER,
			PropertyConstants.DEFAULT_VALUE_PIN_BLOCK_FILLER,
			"filler of PIN block (hex String)",
			"edit filler of PIN block (one byte with two nibbles)",
			Arrays.asList(new String[0]),
			true,
			PropertyType.HEXSTRING, 8),
	/**
	 * Init PIN for the card
	 * 
	 */
	PIN_INIT(KEY_PIN_INIT, PropertyConstants.DEFAULT_VALUE_PIN_INIT,
			"initialization PIN (hex String)", "edit initialization PIN",
			null, true, PropertyType.HEXSTRING, 9),
	
	/**
	 * max length of the PIN for initialization
	 * 
	 */
	PIN_MAX_LENGTH_INIT(KEY_PIN_MAX_LENGTH_INIT,
			PropertyConstants.DEFAULT_VALUE_PIN_MAX_LENGTH_INIT,
			"Max length (init)",
			"edit max length of PIN for init",
			Arrays.asList("",
					"4", "5", "6", "7", "8", "9", "10",
					"11", "12", "13", "14", "15"), true, PropertyType.INT, 10),
			
	/**
	 * min length of the PIN for initialization
	 * 
	 */
	PIN_MIN_LENGTH_INIT(
			KEY_PIN_MIN_LENGTH_INIT,
			PropertyConstants.DEFAULT_VALUE_PIN_MIN_LENGTH_INIT,
			"Min length (int)",
			"edit min length of PIN for init",
			Arrays.asList("",
					"4", "5", "6", "7", "8", "9", "10",
					"11", "12", "13", "14", "15"), true, PropertyType.INT, 11),
	
	/**
	 * If the string PIN has a variable length, choose in case of change PIN if a pin pad is used or not
	 */
	PINPAD_USABLE_FOR_CHANGE_OF_STRING_PIN_WITH_VARIABLE_LENGTH(
			KEY_PINPAD_USABLE_FOR_CHANGE_OF_STRING_PIN_WITH_VARIABLE_LENGTH,
			PropertyConstants.DEFAULT_VALUE_PINPAD_USABLE_FOR_CHANGE_OF_STRING_PIN_WITH_VARIABLE_LENGTH, 
			"pinpad usable for change", 
			"select pinpad usable in case of changing a T.50/String-PIN with variable pin length",
			Arrays.asList("true", PropertyConstants.DEFAULT_VALUE_PINPAD_USABLE_FOR_CHANGE_OF_STRING_PIN_WITH_VARIABLE_LENGTH),
			true, PropertyType.BOOLEAN, 12),
	
	/**
	 * If the string PIN has a variable length, choose in case of init PIN if a pin pad is usable or not
	 */
	PINPAD_USABLE_FOR_INIT_OF_STRING_PIN_WITH_VARIABLE_LENGTH(
			KEY_PINPAD_USABLE_FOR_INIT_OF_STRING_PIN_WITH_VARIABLE_LENGTH,
			PropertyConstants.DEFAULT_VALUE_PINPAD_USABLE_FOR_INIT_OF_STRING_PIN_WITH_VARIABLE_LENGTH,
			"pinpad usable for init",
			"select pinpad usable in case of initializing a T.50/String-PIN with variable pin length",
			Arrays.asList("true", PropertyConstants.DEFAULT_VALUE_PINPAD_USABLE_FOR_INIT_OF_STRING_PIN_WITH_VARIABLE_LENGTH),
			true, PropertyType.BOOLEAN, 13),
	/**
	 * Used PIN for transport/transaction (PUK), verification and modification
	 * 
	 */
	USED_CURRENT_PIN(KEY_PIN_CURRENT,
			"111111",
			"used current PIN",
			"edit current PIN for verify, as old or as initialization/transport PIN (what you use at Pinpad)",
			null, true, PropertyType.INT, 14),
	/**
	 * new modified PIN
	 * 
	 */
	USED_NEW_PIN(KEY_PIN_NEW, "222222",
			"used new PIN", "edit new PIN for modification (what you use at Pinpad)",
			null, true, PropertyType.INT, 15),
	/**
	 * Sent command APDU for verification
	 * 
	 */
	PIN_VERIFY_CMD(KEY_PIN_VERIFY_CMD, "", "verify command",
			"verify command as expected for used settings and PINs", null,
			false, PropertyType.HEXSTRING, 16),
	/**
	 * Sent command APDU for modification
	 * 
	 */
	PIN_CHANGE_CMD(KEY_PIN_CHANGE_CMD, "", "change command",
			"change command as expected for used settings and PINs", null,
			false, PropertyType.HEXSTRING, 17),
	/**
	 * Sent command APDU for initialization
	 * 
	 */
	PIN_INIT_CMD(KEY_PIN_INIT_CMD, "", "init command",
			"init command as expected for used settings and PINs", null, false,
			PropertyType.HEXSTRING, 18),
	/**
	 * Select in case of use Keystore or Certificate with Keystore
	 * 
	 */
	KEYSTORE_USE(KEY_KEYSTORE_USE,
			PropertyConstants.DEFAULT_VALUE_KEYSTORE_USE,
			"use keystore",
			"use of keystore for signature, decryption and authentication",
			Arrays.asList("true",
					"false"), true,
			PropertyType.BOOLEAN, 19),
	/**
	 * edit Keystore file
	 * 
	 */
	KEYSTORE_FILE(KEY_KEYSTORE_FILE,
			PropertyConstants.DEFAULT_VALUE_KEYSTORE_FILE, "Keystore file",
			"file for keystore", null, true, PropertyType.STRING, 20),
	/**
	 * Edit Keystore type
	 * 
	 */
	KEYSTORE_TYPE(KEY_KEYSTORE_TYPE,
			PropertyConstants.DEFAULT_VALUE_KEYSTORE_TYPE, "Keystore type",
			"type for keystore", Arrays.asList("JKS",
					"PKCS12"), true,
			PropertyType.STRING, 21),
	/**
	 * edit Keystore password
	 * 
	 */
	KEYSTORE_PASSWORD(KEY_KEYSTORE_PASSWORD,
			PropertyConstants.DEFAULT_VALUE_KEYSTORE_PASSWORD,
			"Keystore password", "password for keystore", null, true,
			PropertyType.STRING, 22);

	/**
	 * Each constant builds one Swing component on first use and then reuses it. Enum constants are
	 * singletons, so every dialog that shows this property shares the same widget and its state.
	 */
	private JComponent component = null;
	private JLabel componentLabel = null;
	private String defaultValue = null;
	private boolean editable = true;
	private String key = null;
	private String label = null;
	private String tooltip = null;
	private PropertyType type = null;
	private List<String> valueList = null;
	/**
	 * Display order. The constants above number it 0 to 22 in declaration order, so it equals
	 * ordinal() only while both are kept in step.
	 */
	private final int position;
	

	/**
	 * The editable flag decides first: false always gives a read-only label, whatever the list or
	 * type. An editable property with list entries gives a combo box. Otherwise it gives a text
	 * field, filtered by type for INT and HEXSTRING.
	 */
	Property(final String key, final String defaultValue,
			final String label, final String tooltip,
			final List<String> valueList, final boolean editable,
			final PropertyType type, final int position) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.label = label;
		this.tooltip = tooltip;
		this.valueList = valueList;
		this.editable = editable;
		this.type = type;
		this.position = position;
	}
	
	public int getPosition(){
		return this.position;
	}

	/**
	 * Returns the shared component with value shown in it. A non-editable combo box keeps its
	 * previous selection when value is not in its list, so defaults must appear in their lists.
	 */
	public JComponent getComponent(final String value) {
		if (null == component) {
			createComponents();
		}
		// These casts must follow the same editable and valueList tests as createComponents, or a
		// ClassCastException follows.
		if (!editable) {
			((JLabel) component).setText(value);
		} else {
			if (!CollectionUtil.isNullOrEmpty(valueList)) {
				((JComboBox) component).setSelectedItem(value);
			} else {
				((JTextField) component).setText(value);
			}
		}
		return this.component;
	}

	/**
	 * This also triggers creation, so either getter may be called first.
	 */
	public JLabel getComponentLabel() {
		if (null == component) {
			createComponents();
		}
		return this.componentLabel;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public String getTooltip() {
		return tooltip;
	}

	public List<String> getValueList() {
		return valueList;
	}

	public boolean isEditable() {
		return editable;
	}

	private void createComponents() {
		if (!editable) {
			component = new JLabel();
		} else {
			if (!CollectionUtil.isNullOrEmpty(valueList)) {
				component = new JComboBox<String>(
						valueList.toArray(new String[valueList.size()]));
			} else {
				// Text set through getComponent does not pass the key filters below. Values
				// outside the allowed characters are still shown.
				component = new JTextField();
				// only digits and navigation/deletion keys are accepted
				if (PropertyType.INT == type) {
					((JTextField) component).addKeyListener(new KeyAdapter() {
						// Consumes any pressed key whose character is not a digit. Backspace and
						// the left, right, home, end and delete keys are let through.
						public void keyPressed(final KeyEvent e) {
							if ("0123456789"
									.indexOf(e.getKeyChar()) < 0
									&& '\b' != e.getKeyChar()
									&& KeyEvent.VK_LEFT != e.getKeyCode()
									&& KeyEvent.VK_RIGHT != e.getKeyCode()
									&& KeyEvent.VK_HOME != e.getKeyCode()
									&& KeyEvent.VK_END != e.getKeyCode()
									&& KeyEvent.VK_DELETE != e.getKeyCode()) {
								e.consume();
							} else {
								super.keyPressed(e);
							}
						}

						// Deletion is handled on key press, so only digits need to pass here.
						// Every other typed character, backspace included, is dropped.
						public void keyTyped(final KeyEvent e) {
							if ("0123456789"
									.indexOf(e.getKeyChar()) >= 0) {
								super.keyTyped(e);
							} else {
								e.consume();
							}
						}
					});
				}
				// only lower case hex digits and navigation/deletion keys are accepted
				if (PropertyType.HEXSTRING == type) {
					((JTextField) component).addKeyListener(new KeyAdapter() {
						// Same filter as the INT field, but for hex digits. Upper case A to F is
						// rejected, so a filler such as "ff" must be typed in lower case.
						public void keyPressed(final KeyEvent e) {
							if ("0123456789abcdef"
									.indexOf(e.getKeyChar()) < 0
									&& '\b' != e.getKeyChar()
									&& KeyEvent.VK_LEFT != e.getKeyCode()
									&& KeyEvent.VK_RIGHT != e.getKeyCode()
									&& KeyEvent.VK_HOME != e.getKeyCode()
									&& KeyEvent.VK_END != e.getKeyCode()
									&& KeyEvent.VK_DELETE != e.getKeyCode()) {
								e.consume();
							} else {
								super.keyPressed(e);
							}
						}

						public void keyTyped(final KeyEvent e) {
							if ("0123456789abcdef"
									.indexOf(e.getKeyChar()) >= 0) {
								super.keyTyped(e);
							} else {
								e.consume();
							}
						}
					});
				}
			}
		}
		// The tooltip goes on the input only, not on the label.
		component.setToolTipText(tooltip);
		// For example, DIALOG gets the label text "Dialog: ".
		componentLabel = new JLabel(label + ": ");
	}
}
