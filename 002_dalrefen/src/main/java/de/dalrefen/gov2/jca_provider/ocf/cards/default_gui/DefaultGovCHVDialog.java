/*
 * Builds the Swing dialogs that ask for a PIN, CAN, PUK or transport PIN for a smart-card
 * operation. A GovCHVConfiguration supplies the mode, usage and length limits, and these select
 * the resource-bundle texts. On the show() path a GovCHV_JDialog gets callbacks through which it
 * can store the entered secrets and a result in this object, which getPIN, getNewPIN and getResult
 * then hand out. On the reader-message path, showReaderMessage builds an information dialog and
 * returns a WindowCloser handle, which displayMessage, pseudoDisplay and hideReaderMessage then
 * use to update and close it. setConfiguration must come before either path, because every panel
 * builder reads the configuration.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.default_gui;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.basecard.common.dialog.BTerminalDialog;
import de.dalrefen.ci.asn1.x509.Certificate;
import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.StringUtil;
import de.dalrefen.common.swing.MultiLineToolTipUI;
import de.dalrefen.common.swing.SwingUtil;
import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.EnhancedGovCHVDialog;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVConfiguration;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVDialog;
import de.dalrefen.gov2.jca_provider.ocf.cards.pingui.LocalFocusListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import opencard.core.event.CTListener;
import opencard.core.service.CHVDialog;
import opencard.core.service.SmartCard;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves as both the input dialog and the terminal-message dialog; the mode in the configuration
 * decides which texts and length hints appear.
 */
public class DefaultGovCHVDialog implements GovCHVDialog, CHVDialog, EnhancedGovCHVDialog {

    /**
     * Card-removal listener created by show() or showReaderMessage(); show() deregisters it again
     * once setVisible returns.
     */
    private CTListener listener = null;
    private static final String RESOURCE_KEY_PREFIX_CHV_DIALOG_BORDER = "chv_dialog.border.";
    private static final String WARNING_PANEL_NAME = "warning panel";
    private static final Log log = LogFactory.getLog(DefaultGovCHVDialog.class);

    private static final String RESOURCE_PREFIX_CHV_DIALOG = "chv_dialog.";

    /**
     * Stays null until loadTextProperties runs in the constructor, so getResource can rely on it
     * afterwards.
     */
    private ResourceBundle resources = null;
    private GovCHVConfiguration configuration = null;
    /**
     * Private copy of the current PIN; null means nothing entered or already wiped, which getPIN
     * turns into the cancel marker.
     */
    private char[] pin = null;
    /**
     * Private copy of the new PIN for change and init modes, with the same null convention as pin.
     */
    private char[] newpin = null;
    /**
     * Written only through setResult, normally by the input dialog through the callbacks; it
     * starts at 2 until then.
     */
    private int result = 2;
    /**
     * At most one of parentDialog and parentFrame is non-null; the dialog builders check
     * parentDialog first and otherwise pass parentFrame, which may be null.
     */
    private Dialog parentDialog = null;
    private Frame parentFrame = null;
    private final SwingCVProcessor cvProcessor = null;
    /**
     * Created only when createWarningPanel builds the pseudo-display layout; while it is null,
     * pseudoDisplay(int) does nothing.
     */
    private JPasswordField pseudoDisplay = null;

    /**
     * Default constructor.
     */
    public DefaultGovCHVDialog() {
        // Loading here means getResource always has a bundle; ResourceBundle.getBundle throws
        // MissingResourceException if no bundle for this class name exists.
        loadTextProperties();
    }

    @Override
    public void setParentWindow(final Object parentWindow) {
        // Both parents are cleared first so that a parent from an earlier call does not survive;
        // an argument that is neither Dialog nor Frame leaves the dialog without an owner.
        parentDialog = null;
        parentFrame = null;
        if (parentWindow == null) {
            return;
        }
        if (parentWindow instanceof Dialog) {
            parentDialog = (Dialog) parentWindow;
        } else if (parentWindow instanceof Frame) {
            parentFrame = (Frame) parentWindow;
        }
    }

    @Override
    public void setConfiguration(final GovCHVConfiguration newConfiguration) {
        this.configuration = newConfiguration;
    }

    public GovCHVConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * An empty array is the clear signal: the held array is zeroed before being dropped. Any other
     * array is copied, so the caller may wipe its own array afterwards. A null argument fails on
     * the length check.
     */
    void setPINVariable(final char[] newPin) {
        if (newPin.length == 0) {
            if (pin != null) {
                for (int i = 0; i < pin.length; i++) {
                    pin[i] = 0;
                }
            }
            pin = null;
            return;
        }
        char[] newPinCopy = new char[newPin.length];
        System.arraycopy(newPin, 0, newPinCopy, 0,
                newPin.length);
        pin = newPinCopy;
    }

    /**
     * Returns the internal array itself, not a copy, so callers see later changes and wipes.
     */
    char[] getPINVariable() {
        return pin;
    }

    /**
     * Same clear-or-copy rule as setPINVariable, applied to the new PIN.
     */
    void setNewPINVariable(final char[] newPin) {
        if (newPin.length == 0) {
            if (newpin != null) {
                for (int i = 0; i < newpin.length; i++) {
                    newpin[i] = 0;
                }
            }
            newpin = null;
            return;
        }
        char[] newPinCopy = new char[newPin.length];
        System.arraycopy(newPin, 0, newPinCopy, 0,
                newPin.length);
        newpin = newPinCopy;
    }

    /**
     * Returns the internal array without copying; getNewPIN is the copying accessor.
     */
    char[] getNewPINVariable() {
        return newpin;
    }

    /**
     * Builds the key chv_dialog.<usage>.<mode>.title.class3; for usage name esign it reads
     * chv_dialog.esign.<mode>.title.class3. A missing key gives an empty, centred label.
     */
    private JComponent createTitlePanel() {

        OCFCertificateInfo.Usage usage = getConfiguration().getOCFCertificateInfo().getUsage();
        StringBuilder buf = new StringBuilder();
        buf.append(RESOURCE_PREFIX_CHV_DIALOG).
                // first part is "type"
                append(usage.name).
                append(".").
                // second part is "mode"
                append(getConfiguration().getMode()).
                append(".title").
                // third part is "header"
                // only class 3 dialog allowed
                append(".class3");

        String title = getResource(buf.toString());
        JLabel label = new JLabel(title);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        return label;
    }

    /**
     * Returns null when there is no certificate view, no terminal name and a retry count of -1.
     * Otherwise it returns one GridBag column whose rows are added top-down, with gridy advanced
     * after each row. The possible rows are the certificate, the terminal or file line, the retry
     * count, a mode-specific hint, the prompt and the length hint.
     */
    private JComponent buildInfoPanel(final OCFCertificateInfo.Usage usage) {

        JPanel certificatePanel = null;
        JComponent certificateInfo = null;
        // Any failure while parsing or rendering the configured certificate just leaves
        // certificateInfo null, so the panel falls back to the usage-specific title.
        try {
            final SwingCVProcessor processor = new SwingCVProcessor(
                    Certificate.forX509(this.getConfiguration().getCertificate()),
                    false,
                    false,
                    null, null);
            certificateInfo = processor.getView();
            processor.run();
        } catch (Exception ex) {
            // the certificate view is optional
        }
        // One shared 5-pixel inset is used by every row of the panel.
        Insets insets = new Insets(5, 5, 5, 5);
        if ((certificateInfo != null)
                || (getConfiguration().getTerminalName() != null)
                || (getConfiguration().getRetryCount() != -1)) {
            certificatePanel = new JPanel(new GridBagLayout());
            // With a certificate view the generic certificate title is used; otherwise
            // chv_dialog.border.<usage>.title is used.
            String title = getResource(certificateInfo != null
                    ? "chv_dialog.border.certificate.title"
                    : "chv_dialog.border." + usage.name + ".title");
            boolean showRetries = true;
            // The CAN and PUK modes replace the title with fixed text, and all three modes here
            // suppress the retry-count row.
            if (this.configuration.getMode() == BDialogMode.EID_CAN) {
                title = "CAN";
                showRetries = false;
            } else if (this.configuration.getMode() == BDialogMode.EID_PUK) {
                title = "eID-PUK";
                showRetries = false;
            } else if (this.configuration.getMode() == BDialogMode.RFID_CAN) {
                showRetries = false;
            }

            certificatePanel.setBorder(
                    new TitledBorder(null,
                            title,
                            TitledBorder.LEFT,
                            TitledBorder.TOP));
            int gridy = 0;
            // The certificate view sits in a scroller with an always-visible vertical bar and
            // takes all spare space (weights 1.0 and BOTH); ScrollBarObserver is registered for
            // the view's component events.
            if (certificateInfo != null) {
                JScrollPane scroller = new JScrollPane(
                        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                scroller.getViewport().setBackground(Color.WHITE);
                certificateInfo.addComponentListener(new ScrollBarObserver(scroller));
                scroller.setViewportView(certificateInfo);
                certificatePanel.add(scroller, new GridBagConstraints(
                        0, gridy++, 1, 1, 1.0, 1.0,
                        GridBagConstraints.NORTH,
                        GridBagConstraints.BOTH,
                        insets, 0, 0));
            }
            // The terminal or file-path line appears only together with a certificate view. The
            // file modes use the filepath_info text, all others the terminal_info text.
            if (certificateInfo != null && (getConfiguration().getTerminalName() != null)) {
                String resourceKey = RESOURCE_PREFIX_CHV_DIALOG;
                if (getConfiguration().getMode() == BDialogMode.FILE_VERIFY || getConfiguration().getMode() == BDialogMode.FILE_CHANGE) {
                    resourceKey = resourceKey + "filepath_info";
                } else {
                    resourceKey = resourceKey + "terminal_info";
                }
                resourceKey = resourceKey + ".label";
                String terminalName = this.getResource(resourceKey);
                // quoteReplacement makes any '$' or '\' in the terminal name literal, so
                // replaceFirst inserts the name unchanged in place of the first SOURCE.
                terminalName = terminalName.
                        replaceFirst("SOURCE", Matcher.quoteReplacement(getConfiguration().getTerminalName()));
                JLabel label = new JLabel(terminalName);
                label.getAccessibleContext().setAccessibleName(terminalName);
                label.addFocusListener(createFocusListenerFor(label));
                certificatePanel.add(label,
                        new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
                                GridBagConstraints.NORTHWEST,
                                GridBagConstraints.HORIZONTAL, insets, 0, 0));
            }
            // The first RETRYCOUNT in the usage-specific text is replaced by the count, so a count
            // of 3 inserts "3".
            if (getConfiguration().getRetryCount() != -1 && showRetries) {
                String retryPrompt = this.getResource(RESOURCE_PREFIX_CHV_DIALOG
                        + usage.name
                        + ".retrycount.label");
                retryPrompt = retryPrompt.
                        replaceFirst("RETRYCOUNT", String.valueOf(getConfiguration().getRetryCount()));
                JLabel label = new JLabel(retryPrompt);
                label.getAccessibleContext().setAccessibleName(retryPrompt);
                label.addFocusListener(createFocusListenerFor(label));
                certificatePanel.add(label,
                        new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
                                GridBagConstraints.NORTHWEST,
                                GridBagConstraints.HORIZONTAL, insets, 0, 0));
            }

            // A configured length of 0 means unset, so 4 and 20 are used. The maximum is then
            // raised to at least the minimum; for example, min 25 and max 0 give max 20, which
            // becomes 25.
            int minLength = configuration.getMinLength();
            if (minLength == 0) {
                minLength = 4;
            }
            Integer minInitLength = configuration.getMinLengthInit();

            int maxLength = configuration.getMaxLength();
            if (maxLength == 0) {
                maxLength = 20;
            }
            Integer maxInitLength = configuration.getMaxLengthInit();

            maxLength = Math.max(maxLength, minLength);
            String password;
            String lengthInfo;
            String key = "";
            // Runs when either bound is positive. Only negative configured values, for example -1
            // for both, skip the prompt and length rows.
            if (minLength > 0 || maxLength > 0) {

                // The secret's display name defaults to the literal PIN and is replaced from
                // resources for CAN, PUK and transport-PIN modes.
                password = "PIN";
                lengthInfo = null;

                // CAN entry
                if (this.configuration.getMode() == BDialogMode.EID_CAN
                        || this.configuration.getMode() == BDialogMode.RFID_CAN) {
                    password = getResource("password.can");
                } else // PUK unblock
                if (this.configuration.getMode() == BDialogMode.EID_PUK) {
                    password = getResource("password.puk");
                } else if (this.configuration.getMode() == BDialogMode.EID_INIT) {
                    password = getResource("password.transport");
                }

                String prompt = "";

                Object[] pinLengthInfos = new Object[0];

                // Init path: the key starts as passwordLengthDifferent, gets one suffix for the
                // init lengths and a second for the regular lengths, and the arguments are
                // concatenated in the same order. For example, init 5..5 and regular 6..8 give
                // passwordLengthDifferentExactFromTo with {5, 6, 8}.
                if ((this.configuration.getMode() == BDialogMode.CARD_INIT_2
                        || this.configuration.getMode() == BDialogMode.CARD_INIT_3)
                        && minInitLength != null) {

                    prompt = this.getResource("passwordLengthInfoMore");
                    key = "passwordLengthDifferent";

                    OCFCertificateInfo certInfo = configuration.
                            getOCFCertificateInfo();

                    // Exact applies when both init bounds are positive and equal. From applies
                    // with only a minimum, To with only a maximum, and FromTo with two different
                    // positive bounds.
                    if (minInitLength > 0
                            && maxInitLength > 0
                            && minInitLength.equals(maxInitLength)) {
                        key = key + "Exact";
                        pinLengthInfos = new Object[]{minInitLength};
                    } else if (minInitLength > 0
                            && maxInitLength <= 0) {
                        key = key + "From";
                        pinLengthInfos = new Object[]{minInitLength};
                    } else if (minInitLength <= 0
                            && maxInitLength > 0) {
                        key = key + "To";
                        pinLengthInfos = new Object[]{maxInitLength};
                    } else if (minInitLength > 0 && maxInitLength > 0) {
                        key = key + "FromTo";
                        pinLengthInfos = new Object[]{minInitLength, maxInitLength};
                    }

                    // do not show the init pin lengths
                    if (certInfo.getCard().getCardService().usesNullPin(certInfo)) {
                        pinLengthInfos = new Object[0];
                    }

                    // The same four-way choice for the regular bounds. After the defaults these
                    // are usually positive, so Exact or FromTo is the common result.
                    if (minLength > 0 && maxLength > 0 && minLength == maxLength) {
                        key = key + "Exact";
                        pinLengthInfos = ArrayUtil.
                                combine(pinLengthInfos,
                                        new Object[]{minLength});
                    } else if (minLength > 0 && maxLength <= 0) {
                        key = key + "From";
                        pinLengthInfos = ArrayUtil.
                                combine(pinLengthInfos,
                                        new Object[]{minLength});
                    } else if (minLength <= 0 && maxLength > 0) {
                        key = key + "To";
                        pinLengthInfos = ArrayUtil.
                                combine(pinLengthInfos,
                                        new Object[]{maxLength});
                    } else if (minLength > 0 && maxLength > 0) {
                        key = key + "FromTo";
                        pinLengthInfos = ArrayUtil.
                                combine(pinLengthInfos,
                                        new Object[]{minLength, maxLength});
                    }

                    if (certInfo.getCard().getCardService().usesNullPin(certInfo)) {
                        key = key + ".fixed";
                    }

                } else {

                    // Single-secret modes use the One texts with the secret's name formatted in.
                    // Other modes use the More texts and set password to null, so the name is left
                    // out of the length arguments.
                    if (this.configuration.getMode() == BDialogMode.CARD_VERIFY
                            || this.configuration.getMode() == BDialogMode.EID_CAN
                            || this.configuration.getMode() == BDialogMode.EID_PUK
                            || this.configuration.getMode() == BDialogMode.EID_INIT
                            || this.configuration.getMode() == BDialogMode.RFID_CAN) {
                        key = "One";
                        lengthInfo = StringUtil.
                                format(this.getResource("passwordLengthInfo"
                                        + key),
                                        password);
                    } else {
                        key = "More";
                        password = null;
                        lengthInfo = this.getResource("passwordLengthInfo"
                                + key);
                    }

                    prompt = lengthInfo;

                    // For eID init the configured init bounds, when present, replace the regular
                    // bounds and their defaults in the length hint.
                    if (this.configuration.getMode() == BDialogMode.EID_INIT) {
                        if (this.configuration.getMinLengthInit() != null) {
                            minLength = this.configuration.getMinLengthInit();
                        }
                        if (this.configuration.getMaxLengthInit() != null) {
                            maxLength = this.configuration.getMaxLengthInit();
                        }
                    }

                    // A bound of 1 or less counts as absent. CARD_VERIFY with the defaults 4 and
                    // 20 gives passwordLengthFromToOne with {"PIN", 4, 20}. If no branch applies,
                    // for example min 1 and max 1, the key stays One or More and no arguments are
                    // passed.
                    if (minLength > 1 && maxLength <= 0) {
                        if (password != null) {
                            pinLengthInfos = new Object[]{
                                password, minLength
                            };
                        } else {
                            pinLengthInfos = new Object[]{
                                minLength
                            };
                        }
                        key = "passwordLengthFrom" + key;
                    } else if (minLength <= 0 && maxLength > 1) {
                        if (password != null) {
                            pinLengthInfos = new Object[]{
                                password, maxLength
                            };
                        } else {
                            pinLengthInfos = new Object[]{
                                maxLength
                            };
                        }
                        key = "passwordLengthTo" + key;
                    } else if (minLength > 1 && maxLength > 1
                            && minLength != maxLength) {
                        if (password != null) {
                            pinLengthInfos = new Object[]{
                                password, minLength, maxLength
                            };
                        } else {
                            pinLengthInfos = new Object[]{
                                minLength, maxLength
                            };
                        }
                        key = "passwordLengthFromTo" + key;
                    } else if (minLength > 1 && maxLength > 1
                            && minLength == maxLength) {
                        if (password != null) {
                            pinLengthInfos = new Object[]{
                                password, minLength
                            };
                        } else {
                            pinLengthInfos = new Object[]{
                                minLength
                            };
                        }
                        key = "passwordLengthExact" + key;
                    }
                }

                // eID and RFID modes get an extra hint row before the prompt; the CAN hint key
                // also includes the usage name.
                if (this.getConfiguration().getMode() == BDialogMode.EID_CAN) {
                    JLabel label = new JLabel(getResource(RESOURCE_PREFIX_CHV_DIALOG
                            + "eid."
                            + configuration.getOCFCertificateInfo().getUsage().name
                            + ".pin.info"));
                    label.getAccessibleContext().setAccessibleName(label.getText());
                    label.addFocusListener(createFocusListenerFor(label));
                    certificatePanel.add(label,
                            new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.HORIZONTAL, insets, 0, 0));
                } else if (this.getConfiguration().getMode() == BDialogMode.EID_PUK) {
                    JLabel label = new JLabel(getResource(RESOURCE_PREFIX_CHV_DIALOG
                            + "eid.eid_puk.pin.info"));
                    label.getAccessibleContext().setAccessibleName(label.getText());
                    label.addFocusListener(createFocusListenerFor(label));
                    certificatePanel.add(label,
                            new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.HORIZONTAL, insets, 0, 0));
                } else if (this.getConfiguration().getMode() == BDialogMode.EID_INIT) {
                    JLabel label = new JLabel(getResource(RESOURCE_PREFIX_CHV_DIALOG
                            + "eid.eid_pin.pin.info"));
                    label.getAccessibleContext().setAccessibleName(label.getText());
                    label.addFocusListener(createFocusListenerFor(label));
                    certificatePanel.add(label,
                            new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.HORIZONTAL, insets, 0, 0));
                } else if (this.getConfiguration().getMode() == BDialogMode.RFID_CAN) {
                    JLabel label = new JLabel(getResource(RESOURCE_PREFIX_CHV_DIALOG
                            + "rfid.rfid_can.info"));
                    label.getAccessibleContext().setAccessibleName(label.getText());
                    label.addFocusListener(createFocusListenerFor(label));
                    certificatePanel.add(label,
                            new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.HORIZONTAL, insets, 0, 0));
                }

                // In the init path the prompt is the passwordLengthInfoMore text; in the other
                // path it is the lengthInfo built above.
                JLabel label = new JLabel(prompt);
                label.getAccessibleContext().setAccessibleName(label.getText());
                label.addFocusListener(createFocusListenerFor(label));
                certificatePanel.add(label,
                        new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
                                GridBagConstraints.NORTHWEST,
                                GridBagConstraints.HORIZONTAL, insets, 0, 0));
                // The last row uses gridy without advancing it, because nothing follows; its text
                // also becomes the accessible description.
                String info = StringUtil.format(getResource(key),
                        pinLengthInfos);
                label = new JLabel(info);
                label.getAccessibleContext().setAccessibleDescription(label.getText());
                label.getAccessibleContext().setAccessibleName(label.getText());
                label.addFocusListener(createFocusListenerFor(label));
                certificatePanel.add(label,
                        new GridBagConstraints(0, gridy, 1, 1, 1.0, 0.0,
                                GridBagConstraints.NORTHWEST,
                                GridBagConstraints.HORIZONTAL, insets, 0, 0));
            }
        }

        // Making the panel focusable and adding LocalFocusListener lets keyboard focus land on the
        // panel itself as well as on its labels.
        if (certificatePanel != null) {
            certificatePanel.setFocusable(true);
        }
        if (certificatePanel != null) {
            certificatePanel.addFocusListener(new LocalFocusListener(certificatePanel));
        }

        return certificatePanel;
    }

    /**
     * msgID 0 asks for the current or old secret, 1 for the new one and 2 for repeating the new
     * one. The panel is named WARNING_PANEL_NAME so that displayMessage can find and replace it.
     */
    private JComponent createWarningPanel(final int msgID) {

        // check
        if (msgID < 0 || msgID > 2) {
            throw new IllegalArgumentException("msgID must be in range [0..2]");
        }

        final Insets insets = new Insets(5, 5, 5, 5);
        final JPanel pinPanel = new JPanel(new GridBagLayout());
        pinPanel.setName(WARNING_PANEL_NAME);
        int gridy = 0;
        // FILE_CHANGE counts as change mode and FILE_INIT as init mode, so the file operations
        // share the card texts.
        final boolean changeMode
                = getConfiguration().getMode() == BDialogMode.CARD_CHANGE
                || getConfiguration().getMode() == BDialogMode.FILE_CHANGE;
        final boolean initMode
                = getConfiguration().getMode() == BDialogMode.CARD_INIT_2
                || getConfiguration().getMode() == BDialogMode.CARD_INIT_3
                || getConfiguration().getMode() == BDialogMode.FILE_INIT;
        // Only CARD_INIT_2 maps to init2; CARD_INIT_3 and FILE_INIT both use init3.
        final String initKey
                = !initMode ? ""
                        : (getConfiguration().getMode() == BDialogMode.CARD_INIT_2
                                ? "init2"
                                : "init3");
        final OCFCertificateInfo.Usage usage
                = getConfiguration().getOCFCertificateInfo().getUsage();

        // Pseudo-display layout: a title, a prompt and a read-only masked field that shows how
        // many digits were typed on the terminal.
        if (getConfiguration().doesShowPseudoDisplay()) {

            // For the border title only change mode with msgID 0 gives old_; init modes with msgID
            // 0 and all repeat messages fall under new_, so a change with msgID 0 reads
            // chv_dialog.border.old_pin.title.
            String propertyKeyPartMode = buildPinPanelResourceKeyPartMode(msgID, changeMode, initMode);
            String pinPrompt;
            pinPanel.setBorder(
                    new TitledBorder(null,
                            getResource(RESOURCE_KEY_PREFIX_CHV_DIALOG_BORDER
                                    // firstpart is "mode"
                                    + propertyKeyPartMode
                                    // second part "title or label"
                                    + "pin.title"),
                            TitledBorder.LEFT,
                            TitledBorder.TOP));

            // The prompt key distinguishes more cases. For usage esign, CARD_INIT_2 with msgID 0
            // reads chv_dialog.esign.init2_pin.label, and msgID 2 reads
            // chv_dialog.esign.repeat_new_pin.label.
            propertyKeyPartMode = buildPromptResourceKeyPartMode(msgID, changeMode, initMode, initKey);
            // second part "title or label"
            pinPrompt = getResource(RESOURCE_PREFIX_CHV_DIALOG
                    + usage.name
                    + "."
                    + propertyKeyPartMode
                    + "pin.label");
            JLabel pinLabel = new JLabel(pinPrompt);
            pinPanel.add(pinLabel,
                    new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, insets, 0, 0));

            // The field is neither editable nor focusable, because only pseudoDisplay(int) writes
            // into it.
            pseudoDisplay = new JPasswordField();
            pseudoDisplay.setName("pseudodisplay");
            pseudoDisplay.setEditable(false);
            pseudoDisplay.setFocusable(false);

            // Same defaults as buildInfoPanel: 0 becomes 4 or 20, and the maximum is at least the
            // minimum.
            int minLength = getConfiguration().getMinLength();
            if (minLength == 0) {
                minLength = 4;
            }
            int maxLength = getConfiguration().getMaxLength();
            if (maxLength == 0) {
                maxLength = 20;
            }
            maxLength = Math.max(maxLength, minLength);
            // Sizing the field to the maximum length lets a full-length mask fit; with the
            // defaults it has 20 columns.
            pseudoDisplay.setColumns(maxLength);
            pinPanel.add(pseudoDisplay,
                    new GridBagConstraints(0, gridy, 1, 1, 1.0, 0.0,
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.NONE, insets, 0, 0));

            // The additional message, if any, goes on the row below the field.
            ++gridy;

            addAdditionalMessage(insets, pinPanel, gridy);
        } else {

            String resource;

            // The listed usage names get their own border title; any other usage uses the generic
            // chv_dialog.border.pin.title.
            pinPanel.setBorder(
                    new TitledBorder(null,
                            getResource(List.of("eid", "eid_can", "eid_puk", "eid_can_not_forced",
                                    "esign", "rfid").contains(usage.name)
                                            ? RESOURCE_PREFIX_CHV_DIALOG + "border." + usage.name + ".title"
                                            : RESOURCE_KEY_PREFIX_CHV_DIALOG_BORDER + "pin.title"),
                            TitledBorder.LEFT,
                            TitledBorder.TOP));

            // The same base key gives a visible label and a readable variant, which serves as the
            // panel's tooltip.
            resource = buildResourceKeyLabel(changeMode, initMode, initKey, usage);
            final String labelString = getResource(resource + ".label");
            final String readableString = getResource(resource + ".readable");

            final JLabel label = new JLabel(labelString);
            label.addFocusListener(createFocusListenerFor(label));
            label.getAccessibleContext().setAccessibleName(label.getText());
            label.setBorder(new EmptyBorder(5, 5, 5, 5));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setVerticalAlignment(SwingConstants.CENTER);
            pinPanel.add(label,
                    new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
                            GridBagConstraints.NORTH,
                            GridBagConstraints.HORIZONTAL, insets, 0, 0));

            // The focusable panel with its tooltip and LocalFocusListener lets keyboard users
            // reach the readable text.
            pinPanel.setFocusable(true);
            pinPanel.setToolTipText(readableString);
            pinPanel.addFocusListener(new LocalFocusListener(pinPanel));

            addAdditionalMessage(insets, pinPanel, gridy);
        }

        return pinPanel;
    }

    /**
     * Precedence is change, then init, then the special usages, then verify. For example,
     * FILE_INIT gives chv_dialog.class2_3_info.init3; the caller appends .label or .readable.
     */
    private String buildResourceKeyLabel(final boolean changeMode,
            final boolean initMode,
            final String initKey,
            final OCFCertificateInfo.Usage usage) {

        String resource;
        if (changeMode) {
            resource = RESOURCE_PREFIX_CHV_DIALOG + "class2_3_info.change";
        } else if (initMode) {
            resource = RESOURCE_PREFIX_CHV_DIALOG + "class2_3_info." + initKey;
        } else if (List.of("eid_can", "eid_puk", "eid_can_not_forced", "esign", "rfid")
                .contains(usage.name)) {
            resource = RESOURCE_PREFIX_CHV_DIALOG + "class2_3_info." + usage.name;
        } else {
            resource = RESOURCE_PREFIX_CHV_DIALOG + "class2_3_info.verify";
        }
        return resource;
    }

    /**
     * Returns a fragment with a trailing underscore, or an empty one for verify modes, which the
     * caller joins with pin.label.
     */
    private String buildPromptResourceKeyPartMode(final int msgID,
            final boolean changeMode,
            final boolean initMode,
            final String initKey) {
        String propertyKeyPartMode;
        if (!initMode && !changeMode) {
            propertyKeyPartMode = "";
        } else if (msgID == 0) {
            propertyKeyPartMode = initMode
                    ? initKey + "_"
                    : "old_"; // Key for old PIN
        } else if (msgID == 1) {
            propertyKeyPartMode = "new_"; // Key for new PIN
        } else {
            propertyKeyPartMode = "repeat_new_"; // Key for repeated new PIN
        }
        return propertyKeyPartMode;
    }

    /**
     * The border variant separates only old from new, so the repeat message (2) shares the new_
     * title.
     */
    private String buildPinPanelResourceKeyPartMode(final int msgID,
            final boolean changeMode,
            final boolean initMode) {
        String propertyKeyPartMode;
        if (!initMode && !changeMode) {
            propertyKeyPartMode = "";
        } else if (changeMode && msgID == 0) {
            propertyKeyPartMode = "old_"; // Key for old PIN
        } else {
            propertyKeyPartMode = "new_"; // Key for new PIN
        }
        return propertyKeyPartMode;
    }

    /**
     * The certificate info's additional message is shown once: it is cleared as soon as it is
     * read, so a panel rebuilt later by displayMessage no longer shows it.
     */
    private void addAdditionalMessage(final Insets insets, final JPanel pinPanel, final int gridy) {
        final OCFCertificateInfo info = configuration.getOCFCertificateInfo();
        String additionalMessage = info.getAdditionalMessage();
        if (additionalMessage != null && !additionalMessage.isEmpty()) {
            info.setAdditionalMessage(null);
            // One specific signature-count message is replaced by a fixed German text that
            // contains an HTML line break.
            if ("maximum count of signatures reached: for further signatures PIN must be entered again!".equals(additionalMessage)) {
                additionalMessage = "Die maximale Anzahl von Signaturen wurde erreicht.<br/>Bitte PIN f\u00fcr weitere Signaturen erneut eingeben!";
            }
            // Rendered as bold dark-red HTML, while the accessible name keeps the plain message
            // without markup.
            JLabel additionalLabel = new JLabel("<html><font color='#a00000'><b>" + additionalMessage + "</b></font></html>");
            additionalLabel.addFocusListener(createFocusListenerFor(additionalLabel));
            additionalLabel.getAccessibleContext().setAccessibleName(additionalMessage);
            additionalLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
            additionalLabel.setHorizontalAlignment(SwingConstants.CENTER);
            additionalLabel.setVerticalAlignment(SwingConstants.CENTER);
            pinPanel.add(additionalLabel,
                    new GridBagConstraints(0, gridy, 1, 1, 1.0, 0.0,
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, insets, 0, 0));
        }
    }

    /**
     * Makes the label focusable and gives it a 1-pixel empty border. The 1-pixel matte border
     * shown on focus therefore takes the same space and does not shift the layout. The caller must
     * register the returned listener on the same label.
     */
    private static FocusListener createFocusListenerFor(final JLabel label) {
        label.setFocusable(true);
        final Border emptyBorder = new EmptyBorder(1, 1, 1, 1);
        final Border focusedBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, Color.DARK_GRAY);
        label.setBorder(emptyBorder);
        return new FocusListener() {
            @Override
            public void focusGained(final FocusEvent e) {
                label.setBorder(focusedBorder);
            }

            @Override
            public void focusLost(final FocusEvent e) {
                label.setBorder(emptyBorder);
            }
        };
    }

    /**
     * Handle returned by showReaderMessage. displayMessage reads its target window, and shutdown
     * or the end of run closes that window.
     */
    static class WindowCloser extends Thread {

        private static final Log log = LogFactory.getLog(WindowCloser.class);

        public WindowCloser(final Window target) {
            this.target = target;
            this.running = true;
            this.monitor = new Object();
        }

        private Window target = null;
        private Object monitor = null;
        private boolean running = false;

        /**
         * Closing goes through hideWindow only; this method does not touch the running flag or the
         * monitor.
         */
        public void shutdown() {
            hideWindow();
        }

        @Override
        public void run() {

            // The loop continues until the thread is interrupted. That clears running and restores
            // the interrupt status, and the finally block closes the window in every case,
            // including unexpected exceptions.
            try {

                synchronized (monitor) {
                    while (running) {
                        try {
                            // wait for a notify or a randomly chosen short timeout
                            monitor.wait(new SecureRandom().nextBoolean() ? 100 : Long.MAX_VALUE);
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            log.debug(ex);
                            running = false;
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } catch (Exception ex) {
                log.debug(ex);
            } finally {
                hideWindow();
            }
        }

        /**
         * Hiding and disposal are queued on the Swing event thread; dispose releases the window's
         * native resources after it is hidden.
         */
        public void hideWindow() {
            SwingUtil.invokeLater(() -> {
                target.setVisible(false);
                target.dispose();
            });
        }
    }

    /**
     * Builds the terminal-message dialog: the title at the top, the optional info panel in the
     * centre and the message panel at the bottom. The tooltip UI installed here is removed again
     * in hideReaderMessage. The returned WindowCloser must be passed back to displayMessage and
     * hideReaderMessage.
     */
    @Override
    public Object showReaderMessage() {
        MultiLineToolTipUI.install();
        JDialog dialog;
        if (parentDialog != null) {
            dialog = new JDialog(parentDialog);
        } else {
            dialog = new JDialog(parentFrame);
        }
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        // The raised bevel is applied only when the content pane is a JComponent, which is the
        // case for a default JDialog content pane.
        if (contentPane instanceof JComponent) {
            JComponent component = (JComponent) contentPane;
            component.setBorder(new BevelBorder(BevelBorder.RAISED));
        }
        contentPane.add(createTitlePanel(), BorderLayout.NORTH);

        final OCFCertificateInfo.Usage usage
                = getConfiguration().getOCFCertificateInfo().getUsage();
        JComponent certificatePanel = buildInfoPanel(usage);
        if (certificatePanel != null) {
            certificatePanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            contentPane.add(certificatePanel, BorderLayout.CENTER);
        }

        // message 1 asks for the new PIN, message 0 for the current one
        final int msgID = (getConfiguration().getMode() == BDialogMode.CARD_INIT_2
                || getConfiguration().getMode() == BDialogMode.FILE_INIT)
                        ? 1
                        : 0;
        contentPane.add(createWarningPanel(msgID), BorderLayout.SOUTH);

        dialog.pack();
        // Centres the dialog over its parent; with no parent, setLocationRelativeTo centres it on
        // the screen.
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        SwingUtil.update(dialog);

        final WindowCloser wc = new WindowCloser(dialog);
        // Unlike in show(), the listener is only stored here and not deregistered.
        listener = new RemoveCardListener(this, dialog, configuration.getTerminalName());
        return wc;
    }

    /**
     * Replaces the message panel for a new step. A wrong handle type throws here in the caller's
     * thread. Everything else runs later on the event thread, so a bad msgID or window type fails
     * there and not in the caller.
     */
    @Override
    public void displayMessage(final Object wcTemp, final int msgID) throws IllegalArgumentException {

        if (!(wcTemp instanceof WindowCloser)) {
            throw new IllegalArgumentException("wcTemp must be instance of WindowCloser");
        }

        SwingUtil.invokeLater(() -> {

            WindowCloser wc = (WindowCloser) wcTemp;
            Container contentPane = null;
            if (wc.target instanceof JWindow) {
                JWindow window = (JWindow) wc.target;
                contentPane = window.getContentPane();
            }
            if (wc.target instanceof JDialog) {
                JDialog dialog = (JDialog) wc.target;
                contentPane = dialog.getContentPane();
            }

            if (contentPane == null) {
                throw new NullPointerException("content pane, no JWindow or JDialog with contentPane: " + wcTemp);
            }

            // remove old warning panel
            for (Component component : contentPane.getComponents()) {
                if (component.getName() != null
                        && component.getName().equals(WARNING_PANEL_NAME)) {
                    contentPane.remove(component);
                    break;
                }
            }

            contentPane.add(createWarningPanel(msgID), BorderLayout.SOUTH);
            // validate re-lays out the content pane so the new panel becomes visible without
            // repacking the dialog.
            contentPane.validate();
        });
    }

    /**
     * Fills the pseudo display with one '#' per digit entered, so 3 shows ###. The update runs on
     * the event thread and is skipped when no pseudo display was built.
     */
    @Override
    public void pseudoDisplay(final int length) {
        SwingUtil.invokeLater(() -> {
            if (pseudoDisplay == null) {
                return;
            }
            char[] display = new char[length];
            Arrays.fill(display, '#');
            pseudoDisplay.setText(new String(display));
        });
    }

    @Override
    public void hideReaderMessage(Object monitor) {
        // The tooltip UI is removed even when the handle is not a WindowCloser, in which case
        // nothing else happens.
        MultiLineToolTipUI.uninstall();
        if (!(monitor instanceof WindowCloser)) {
            return;
        }
        ((WindowCloser) monitor).shutdown();
    }

    /**
     * The bundle name comes from getClass(), so a subclass loads the bundle named after itself,
     * not the one named after this class.
     */
    private final void loadTextProperties() {
        if (resources != null) {
            return;
        }
        resources = ResourceBundle.getBundle(this.getClass().getName());
    }

    /**
     * A missing key yields an empty string instead of an exception, so callers can format or
     * replaceFirst the result without a check.
     */
    String getResource(final String key) {
        try {
            return resources.getString(key);
        } catch (MissingResourceException mre) {
            return "";
        }
    }

    /**
     * Creates the input dialog with callbacks into this object. When the dialog reports a
     * first-focus component, a helper thread waits for it to become visible and then focuses that
     * component. After setVisible returns, the card-removal listener is taken off the terminal
     * manager, if SmartCard is started.
     */
    @Override
    public void show() {
        GovCHV_JDialog view = null;

        // target must be set before the dialog is built, because every callback forwards to it.
        FindBugsRequiredImpl callbacks = new FindBugsRequiredImpl();
        callbacks.target = this;

        if (parentDialog != null) {

            view = new GovCHV_JDialog(parentDialog, callbacks);
        } else {
            view = new GovCHV_JDialog(parentFrame, callbacks);
        }
        final GovCHV_JDialog finalView = view;

        view.setAlwaysOnTop(true);
        if (view.getFirstFocus() != null) {
            // The private lock is never notified, so wait(500) acts as a half-second poll of
            // isVisible; after an interrupt the thread still tries to set the focus.
            new Thread(() -> {

                try {
                    final Object lock = new Object();
                    synchronized (lock) {
                        while (!finalView.isVisible()) {
                            lock.wait(500);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                Component component = finalView.getFirstFocus();
                // grabFocus is used for Swing components and requestFocus for anything else.
                if (component instanceof JComponent) {
                    ((JComponent) component).grabFocus();
                } else {
                    component.requestFocus();
                }
            }).start();
        }

        listener = new RemoveCardListener(this, view, configuration.getTerminalName());

        view.setVisible(true);

        if (SmartCard.isStarted()) {
            CardTerminalManager.getInstance(null,
                    null,
                    null).
                    removeListener(listener);
        }
    }

    /**
     * Called by the input dialog through FindBugsRequiredImpl.setResult.
     */
    void setResult(final int newResult) {
        result = newResult;
    }

    @Override
    public int getResult() {
        return result;
    }

    /**
     * Key pattern chv_dialog.<usage>.<type name>pin.prompt, where the type name comes from
     * BTerminalDialog.Type.getName.
     */
    @Override
    public String getPrompt(final OCFCertificateInfo.Usage usage, final BTerminalDialog.Type type) {
        return getResource(RESOURCE_PREFIX_CHV_DIALOG
                + usage.name
                + "."
                + type.getName()
                + "pin.prompt");
    }

    @Deprecated(forRemoval = true)
    @Override
    public String getPinPrompt(final int index) {
        // Converts the index with OCFCertificateInfo.convert and delegates to another getPinPrompt
        // overload.
        return getPinPrompt(OCFCertificateInfo.convert(index));
    }

    @Deprecated(forRemoval = true)
    @Override
    public String getPinPrompt(final boolean[] keyUsage) {
        // Maps the key-usage bits to a usage and asks for the current-PIN prompt.
        return getPrompt(OCFCertificateInfo.Usage.forKU(keyUsage), BTerminalDialog.Type.CUR_PIN);
    }

    @Deprecated(forRemoval = true)
    @Override
    public String getOldPinPrompt(final int index) {
        // Converts the index with OCFCertificateInfo.convert and delegates to another
        // getOldPinPrompt overload.
        return getOldPinPrompt(OCFCertificateInfo.convert(index));
    }

    @Deprecated(forRemoval = true)
    @Override
    public String getOldPinPrompt(final boolean[] keyUsage) {
        // Maps the key-usage bits to a usage and asks for the old-PIN prompt.
        return getPrompt(OCFCertificateInfo.Usage.forKU(keyUsage), BTerminalDialog.Type.OLD_PIN);
    }

    @Deprecated(forRemoval = true)
    @Override
    public String getNewPinPrompt(final int index) {
        // Converts the index with OCFCertificateInfo.convert and delegates to another
        // getNewPinPrompt overload.
        return getNewPinPrompt(OCFCertificateInfo.convert(index));
    }

    @Deprecated(forRemoval = true)
    @Override
    public String getNewPinPrompt(final boolean[] keyUsage) {
        // Maps the key-usage bits to a usage and asks for the new-PIN prompt.
        return getPrompt(OCFCertificateInfo.Usage.forKU(keyUsage), BTerminalDialog.Type.NEW_PIN);
    }

    /**
     * Returns a fresh copy that the caller owns and may wipe; with no stored PIN it returns the
     * characters of #cancelled#.
     */
    @Override
    public char[] getPIN() {
        if (pin == null) {
            return "#cancelled#".toCharArray();
        }
        char[] pinCopy = new char[pin.length];
        System.arraycopy(pin, 0, pinCopy, 0, pin.length);
        return pinCopy;
    }

    /**
     * Only CARD_CHANGE, CARD_INIT_2, CARD_INIT_3 and FILE_CHANGE can return a new PIN. All other
     * modes, FILE_INIT included, get an empty array, and a missing new PIN gives the cancel
     * marker.
     */
    @Override
    public char[] getNewPIN() {
        if (getConfiguration().getMode() != BDialogMode.CARD_CHANGE
                && getConfiguration().getMode() != BDialogMode.CARD_INIT_2
                && getConfiguration().getMode() != BDialogMode.CARD_INIT_3
                && getConfiguration().getMode() != BDialogMode.FILE_CHANGE) {
            return new char[0];
        }
        if (newpin == null) {
            return "#cancelled#".toCharArray();
        }
        char[] newPinCopy = new char[newpin.length];
        System.arraycopy(newpin, 0, newPinCopy, 0, newpin.length);
        return newPinCopy;
    }

    @Override
    public char[] getCHV(final int index) {
        // The index is not used: this shows the input dialog and then returns the current PIN, or
        // the cancel marker.
        show();
        return getPIN();
    }

    @Deprecated(forRemoval = true)
    public static String getUsage(final boolean[] ku) {
        // Maps the key-usage bits to a usage and returns its name, the same fragment used in the
        // resource keys.
        return OCFCertificateInfo.Usage.forKU(ku).name;
    }

    @Override
    public BDialogMode getMode() {
        // Fails with NullPointerException if setConfiguration has not been called.
        return configuration.getMode();
    }

    /**
     * Forwards every callback to the package-private members of target, so the input dialog can
     * read texts and configuration and store secrets and the result in this object.
     */
    private static class FindBugsRequiredImpl implements FindBugsRequiredInterface {

        private DefaultGovCHVDialog target = null;

        @Override
        public String getResource(String key) {
            return target.getResource(key);
        }

        @Override
        public JComponent buildInfoPanel(OCFCertificateInfo.Usage usage) {
            return target.buildInfoPanel(usage);
        }

        @Override
        public GovCHVConfiguration getConfiguration() {
            return target.getConfiguration();
        }

        @Override
        public void setPINVariable(char[] pin) {
            target.setPINVariable(pin);
        }

        @Override
        public void setNewPINVariable(char[] pin) {
            target.setNewPINVariable(pin);
        }

        @Override
        public char[] getNewPINVariable() {
            return target.getNewPINVariable();
        }

        @Override
        public void setResult(int result) {
            target.setResult(result);
        }

        @Override
        public int getResult() {
            return target.getResult();
        }

    }

}
