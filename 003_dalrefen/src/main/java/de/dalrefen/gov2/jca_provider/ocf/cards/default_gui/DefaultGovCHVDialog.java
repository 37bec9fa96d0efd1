/*
 * Builds the Swing dialogs used to ask a card holder for a PIN, CAN or PUK, and the on-top window
 * shown while a PIN is entered elsewhere. show() opens a GovCHV_JDialog that reads texts and
 * configuration and stores the PINs and result back in this object through the
 * FindBugsRequiredImpl adapter. showReaderMessage, displayMessage, pseudoDisplay and
 * hideReaderMessage instead drive a window that takes no input and shows prompts, a masked
 * character count and warnings. All texts come from a resource bundle, with keys built from the
 * usage name, the dialog mode and a message id. A configuration must be set before any dialog is
 * built.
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
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ScrollPaneConstants;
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
 * One instance holds the configuration, the parent window, the PIN pair and the result for one
 * dialog run. show and showReaderMessage both read the configuration, so setConfiguration has to
 * come first.
 */
public class DefaultGovCHVDialog implements GovCHVDialog, CHVDialog, EnhancedGovCHVDialog {
    /**
     * Holds the RemoveCardListener made by the latest show or showReaderMessage. Only show removes
     * it from the CardTerminalManager afterwards.
     */
    private CTListener listener=null;

    /**
     * The warning panel gets this name so that displayMessage can find and replace it in the
     * content pane.
     */
    private static final String WARNING_PANEL_NAME="warning panel";

    /**
     * Forwards each call to target, which show assigns right after construction. A call made
     * before that would dereference null.
     */
    private static class FindBugsRequiredImpl implements FindBugsRequiredInterface {
        private DefaultGovCHVDialog target=null;

        public String getResource(String _key) {
            return target.getResource(_key);
        }

        public JComponent buildInfoPanel(OCFCertificateInfo.Usage _usage) {
            return target.buildInfoPanel(_usage);
        }

        public GovCHVConfiguration getConfiguration() {
            return target.getConfiguration();
        }

        public void setPINVariable(char[] _pin) {
            target.setPINVariable(_pin);
        }

        public void setNewPINVariable(char[] _pin) {
            target.setNewPINVariable(_pin);
        }

        public char[] getNewPINVariable() {
            return target.getNewPINVariable();
        }

        public void setResult(int _result) {
            target.setResult(_result);
        }

        public int getResult() {
            return target.getResult();
        }
    }

    private static final Log log= LogFactory.getLog(DefaultGovCHVDialog.class);

    /**
     * Loaded once by the constructor. getResource reads every text from it.
     */
    private ResourceBundle resources=null;
    private GovCHVConfiguration configuration=null;

    /**
     * Both hold private copies made by the setters. Null means no value was entered, which getPIN
     * and getNewPIN report as the cancelled marker.
     */
    private char[] pin=null;
    private char[] newpin=null;

    /**
     * Written by the view through setResult and read by callers through getResult once show
     * returns. Until then it stays 2.
     */
    private int result=2;

    /**
     * At most one of these is non-null. When both are null, dialogs are created with a null Frame
     * owner, which Swing replaces with its shared hidden owner frame.
     */
    private Dialog parentDialog=null;
    private Frame parentFrame=null;

    private final SwingCVProcessor cvProcessor=null;

    /**
     * Created by createWarningPanel only when the configuration shows a pseudo display. Each
     * rebuild of the warning panel replaces it, and pseudoDisplay reads the field when it runs, so
     * it writes to the newest one.
     */
    private JPasswordField pseudoDisplay=null;

    /**
     * Loading the bundle here lets getResource work before any dialog is built.
     */
    public DefaultGovCHVDialog() {
        loadTextProperties();
    }

    /**
     * Any other window type, such as a plain Window, leaves both parents null, exactly as passing
     * null does.
     */
    public void setParentWindow(Object _parentWindow) {
        parentDialog=null;
        parentFrame=null;
        if (_parentWindow == null)
            return;
        if (_parentWindow instanceof Dialog)
            parentDialog=(Dialog)_parentWindow;
        else if (_parentWindow instanceof Frame)
            parentFrame=(Frame)_parentWindow;
    }

    public void setConfiguration(GovCHVConfiguration _configuration) {
        configuration=_configuration;
    }

    public GovCHVConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * An empty array wipes and clears the stored PIN, otherwise a copy is stored.
     */
    void setPINVariable(char[] _pin) {
        // _pin must not be null, since its length is read first. The empty array is the signal to
        // clear.
        if (_pin.length == 0) {
            if (pin != null) {
                // Overwrites the old copy before dropping it, so the digits do not stay in memory
                // until garbage collection.
                for (int i=0; i < pin.length; i++) {
                    pin[i]= '\0';
                }
            }
            pin=null;
            return;
        }
        // The copy keeps the stored PIN independent of the caller's array, which the caller may
        // then wipe.
        char[] newPIN=new char[_pin.length];
        System.arraycopy(_pin, 0, newPIN, 0, _pin.length);
        pin=newPIN;
    }

    /**
     * Returns the stored array itself, not a copy as getPIN does, so writes through the result
     * change the stored PIN.
     */
    char[] getPINVariable() {
        return pin;
    }

    /**
     * Same contract as setPINVariable, applied to the new PIN of the change and init modes.
     */
    void setNewPINVariable(char[] _newpin) {
        if (_newpin.length == 0) {
            if (newpin != null) {
                for (int i=0; i < newpin.length; i++) {
                    newpin[i]= '\0';
                }
            }
            newpin=null;
            return;
        }
        char[] newNewPIN=new char[_newpin.length];
        System.arraycopy(_newpin, 0, newNewPIN, 0, _newpin.length);
        newpin=newNewPIN;
    }

    char[] getNewPINVariable() {
        return newpin;
    }

    /**
     * The key joins usage name and mode, as in chv_dialog.esign.<mode>.title.class3. A missing key
     * yields a label with an empty title.
     */
    private JComponent createTitlePanel() {
        OCFCertificateInfo.Usage usage=getConfiguration().getOCFCertificateInfo().getUsage();
        String title=getResource("chv_dialog."+usage.name+"."+getConfiguration().getMode()+".title.class3");
        JLabel l=new JLabel(title);
        l.setHorizontalTextPosition(SwingConstants.CENTER);
        l.setVerticalTextPosition(SwingConstants.CENTER);
        l.setHorizontalAlignment(SwingConstants.CENTER);
        l.setVerticalAlignment(SwingConstants.CENTER);
        return l;
    }

    /**
     * Returns null when there is no certificate view, no terminal name and a retry count of -1.
     * Otherwise it returns a panel whose rows are stacked by gridY in this order: certificate
     * view, terminal or file line, retry count, mode note, prompt and length rule.
     */
    private JComponent buildInfoPanel(OCFCertificateInfo.Usage _usage) {
        JPanel certificatePanel=null;
        JComponent certificateInfo=null;
        try {
            // If run throws after getView has returned, certificateInfo keeps that component and
            // the view is still placed in the panel.
            SwingCVProcessor processor=new SwingCVProcessor(Certificate.forX509(getConfiguration().getCertificate()), false, false, null, null);
            certificateInfo=processor.getView();
            processor.run();
        }
        catch(Exception e) {
            // without a parsable certificate the panel is built without certificate view
        }
        Insets insets=new Insets(5, 5, 5, 5);

        // A retry count of -1 counts as no retry count, here and for the retry row below.
        if ((certificateInfo != null)||(getConfiguration().getTerminalName() != null)||(getConfiguration().getRetryCount() != -1)) {
            certificatePanel=new JPanel(new GridBagLayout());
            // With a certificate view, the shared certificate title is used. Otherwise a title per
            // usage is used, such as chv_dialog.border.esign.title.
            String title=getResource((certificateInfo != null)?"chv_dialog.border.certificate.title":"chv_dialog.border."+_usage.name+".title");
            boolean showRetries=true;
            // EID_CAN and EID_PUK replace the title with a fixed text and hide the retry count.
            // RFID_CAN only hides the count.
            if (configuration.getMode() == BDialogMode.EID_CAN) {
                title="eID-CAN";
                showRetries=false;
            } else
            if (configuration.getMode() == BDialogMode.EID_PUK) {
                title="eID-PUK";
                showRetries=false;
            } else
            if (configuration.getMode() == BDialogMode.RFID_CAN) {
                // title is already set!
                showRetries=false;
            }
            certificatePanel.setBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP));

            int gridY=0;

            if (certificateInfo != null) {
                // The vertical scroll bar is always visible. ScrollBarObserver receives the
                // certificate view's component events and is given the scroller.
                JScrollPane scroller=new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                scroller.getViewport().setBackground(Color.WHITE);
                certificateInfo.addComponentListener(new ScrollBarObserver(scroller));
                scroller.setViewportView(certificateInfo);
                // Weight 1.0 in both directions gives the certificate view all spare space. The
                // text rows below use a y weight of 0.
                certificatePanel.add(scroller, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, insets, 0, 0));
            }

            // The terminal or file path row needs a certificate view as well as a name.
            // FILE_VERIFY and FILE_CHANGE use the file path text, and all other modes use the
            // terminal text.
            if ((certificateInfo != null)&&(getConfiguration().getTerminalName() != null)) {
                String resourceKey="chv_dialog.";
                if (getConfiguration().getMode() == BDialogMode.FILE_VERIFY || getConfiguration().getMode() == BDialogMode.FILE_CHANGE)
                    resourceKey+="filepath_info";
                else
                    resourceKey+="terminal_info";
                resourceKey+=".label";

                String terminalName=getResource(resourceKey);
                // replaceFirst reads "SOURCE" as a regex and the name as a replacement string, in
                // which '$' and '\' have special meaning, so the name is quoted first.
                terminalName=terminalName.replaceFirst("SOURCE", java.util.regex.Matcher.quoteReplacement(getConfiguration().getTerminalName()));
                JLabel l=new JLabel(terminalName);
                l.getAccessibleContext().setAccessibleName(terminalName);
                l.addFocusListener(createFocusListenerFor(l));
                certificatePanel.add(l, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
            }

            if ((getConfiguration().getRetryCount() != -1)&&(showRetries)) {
                String retryPrompt=getResource("chv_dialog."+_usage.name+".retrycount.label");
                // The first RETRYCOUNT in the text is replaced by the number. With a count of 3, a
                // text such as "RETRYCOUNT tries left" becomes "3 tries left". Digits have no
                // special meaning in a replacement string, so no quoting is needed.
                retryPrompt=retryPrompt.replaceFirst("RETRYCOUNT", String.valueOf(getConfiguration().getRetryCount()));
                JLabel l=new JLabel(retryPrompt);
                l.getAccessibleContext().setAccessibleName(retryPrompt);
                l.addFocusListener(createFocusListenerFor(l));
                certificatePanel.add(l, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
            }

            // These defaults match those in createWarningPanel, so the stated length rule and the
            // pseudo display width agree.
            int minLength=configuration.getMinLength();
            if (minLength == 0) minLength=4; // unrestricted -> default
            Integer minInitLength=configuration.getMinLengthInit();

            int maxLength=configuration.getMaxLength();
            if (maxLength == 0) maxLength=20; // unrestricted -> default
            Integer maxInitLength=configuration.getMaxLengthInit();

            // For example, min 6 with max 0 becomes 6 to 20, and min 25 with max 0 becomes 25 to
            // 25. This keeps the upper bound from falling below the lower one.
            maxLength=Math.max(maxLength, minLength);

            String key="";
            // The prompt and key chosen below are used together at the end: the prompt becomes one
            // label, and the resource named by key, filled with pinLengthInfos, becomes the next.
            if (minLength > 0 || maxLength > 0) {
                // The name of the secret defaults to PIN and is replaced by bundle texts in the
                // CAN, PUK and transport PIN modes. It becomes a format argument only in the One
                // texts of the else branch.
                String password="PIN";
                String s=null;
                if ((configuration.getMode() == BDialogMode.EID_CAN) || (configuration.getMode() == BDialogMode.RFID_CAN)) {
                    password=getResource("password.can");
                } else
                if (configuration.getMode() == BDialogMode.EID_PUK) {
                    password=getResource("password.puk");
                } else
                if (configuration.getMode() == BDialogMode.EID_INIT) {
                    password=getResource("password.transport");
                }

                String prompt="";
                Object[] pinLengthInfos=new Object[0];

                // Init modes with init limits describe two ranges, the init limits first and then
                // the ordinary limits. For example, init 6 to 6 and ordinary 4 to 8 give key
                // passwordLengthDifferentExactFromTo with arguments {6, 4, 8}.
                if (((configuration.getMode() == BDialogMode.CARD_INIT_2)
                    || (configuration.getMode() == BDialogMode.CARD_INIT_3))
                    && (minInitLength != null))
                {
                    prompt=getResource("passwordLengthInfoMore");
                    s=prompt;
                    key="passwordLengthDifferent";

                    OCFCertificateInfo certInfo=configuration.getOCFCertificateInfo();
                    // The key suffix depends on which limits are positive. If neither is positive,
                    // no suffix is added and the argument array stays empty.
                    if (minInitLength > 0 && maxInitLength > 0 && minInitLength == maxInitLength) {
                        key+="Exact";
                        pinLengthInfos=new Object[]{minInitLength};
                    } else if (minInitLength > 0 && maxInitLength <= 0) {
                        key+="From";
                        pinLengthInfos=new Object[]{minInitLength};
                    } else if (minInitLength <= 0 && maxInitLength > 0) {
                        key += "To";
                        pinLengthInfos=new Object[]{maxInitLength};
                    } else if (minInitLength > 0 && maxInitLength > 0) {
                        key+="FromTo";
                        pinLengthInfos=new Object[]{minInitLength, maxInitLength};
                    }

                    // For a card service that uses a null PIN, the init-length arguments are
                    // dropped, so only the new PIN limits are formatted. The check below then appends
                    // ".fixed", giving for example "passwordLengthDifferentFromToFromTo.fixed"
                    // with {6, 12}.
                    if (certInfo.getCard().getCardService().usesNullPin(certInfo)) {
                        pinLengthInfos=new Object[]{};
                    }

                    if (minLength > 0 && maxLength > 0 && minLength == maxLength) {
                        key+="Exact";
                        pinLengthInfos=ArrayUtil.combine(pinLengthInfos, new Object[]{minLength});
                    } else if (minLength > 0 && maxLength <= 0) {
                        key+="From";
                        pinLengthInfos=ArrayUtil.combine(pinLengthInfos, new Object[]{minLength});
                    } else if (minLength <= 0 && maxLength > 0) {
                        key += "To";
                        pinLengthInfos=ArrayUtil.combine(pinLengthInfos, new Object[]{maxLength});
                    } else if (minLength > 0 && maxLength > 0) {
                        key+="FromTo";
                        pinLengthInfos=ArrayUtil.combine(pinLengthInfos, new Object[]{minLength, maxLength});
                    }

                    if (certInfo.getCard().getCardService().usesNullPin(certInfo)) {
                        key+=".fixed";
                    }
                } else {
                    // Single-secret modes use the One texts, which take the secret's name as the
                    // first argument. All other modes use More and pass only numbers.
                    if ((configuration.getMode() == BDialogMode.CARD_VERIFY)
                        || (configuration.getMode() == BDialogMode.EID_CAN)
                        || (configuration.getMode() == BDialogMode.EID_PUK)
                        || (configuration.getMode() == BDialogMode.EID_INIT)
                        || (configuration.getMode() == BDialogMode.RFID_CAN))
                    {
                        key="One";
                        s=StringUtil.format(getResource("passwordLengthInfo"+key), password);
                    } else {
                        key="More";
                        password=null;
                        s=getResource("passwordLengthInfo"+key);
                    }
                    prompt=s;
                    // For EID_INIT the configured init limits replace the ordinary ones in the
                    // stated rule.
                    if (configuration.getMode() == BDialogMode.EID_INIT) {
                        if (configuration.getMinLengthInit() != null) minLength = configuration.getMinLengthInit();
                        if (configuration.getMaxLengthInit() != null) maxLength = configuration.getMaxLengthInit();
                    }
                    // Each test needs a limit above 1, so with limits such as 1 and 1 key stays
                    // One or More and gets no passwordLength prefix. For example, CARD_VERIFY with
                    // unrestricted limits gives 4 and 20, key passwordLengthFromToOne and
                    // arguments {PIN, 4, 20}.
                    if ((minLength > 1)&&(maxLength <= 0)) {
                        if (password != null) {
                            pinLengthInfos=new Object[]{password, minLength};
                        } else {
                            pinLengthInfos=new Object[]{minLength};
                        }
                        key="passwordLengthFrom"+key;
                    } else
                    if ((minLength <= 0)&&(maxLength > 1)) {
                        if (password != null) {
                            pinLengthInfos=new Object[]{password, maxLength};
                        } else {
                            pinLengthInfos=new Object[]{maxLength};
                        }
                        key=("passwordLengthTo"+key);
                    } else
                    if ((minLength > 1)&&(maxLength > 1)&&(minLength !=  maxLength)) {
                        if (password != null) {
                            pinLengthInfos=new Object[]{password, minLength, maxLength};
                        } else {
                            pinLengthInfos=new Object[]{minLength, maxLength};
                        }
                        key=("passwordLengthFromTo"+key);
                    } else
                    if ((minLength > 1)&&(maxLength > 1)&&(minLength == maxLength)) {
                        if (password != null) {
                            pinLengthInfos=new Object[]{password, minLength};
                        } else {
                            pinLengthInfos=new Object[]{minLength};
                        }
                        key=("passwordLengthExact"+key);
                    }
                }

                // The eID and RFID modes add a mode-specific note above the general prompt. Only
                // the EID_CAN key includes the usage name.
                JLabel l;
                if (getConfiguration().getMode() == BDialogMode.EID_CAN) {
                    l=new JLabel(getResource("chv_dialog.eid."+configuration.getOCFCertificateInfo().getUsage().name+".pin.info"));
                    l.getAccessibleContext().setAccessibleName(l.getText());
                    l.addFocusListener(createFocusListenerFor(l));
                    certificatePanel.add(l, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
                } else
                if (getConfiguration().getMode() == BDialogMode.EID_PUK) {
                    l=new JLabel(getResource("chv_dialog.eid.eid_puk.pin.info"));
                    l.getAccessibleContext().setAccessibleName(l.getText());
                    l.addFocusListener(createFocusListenerFor(l));
                    certificatePanel.add(l, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
                } else
                if (getConfiguration().getMode() == BDialogMode.EID_INIT) {
                    l=new JLabel(getResource("chv_dialog.eid.eid_pin.pin.info"));
                    l.getAccessibleContext().setAccessibleName(l.getText());
                    l.addFocusListener(createFocusListenerFor(l));
                    certificatePanel.add(l, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
                } else
                if (getConfiguration().getMode() == BDialogMode.RFID_CAN) {
                    l=new JLabel(getResource("chv_dialog.rfid.rfid_can.info"));
                    l.getAccessibleContext().setAccessibleName(l.getText());
                    l.addFocusListener(createFocusListenerFor(l));
                    certificatePanel.add(l, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
                }
                // The prompt row and the length rule row are added in every mode that reaches this
                // point.
                l=new JLabel(prompt);
                l.getAccessibleContext().setAccessibleName(l.getText());
                l.addFocusListener(createFocusListenerFor(l));
                certificatePanel.add(l, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
                // getResource returns an empty string for a missing key, and that empty text is
                // what gets formatted here.
                s=StringUtil.format(getResource(key), pinLengthInfos);
                l=new JLabel(s);
                l.getAccessibleContext().setAccessibleDescription(l.getText());
                l.getAccessibleContext().setAccessibleName(l.getText());
                l.addFocusListener(createFocusListenerFor(l));
                certificatePanel.add(l, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
            }
        }

        // Making the panel focusable lets keyboard users reach it, and LocalFocusListener receives
        // its focus events.
        if (certificatePanel != null) {
            certificatePanel.setFocusable(true);
            certificatePanel.addFocusListener(new LocalFocusListener(certificatePanel));
        }

        return certificatePanel;
    }

    /**
     * In pseudo display mode, msgID picks the texts: 0 for the first or old PIN, 1 for the new PIN
     * and 2 for repeating it. The returned panel carries WARNING_PANEL_NAME so displayMessage can
     * swap it.
     */
    private JComponent createWarningPanel(int msgID) {
        if (msgID < 0 || msgID > 2) {
            throw new IllegalArgumentException("msgID must be in range [0..2]");
        }
        Insets insets=new Insets(5, 5, 5, 5);
        JPanel pinPanel=new JPanel(new GridBagLayout());
        pinPanel.setName(WARNING_PANEL_NAME);
        int gridY=0;

        boolean changeMode =
            (getConfiguration().getMode() == BDialogMode.CARD_CHANGE) ||
            (getConfiguration().getMode() == BDialogMode.FILE_CHANGE);

        boolean initMode=
            ((getConfiguration().getMode() == BDialogMode.CARD_INIT_2) ||
             (getConfiguration().getMode() == BDialogMode.CARD_INIT_3) ||
             (getConfiguration().getMode() == BDialogMode.FILE_INIT));

        // CARD_INIT_2 maps to init2, while CARD_INIT_3 and FILE_INIT both map to init3.
        String initKey=!(initMode) ? "" :
        (
            (getConfiguration().getMode() == BDialogMode.CARD_INIT_2) ? "init2" : "init3"
        );

        OCFCertificateInfo.Usage usage=getConfiguration().getOCFCertificateInfo().getUsage();

        // With a pseudo display, the panel shows a label and a masked field that pseudoDisplay
        // fills. Without one, it shows a fixed instruction text with a tooltip.
        if (getConfiguration().doesShowPseudoDisplay()) {

            // The border key part is empty outside change and init modes, old_ for msgID 0 in
            // change modes, and new_ in all other cases.
            String propertyKeyPartMode = (!initMode && !changeMode)? "" : (changeMode && msgID==0)? "old_" : "new_";
            pinPanel.setBorder(new TitledBorder(null, getResource("chv_dialog.border."+propertyKeyPartMode+"pin.title"), TitledBorder.LEFT, TitledBorder.TOP));

            // For example, CARD_CHANGE with msgID 2 and usage esign gives
            // chv_dialog.esign.repeat_new_pin.label, and CARD_INIT_2 with msgID 0 gives
            // chv_dialog.esign.init2_pin.label.
            propertyKeyPartMode=(!initMode && !changeMode)?"": (msgID == 0)?(initMode?initKey+"_":"old_"): ((msgID == 1)?"new_":"repeat_new_");
            String prompt=getResource("chv_dialog."+usage.name+"."+propertyKeyPartMode+"pin.label");
            JLabel pinLabel=new JLabel(prompt);
            pinPanel.add(pinLabel, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

            // The field is neither editable nor focusable, so the user cannot type into it. Only
            // pseudoDisplay sets its text.
            pseudoDisplay=new JPasswordField();
            pseudoDisplay.setName("pseudodisplay");
            pseudoDisplay.setEditable(false);
            pseudoDisplay.setFocusable(false);

            int minLength=getConfiguration().getMinLength();
            if (minLength == 0) minLength=4;
            int maxLength=getConfiguration().getMaxLength();
            if (maxLength == 0) maxLength=20;
            maxLength=Math.max(maxLength, minLength);

            // The width in columns follows the maximum length, which is 20 when unrestricted, so
            // the mask fits the longest allowed PIN.
            pseudoDisplay.setColumns(maxLength);

            // Fill NONE keeps the field at its column width instead of stretching it across the
            // panel.
            pinPanel.add(pseudoDisplay, new GridBagConstraints(0, gridY, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
            gridY++;

            addAdditionalMessage(insets, pinPanel, gridY);
        } else {
            // The listed eID, eSign and RFID usages get a border title per usage, and every other
            // usage gets the generic PIN title.
            pinPanel.setBorder(new TitledBorder(null, getResource(
                        ((usage.name == "eid")
                        || (usage.name == "eid_can")
                        || (usage.name == "eid_puk")
                        || (usage.name == "eid_can_not_forced")
                        || (usage.name == "esign")
                        || (usage.name == "rfid")
                        )?"chv_dialog.border."+usage.name+".title":"chv_dialog.border.pin.title"), TitledBorder.LEFT, TitledBorder.TOP));

            String readableString;

            // The text key is chosen in this order: change modes, then init modes, then the listed
            // usages, with verify as the fallback. The .label and .readable texts are both read
            // from this base.
            String s=(changeMode)?"chv_dialog.class2_3_info.change":
            (initMode)?"chv_dialog.class2_3_info."+initKey:
            (
                    ((usage.name == "eid_can")
                    ||(usage.name == "eid_puk")
                    ||(usage.name == "eid_can_not_forced")
                    ||(usage.name == "esign")
                    ||(usage.name == "rfid"))?
                    "chv_dialog.class2_3_info."+usage.name
                    :
                    "chv_dialog.class2_3_info.verify"
            );

            String labelString=getResource(s+".label");
            readableString=getResource(s+".readable");

            JLabel l=new JLabel(labelString);
            l.addFocusListener(createFocusListenerFor(l));
            l.getAccessibleContext().setAccessibleName(l.getText());
            l.setBorder(new EmptyBorder(5, 5, 5, 5));
            l.setHorizontalAlignment(SwingConstants.CENTER);
            l.setVerticalAlignment(SwingConstants.CENTER);
            pinPanel.add(l, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, insets, 0, 0));

            pinPanel.setFocusable(true);
            // The .readable text becomes the panel's tooltip, separate from the visible label.
            pinPanel.setToolTipText(readableString);
            pinPanel.addFocusListener(new LocalFocusListener(pinPanel));

            addAdditionalMessage(insets, pinPanel, gridY);
        }
        return pinPanel;
    }

    /**
     * gridY is the next free row, so the message is placed below the rows already added.
     */
    private void addAdditionalMessage(Insets insets, JPanel pinPanel, int gridY) {
        OCFCertificateInfo info = configuration.getOCFCertificateInfo();
        String additionalMessage=info.getAdditionalMessage();
        // Clearing the message on the certificate info means a later rebuild through
        // displayMessage no longer shows it.
        if (additionalMessage != null && !additionalMessage.isEmpty()) {
            // the message is shown only once
            info.setAdditionalMessage(null);

            // One known English message is replaced by a German text that contains an HTML line
            // break.
            if ("maximum count of signatures reached: for further signatures PIN must be entered again!".equals(additionalMessage)) {
                additionalMessage="Die maximale Anzahl von Signaturen wurde erreicht.<br/>Bitte PIN f\u00fcr weitere Signaturen erneut eingeben!";
            }

            // The text is inserted into HTML as is, so markup in it, such as the br tag above, is
            // rendered. The accessible name gets the raw text.
            JLabel am=new JLabel("<html><font color='#a00000'><b>"+additionalMessage+"</b></font></html>");
            am.addFocusListener(createFocusListenerFor(am));
            am.getAccessibleContext().setAccessibleName(additionalMessage);
            am.setBorder(new EmptyBorder(5, 5, 5, 5));
            am.setHorizontalAlignment(SwingConstants.CENTER);
            am.setVerticalAlignment(SwingConstants.CENTER);
            pinPanel.add(am, new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        }
    }

    /**
     * Makes the label reachable by keyboard focus and swaps a 1 pixel empty border for a 1 pixel
     * dark grey frame while it has focus, so its size does not change. A border set on the label
     * later is replaced at the first focus change.
     */
    private static FocusListener createFocusListenerFor(final JLabel label) {
        label.setFocusable(true);
        final Border emptyBorder=new EmptyBorder(1, 1, 1, 1);
        final Border focusedBorder = BorderFactory.createMatteBorder(1,1,1,1,java.awt.Color.DARK_GRAY);
        label.setBorder(emptyBorder);
        return new FocusListener() {
            public void focusGained(FocusEvent e) {
                label.setBorder(focusedBorder);
            }

            public void focusLost(FocusEvent e) {
                label.setBorder(emptyBorder);
            }
        };
    }

    /**
     * Hides and disposes its target window on the event thread, either when shutdown is called or
     * when run leaves its loop.
     */
    static class WindowCloser extends Thread {
        private static final Log log=LogFactory.getLog(WindowCloser.class);

        public WindowCloser(Window target) {
            this.target=target;
            this.running=true;
            this.monitor=new Object();
        }

        private Window target=null;
        private Object monitor=null;
        private boolean running=false;

        public void shutdown() {
            hideWindow();
        }

        /**
         * Within this class, running only becomes false when the wait or sleep is interrupted, so
         * interruption is how the loop ends.
         */
        public void run() {
            try {
                synchronized (monitor) {
                    while (running) {
                        try {
                            monitor.wait(new SecureRandom().nextBoolean()?100:Long.MAX_VALUE);
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            log.debug(ex);
                            running=false;
                        }
                    }
                }
            } catch (Throwable ex) {
                log.debug(ex);
            } finally {
                // The finally block hides the window however run leaves the loop.
                hideWindow();
            }
        }

        /**
         * Runs later on the event thread, where Swing components have to be changed. It can be
         * reached twice, from shutdown and from run.
         */
        public void hideWindow() {
            SwingUtil.invokeLater(
                new Runnable() {
                    public void run() {
                        target.setVisible(false);
                        target.dispose();
                    }
                }
            );
        }
    }

    /**
     * Returns the WindowCloser as an opaque handle, which displayMessage and hideReaderMessage
     * expect to get back.
     */
    public Object showReaderMessage() {
        // Installed here and uninstalled in hideReaderMessage, so the two calls belong together.
        MultiLineToolTipUI.install();
        JDialog d;
        if (parentDialog != null) {
            d=new JDialog(parentDialog);
        } else {
            d=new JDialog(parentFrame);
        }
        Container contentPane=d.getContentPane();

        contentPane.setLayout(new BorderLayout());

        if (contentPane instanceof javax.swing.JComponent) {
            javax.swing.JComponent c=(javax.swing.JComponent)contentPane;
            c.setBorder(new BevelBorder(BevelBorder.RAISED));
        }

        contentPane.add(createTitlePanel(), BorderLayout.NORTH);

        OCFCertificateInfo.Usage usage=getConfiguration().getOCFCertificateInfo().getUsage();

        JComponent certificatePanel=buildInfoPanel(usage);
        if (certificatePanel != null) {
            certificatePanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            contentPane.add(certificatePanel, BorderLayout.CENTER);
        }
        // The first warning panel asks for the new PIN (msgID 1) in CARD_INIT_2 and FILE_INIT, and
        // for the current one (msgID 0) otherwise.
        int msgID=((getConfiguration().getMode() != BDialogMode.CARD_INIT_2) && (getConfiguration().getMode() != BDialogMode.FILE_INIT))?0:1;
        contentPane.add(createWarningPanel(msgID), BorderLayout.SOUTH);

        d.pack();
        // Packing first gives the dialog its size, which setLocationRelativeTo needs to center it
        // over its parent.
        d.setLocationRelativeTo(d.getParent());
        d.setAlwaysOnTop(true);
        d.setVisible(true); // display the dialog

        SwingUtil.update(d);

        // hideReaderMessage later closes this window through the closer's shutdown.
        WindowCloser wc=new WindowCloser(d);

        this.listener=new RemoveCardListener(this, d, configuration.getTerminalName());

        return wc;
    }

    /**
     * wcTemp must be the object returned by showReaderMessage. The panel swap runs later on the
     * event thread, so this method returns before the display changes.
     */
    public void displayMessage(Object wcTemp, final int msgID) throws IllegalArgumentException {
        if ((wcTemp == null) || (!(wcTemp instanceof WindowCloser))) {
            throw new IllegalArgumentException("wcTemp must be instance of WindowCloser");
        }

        SwingUtil.invokeLater(
            new Runnable() {
                public void run() {
                    WindowCloser wc=(WindowCloser)wcTemp;
                    Container contentPane=null;

                    // The handle's window may be a JWindow or a JDialog. showReaderMessage creates
                    // a JDialog.
                    if (JWindow.class.isInstance(wc.target)) {
                        JWindow w=(JWindow)wc.target;
                        contentPane=w.getContentPane();
                    }
                    if (JDialog.class.isInstance(wc.target)) {
                        JDialog d=(JDialog)wc.target;
                        contentPane=d.getContentPane();
                    }
                    // BorderLayout
                    for (Component c : contentPane.getComponents()) {
                        if ((c.getName() != null) && (c.getName().equals(WARNING_PANEL_NAME))) {
                            contentPane.remove(c);
                            break;
                        }
                    }

                    contentPane.add(createWarningPanel(msgID), BorderLayout.SOUTH);
                    // validate lays out the changed content pane again so the new panel appears.
                    contentPane.validate();
                }
            }
        );
    }

    /**
     * Shows length mask characters in the pseudo display: 3 gives ### and 0 clears it. Nothing
     * happens if no pseudo display was built.
     */
    public void pseudoDisplay(final int length) {
        SwingUtil.invokeLater(new Runnable() {
            public void run() {
                if (pseudoDisplay == null) return;
                char[] display=new char[length];
                Arrays.fill(display, '#');
                pseudoDisplay.setText(new String(display));
            }
        } );
    }

    /**
     * After the tooltip UI is uninstalled, anything other than a WindowCloser is ignored.
     */
    public void hideReaderMessage(Object monitor) {
        MultiLineToolTipUI.uninstall();
        if (!(monitor instanceof WindowCloser)) return;

        ((WindowCloser)monitor).shutdown();
    }

    /**
     * Loads the bundle named after the runtime class, so a subclass reads its own bundle. A second
     * call keeps the bundle already loaded.
     */
    private final void loadTextProperties() {
        if (resources != null) {
            return;
        }

        resources=ResourceBundle.getBundle(getClass().getName());
    }

    /**
     * A missing key returns an empty string, so texts built from it turn into blank labels instead
     * of raising errors.
     */
    String getResource(String _key) {
        try {
            return resources.getString(_key);
        } catch (MissingResourceException mre) {
            return "";
        }
    }

    /**
     * Show the dialog.
     */
    public void show() {
        // The view is built over the adapter, so it reads texts and configuration from this object
        // and stores the PINs and the result here.
        GovCHV_JDialog view=null;
        FindBugsRequiredImpl fbi=new FindBugsRequiredImpl();
        fbi.target=this;
        if (parentDialog != null) {
            view=new GovCHV_JDialog(parentDialog, fbi);
        } else {
            view=new GovCHV_JDialog(parentFrame, fbi);
        }

        final GovCHV_JDialog fview=view;
        view.setAlwaysOnTop(true);
        // Focus can only be requested once the dialog is visible, so a helper thread polls
        // isVisible every 500 ms and then focuses the first component.
        if (fview.getFirstFocus() != null)
        new Thread(new Runnable() {
            public void run() {
                try {
                    Object o=new Object();
                    synchronized (o) {
                        while (!fview.isVisible())
                            o.wait(500);
                    }
                } catch (InterruptedException ex) {}
                java.awt.Component c=fview.getFirstFocus();
                // Swing components get grabFocus and other components get requestFocus.
                if (JComponent.class.isInstance(c))
                    ((JComponent)c).grabFocus();
                else
                    c.requestFocus();
            }
        }).start();

        // Created before the dialog is shown. After setVisible returns, it is removed again if the
        // smart card framework is running.
        this.listener=new RemoveCardListener(this, view, configuration.getTerminalName());

        view.setVisible(true);

        // When setVisible blocks until the dialog closes, as it does for a modal dialog, this
        // removal runs after the user's input.
        if (SmartCard.isStarted()) {
            CardTerminalManager.getInstance(null, null, null).removeListener(this.listener);
        }
    }

    void setResult(int _result) {
        result=_result;
    }

    public int getResult() {
        return result;
    }

    /**
     * The key has the form chv_dialog.<usage name>.<type name>pin.prompt, with the type name
     * placed directly before pin.
     */
    public String getPrompt(OCFCertificateInfo.Usage usage, BTerminalDialog.Type type) {
        return getResource("chv_dialog."+usage.name+"."+type.getName()+"pin.prompt");
    }

    /**
     * The deprecated overloads all end in getPrompt, with CUR_PIN, OLD_PIN or NEW_PIN. The int
     * forms convert the type and then call the key usage form.
     */
    @Deprecated
    public String getPinPrompt(int type) {
        return getPinPrompt(OCFCertificateInfo.convert(type));
    }

    @Deprecated
    public String getPinPrompt(boolean[] keyUsage) {
        return getPrompt(OCFCertificateInfo.Usage.forKU(keyUsage), BTerminalDialog.Type.CUR_PIN);
    }

    @Deprecated
    public String getOldPinPrompt(int type) {
        return getOldPinPrompt(OCFCertificateInfo.convert(type));
    }

    @Deprecated
    public String getOldPinPrompt(boolean[] _keyUsage) {
        return getPrompt(OCFCertificateInfo.Usage.forKU(_keyUsage), BTerminalDialog.Type.OLD_PIN);
    }

    @Deprecated
    public String getNewPinPrompt(int _type) {
        return getNewPinPrompt(OCFCertificateInfo.convert(_type));
    }

    @Deprecated
    public String getNewPinPrompt(boolean[] keyUsage) {
        return getPrompt(OCFCertificateInfo.Usage.forKU(keyUsage), BTerminalDialog.Type.NEW_PIN);
    }

    /**
     * A null PIN, meaning none was set or it was cleared, is reported as the text #cancelled#.
     * Otherwise a fresh copy is returned, so the caller can wipe it without touching the stored
     * PIN.
     */
    public char[] getPIN() {
        if (pin == null) {
            return "#cancelled#".toCharArray();
        }
        char[] result = new char[pin.length];
        System.arraycopy(pin, 0, result, 0, pin.length);
        return result;
    }

    /**
     * Outside CARD_CHANGE, CARD_INIT_2, CARD_INIT_3 and FILE_CHANGE, null is returned. Within
     * these modes, the cancelled marker and copy rules of getPIN apply.
     */
    public char[] getNewPIN() {
        if (
                (getConfiguration().getMode() != BDialogMode.CARD_CHANGE) &&
                (getConfiguration().getMode() != BDialogMode.CARD_INIT_2) &&
                (getConfiguration().getMode() != BDialogMode.CARD_INIT_3) &&
                (getConfiguration().getMode() != BDialogMode.FILE_CHANGE)
                ) return null;

        if (newpin == null) {
            return "#cancelled#".toCharArray();
        }
        char[] result = new char[newpin.length];
        System.arraycopy(newpin, 0, result, 0, newpin.length);
        return result;
    }

    /**
     * Runs the whole dialog through show and then returns the result of getPIN.
     */
    public char[] getCHV(int pinNo) {
        show();
        return getPIN();
    }

    /**
     * Maps key usage flags to the usage name, the same name used inside the resource keys.
     */
    @Deprecated public static String getUsage(boolean[] ku) {
        return OCFCertificateInfo.Usage.forKU(ku).name;
    }

    /**
     * Requires a configuration to have been set.
     */
    public BDialogMode getMode()
    {
        return configuration.getMode();
    }
}
