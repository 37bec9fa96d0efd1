/*
 * Runs a stand-alone Swing tool that collects the inputs for a card-verifiable certificate
 * request, has CertificateRequestGenerator build the request, and writes the results to disk. main
 * registers the BC provider and asks which HSM mode to use. It then fetches an HSMService from the
 * service registry into the static hsm field, runs the login dialog when the selection is 2, and
 * enters showDialog, which loops until the process exits. On each confirmed dialog, checkSetup
 * validates the fields. The field values and chosen files are then copied into a
 * CertificateRequestInputType, the output is generated, and storeData writes XML and binary files
 * into a directory named after the certificate holder reference. File choices live in small lists
 * that are shared between the select-button listeners and the request assembly, and every fatal
 * error ends the process through System.exit.
 */
package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.cvc.CertificateDescription;
import de.dalrefen.common.asn1.cvc.CertificateDescriptionPath;
import de.dalrefen.common.asn1.cvc.CertificateHolderAuthorizationTemplate;
import de.dalrefen.common.swing.SwingUtil;
import de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml.AdditionalDataType;
import de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml.CertificateRequestInputType;
import de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml.CertificateRequestOutputType;
import de.dalrefen.gov2.jca_provider.service.ServiceRegistry;
import de.dalrefen.gov2.jca_provider.service.hsm.HSMServiceFactory;
import de.dalrefen.gov2.jca_provider.service.impl.hsm.HSMConfiguration;
import de.dalrefen.gov2.jca_provider.service.impl.hsm.HSMCredentials;
import de.dalrefen.gov2.jca_provider.service.impl.hsm.HSMException;
import de.dalrefen.gov2.jca_provider.service.impl.hsm.HSMService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.xml.sax.SAXException;

/**
 * Every member is static and no instance is created in this code; apart from the UI objects built
 * inside the methods, the only shared state is the hsm field.
 */
public class CertificateRequestDialog {

    /**
     * The HSM in use.
     */
    private static HSMService hsm = null;

    public static void main(String[] args) {
        // Registers the provider only when no provider named BC is installed yet, so running main
        // inside a JVM that already has it does not depend on addProvider's duplicate handling.
        if (null == Security.getProvider("BC")) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // showSelectDialog exits the process itself when the user closes it without choosing, so
        // control only continues here with 1 or 2.
        int selectedHSM = showSelectDialog();
        try {
            // The registry lookup chain picks an HSMService implementation by the selected number;
            // an HSMException here shows the message to the user and stops the program before any
            // other dialog opens.
            hsm =ServiceRegistry.Util.getServiceRegistry().getService(HSMServiceFactory.class).getHSMService(selectedHSM);
        } catch (HSMException e) {
            JOptionPane.showMessageDialog(null, 
                    "Connection to HSM could not be established: " + e.getMessage(), 
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            // Exits with status 0 even though this is an error path, so calling scripts cannot
            // tell the failure from a normal cancel by exit code.
            System.exit(0);
        }
        // 2 = Utimaco HSM, requires login
        if(selectedHSM == 2){
            // A failed or cancelled login returns false and ends the program here, so showDialog
            // only runs with an initialised HSM in mode 2.
            if(!showLoginDialog()){
                System.exit(0);
            }
        }
        
        try {
            // showDialog never returns normally; it ends through System.exit or by throwing, for
            // example an IOException when a communication certificate file cannot be read.
            showDialog();
        } catch (Throwable t) {
            // Anything thrown out of the request loop is only printed to standard error, and main
            // then returns without further message to the user.
            t.printStackTrace();
        }
    }
    
    /**
     * Ask the user of the used HSM.
     * @return 1 (work without HSM) or 2 (Utimaco HSM)
     */
    private static int showSelectDialog(){
        // A list serves as a mutable holder because the anonymous listeners can only capture final
        // locals; each click clears it first, so it holds at most one value, 2 for the HSM button
        // and 1 for the other.
        final List<Integer> retValue = new ArrayList<Integer>(1);
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayout(1, 2));
        final JButton hsmButton = new JButton("Use Utimaco HSM");
        final JButton noHSMButton = new JButton("Work without HSM");
        hsmButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                retValue.clear();
                retValue.add(Integer.valueOf(2));
                // The clicked button is greyed and the other gets back the clicked button's
                // previous colour. On the first click c is the default colour, which is handed to
                // the other button. On a repeated click on the same button c is already
                // LIGHT_GRAY, so the other button is left alone.
                Color c = hsmButton.getBackground();
                hsmButton.setBackground(Color.LIGHT_GRAY);
                if(c != Color.LIGHT_GRAY){
                    noHSMButton.setBackground(c);
                }
            }
        });
        mainPanel.add(hsmButton);
        noHSMButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                retValue.clear();
                retValue.add(Integer.valueOf(1));
                // Mirrors the HSM button listener, reading the colour before greying this button
                // so the original background can be handed to the HSM button.
                Color c = noHSMButton.getBackground();
                if(c != Color.LIGHT_GRAY){
                    hsmButton.setBackground(c);
                }
                noHSMButton.setBackground(Color.LIGHT_GRAY);
            }
        });
        mainPanel.add(noHSMButton);
        
        // The message dialog blocks until it is closed; the result is whichever button was clicked
        // last, and closing without any click leaves retValue empty.
        JOptionPane.showMessageDialog(null, mainPanel, "Please select HSM", JOptionPane.INFORMATION_MESSAGE);
        if(retValue.isEmpty()){
            System.exit(0);
        }
        // Reached only with exactly one entry, so get(0) cannot fail here.
        return retValue.get(0).intValue();
    }
    /**
     * Ask the user for the login data for the Utimaco HSM.
     * @return true, if the login data is correct, else false
     */
    private static boolean showLoginDialog(){
        JPanel mainPanel = new JPanel();
        // The grid has 8 rows of 5 cells: a header row, four credential rows (label, name,
        // password, key file, select button), a row of five empty labels, and two configuration
        // rows of five cells each, 40 components in total; adding or removing a cell shifts every
        // following row.
        mainPanel.setLayout(new GridLayout(8, 5));
        mainPanel.add(new JLabel());
        mainPanel.add(new JLabel("Name"));
        mainPanel.add(new JLabel("Password"));
        mainPanel.add(new JLabel("Key File"));
        mainPanel.add(new JLabel());
        
        mainPanel.add(new JLabel("Key Manager 1"));
        // The fields are final so that the anonymous listeners and the OK handling below can read
        // them; mainPanel is captured without final, which needs Java 8 or later.
        final JTextField km1 = new JTextField(10);
        mainPanel.add(km1);
        final JPasswordField pwd1 = new JPasswordField(10);
        mainPanel.add(pwd1);
        final JTextField km1FileField = new JTextField(10);
        mainPanel.add(km1FileField);
        JButton selectkm1File = new JButton("select");
        mainPanel.add(selectkm1File);
        selectkm1File.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                // The chooser is parented to the login panel; a cancelled chooser leaves the path
                // field unchanged.
                if(chooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION){
                    km1FileField.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
        mainPanel.add(new JLabel("Key Manager 2"));
        final JTextField km2 = new JTextField(10);
        mainPanel.add(km2);
        final JPasswordField pwd2 = new JPasswordField(10);
        mainPanel.add(pwd2);
        final JTextField km2FileField = new JTextField(10);
        mainPanel.add(km2FileField);
        JButton selectkm2File = new JButton("select");
        mainPanel.add(selectkm2File);
        selectkm2File.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if(chooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION){
                    km2FileField.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
        mainPanel.add(new JLabel("User 1"));
        final JTextField user1 = new JTextField(10);
        mainPanel.add(user1);
        final JPasswordField pwdu1 = new JPasswordField(10);
        mainPanel.add(pwdu1);
        final JTextField user1FileField = new JTextField(10);
        mainPanel.add(user1FileField);
        JButton selectUser1File = new JButton("select");
        mainPanel.add(selectUser1File);
        selectUser1File.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if(chooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION){
                    user1FileField.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
        mainPanel.add(new JLabel("User 2"));
        final JTextField user2 = new JTextField(10);
        mainPanel.add(user2);
        final JPasswordField pwdu2 = new JPasswordField(10);
        mainPanel.add(pwdu2);
        final JTextField user2FileField = new JTextField(10);
        mainPanel.add(user2FileField);
        JButton selectUser2File = new JButton("select");
        mainPanel.add(selectUser2File);
        selectUser2File.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if(chooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION){
                    user2FileField.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
        
        for(int i=0; i < 5 ; i++){
            mainPanel.add(new JLabel());
        }
        mainPanel.add(new JLabel("HSM IP"));
        final JTextField hsmIP = new JTextField(10);
        mainPanel.add(hsmIP);
        mainPanel.add(new JLabel());
        mainPanel.add(new JLabel("Key Validity"));
        final JTextField keyValidityField = new JTextField(10);
        mainPanel.add(keyValidityField);
        mainPanel.add(new JLabel("Key Prefix"));
        final JTextField hsmkeyPref = new JTextField(10);
        mainPanel.add(hsmkeyPref);
        mainPanel.add(new JLabel());
        mainPanel.add(new JLabel("Key Entity"));
        final JTextField hsmKeyEnt = new JTextField(10);
        mainPanel.add(hsmKeyEnt);

        // Passing null options and a null initial value gives the standard OK and Cancel buttons;
        // closing the window returns CLOSED_OPTION and, like Cancel, leads to a false return.
        int answer = JOptionPane.showOptionDialog(null, mainPanel, "Please input HSM config data",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
        if (answer == JOptionPane.OK_OPTION) {
            try {
                HSMCredentials km1Cred = null;
                // The first key manager always gets credentials, even with an empty name; a
                // non-empty key file path selects the three-argument HSMCredentials constructor,
                // otherwise only name and password are passed.
                if(!"".equals(km1FileField.getText())){
                    km1Cred = new HSMCredentials(km1.getText(), km1FileField.getText(), new String(pwd1.getPassword()));
                } else {
                    km1Cred = new HSMCredentials(km1.getText(), new String(pwd1.getPassword()));
                }
                HSMCredentials km2Cred = null;
                // The second key manager is optional: with an empty name km2Cred stays null and is
                // handed to HSMConfiguration as null, and any file or password typed for it is
                // ignored.
                if(!"".equals(km2.getText())){
                    if(!"".equals(km2FileField.getText())){
                        km2Cred = new HSMCredentials(km2.getText(), km2FileField.getText(), new String(pwd2.getPassword()));
                    } else {
                        km2Cred = new HSMCredentials(km2.getText(), new String(pwd2.getPassword()));
                    }
                }
                
                HSMCredentials user1Cred = null;
                // Same rule as for the first key manager: user 1 is always created, and the key
                // file path decides which constructor is used.
                if(!"".equals(user1FileField.getText())){
                    user1Cred = new HSMCredentials(user1.getText(), user1FileField.getText(), new String(pwdu1.getPassword()));
                } else {
                    user1Cred = new HSMCredentials(user1.getText(), new String(pwdu1.getPassword()));
                }
                HSMCredentials user2Cred = null;
                // User 2 is optional in the same way as key manager 2 and stays null when its name
                // is empty.
                if(!"".equals(user2.getText())){
                    if(!"".equals(user2FileField.getText())){
                        user2Cred = new HSMCredentials(user2.getText(), user2FileField.getText(), new String(pwdu2.getPassword()));
                    } else {
                        user2Cred = new HSMCredentials(user2.getText(), new String(pwdu2.getPassword()));
                    }
                }
                // An empty validity field keeps the default of 60; non-numeric text such as "abc"
                // makes parseInt throw NumberFormatException, which lands in the catch below and
                // is reported as a failed login.
                int keyValidity = 60;
                if (!"".equals(keyValidityField.getText())) {
                    keyValidity = Integer.parseInt(keyValidityField.getText());
                }
                HSMConfiguration hsmConfig = new HSMConfiguration(hsmIP.getText(), hsmkeyPref.getText(), hsmKeyEnt.getText(), keyValidity, km1Cred, km2Cred, user1Cred, user2Cred);
                // Any exception from building the configuration or from init is treated as a
                // rejected login; only a normal return reaches the success message and true.
                hsm.init(hsmConfig);
                JOptionPane.showMessageDialog(null, "Login accepted",
                        "Success", JOptionPane.INFORMATION_MESSAGE);
                return true;
            } catch (Exception e) {
                // The exception detail is not shown, so the user sees the same message for a wrong
                // password, an unreachable address or a bad number.
                JOptionPane.showMessageDialog(null, "Login failed",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        return false;
    }

    /**
     * Writes one request's data into a directory named after its holder reference. The XML files
     * come first, so a schema or marshalling failure is thrown as IOException before any binary
     * file is written. The binaries follow: the private key when present, the request itself, and
     * the certificate description with its terms of usage when present.
     */
    private static void storeData(CertificateRequestInputType crit, CertificateRequestOutputType crot) throws IOException {
        // The request is first parsed from the value of the outer ASN1 element; when the holder
        // reference is not found at its path, it is parsed again from the full encoding, so both
        // forms of the request bytes yield a holder reference.
        ASN1 asn1 = new ASN1(crot.getRequest());
        CertificateRequest cr = new CertificateRequest(asn1.getValue());
        ASN1 chrASN1 = cr.getChildElementByPath(CertificateRequestPath.HOLDER_REFERENCE);
        if(chrASN1 == null){
            cr = new CertificateRequest(asn1.getEncoded());
            chrASN1 = cr.getChildElementByPath(CertificateRequestPath.HOLDER_REFERENCE);
        }
        // When neither parse finds a holder reference, the AssertUtil call is given the message
        // "corrupted input data" before the reference is used as a directory name.
        AssertUtil.notNull(chrASN1, "corrupted input data");
        // The holder reference bytes are turned into a String with the platform default charset
        // and used directly as a directory name relative to the working directory.
        String chr = new String(chrASN1.getValue());
        File file = new File(chr);
        // The mkdir result is ignored, so an existing directory for the same holder is reused;
        // files from repeated requests are kept apart only by the timestamp suffix.
        file.mkdir();
        Date date = new Date(System.currentTimeMillis());
        // For a holder reference ABCDEFGHIJ00001 the suffix is "_ABCDEFGHIJ00001_" followed by a
        // yyyyMMdd_HHmmss timestamp, giving names such as
        // ABCDEFGHIJ00001/crInputData_ABCDEFGHIJ00001_<timestamp>.xml; two requests in the same
        // second would share names and overwrite each other.
        String dateStr = "_" + chr + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
        
        try {
            // The context is created from the package name, which the JAXB API resolves through
            // that package's ObjectFactory or jaxb.index.
            JAXBContext jc = JAXBContext.newInstance("de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml");
            Marshaller marshaller = jc.createMarshaller();
            SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            // The schema file is read relative to the working directory and attached to the
            // marshaller, so both marshal calls validate against it; a missing or invalid schema
            // file surfaces as SAXException and a validation failure as a JAXBException.
            Schema schema = sf.newSchema(new File("certificateRequest.xsd"));
            marshaller.setSchema(schema);
            // Wrapping the object in a JAXBElement with an explicit QName supplies the root
            // element name, so the bound type does not need to be a root element itself.
            marshaller.marshal(new JAXBElement<CertificateRequestInputType>(new QName("http://www.dalrefen.de/CertificateRequest", "certRequestInput"), CertificateRequestInputType.class, crit), new File(chr + "/crInputData" + dateStr + ".xml"));
            marshaller.marshal(new JAXBElement<CertificateRequestOutputType>(new QName("http://www.dalrefen.de/CertificateRequest", "certRequestOutput"), CertificateRequestOutputType.class, crot), new File(chr + "/crOutputData" + dateStr + ".xml"));
        } catch (JAXBException e) {
            // XML errors are passed on as IOException, so the binary files below are not written.
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException(e);
        }
        
        // A private key file is written only when the generator's output carries key bytes; it
        // gets the .pkcs8 extension and the same timestamp suffix as the other files.
        byte[] pkBytes = crot.getPrivateKey();
        if(pkBytes != null){
            try(FileOutputStream privateKeyStream = new FileOutputStream(chr + "/PrivateKey" + dateStr + ".pkcs8")){
                privateKeyStream.write(crot.getPrivateKey());
                privateKeyStream.flush();
            }
        }
        
        // The raw request bytes are always written, independently of whether a key or description
        // exists.
        try(FileOutputStream requestStream = new FileOutputStream(chr + "/CR_AwT" + dateStr + ".bin")){
            requestStream.write(crot.getRequest());
            requestStream.flush();
        }
        
        // The certificate description is optional in the output; when present it is written as is
        // and parsed once more to extract its plain-text terms of usage.
        byte[] cdBytes = crot.getCertDescription();
        if(cdBytes != null){
            try(FileOutputStream certDescStream = new FileOutputStream(chr + "/CertDescription" + dateStr + ".bin")){
                certDescStream.write(cdBytes);
                certDescStream.flush();
            }
            // The description is parsed from the same bytes just written, through the stream
            // constructor of CertificateDescription.
            ByteArrayInputStream bais = new ByteArrayInputStream(cdBytes);
            CertificateDescription cd = new CertificateDescription(bais);
            ASN1 plainText = cd.getCertificateDescriptionPart(CertificateDescriptionPath.TERMS_OF_USAGE_PLAIN_TEXT);
            // Only a plain-text terms-of-usage part produces the .txt file, and its raw value
            // bytes are written without any charset conversion.
            if(plainText != null){
                try(FileOutputStream fos = new FileOutputStream(chr + "/TermsOfUsage" + dateStr + ".txt")){
                    fos.write(plainText.getValue());
                    fos.flush();
                }
            }
        }
        
    }

    /**
     * Builds the main input form as three columns of 11 rows each: labels on the west, inputs in
     * the centre and buttons on the east. Row order must be the same in createLabelPanel, the
     * input panel below and createEditPanel, or labels, fields and buttons will no longer line up.
     * The panel is built once and reused on every pass of the loop, so typed values survive
     * between requests.
     */
    private static void showDialog() throws UnsupportedOperationException, IllegalArgumentException, IOException {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        // this panel contains the labels
        JPanel labelPanel = createLabelPanel();
        
        // this panel contains the text fields
        JPanel inputPanel = new JPanel();
        // Eleven rows, one per label in createLabelPanel, in the same order.
        inputPanel.setLayout(new GridLayout(11, 1));
        // root cert
        final JTextField rootCertField = new JTextField(10);
        rootCertField.setEditable(false);
        // Each file holder is a list so that the select buttons and the request assembly share it;
        // an empty list means nothing was chosen, and the select buttons keep it at one entry at
        // most.
        final List<File> rootCertFile = new ArrayList<File>(1);
        inputPanel.add(rootCertField);
        // old cert
        final JTextField oldCertField = new JTextField();
        oldCertField.setEditable(false);
        final List<File> oldCertFile = new ArrayList<File>(1);
        inputPanel.add(oldCertField);
        // old key
        final JTextField oldKeyField = new JTextField();
        oldKeyField.setEditable(false);
        final List<File> oldKeyFile = new ArrayList<File>(1);
        inputPanel.add(oldKeyField);
        // chr
        final JTextField chrField = new JTextField();
        inputPanel.add(chrField);
        // car
        final JTextField carField = new JTextField();
        inputPanel.add(carField);
        // chat matrix
        final JTextField chatMatrix = new JTextField();
        inputPanel.add(chatMatrix);
        // cdsn
        final JTextField cdsnField = new JTextField();
        inputPanel.add(cdsnField);
        // cdsu
        final JTextField cdsuField = new JTextField();
        inputPanel.add(cdsuField);
        // cdtu
        final JTextArea cdtuField = new JTextArea(3, 20);
        final JScrollPane scrollPane = new JScrollPane(cdtuField);
        inputPanel.add(scrollPane);
        // cdru
        final JTextField cdruField = new JTextField();
        inputPanel.add(cdruField);
        // common certs
        final JTextField commCertField = new JTextField();
        commCertField.setEditable(false);
        // Unlike the other file holders, this list can hold any number of communication
        // certificate files.
        final List<File> commCertFile = new ArrayList<File>();
        inputPanel.add(commCertField);
        
        // this panel contains the edit buttons
        final JPanel editPanel = createEditPanel(mainPanel, rootCertField, rootCertFile, oldCertField, oldCertFile, oldKeyField, oldKeyFile, chatMatrix,
                commCertField, commCertFile);
        
        // BorderLayout places the three columns side by side, with the input fields taking the
        // remaining width.
        mainPanel.add(labelPanel, BorderLayout.WEST);
        mainPanel.add(inputPanel, BorderLayout.CENTER);
        mainPanel.add(editPanel, BorderLayout.EAST);
        
        
        // The dialog is shown again after every request; only Cancel, a fatal error inside
        // generation or storage, or a thrown exception ends the loop.
        while(true){
            // show dialog
            CertificateRequestInputType crit = null;
            boolean ok = false;
            // OK returns YES_OPTION, which has the same value as OK_OPTION; closing the window
            // returns CLOSED_OPTION, which neither exits nor builds a request, so the dialog
            // simply reopens.
            int answer = JOptionPane.showOptionDialog(null, mainPanel, "Please input data for certificate request", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
            if(JOptionPane.CANCEL_OPTION == answer){
                System.exit(0);
            }
            if(JOptionPane.YES_OPTION == answer){
                final String chr = chrField.getText();
                final String car = carField.getText();
                // ok is always false on entry, so it only becomes true when checkSetup reaches
                // checkProceed and no sequence-number error is found.
                ok = checkSetup(mainPanel, rootCertFile, oldCertFile, chatMatrix, ok, chr, car);
                // When validation fails, crit stays null and the processCertificateRequest call
                // below does nothing, so the user returns to the unchanged form.
                if (ok) {
                    // all required input is set, you are ready to go
                    // put all files into a CertificateRequestInputType
                    crit = new CertificateRequestInputType();
                    // Additional data is built from the CHAT hex text and the two references
                    // before any file is read.
                    processAdditonalData(chatMatrix, crit, chr, car);
                    // The root certificate must be stored before processCommonCerts runs, because
                    // that method passes crit.getRootCVC() into the description whenever
                    // communication certificates are chosen; in the reverse order it would pass
                    // null.
                    readSetRootCertFile(rootCertFile, crit);
                    processCommonCerts(cdsnField, cdsuField, cdtuField, cdruField, commCertFile, crit);
                    // The old certificate and old key are read last; each reader only sets its
                    // value when exactly one file was chosen.
                    readSetOldCertFile(oldCertFile, crit);
                    readSetOldKeyFile(oldKeyFile, crit);
                }
                
                // the certificate request is generated
                processCertificateRequest(oldCertField, oldCertFile, oldKeyField, oldKeyFile, chrField, commCertField, commCertFile, crit);
            }
        }
    }

    /**
     * Checks the inputs in a fixed order and shows a message for the first rule that fails:
     * exactly one root certificate; either an old certificate or a holder reference; a CHAT when
     * there is no old certificate; a holder reference length of 10 to 16 when one is given; and a
     * certification authority reference that is empty or 10 to 16 long. Only when every rule
     * passes does it defer to checkProceed; on any error the incoming ok is returned unchanged.
     */
    public static boolean checkSetup(JPanel mainPanel, List<File> rootCertFile,
            List<File> oldCertFile, final JTextField chatMatrix, boolean ok,
            final String chr, final String car) {
        // Zero root files, or more than one, fail here; the select button only ever stores one.
        if (rootCertFile.size() != 1) {
            JOptionPane.showMessageDialog(mainPanel,
                    "Root certificate must be set", "Error",
                    JOptionPane.ERROR_MESSAGE);
        } else if (oldCertFile.size() != 1
                && (chr == null || chr.length() == 0)) {
            // A follow-up request can take the holder from the old certificate, so an empty holder
            // reference is only rejected when no old certificate was chosen.
            JOptionPane
                    .showMessageDialog(
                            mainPanel,
                            "Either old certificate or Certificate Holder Reference must be set",
                            "Error", JOptionPane.ERROR_MESSAGE);
        } else if (oldCertFile.isEmpty()
                && (chatMatrix.getText() == null || chatMatrix.getText().isEmpty())) {
            // Without an old certificate the request counts as initial and needs CHAT text; only
            // emptiness is checked here, and text that does not decode is later dropped silently
            // by processAdditonalData.
            JOptionPane
                    .showMessageDialog(
                            mainPanel,
                            "For an initial request, the Certificate Holder Authorization Template is requested",
                            "Error", JOptionPane.ERROR_MESSAGE);
        } else if (checkStringNotNullOrEmpty(chr)
                && (chr.length() < 10 || chr.length() > 16)) {
            // The length rule applies only to a non-empty holder reference; for example "ABC12"
            // with 5 characters is rejected, while an empty value passes when an old certificate
            // exists.
            JOptionPane
                    .showMessageDialog(
                            mainPanel,
                            "Certificate Holder Reference must have a length from 10 to 16",
                            "Error", JOptionPane.ERROR_MESSAGE);
        } else if (!checkStringNotNullOrEmpty(car)
                || (car.length() >= 10 && car.length() <= 16)) {
            // An empty authority reference, or one of 10 to 16 characters, moves on to the
            // sequence-number check; for example "ABC" falls to the else branch and its length
            // message.
            ok = checkProceed(mainPanel, ok, chr, car);
        } else {
            JOptionPane
                    .showMessageDialog(
                            mainPanel,
                            "Certification Authority Reference must have a length from 10 to 16",
                            "Error", JOptionPane.ERROR_MESSAGE);
        }
        return ok;
    }

    /**
     * Requires the last five characters of each non-empty reference to be letters or digits, and
     * checks the authority reference only if the holder reference passed. For "DECVCA-0001" the
     * tail is "-0001", and the '-' triggers the holder message. Character.isLetterOrDigit accepts
     * any Unicode letter, so a tail such as "Ä0001" passes.
     */
    private static boolean checkProceed(JPanel mainPanel, boolean ok,
            final String chr, final String car) {
        boolean error = false;
        // The substring needs at least five characters; checkSetup only calls this with a
        // non-empty holder reference of 10 to 16 characters, and getText never returns null.
        if (chr.length() > 0) {
            String seqNo = chr.substring(chr.length() - 5);
            for (char x : seqNo.toCharArray()) {
                if (!Character.isLetterOrDigit(x)) {
                    JOptionPane
                            .showMessageDialog(
                                    mainPanel,
                                    "Certificate Holder Reference must have an alphanumeric sequence number (last 5 characters)",
                                    "Error", JOptionPane.ERROR_MESSAGE);
                    error = true;
                    break;
                }
            }
        }
        if (!error && (car != null && car.length() > 0)) {
            // checkSetup guarantees that a non-empty authority reference has at least 10
            // characters at this point, so taking the last five is within range.
            String seqNo = car.substring(car.length() - 5);
            for (char x : seqNo.toCharArray()) {
                if (!Character.isLetterOrDigit(x)) {
                    JOptionPane
                            .showMessageDialog(
                                    mainPanel,
                                    "Certification Authority Reference must have an alphanumeric sequence number (last 5 characters)",
                                    "Error", JOptionPane.ERROR_MESSAGE);
                    error = true;
                    break;
                }
            }
        }
        // ok is only ever raised to true here and never lowered, so a caller passing true would
        // get true back even after an error message.
        if (!error) {
            ok = true;
        }
        return ok;
    }

    /**
     * Runs generation and storage for a validated request. Both helpers exit the process on
     * failure, so the fields are cleared only after a request was created and written. Old
     * certificate, old key, holder reference and communication certificates are reset for the next
     * request. The root certificate, authority reference, CHAT and the description text fields are
     * kept.
     */
    public static void processCertificateRequest(final JTextField oldCertField,
            final List<File> oldCertFile, final JTextField oldKeyField,
            final List<File> oldKeyFile, final JTextField chrField,
            final JTextField commCertField, final List<File> commCertFile,
            CertificateRequestInputType crit) {
        // A null input marks a failed setup check, and in that case nothing happens.
        if(crit != null){
            // We are here only if the setup check passed
            CertificateRequestOutputType crot = generateRequest(crit);
            storeRequest(crit, crot);
            JOptionPane.showMessageDialog(null, "The request has been successfully created.",
                            "Success", JOptionPane.INFORMATION_MESSAGE);
            oldCertField.setText("");
            oldCertFile.clear();
            oldKeyField.setText("");
            oldKeyFile.clear();
            chrField.setText("");
            commCertField.setText("");
            commCertFile.clear();
        }
    }

    /**
     * Converts any write failure into a message and exits, which can leave part of the output
     * files on disk, as the message says.
     */
    public static void storeRequest(CertificateRequestInputType crit, CertificateRequestOutputType crot) {
        try {
            storeData(crit, crot);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Error in writing output: " + e.getMessage() + "\nOutput files may be corrupted or not even existing",
                            "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    /**
     * Every exception from the generator is shown to the user and ends the process, so this method
     * returns only when generation did not throw.
     */
    public static CertificateRequestOutputType generateRequest(CertificateRequestInputType crit) {
        CertificateRequestOutputType crot = null;
        try {
            crot = CertificateRequestGenerator.generateRequest(crit);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Error in generating request: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        return crot;
    }

    /**
     * Fills the additional data of the request from the form. The CHAT hex text is decoded into a
     * template and encoded again, so only text that parses as a template reaches the request;
     * anything else, including text that is not hex, leads to a null CHAT without a message.
     * Holder and authority references are upper-cased, and empty ones are left unset.
     */
    public static void processAdditonalData(final JTextField chatMatrix,
            CertificateRequestInputType crit, final String chr, final String car) {
        // chat matrix
        CertificateHolderAuthorizationTemplate template = null;
        // An empty or unparsable hex string gives null or no bytes, in which case no decoding is
        // attempted and the CHAT stays null.
        byte[] bytes = HexUtil.parse(chatMatrix.getText());
        if (!ArrayUtil.isNullOrEmpty(bytes)) {
            try {
                template = new CertificateHolderAuthorizationTemplate();
                template.decode(bytes);
            } catch (Exception e) {
                // ignore exception
                template = null;
            }
        }
        // set the additional data from the entered values
        AdditionalDataType adt = new AdditionalDataType();
        adt.setChat(template != null ? template.getEncoded() : null);
        if (checkStringNotNullOrEmpty(chr)) {
            // Upper-casing with Locale.ENGLISH keeps the result independent of the default locale,
            // so "deabc00001" always becomes "DEABC00001" and not a form with locale-specific
            // letters such as a dotted capital I.
            adt.setChr(chr.toUpperCase(Locale.ENGLISH));
        }
        if (checkStringNotNullOrEmpty(car)) {
            adt.setCar(car.toUpperCase(Locale.ENGLISH));
        }
        crit.setAdditionalData(adt);
    }

    /**
     * Reads the root certificate into the request when exactly one file was chosen; a read failure
     * only shows a message, so processing continues with no root certificate set in the request.
     */
    public static void readSetRootCertFile(List<File> rootCertFile,
            CertificateRequestInputType crit) {
        if(rootCertFile.size() == 1){
            try {
                byte[] rootCertBytes = readFileToByteArray(rootCertFile.get(0));
                crit.setRootCVC(rootCertBytes);
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(null, "Reading root certificate file failed", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Builds an encoded certificate description when any of the four text fields has content or
     * communication certificates were chosen; otherwise the request gets none. A failure reading a
     * certificate file is not caught here and propagates out of showDialog.
     */
    public static void processCommonCerts(JTextField cdsnField, JTextField cdsuField,
            JTextArea cdtuField, JTextField cdruField,
            List<File> commCertFile, CertificateRequestInputType crit)throws IOException, UnsupportedEncodingException {
        List<byte[]> commCerts = null;
        if(!commCertFile.isEmpty()){
            // The list is created only when files were chosen, so a null commCerts later means
            // there are no communication certificates and also stops the root certificate from
            // being passed into the description.
            commCerts = new ArrayList<byte[]>(commCertFile.size());
            for(File f : commCertFile){
                byte[] commCertBytes = readFileToByteArray(f);
                commCerts.add(commCertBytes);
            }
        }
        final String cdsnText = cdsnField.getText();
        final String cdsuText = cdsuField.getText();
        final String sep = "\n";
        // JTextArea content uses line feeds, and each is replaced by CRLF; for example
        // "line1\nline2" becomes "line1\r\nline2" before it is encoded as UTF-8.
        final String cdtuText = cdtuField.getText().replaceAll(sep, "\r\n");
        final String cdruText = cdruField.getText();
        if (checkStringNotNullOrEmpty(cdsnText)
                || checkStringNotNullOrEmpty(cdsuText)
                || checkStringNotNullOrEmpty(cdtuText)
                || checkStringNotNullOrEmpty(cdruText)
                || commCerts != null) {
            
            try {
                try {
                    // Optional parts are passed as null when their field is empty, and the terms
                    // of usage become an empty byte array; the root certificate is only passed
                    // along together with communication certificates.
                    CertificateDescription cd = new CertificateDescription(
                            "0.4.0.127.0.7.3.1.3.1.1",
                            "",
                            null,
                            cdsnText != null ? cdsnText : "",
                            checkStringNotNullOrEmpty(cdsuText) ? cdsuText
                                    : null,
                            CertificateDescriptionPath.TERMS_OF_USAGE_PLAIN_TEXT,
                            checkStringNotNullOrEmpty(cdtuText) ? cdtuText
                                    .getBytes("UTF-8") : new byte[0],
                            checkStringNotNullOrEmpty(cdruText) ? cdruText
                                    : null,
                            commCerts,
                            commCerts != null ? crit.getRootCVC() : null);
                    // Only the encoded form is stored in the request; a NoSuchProviderException or
                    // NoSuchAlgorithmException leaves the request without a description and gives
                    // the user no message.
                    crit.setCertificateDescription(cd.getEncoded());
                } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
                    // ignore exception
                }
            } finally {
            }
        }        
    }
    
    /**
     * Treats null and the empty string alike; whitespace-only text counts as content.
     */
    private static boolean checkStringNotNullOrEmpty(String s) {
        return s != null && !s.isEmpty();
    }
    
    /**
     * Same pattern as the root certificate: exactly one chosen file is read into the request, and
     * a read failure only shows a message.
     */
    private static void readSetOldKeyFile(List<File> oldKeyFile, CertificateRequestInputType crit) {
        if(oldKeyFile.size() == 1){
            try {
            byte[] oldPrivateKeyBytes = readFileToByteArray(oldKeyFile.get(0));
            crit.setOldPrivateKey(oldPrivateKeyBytes);
            } catch(Throwable t) {
                JOptionPane.showMessageDialog(null, "Reading old key file failed", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The old certificate is read only when one file was chosen; with none, the request stays an
     * initial one as far as this class sets it.
     */
    private static void readSetOldCertFile(List<File> oldCertFile, CertificateRequestInputType crit) {
        
        if(oldCertFile.size() == 1){
            try {
                byte[] oldCertBytes = readFileToByteArray(oldCertFile.get(0));
                crit.setOldCVC(oldCertBytes);
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(null, "Reading old certificate file failed", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Builds the right-hand button column whose 11 rows line up with the labels. Rows 1 to 3
     * select the root certificate, old certificate and old key; rows 4 and 5 are empty beside the
     * two reference fields; row 6 opens the CHAT editor; rows 7 to 10 are empty beside the
     * description fields; and row 11 selects communication certificates. The order of the add
     * calls decides the row.
     */
    private static JPanel createEditPanel(final JPanel mainPanel, 
            final JTextField rootCertField, final List<File> rootCertFile, 
            final JTextField oldCertField, final List<File> oldCertFile, 
            final JTextField oldKeyField, final List<File> oldKeyFile,
            final JTextField chatMatrix, 
            final JTextField commCertField, final List<File> commCertFile) {
        JPanel editPanel = new JPanel();
        editPanel.setLayout(new GridLayout(11, 1));
        createSelectRootCertButton(mainPanel, rootCertField, rootCertFile, editPanel);  // select root cert
        createSelectOldCertButton(mainPanel, oldCertField, oldCertFile, editPanel); // select old cert
        createSelectOldKeyButton(mainPanel, oldKeyField, oldKeyFile, editPanel); // select old key
        editPanel.add(new JLabel()); // empty
        editPanel.add(new JLabel()); // empty
        JButton editChatMatrix = new JButton("edit"); // edit chat matrix
        editPanel.add(editChatMatrix);
        // Opens a dialog that lets the user pick a terminal type and tick its CHAT options. On OK
        // the ticked options are turned into a byte matrix, wrapped together with the type's OID
        // into a template, and written as hex into the CHAT field. A new dialog with fresh panels
        // and default selections is built on every click.
        editChatMatrix.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                JPanel editMainPanel = new JPanel();
                editMainPanel.setLayout(new BorderLayout());
                // The combo lists all terminal types in declaration order, so a combo index is
                // also an index into the panels array built below.
                final JComboBox<ChatTerminalType> cb = new JComboBox<ChatTerminalType>(ChatTerminalType.values());
                cb.setRenderer(createChatTerminalTypeRenderer());
                editMainPanel.add(cb, BorderLayout.NORTH);

                
                // One panel is built per terminal type up front; switching types only swaps the
                // visible panel, so ticks made on one type's panel remain on it while the dialog
                // stays open.
                JPanel[] panels = new JPanel[ChatTerminalType.values().length];
                final JScrollPane scr = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                for (int i=0; i < panels.length; i++) {
                    // create the panel with chat options for each available chat terminal
                    List<ChatOption> optionsList = ChatOption.getOptions(ChatTerminalType.values()[i]);
                    
                    // Collects the distinct categories of the type's options; their count decides
                    // below whether the per-category select buttons appear.
                    Set<ChatCategory> categorySet = new HashSet<ChatCategory>();
                    if (!optionsList.isEmpty()) {
                        for (ChatOption co : optionsList) {
                            if (!categorySet.contains(co.getCategory())) {
                                categorySet.add(co.getCategory());
                            }
                        }
                    }
                    
                    panels[i] = new JPanel();
                    // Rows are the number of options plus 5 for the fixed buttons, plus the number
                    // of categories, but at least 10. For example, 8 options in 3 categories gives
                    // max(10, 16) = 16 rows. A type without options gets 0 rows and 1 column,
                    // which leaves an empty panel.
                    panels[i].setLayout(new GridLayout(
                            (!optionsList.isEmpty() ? Math.max(10, optionsList.size()+5 + categorySet.size()) : 0),
                            1));
                    
                    if (!optionsList.isEmpty()) {
                        JButton resetToDefaultsTop = new JButton("reset to defaults");
                        resetToDefaultsTop.addActionListener(createResetToDefaultsTopActionListener(scr));
                        panels[i].add(resetToDefaultsTop);
                            for (ChatOption chatOption : optionsList) {
                                JCheckBox chb = new JCheckBox(chatOption.getDescription(), chatOption.isDefaultSelected());
                                // The option travels with its checkbox as a client property, which
                                // is how the select buttons and the OK handling find its category,
                                // default, byte index and mask.
                                chb.putClientProperty("chatOption", chatOption);
                                panels[i].add(chb);
                            }
                        JButton resetToDefaultsBottom = new JButton("reset to defaults");
                        resetToDefaultsBottom.addActionListener(createResetToDefaultsBottomAchtionListener(scr));
                        panels[i].add(resetToDefaultsBottom);
                        JButton selectAll = new JButton("select all");
                        selectAll.addActionListener(createSelectAllActionListener(scr));
                        panels[i].add(selectAll);
                        JButton selectNone = new JButton("select none");
                        selectNone.addActionListener(createSelectNoneActionListener(scr));
                        panels[i].add(selectNone);
                        JButton selectOpposite = new JButton("select opposite");
                        selectOpposite.addActionListener(createSelectOppositeActionListener(scr));
                        panels[i].add(selectOpposite);
                        
                        // The read, write and other buttons appear only when the type's options
                        // span more than one category; with a single category they would act like
                        // select all.
                        if (categorySet.size() > 1 && categorySet.contains(ChatCategory.READ)) {
                            JButton selectRead = new JButton("select read");
                            selectRead.addActionListener(createSelectReadActionListener(scr));
                            panels[i].add(selectRead);
                        }
                        if (categorySet.size() > 1 && categorySet.contains(ChatCategory.WRITE)) {
                            JButton selectWrite = new JButton("select write");
                            selectWrite.addActionListener(createSelectWriteActionListener(scr));
                            panels[i].add(selectWrite);
                        }
                        if (categorySet.size() > 1 && categorySet.contains(ChatCategory.OTHER)) {
                            JButton selectOther = new JButton("select other");
                            selectOther.addActionListener(createSelectOtherActionListener(scr));
                            panels[i].add(selectOther);
                        }
                        
                    }
                }
                // this way we can get the panels when a new item is selected in the choice box
                cb.putClientProperty("panels", panels);
                // The first type's panel is shown at the start and recorded as current, matching
                // the combo's initial index 0.
                scr.add(panels[0]);
                scr.putClientProperty("currentPanel", panels[0]);
                
                cb.addItemListener(createChatTerminalTypeItemListener(editMainPanel, cb,
                        scr));

                // Minimum, preferred and current size are all fixed at 400 by 250 so that long
                // option lists scroll vertically inside the option dialog.
                Dimension d = new Dimension(400, 250);
                scr.setMinimumSize(d);
                scr.setPreferredSize(d);
                scr.setSize(d);
                editMainPanel.add(scr);
                int answer = JOptionPane.showOptionDialog(null, editMainPanel, "Specify Chat Matrix", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
                // On OK the matrix length comes from the selected terminal type; each ticked
                // checkbox on the current panel passes its option's byte index and mask to
                // ByteUtil.setBits, and unticked options leave their bits at zero.
                if(JOptionPane.YES_OPTION == answer){
                    ChatTerminalType terminalType = (ChatTerminalType) cb.getSelectedItem();
                    byte[] chatMatrixBytes = new byte[terminalType.getByteMatrixCount()];
                    Arrays.fill(chatMatrixBytes, (byte) 0x00);
                    JPanel p = (JPanel) scr.getClientProperty("currentPanel");
                    // Panels of types without options have no components, so this check skips them
                    // and the matrix stays all zero.
                    if (p.getComponentCount() > 1) {
                        for (Component c : p.getComponents()) {
                            if (JCheckBox.class.isInstance(c)) {
                                JCheckBox chb = (JCheckBox) c;
                                ChatOption co = (ChatOption) chb.getClientProperty("chatOption");
                                if (chb.isSelected()) {
                                    ByteUtil.setBits(chatMatrixBytes, co.getByteIndex(), co.getByteMask());
                                }
                            }
                        }
                    }
                    try {
                        // The hex text is written only when building and encoding the template
                        // succeeds; any exception leaves the CHAT field as it was, with no message
                        // to the user.
                        chatMatrix.setText(HexUtil.hexify(((ChatTerminalType) cb.getSelectedItem()).getOid() != null ? CertificateHolderAuthorizationTemplate.createFromOIDAndChatMatrix(((ChatTerminalType) cb.getSelectedItem()).getOid(), chatMatrixBytes).getEncoded() : null));
                    } catch (Exception e1) {
                        //ignore exception
                    }
                }
            }

            // Swaps the visible option panel when the combo selection changes. A combo change
            // fires a deselect and a select event, and both schedule the swap. Because each run
            // reads the current selection and the recorded current panel, the second run removes
            // and re-adds the same panel. The nested invokeLater refreshes the look of the whole
            // dialog once the new panel is in place.
            private ItemListener createChatTerminalTypeItemListener(
                    final JPanel editMainPanel,
                    final JComboBox<ChatTerminalType> cb, final JScrollPane scr) {
                return new ItemListener() {
                    
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        SwingUtil.invokeLater(new Runnable() {
                            public void run() {
                                // the battle happens here... remove the old panel and add the
                                // new one to the scroll pane in order to see the options for the
                                // selected chat terminal
                                scr.remove((JPanel) scr.getClientProperty("currentPanel"));
                                // The index into the stored panel array is taken at run time, not
                                // from the event, so it always matches what the combo shows when
                                // the task runs.
                                JPanel p = ((JPanel[]) cb.getClientProperty("panels"))[cb.getSelectedIndex()];
                                scr.add(p, 0);
                                scr.setViewportView(p);
                                scr.putClientProperty("currentPanel", p);
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The root of the edit panel is the dialog that
                                        // JOptionPane created for it, and updating its component
                                        // tree makes the swapped panel render correctly.
                                        JDialog d = (JDialog) SwingUtilities.getRoot(editMainPanel);
                                        SwingUtilities.updateComponentTreeUI(d);
                                    }
                                });
                            }
                        });
                        
                    }
                };
            }

            // Ticks exactly the options in the OTHER category and clears all the rest, so the
            // result does not depend on earlier ticks.
            private ActionListener createSelectOtherActionListener(
                    final JScrollPane scr) {
                return new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JPanel p = (JPanel) scr.getClientProperty("currentPanel");
                        if (p.getComponentCount() > 1) {
                            for (Component c : p.getComponents()) {
                                if (JCheckBox.class.isInstance(c)) {
                                    JCheckBox chb = (JCheckBox) c;
                                    ChatOption co = (ChatOption) chb.getClientProperty("chatOption");
                                    chb.setSelected(ChatCategory.OTHER == co.getCategory());
                                }
                            }
                        }
                    }
                };
            }

            // Ticks exactly the WRITE options and clears the others on the current panel.
            private ActionListener createSelectWriteActionListener(
                    final JScrollPane scr) {
                return new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JPanel p = (JPanel) scr.getClientProperty("currentPanel");
                        if (p.getComponentCount() > 1) {
                            for (Component c : p.getComponents()) {
                                if (JCheckBox.class.isInstance(c)) {
                                    JCheckBox chb = (JCheckBox) c;
                                    ChatOption co = (ChatOption) chb.getClientProperty("chatOption");
                                    chb.setSelected(ChatCategory.WRITE == co.getCategory());
                                }
                            }
                        }
                    }
                };
            }

            // Ticks exactly the READ options and clears the others on the current panel.
            private ActionListener createSelectReadActionListener(
                    final JScrollPane scr) {
                return new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JPanel p = (JPanel) scr.getClientProperty("currentPanel");
                        if (p.getComponentCount() > 1) {
                            for (Component c : p.getComponents()) {
                                if (JCheckBox.class.isInstance(c)) {
                                    JCheckBox chb = (JCheckBox) c;
                                    ChatOption co = (ChatOption) chb.getClientProperty("chatOption");
                                    chb.setSelected(ChatCategory.READ == co.getCategory());
                                }
                            }
                        }
                    }
                };
            }

            // Inverts each checkbox on the current panel; for example three options ticked as yes,
            // no, no become no, yes, yes.
            private ActionListener createSelectOppositeActionListener(
                    final JScrollPane scr) {
                return new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JPanel p = (JPanel) scr.getClientProperty("currentPanel");
                        if (p.getComponentCount() > 1) {
                            for (Component c : p.getComponents()) {
                                if (JCheckBox.class.isInstance(c)) {
                                    JCheckBox chb = (JCheckBox) c;
                                    chb.setSelected(!chb.isSelected());
                                }
                            }
                        }
                    }
                };
            }

            // Clears every checkbox on the current panel, which on OK yields an all-zero matrix.
            private ActionListener createSelectNoneActionListener(
                    final JScrollPane scr) {
                return new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JPanel p = (JPanel) scr.getClientProperty("currentPanel");
                        if (p.getComponentCount() > 1) {
                            for (Component c : p.getComponents()) {
                                if (JCheckBox.class.isInstance(c)) {
                                    JCheckBox chb = (JCheckBox) c;
                                    chb.setSelected(false);
                                }
                            }
                        }
                    }
                };
            }

            // Ticks every checkbox on the current panel, whatever its category.
            private ActionListener createSelectAllActionListener(
                    final JScrollPane scr) {
                return new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JPanel p = (JPanel) scr.getClientProperty("currentPanel");
                        if (p.getComponentCount() > 1) {
                            for (Component c : p.getComponents()) {
                                if (JCheckBox.class.isInstance(c)) {
                                    JCheckBox chb = (JCheckBox) c;
                                    chb.setSelected(true);
                                }
                            }
                        }
                    }
                };
            }

            // Restores each option's default selection on the panel that is current when clicked,
            // not necessarily the panel the button sits on.
            private ActionListener createResetToDefaultsTopActionListener(
                    final JScrollPane scr) {
                return new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JPanel p = (JPanel) scr.getClientProperty("currentPanel");
                        if (p.getComponentCount() > 1) {
                            for (Component c : p.getComponents()) {
                                if (JCheckBox.class.isInstance(c)) {
                                    JCheckBox chb = (JCheckBox) c;
                                    ChatOption co = (ChatOption) chb.getClientProperty("chatOption");
                                    chb.setSelected(co.isDefaultSelected());
                                }
                            }
                        }
                    }
                };
            }

            // Behaves exactly like the top reset listener; it serves the second reset button
            // placed below the options.
            private ActionListener createResetToDefaultsBottomAchtionListener(
                    final JScrollPane scr) {
                return new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JPanel p = (JPanel) scr.getClientProperty("currentPanel");
                        if (p.getComponentCount() > 1) {
                            for (Component c : p.getComponents()) {
                                if (JCheckBox.class.isInstance(c)) {
                                    JCheckBox chb = (JCheckBox) c;
                                    ChatOption co = (ChatOption) chb.getClientProperty("chatOption");
                                    chb.setSelected(co.isDefaultSelected());
                                }
                            }
                        }
                    }
                };
            }

            // Shows each terminal type's description in the combo instead of its toString; other
            // values are rendered by the default renderer unchanged.
            private DefaultListCellRenderer createChatTerminalTypeRenderer() {
                return new DefaultListCellRenderer() {
                    /**
                     * for serialization
                     */
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Component getListCellRendererComponent(JList list,
                            Object value, int index, boolean isSelected,
                            boolean cellHasFocus) {
                        Component c = super.getListCellRendererComponent(list,
                                value, index, isSelected, cellHasFocus);
                        if (ChatTerminalType.class.isInstance(value)
                                && JLabel.class.isInstance(c)) {
                            ((JLabel) c)
                                    .setText(((ChatTerminalType) value).getDescription());
                        }
                        return c;
                    }
                };
            }
        }); // end edit chat matrix
        editPanel.add(new JLabel()); // empty
        editPanel.add(new JLabel()); // empty
        editPanel.add(new JLabel()); // empty
        editPanel.add(new JLabel()); // empty
        createSelectCommonCertsButton(mainPanel, commCertField, commCertFile,
                editPanel);
        return editPanel;
    }

    /**
     * Adds the button for the last row of the edit column. A new multi-file choice replaces the
     * previous list completely, while a cancelled chooser keeps it.
     */
    private static void createSelectCommonCertsButton(final JPanel mainPanel,
            final JTextField commCertField, final List<File> commCertFile,
            JPanel editPanel) {
        // select common certificates
        JButton selectCommCerts = new JButton("select");
        editPanel.add(selectCommCerts);
        selectCommCerts.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(true);
                if(chooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION){
                    commCertFile.clear();
                    commCertFile.addAll(Arrays.asList(chooser.getSelectedFiles()));
                    // The paths are joined with commas for display only; for files a.cvc and b.cvc
                    // the loop builds "a.cvc,b.cvc," and the trailing comma is then cut off.
                    String selectedFiles = "";
                    for(File f : chooser.getSelectedFiles()){
                        selectedFiles += f.getPath() + ",";
                    }
                    if(selectedFiles.endsWith(",")){
                        selectedFiles = selectedFiles.substring(0, selectedFiles.length() - 1);
                    }
                    commCertField.setText(selectedFiles);
                }
            }
        });
    }

    /**
     * A new choice replaces the single stored root file and its displayed path; cancelling the
     * chooser keeps the previous choice.
     */
    private static void createSelectRootCertButton(final JPanel mainPanel,
            final JTextField rootCertField, final List<File> rootCertFile,
            JPanel editPanel) {
        // select root cert
        JButton selectRootCert = new JButton("select");
        editPanel.add(selectRootCert);        
        selectRootCert.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if(chooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION){
                    rootCertFile.clear();
                    rootCertFile.add(chooser.getSelectedFile());
                    rootCertField.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
    }

    /**
     * Same single-file pattern for the old certificate; processCertificateRequest clears this
     * choice after a request has been stored.
     */
    private static void createSelectOldCertButton(final JPanel mainPanel,
            final JTextField oldCertField, final List<File> oldCertFile,
            JPanel editPanel) {
        JButton selectOldCert = new JButton("select");
        editPanel.add(selectOldCert);
        selectOldCert.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if(chooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION){
                    oldCertFile.clear();
                    oldCertFile.add(chooser.getSelectedFile());
                    oldCertField.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
    }

    /**
     * Same single-file pattern for the old private key, which is likewise cleared after each
     * stored request.
     */
    private static void createSelectOldKeyButton(final JPanel mainPanel,
            final JTextField oldKeyField, final List<File> oldKeyFile,
            JPanel editPanel) {
        JButton selectOldKey = new JButton("select");
        editPanel.add(selectOldKey);
        selectOldKey.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                if(chooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION){
                    oldKeyFile.clear();
                    oldKeyFile.add(chooser.getSelectedFile());
                    oldKeyField.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
    }

    /**
     * The 11 labels define the row order that both the input panel and the edit panel must follow.
     */
    private static JPanel createLabelPanel() {
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new GridLayout(11, 1));
        
        labelPanel.add(new JLabel("Root Certificate (always required): "));
        labelPanel.add(new JLabel("Old Certificate (required for follow-up requests): "));
        labelPanel.add(new JLabel("Old Private Key (required if not connected to HSM containing the key, only for follow-up requests): "));
        labelPanel.add(new JLabel("Certificate Holder Reference (required for initial, optional for follow-up): "));
        labelPanel.add(new JLabel("Certification Authority Reference (optional): "));
        labelPanel.add(new JLabel("Certificate Holder Authorization Template - (HexString - required for initial, optional for follow-up): "));
        labelPanel.add(new JLabel("Certificate Description - subjectName (optional):"));
        labelPanel.add(new JLabel("Certificate Description - subjectURL (optional):"));
        labelPanel.add(new JLabel("Certificate Description - termsOfUsage (optional):"));
        labelPanel.add(new JLabel("Certificate Description - redirectURL (optional):"));
        labelPanel.add(new JLabel("Certificate Description - communication certificates (optional):"));
        return labelPanel;
    }
    
    /**
     * Read File data into byte array.
     * @param f the file
     * @return the byte array containing the data from f
     * @throws IllegalArgumentException if argument is null
     * @throws IOException on IO error
     */
    private static byte[] readFileToByteArray(File f) throws IllegalArgumentException, IOException{
        // The null check comes first because f.length() and the stream would otherwise fail with a
        // less clear error.
        AssertUtil.notNull(f, "file");   
        // File.length returns 0 for a file that does not exist, and the FileInputStream below then
        // throws FileNotFoundException.
        long fileLength = f.length();
        // A Java array is indexed by int, so a file longer than Integer.MAX_VALUE bytes cannot be
        // held in one array.
        if(fileLength > Integer.MAX_VALUE){
            throw new IllegalArgumentException("file too long for single byte array");
        }
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] target = new byte[(int) fileLength];
            int offset = 0;
            int bytesRead = 0;
            // FileInputStream.read may return fewer bytes than asked for, so reading continues
            // from the current offset until the array is full or the stream reports its end.
            while (offset < fileLength && bytesRead != -1) {
                bytesRead = fis.read(target, offset, (int) fileLength - offset);
                offset += bytesRead;
            }
            if (bytesRead == -1 && offset != fileLength - 1) {
                throw new IOException("error in reading file");
            }
            return target;
        }
    }

}
