/*
 * Shows a Swing dialog for editing the debug card settings held in a Properties object. It has one
 * row per Property constant, a selector of predefined PropertySet value lists, and Reset and Store
 * buttons. init builds the rows from Property.values() and registers the dialog as action listener
 * on each combo box and button it creates, and as document listener on each text-field editor.
 * Edits therefore reach the shared properties through actionPerformed or update, and editors are
 * found again through the "EDIT_PROPERTY" client property each carries. After a change,
 * updateCommands recomputes the expected command strings and shows them in the command labels. The
 * static ZCxxZeitControlBasicCardDebug.update flag is cleared while the dialog writes to editors
 * itself, so update ignores those writes, and Store writes the properties as XML to the settings
 * file.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.debug;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.HexUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class PropertyDialog extends JDialog implements ActionListener, DocumentListener {

    private static final long serialVersionUID = 0L;

    /**
     * Each constant pairs a display name for the selector with a list of values. When a set is
     * chosen, values[i] is applied to Property.values()[i], so slot order must follow Property's
     * order; the trailing comments name the property each slot is meant for. A null slot, like the
     * text "null" in DEFAULTS, reaches a text-field editor as the text "null".
     */
    enum PropertySet implements PropertyConstants {
        DEFAULTS(
                "Defaults",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "true", // KEY_SET_VALUES_AFTER_INIT,
                        "false", // KEY_USES_NULL_PIN,
                        "T.50 Encoding", // KEY_PIN_ENCODING,
                        "12", // KEY_PIN_LENGTH,
                        "6", // KEY_PIN_MIN_LENGTH,
                        "0", // KEY_PIN_PAD_LENGTH,
                        "00", // KEY_PIN_PAD_BYTE,
                        "null", // KEY_INIT_PIN,
                        "", // KEY_INIT_PIN_SYSTEM,
                        "", // KEY_INIT_PIN_EC,
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        FORMAT_2_PIN_BLOCK_INITIALIZED(
                "Format 2 Pin Block (initialized - HBA, DSV, SignTrust)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "true", // KEY_SET_VALUES_AFTER_INIT,
                        "false", // KEY_USES_NULL_PIN,
                        "Format 2 Pin Block Encoding", // KEY_ENCODING,
                        "12", // KEY_PIN_LENGTH,
                        "4", // KEY_PIN_MIN_LENGTH,
                        "8", // KEY_PIN_PAD_LENGTH
                        "ff", // KEY_PIN_PAD_BYTE,
                        "null", // KEY_INIT_PIN,
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        /**
         * Same values as FORMAT_2_PIN_BLOCK_INITIALIZED except KEY_SET_VALUES_AFTER_INIT, which is
         * "false" here.
         */
        FORMAT_2_PIN_BLOCK_NOT_INITIALIZED(
                "Format 2 Pin Block (not initialized - HBA, DSV, SignTrust)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "false", // KEY_SET_VALUES_AFTER_INIT,
                        "false", // KEY_USES_NULL_PIN,
                        "Format 2 Pin Block Encoding", // KEY_ENCODING,
                        "12", // KEY_PIN_LENGTH,
                        "4", // KEY_PIN_MIN_LENGTH,
                        "8", // KEY_PIN_PAD_LENGTH
                        "ff", // KEY_PIN_PAD_BYTE,
                        "null", // KEY_INIT_PIN,
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        /**
         * The KEY_INIT_PIN slot holds HexUtil.hexify of the bytes of "123456" in the platform
         * default charset, computed once when the enum is initialized.
         */
        STRING_INITIALIZED_INIT_PIN_123456(
                "String (initialized, Init PIN '123456' - TeleSec PKS)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "true", // KEY_SET_VALUES_AFTER_INIT,
                        "false", // KEY_USES_NULL_PIN,
                        "T.50 Encoding", // KEY_ENCODING,
                        "12", // KEY_PIN_LENGTH,
                        "6", // KEY_PIN_MIN_LENGTH,
                        "0", // KEY_PIN_PAD_LENGTH,
                        "00", // KEY_PIN_PAD_BYTE,
                        HexUtil.hexify("123456".getBytes()), // KEY_INIT_PIN,
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC,
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        /**
         * Differs from STRING_INITIALIZED_INIT_PIN_123456 only in KEY_PIN_LENGTH 8,
         * KEY_PIN_PAD_LENGTH 8 and KEY_PIN_PAD_BYTE "20", where that set has 12, 0 and "00".
         */
        STRING_INITIALIZED_INIT_PIN_123456_PADDED(
                "String (padded 0x20, initialized, Init PIN '123456' - old DSV or DTrust)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "true", // KEY_SET_VALUES_AFTER_INIT
                        "false", // KEY_USES_NULL_PIN
                        "T.50 Encoding", // KEY_ENCODING
                        "8", // KEY_PIN_LENGTH
                        "6", // KEY_PIN_MIN_LENGTH
                        "8", // KEY_PIN_PAD_LENGTH
                        "20", // KEY_PIN_PAD_BYTE,
                        HexUtil.hexify("123456".getBytes()), // KEY_INIT_PIN
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        /**
         * Uses the null literal for KEY_INIT_PIN and is otherwise equal to
         * STRING_INITIALIZED_INIT_PIN_123456.
         */
        STRING_INITIALIZED_NO_INIT_PIN(
                "String (initialized, Transport PIN, no Init PIN, no NullPin) - DTrust (alt)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "true", // KEY_SET_VALUES_AFTER_INIT,
                        "false", // KEY_USES_NULL_PIN,
                        "T.50 Encoding", // KEY_ENCODING,
                        "12", // KEY_PIN_LENGTH,
                        "6", // KEY_PIN_MIN_LENGTH,
                        "0", // KEY_PIN_PAD_LENGTH,
                        "00", // KEY_PIN_PAD_BYTE,
                        null, // KEY_INIT_PIN,
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        STRING_INITIALIZED_NO_INIT_PIN_PADDED(
                "String (padded 0x20, initialized, Transport Pin, no init PIN or NullPin - old DSV)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "true", // KEY_SET_VALUES_AFTER_INIT
                        "false", // KEY_USES_NULL_PIN
                        "T.50 Encoding", // KEY_ENCODING
                        "8", // KEY_PIN_LENGTH
                        "6", // KEY_PIN_MIN_LENGTH
                        "8", // KEY_PIN_PAD_LENGTH
                        "20", // KEY_PIN_PAD_BYTE,
                        null, // KEY_INIT_PIN
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        /**
         * Null-PIN sets put "true" into KEY_USES_NULL_PIN and the fixed text "000000000000" into
         * KEY_INIT_PIN.
         */
        STRING_INITIALIZED_NULLPIN(
                "String (initialized, nullPIN - TeleSec PKS)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "true", // KEY_SET_VALUES_AFTER_INIT
                        "true", // KEY_USES_NULL_PIN,
                        "T.50 Encoding", // KEY_ENCODING
                        "12", // KEY_PIN_LENGTH
                        "6", // KEY_PIN_MIN_LENGTH
                        "0", // KEY_PIN_PAD_LENGTH
                        "00", // KEY_PIN_PAD_BYTE,
                        "000000000000", // KEY_INIT_PIN
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }
        ),
        STRING_INITIALIZED_NULLPIN_PADDED(
                "String (padded 0x20, initialized, nullPIN - old DSV or DTrust)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "true", // KEY_SET_VALUES_AFTER_INIT
                        "true", // KEY_USES_NULL_PIN
                        "T.50 Encoding", // KEY_ENCODING
                        "8", // KEY_PIN_LENGTH
                        "6", // KEY_PIN_MIN_LENGTH
                        "8", // KEY_PIN_PAD_LENGTH
                        "20", // KEY_PIN_PAD_BYTE,
                        "000000000000", // KEY_INIT_PIN
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        STRING_NOT_INITIALIZED_INIT_PIN_123456(
                "String (not initialized, Init PIN '123456' - TeleSec PKS)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "false", // KEY_SET_VALUES_AFTER_INIT
                        "false", // KEY_USES_NULL_PIN,
                        "T.50 Encoding", // KEY_ENCODING,
                        "12", // KEY_PIN_LENGTH,
                        "6", // KEY_PIN_MIN_LENGTH,
                        "0", // KEY_PIN_PAD_LENGTH
                        "00", // KEY_PIN_PAD_BYTE,
                        HexUtil.hexify("123456".getBytes()), // KEY_INIT_PIN
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        STRING_NOT_INITIALIZED_INIT_PIN_123456_PADDED(
                "String (padded 0x20, not initialized, Init PIN '123456' - old DSV or DTrust)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "false", // KEY_SET_VALUES_AFTER_INIT
                        "false", // KEY_USES_NULL_PIN,
                        "T.50 Encoding", // KEY_ENCODING
                        "8", // KEY_PIN_LENGTH,
                        "6", // KEY_PIN_MIN_LENGTH,
                        "8", // KEY_PIN_PAD_LENGTH,
                        "20", // KEY_PIN_PAD_BYTE
                        HexUtil.hexify("123456".getBytes()), // KEY_INIT_PIN,
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        STRING_NOT_INITIALIZED_NO_INIT_PADDED(
                "String (padded 0x20, not initialized, Transport Pin, no init PIN or NullPin - old DSV)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "false", // KEY_SET_VALUES_AFTER_INIT
                        "false", // KEY_USES_NULL_PIN
                        "T.50 Encoding", // KEY_ENCODING
                        "8", // KEY_PIN_LENGTH
                        "6", // KEY_PIN_MIN_LENGTH
                        "8", // KEY_PIN_PAD_LENGTH
                        "20", // KEY_PIN_PAD_BYTE
                        null, // KEY_INIT_PIN
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        STRING_NOT_INITIALIZED_NO_INIT_PIN(
                "String (not initialized, Transport PIN, no Init PIN, no NullPin  - DTrust (alt)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "false", // KEY_SET_VALUES_AFTER_INIT
                        "false", // KEY_USES_NULL_PIN,
                        "T.50 Encoding", // KEY_ENCODING,
                        "12", // KEY_PIN_LENGTH,
                        "6", // KEY_PIN_MIN_LENGTH,
                        "0", // KEY_PIN_PAD_LENGTH,
                        "00", // KEY_PIN_PAD_BYTE,
                        null, // KEY_INIT_PIN
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        /**
         * Besides KEY_SET_VALUES_AFTER_INIT "false", this set differs from
         * STRING_INITIALIZED_NULLPIN in KEY_PIN_LENGTH, which is 6 instead of 12.
         */
        STRING_NOT_INITIALIZED_NULLPIN(
                "String (not initialized, nullPIN - TeleSec PKS)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "false", // KEY_SET_VALUES_AFTER_INIT
                        "true", // KEY_USES_NULL_PIN
                        "T.50 Encoding", // KEY_ENCODING
                        "6", // KEY_PIN_LENGTH
                        "6", // KEY_PIN_MIN_LENGTH
                        "0", // KEY_PIN_PAD_LENGTH
                        "00", // KEY_PIN_PAD_BYTE,
                        "000000000000", // KEY_INIT_PIN
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                }),
        STRING_NOT_INITIALIZED_NULLPIN_PADDED(
                "String (padded 0x20, not initialized, nullPIN - old DSV or DTrust)",
                new String[] { "true", // KEY_VERIFY_ADMIN_PIN,
                        "/home/user/workspace/mcard/resources/cer_p12/certificate.cer", // KEY_CERTIFICATE_FILE,
                        "false", // KEY_SET_VALUES_AFTER_INIT
                        "true", // KEY_USES_NULL_PIN,
                        "T.50 Encoding", // KEY_ENCODING
                        "8", // KEY_PIN_LENGTH
                        "6", // KEY_PIN_MIN_LENGTH
                        "8", // KEY_PIN_PAD_LENGTH
                        "20", // KEY_PIN_PAD_BYTE
                        "000000000000", // KEY_INIT_PIN
                        "", // KEY_INIT_PIN_SYSTEM
                        "", // KEY_INIT_PIN_EC
                        "false", // KEY_GENERATE_KEYS_AFTER_INIT
                        "false" // KEY_FAKE_START
                });

        /**
         * Display name that the selector's renderer shows in place of the constant name.
         */
        private String name = null;
        private String[] propertyValues = null;
        /**
         * Property.values() as read in the constructor; this order is what the value list is
         * matched against slot by slot.
         */
        private Property[] props = null;

        private PropertySet(final String name, final String[] propertyValues) {
            this.name = name;
            this.propertyValues = propertyValues;
            this.props = Property.values();
        }

        public String getName() {
            return name;
        }

        public String[] getPropertyValues() {
            return propertyValues;
        }

        public Property[] getProps() {
            return props;
        }
    }

    private JButton buttonDefaultsSettings = null;
    private JButton buttonStoreSettings = null;
    /**
     * Built from PropertySet.values(), so it starts with DEFAULTS selected; its action listener is
     * only added in init, after that initial selection, so no set is applied at construction.
     */
    private final JComboBox<PropertySet> comboboxPropertySet = new JComboBox<>(
            PropertySet.values());
    /**
     * Read-only labels for KEY_PIN_VERIFY_CMD, KEY_PIN_CHANGE_CMD and KEY_PIN_INIT_CMD in Property
     * order; updateCommands writes the i-th expected command into the i-th label.
     */
    private List<JLabel> commandsLabelFields = null;
    /**
     * Target of the Store button; init substitutes ZCxxZeitControlBasicCardDebug.getSettingsFile()
     * when null is passed.
     */
    private File file = null;
    /**
     * Combo-box and text-field editors, each tagged with its Property under "EDIT_PROPERTY";
     * applying a PropertySet searches the text fields first, then the combo boxes.
     */
    private List<JComboBox> listComboBoxFields = null;
    private List<JTextField> listTextFields = null;
    /**
     * The live settings that each edit writes into; when a Properties object is passed in it is
     * that same object, so the caller sees every change even without a Store.
     */
    private Properties properties = null;

    /**
     * Each constructor passes owner, title, modality and graphics configuration to the matching
     * JDialog constructor and then runs init, which replaces a null properties or file argument.
     */
    public PropertyDialog(final Dialog owner, final boolean modal,
            final Properties properties, final File file) {
        super(owner, modal);
        init(properties, file);
    }

    public PropertyDialog(final Dialog owner, final Properties properties,
            final File file) {
        super(owner);
        init(properties, file);
    }

    public PropertyDialog(final Dialog owner, final String title,
            final boolean modal, final GraphicsConfiguration gc,
            final Properties properties, final File file) {
        super(owner, title, modal, gc);
        init(properties, file);
    }

    public PropertyDialog(final Dialog owner, final String title,
            final boolean modal, final Properties properties, final File file) {
        super(owner, title, modal);
        init(properties, file);
    }

    public PropertyDialog(final Dialog owner, final String title,
            final Properties properties, final File file) {
        super(owner, title);
        init(properties, file);
    }

    public PropertyDialog(final Frame owner, final boolean modal,
            final Properties properties, final File file) {
        super(owner, modal);
        init(properties, file);
    }

    public PropertyDialog(final Frame owner, final Properties properties,
            final File file) {
        super(owner);
        init(properties, file);
    }

    public PropertyDialog(final Frame owner, final String title,
            final boolean modal, final GraphicsConfiguration gc,
            final Properties properties, final File file) {
        super(owner, title, modal, gc);
        init(properties, file);
    }

    public PropertyDialog(final Frame owner, final String title,
            final boolean modal, final Properties properties, final File file) {
        super(owner, title, modal);
        init(properties, file);
    }

    public PropertyDialog(final Frame owner, final String title,
            final Properties properties, final File file) {
        super(owner, title);
        init(properties, file);
    }

    /**
     * Uses JDialog's no-argument constructor, giving a modeless dialog without owner or title.
     */
    public PropertyDialog(final Properties properties, final File file) {
        init(properties, file);
    }

    /**
     * Dispatches on the event source: a per-row default button (tag "PROPERTY"), an editor combo
     * box (tag "EDIT_PROPERTY"), the set selector, Reset, then Store. Whichever branch runs, even
     * one that throws, the finally block recomputes the expected commands from the properties.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        try {
            // Only the per-row default buttons carry "PROPERTY"; the set selector carries neither
            // tag, so it falls through to the identity comparisons below.
            if (JComponent.class.isInstance(e.getSource())
                    && ((JComponent) e.getSource()).getClientProperty("PROPERTY") != null) {
                Property p = (Property) ((JComponent) e.getSource())
                        .getClientProperty("PROPERTY");
                // Passes the default to getComponent, the same call init uses to obtain the editor
                // for a value, then records the default in properties directly.
                p.getComponent(p.getDefaultValue());
                properties.setProperty(p.getKey(), p.getDefaultValue());
            } else if (JComponent.class.isInstance(e.getSource())
                    && ((JComponent) e.getSource()).getClientProperty("EDIT_PROPERTY") != null) {
                Property p = (Property) ((JComponent) e.getSource())
                        .getClientProperty("EDIT_PROPERTY");
                // Among components tagged "EDIT_PROPERTY", only combo boxes have this dialog as
                // action listener, so the cast holds; the selected item's toString is stored, e.g.
                // choosing "true" stores the text "true".
                properties.setProperty(p.getKey(), ((JComboBox) e.getSource())
                        .getSelectedItem().toString());
            } else if (e.getSource() == comboboxPropertySet) {
                // Applying the set is deferred to the event queue, and the toggle task below is
                // queued after it, so that task runs on the applied values. The finally block's
                // updateCommands runs before both tasks and still sees the values from before the
                // set.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cleared so that writes to text fields made here are ignored by
                            // update instead of each queueing its own write-back; the finally
                            // restores it even if applying a value throws.
                            ZCxxZeitControlBasicCardDebug.update = false;
                            PropertySet ps = (PropertySet) comboboxPropertySet
                                    .getSelectedItem();
                            Property[] props = ps.getProps();
                            String[] values = ps.getPropertyValues();
                            // Slot i goes to the editor tagged with props[i], matched by identity
                            // among text fields and then combo boxes; when neither list holds that
                            // editor, as for the command labels, the slot is skipped and
                            // properties keeps its old entry.
                            for (int i = 0; i < values.length; i++) {
                                boolean processed = false;
                                for (JTextField tf : listTextFields) {
                                    if (tf.getClientProperty("EDIT_PROPERTY") == props[i]) {
                                        String tmp = values[i];
                                        // Example: KEY_INIT_PIN of STRING_INITIALIZED_NO_INIT_PIN
                                        // is null, so its text field gets and properties stores
                                        // "null", the same as with DEFAULTS.
                                        if (tmp == null) {
                                            tmp = "null";
                                        }
                                        props[i].getComponent(tmp);
                                        properties.setProperty(props[i]
                                                .getKey(), tmp);
                                        processed = true;
                                    }
                                }
                                // Combo boxes are searched only when no text field matched the
                                // slot's property.
                                if (!processed) {
                                    for (JComboBox cb : listComboBoxFields) {
                                        if (cb.getClientProperty("EDIT_PROPERTY") == props[i]) {
                                            String tmp = values[i];
                                            props[i].getComponent(tmp);
                                            properties.setProperty(props[i]
                                                    .getKey(), tmp);
                                            processed = true;
                                        }
                                    }
                                }
                            }
                        } finally {
                            ZCxxZeitControlBasicCardDebug.update = true;
                        }
                    }
                });
                // Because each setSelectedIndex fires the box's action listeners, this dialog runs
                // the EDIT_PROPERTY branch again, and its finally recomputes the commands from the
                // applied values.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // toggle the null pin selection and restore it, so its
                        // listeners fire again
                        for (JComboBox cb : listComboBoxFields) {
                            // Every combo box in this list was tagged with "EDIT_PROPERTY" in
                            // init, so the cast never sees null.
                            if ("KEY_USES_NULL_PIN".equals(((Property) cb.getClientProperty("EDIT_PROPERTY")).getKey())) {
                                int oldIndex = cb.getSelectedIndex();
                                // Flips between the first two entries, e.g. index 1 becomes 0 and
                                // then 1 again, and index 0 becomes 1 and then 0.
                                int newIndex = (oldIndex + 1) % 2;
                                cb.setSelectedIndex(newIndex);
                                cb.setSelectedIndex(oldIndex);
                            }
                        }
                    }
                });
            } else if (e.getSource() == buttonDefaultsSettings) {
                // Reset hands each default to getComponent but does not call
                // properties.setProperty itself, so properties changes here only if the editors'
                // own listeners fire.
                Property[] props = Property.values();
                if (!ArrayUtil.isNullOrEmpty(props)) {
                    for (Property p : props) {
                        p.getComponent(p.getDefaultValue());
                    }
                }
            } else if (e.getSource() == buttonStoreSettings) {
                // write settings
                try (OutputStream os = new FileOutputStream(file)) {
                    // If the write fails, the error goes to stderr and is shown in a message
                    // dialog. The dialog stays open and the properties in memory are unchanged.
                    // try-with-resources closes the stream on both paths.
                    properties
                            .storeToXML(
                                    os,
                                    "ZC x.x ZeitControl BasicCard (Debug) - settings: pinEncoding: 'T.50', 'Format 1 Pin Block', 'Format 2 Pin Block', 'Packed BCD'");
                } catch (IOException ioe) {
                    System.err.println("storing properties failed...");
                    JOptionPane.showMessageDialog(this,
                            "Storing settings failed: " + ioe.getMessage(),
                            "Store", JOptionPane.ERROR_MESSAGE);
                }
            }
        } finally {
            // Runs for every branch, including a failed store.
            updateCommands();
        }
    }

    /**
     * All three document notifications, including the attribute-only changedUpdate, go to update,
     * which ignores them while the shared flag is cleared.
     */
    @Override
    public void changedUpdate(final DocumentEvent e) {
        update(e);
    }

    @Override
    public void insertUpdate(final DocumentEvent e) {
        update(e);
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
        update(e);
    }

    /**
     * Order matters here: file and properties are resolved before the file label and the editors
     * read them, and the command labels are collected before the first updateCommands.
     */
    private void init(final Properties properties, final File file) {

        comboboxPropertySet.addActionListener(this);
        listTextFields = new ArrayList<JTextField>();
        commandsLabelFields = new ArrayList<JLabel>();
        listComboBoxFields = new ArrayList<JComboBox>();

        Container contentPane = getContentPane();

        // A null file falls back to ZCxxZeitControlBasicCardDebug.getSettingsFile(), whose
        // absolute path the top label then shows.
        if (file == null) {
            this.file = ZCxxZeitControlBasicCardDebug.getSettingsFile();
        } else {
            this.file = file;
        }

        // Without a given Properties object, a new one is filled with each Property's default, so
        // every editor below starts from its default.
        if (properties == null) {
            this.properties = new Properties();
            Property[] props = Property.values();
            if (!ArrayUtil.isNullOrEmpty(props)) {
                for (int i = 0; i < props.length; i++) {
                    this.properties.setProperty(props[i].getKey(),
                            props[i].getDefaultValue());
                }
            }
        } else {
            this.properties = properties;
        }

        contentPane.setLayout(new BorderLayout());

        JPanel panelTop = new JPanel();
        // Two rows: the set selector above the label that names the settings file.
        panelTop.setLayout(new GridLayout(2, 1));
        panelTop.add(comboboxPropertySet);
        // Shows each set's display name instead of its constant name; any other value keeps the
        // default rendering.
        comboboxPropertySet.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(final JList list,
                    final Object value, final int index,
                    final boolean isSelected, final boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value,
                        index, isSelected, cellHasFocus);
                if (JLabel.class.isInstance(c)
                        && PropertySet.class.isInstance(value)) {
                    ((JLabel) c).setText(((PropertySet) value).getName());
                }
                return c;
            }
        });
        panelTop.add(new JLabel("Settings stored at file: "
                + this.file.getAbsolutePath()));
        contentPane.add(panelTop, BorderLayout.NORTH);

        Property[] props = Property.values();
        if (!ArrayUtil.isNullOrEmpty(props)) {
            JPanel panelLabels = new JPanel();
            JPanel panelEditor = new JPanel();
            JPanel panelDefaults = new JPanel();
            // The three columns each have one row per property, so labels, editors and default
            // buttons line up by index.
            panelLabels.setLayout(new GridLayout(props.length, 1));
            panelEditor.setLayout(new GridLayout(props.length, 1));
            panelDefaults.setLayout(new GridLayout(props.length, 1));

            for (int i = 0; i < props.length; i++) {
                panelLabels.add(props[i].getComponentLabel());
                // A key missing from properties falls back to the property's default, which is not
                // written back into properties here.
                JComponent c = props[i].getComponent(this.properties.getProperty(
                        props[i].getKey(), props[i].getDefaultValue()));
                panelEditor.add(c);
                // Combo boxes report through actionPerformed; text fields report through update
                // via their documents.
                if (JComboBox.class.isInstance(c)) {
                    ((JComboBox) c).addActionListener(this);
                    listComboBoxFields.add((JComboBox) c);
                } else if (JTextField.class.isInstance(c)) {
                    ((JTextField) c).getDocument().addDocumentListener(this);
                    listTextFields.add((JTextField) c);
                } else if (JLabel.class.isInstance(c)
                        && Arrays
                                .asList(new String[] { "KEY_PIN_VERIFY_CMD",
                                        "KEY_PIN_CHANGE_CMD", "KEY_PIN_INIT_CMD" })
                                .contains(props[i].getKey())) {
                    // Only labels for the three command keys are collected, in Property order,
                    // since updateCommands fills them by index.
                    commandsLabelFields.add((JLabel) c);
                }
                // Every editor, whatever its kind, gets this tag so the listeners and the set
                // selector can map it back to its Property.
                c.putClientProperty("EDIT_PROPERTY", props[i]);

                // fix spacing
                if (props[i].isEditable()) {
                    // Editable properties get a default button tagged "PROPERTY", the tag
                    // actionPerformed checks first; the others get an empty label so the column
                    // keeps one cell per row.
                    JButton button = new JButton("default");
                    button.putClientProperty("PROPERTY", props[i]);
                    button.addActionListener(this);
                    panelDefaults.add(button);
                } else {
                    panelDefaults.add(new JLabel());
                }
            }

            contentPane.add(panelLabels, BorderLayout.WEST);
            contentPane.add(panelEditor, BorderLayout.CENTER);
            contentPane.add(panelDefaults, BorderLayout.EAST);
        }

        // Fills the command labels once from the initial properties.
        updateCommands();

        JPanel panelButtons = new JPanel();
        buttonDefaultsSettings = new JButton("Reset");
        buttonStoreSettings = new JButton("Store");
        buttonDefaultsSettings.addActionListener(this);
        buttonStoreSettings.addActionListener(this);
        panelButtons.add(buttonDefaultsSettings);
        panelButtons.add(buttonStoreSettings);

        contentPane.add(panelButtons, BorderLayout.SOUTH);

        // The window's close control does nothing, so hiding or disposing the dialog is left to
        // the code that holds it.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        pack();
    }

    /**
     * Maps a document change back to its text field and queues a task that stores the field's text
     * under its Property's key and then recomputes the commands.
     */
    private synchronized void update(final DocumentEvent e) {
        // Returns while the static flag is cleared, that is while the dialog itself writes to
        // editors, so those writes are not stored again and do not loop back here.
        if (!ZCxxZeitControlBasicCardDebug.update) {
            return;
        }

        // decide which JTextField has changed
        for (JTextField tf : listTextFields) {
            // Fields are matched by document identity; each insert or remove fires one
            // notification and so queues one task.
            if (tf.getDocument() == e.getDocument()) {
                final JTextField selTF = tf;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cleared during the write-back so that document events raised by
                            // getComponent are ignored rather than queueing further tasks.
                            ZCxxZeitControlBasicCardDebug.update = false;
                            Property p = (Property) selTF
                                    .getClientProperty("EDIT_PROPERTY");
                            p.getComponent(selTF.getText());
                            // The text is read when the task runs, so the stored value is the
                            // field's content at that time, not at the event.
                            properties.setProperty(p.getKey(), selTF.getText());
                        } finally {
                            // updateCommands runs before the flag is restored, but its label
                            // update is only queued and runs afterwards.
                            updateCommands();
                            ZCxxZeitControlBasicCardDebug.update = true;
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks ZCxxZeitControlBasicCardDebug.createExpectedCommands for the command strings matching
     * the current properties and, if an array comes back, queues a task that writes them into the
     * command labels. Element i goes to the i-th collected label, so the array must not be longer
     * than that list; a null element clears its label.
     */
    private void updateCommands() {

        // The catch below swallows any Throwable thrown while computing the commands and leaves
        // the labels unchanged; it does not cover failures inside the queued task.
        try {
            final String[] commands = ZCxxZeitControlBasicCardDebug
                    .createExpectedCommands(null, properties);
            // A null result leaves the labels as they are.
            if (commands != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ZCxxZeitControlBasicCardDebug.update = false;
                            for (int i = 0; i < commands.length; i++) {
                                commandsLabelFields
                                        .get(i)
                                        .setText(
                                                commands[i] != null ? commands[i]
                                                        : "");
                            }
                        } finally {
                            ZCxxZeitControlBasicCardDebug.update = true;
                        }
                    }
                });
            }
        } catch (Throwable t) {
        }
    }
}
