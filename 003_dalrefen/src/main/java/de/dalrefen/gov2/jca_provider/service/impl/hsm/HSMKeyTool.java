package de.dalrefen.gov2.jca_provider.service.impl.hsm;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.asn1.cvc.ECCVCPath;
import de.dalrefen.common.asn1.cvc.ECCVCertificate;
import de.dalrefen.gov2.jca_provider.service.ServiceRegistry;
import de.dalrefen.gov2.jca_provider.service.hsm.HSMServiceFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JCEECPrivateKey;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * This tool allows the administrator to delete keys from the HSM.
 * There are three operating modes: delete selected keys, 
 * enter the key pair consisting of certificate and private key,
 * enter a directory containing CV Certificates and 
 * private keys.
 * 
 */
public class HSMKeyTool {
	
	/** The constant representing the always necessary delete option. */
	private static final int MODE_DELETE = 0;
	/** The constant representing the directory keys entry option. */
	private static final int MODE_DIRECTORY = 1;
	/** The constant representing the single keypair entry option. */
	private static final int MODE_FILES = 2;

	/**
	 * The HSM the tool works on. It is set once in main and then used by every dialog round.
	 */
	private static HSMUtimacoSimulatorService hsm = null;

	/**
	 * Main method of the tool.
	 */
	public static void main(String[] args) {
		// Install BouncyCastle provider
		if (Security.getProvider("BC") == null) {
			// Adds BouncyCastle only if no provider named "BC" is present. The key factories and
			// signatures below ask for "BC" by name and would throw NoSuchProviderException
			// without it.
			Security.addProvider(new BouncyCastleProvider());
		}
		
		try {
			// Only an HSMUtimacoSimulatorService is accepted, because addKey is declared on that
			// class and not on HSMService.
			HSMService tempHSM = 
						ServiceRegistry.Util
						.getServiceRegistry()
						.getService(HSMServiceFactory.class)
						.getHSMService();
			// isInstance is false for null, so a missing service also leads to the error dialog.
			if(!HSMUtimacoSimulatorService.class.isInstance(tempHSM)){
				throw new InternalError("HSM not connected");
			} else {
				hsm = (HSMUtimacoSimulatorService) tempHSM;	
			}
		} catch(Throwable t){
			// Any failure while connecting, including the InternalError above, shows one message
			// and ends the tool.
			JOptionPane.showMessageDialog(null,
					"Connection to HSM could not be established: " +
			t.getMessage(), "Error", JOptionPane.OK_OPTION);
			System.exit(0);
		}
		
		// The tool runs until the administrator presses cancel. A Throwable from one round is
		// printed, and a fresh dialog is built.
		while(true){
			try{
				showDialog();
			} catch(Throwable t){
				t.printStackTrace();
			}
		}
	}

	/**
	 * Shows the dialog to the administrator.
	 * 
	 * @throws UnsupportedOperationException
	 *             thrown in case of an internal error
	 * @throws IOException
	 *             thrown in case of an internal error
	 * @throws HSMException
	 *             thrown in case of an internal error
	 * @throws IllegalArgumentException
	 *             thrown in case of an internal error
	 */
	private static void showDialog() throws UnsupportedOperationException,
			IllegalArgumentException, IOException, HSMException {
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		// First column: labels
		JPanel labelPanel = new JPanel();
		// All three columns use four rows so that label, field and button line up by row index.
		labelPanel.setLayout(new GridLayout(4, 1));
		labelPanel.add(new JLabel("Private key: "));
		labelPanel.add(new JLabel("CVC containing public key: "));
		labelPanel.add(new JLabel(
				"Directory containing collection of CVCs and private keys: "));
		labelPanel.add(new JLabel("Select keys to be removed: "));
		// Second column: text fields for Key/Cert files
		JPanel inputPanel = new JPanel();
		inputPanel.setLayout(new GridLayout(4, 1));
		final JTextField privKeyField = new JTextField(10);
		// One-element lists act as mutable holders, because the listeners can only capture final
		// locals. Empty means nothing has been chosen.
		final List<File> privKeyFile = new ArrayList<File>(1);
		inputPanel.add(privKeyField);
		final JTextField certField = new JTextField();
		final List<File> certFile = new ArrayList<File>(1);
		inputPanel.add(certField);
		final JTextField dirField = new JTextField();
		final List<File> dirFile = new ArrayList<File>(1);
		inputPanel.add(dirField);
		// This must stay the fourth child of inputPanel, because each round ends by removing index
		// 3 and adding a fresh list.
		JScrollPane scrollList = updateAliases();
		inputPanel.add(scrollList);
		// Third column: buttons for Key/Cert files
		JPanel editPanel = new JPanel();
		editPanel.setLayout(new GridLayout(4, 1));
		JButton selectPrivKey = new JButton("select");
		editPanel.add(selectPrivKey);
		selectPrivKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION) {
					// Clearing before adding keeps at most one file per holder, which the size
					// checks in the mode selection rely on.
					privKeyFile.clear();
					privKeyFile.add(chooser.getSelectedFile());
					privKeyField.setText(chooser.getSelectedFile().getPath());
				}
			}
		});
		JButton selectCert = new JButton("select");
		editPanel.add(selectCert);
		selectCert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION) {
					certFile.clear();
					certFile.add(chooser.getSelectedFile());
					certField.setText(chooser.getSelectedFile().getPath());
				}
			}
		});
		JButton selectDir = new JButton("select");
		editPanel.add(selectDir);
		selectDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				// Only directories can be picked, so dirFile holds a folder that listFiles can
				// read.
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION) {
					dirFile.clear();
					dirFile.add(chooser.getSelectedFile());
					dirField.setText(chooser.getSelectedFile().getPath());
				}
			}
		});

		mainPanel.add(labelPanel, BorderLayout.WEST);
		mainPanel.add(inputPanel, BorderLayout.CENTER);
		mainPanel.add(editPanel, BorderLayout.EAST);

		// When this panel closes, a decision is made upon which files were
		// selected.
		while (true) {
			// if all required data was provided correctly, ok is true
			boolean ok = false;
			// according to the operating mode the files are used
			int mode = MODE_DELETE;
			// get input on whether OK or cancel is pressed
			int execute = JOptionPane.showOptionDialog(null, mainPanel,
					"HSM Key Tool", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null);
			// If the window is closed, CLOSED_OPTION is returned. It is neither cancel nor OK, so
			// the dialog simply reappears.
			if (JOptionPane.CANCEL_OPTION == execute) {
				// cancellation shuts down the tool
				System.exit(0);
			}
			if (JOptionPane.OK_OPTION == execute) {
				// Exactly one mode must be chosen: a directory alone, key plus certificate, or no
				// files with at least one alias selected. Any mix shows the error, and the entered
				// values stay for correction.
				if (dirFile.size() == 1 && privKeyFile.isEmpty()
						&& certFile.isEmpty()) {
					ok = true;
					mode = MODE_DIRECTORY;
				} else if (dirFile.isEmpty() && privKeyFile.size() == 1
						&& certFile.size() == 1) {
					ok = true;
					mode = MODE_FILES;
				} else if (dirFile.isEmpty() && privKeyFile.isEmpty()
						&& certFile.isEmpty()
						&& ((JList) scrollList.getViewport().getView())
								.getSelectedValues().length > 0) {
					ok = true;
				} else {
					JOptionPane.showMessageDialog(mainPanel,
							"Please make a correct selection", "Error",
							JOptionPane.OK_OPTION);
				}
				if (ok) {
					// Selected aliases are deleted in every mode, and always before any key entry
					// runs in the same round.
					Object[] selectedAliases = ((JList) scrollList
							.getViewport().getView()).getSelectedValues();
					if (selectedAliases != null && selectedAliases.length > 0) {
						int selected = JOptionPane.showConfirmDialog(null,
								"You have selected " + selectedAliases.length
										+ " key(s) for deletion. Are you sure?",
								"Please confirm deletion",
								JOptionPane.OK_CANCEL_OPTION);
						// YES_OPTION and OK_OPTION are both 0 in JOptionPane, so pressing OK in
						// the OK/cancel dialog matches here.
						if (selected == JOptionPane.YES_OPTION) {
							for (Object alias : selectedAliases) {
								String aliasStr = (String) alias;
								hsm.deleteKey(aliasStr);
							}
						}
					}
					if (mode == MODE_DIRECTORY) {
						enterDirectory(dirField, dirFile);
					} else if (mode == MODE_FILES) {
						enterSinglePair(privKeyField, privKeyFile, certField,
								certFile);
					}
				}
			}
			// The alias list is rebuilt after every round so that deletions and entries show up.
			// It replaces slot 3 of the centre panel, which is mainPanel's child 1.
			scrollList = updateAliases();
			((JPanel) mainPanel.getComponent(1)).remove(3);
			((JPanel) mainPanel.getComponent(1)).add(scrollList);
		}
	}

	/**
	 * Returns a JScrollPane with the current aliases for display in the
	 * selection dialog.
	 * 
	 * @return scrollable list of current keys
	 * @throws HSMException
	 * @throws IOException
	 */
	private static JScrollPane updateAliases() throws HSMException, IOException {
		List<String> aliasesList = hsm.getAliases();
		// Sorts in place, so aliases are shown in alphabetical order.
		Collections.sort(aliasesList);
		JList aliasJList = new JList(aliasesList.toArray());
		// Two rows are shown, and longer lists scroll.
		aliasJList.setVisibleRowCount(2);
		return new JScrollPane(aliasJList);
	}

	/**
	 * This method enters all key pairs in the given directory into the HSM and
	 * empties the directory path name text field.
	 * 
	 * @param dirField
	 *            the text field containing the directory path name
	 * @param dirFile
	 *            the list containing the directory file (only if directory
	 *            entry mode aka option one is activated)
	 */
	private static void enterDirectory(final JTextField dirField,
			final List<File> dirFile) {
		AssertUtil.notNull(dirField, "text field for directory");
		AssertUtil.notNullOrEmpty(dirFile, "directory");
		File dir = dirFile.get(0);
		// Certificates are picked by the endings .cvcert, .cvc and .cert, and keys by .pkcs8.
		// Matching is case-sensitive.
		File[] certFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".cvcert") || name.endsWith(".cvc")
						|| name.endsWith(".cert")) {
					return true;
				}
				return false;
			}
		});
		File[] keyFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".pkcs8")) {
					return true;
				}
				return false;
			}
		});
		// Each certificate is paired with a key file named after its holder reference. A
		// certificate without a match is skipped, and any exception while handling one certificate
		// skips only that certificate.
		for (File cert : certFiles) {
			try {
				FileInputStream fis = new FileInputStream(cert);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int i = 0;
				byte[] buffer = new byte[200];
				do {
					i = fis.read(buffer);
					if (i != -1) {
						baos.write(buffer, 0, i);
					}
				} while (i != -1);
				fis.close();
				byte[] certBytes = baos.toByteArray();
				ECCVCertificate cvc = new ECCVCertificate(certBytes);
				// The holder reference is decoded with the platform default charset. It serves
				// both as the file search term and as the HSM alias.
				String chr = new String(cvc.getChildElementByPath(
						ECCVCPath.HOLDER_REFERENCE).getValue());
				// Example: the holder reference "ABC" matches "keyABC.pkcs8".
				File keyFile = searchKeyFile(keyFiles, chr);
				if (keyFile != null) {
					fis = new FileInputStream(keyFile);
					baos = new ByteArrayOutputStream();
					buffer = new byte[200];
					do {
						i = fis.read(buffer);
						if (i != -1) {
							baos.write(buffer, 0, i);
						}
					} while (i != -1);
					fis.close();
					byte[] privKeyBytes = baos.toByteArray();
					checkAndEnterKeys(privKeyBytes, cvc, chr);
				}
			} catch (Throwable t) {
			}
		}
		// The directory field is cleared after the whole run, whether or not every pair was
		// entered.
		dirField.setText("");
		dirFile.clear();
	}

	/**
	 * Searches for a file with the given string in its name. Returns only the
	 * match with the shortest name and returns null if no file fits the search term.
	 * 
	 * @param files
	 *            array of all files for the search
	 * @param search
	 *            string to be searched
	 * @return file fitting the searched term, null if there is none
	 */
	private static File searchKeyFile(File[] files, String search) {
		// Both arguments are asserted before searching.
		AssertUtil.notNullOrEmpty(files, "file array");
		AssertUtil.notNullOrEmpty(search, "search string");
		File found = null;
		for (File f : files) {
			// This is a substring match, and the hit with the shortest name wins, so a longer
			// holder reference containing the search term does not take precedence.
			if (f.getName().contains(search)
					&& (found == null || f.getName().length() < found.getName().length())) {
				found = f;
			}
		}
		return found;
	}

	/**
	 * Checks if the given private key bytes match the public point contained
	 * within the given CV certificate and if it does, enters the key into the
	 * HSM with the given CHR as identifier.
	 * 
	 * @param privKeyBytes
	 *            private key as byte array
	 * @param cvc
	 *            ECCVCertificate object containing a public key point
	 * @param chr
	 *            the certificate holder reference
	 * @throws InvalidKeySpecException
	 *             thrown in case the private key cannot be decoded
	 * @throws NoSuchAlgorithmException
	 *             thrown in case a required algorithm is not available
	 * @throws NoSuchProviderException
	 *             thrown in case BouncyCastle is not installed
	 * @throws IOException
	 *             thrown in case of an internal error
	 * @throws HSMException
	 *             thrown in case of an internal error
	 */
	private static void checkAndEnterKeys(byte[] privKeyBytes,
			ECCVCertificate cvc, String chr) throws InvalidKeySpecException,
			NoSuchAlgorithmException, NoSuchProviderException, IOException,
			HSMException {
		AssertUtil.notNullOrEmpty(privKeyBytes, "bytes of private key");
		AssertUtil.notNull(cvc, "CVC");
		AssertUtil.notNullOrEmpty(chr, "certificate holder reference");
		// The same PKCS#8 bytes are tried as an EC key first, then as RSA when the EC factory
		// rejects them.
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privKeyBytes);
		PrivateKey privKey = null;
		try {
			privKey = KeyFactory.getInstance("EC", "BC").generatePrivate(
					keySpec);
			// The cast depends on the BC EC factory returning its JCEECPrivateKey type.
			JCEECPrivateKey privECKey = new JCEECPrivateKey((java.security.interfaces.ECPrivateKey) privKey);
			ECParameterSpec paramSpec = privECKey.getParameters();
			// The certificate's public point is decoded on the curve taken from the private key's
			// own parameters.
			byte[] pointBytes = cvc.getChildElementByPath(
					ECCVCPath.PUBLIC_KEY_PUBLIC_POINT_Y).getValue();
			ECPoint pt = paramSpec.getCurve().decodePoint(pointBytes);
			ECPublicKeySpec bSpec = new ECPublicKeySpec(pt, paramSpec);
			PublicKey pkey = KeyFactory.getInstance("EC", "BC").generatePublic(
					bSpec);
			pt = new JCEECPublicKey((java.security.interfaces.ECPublicKey) pkey).getQ();
			// The key pair matches only if the certificate's Q equals G multiplied by the private
			// scalar d. Otherwise the key is rejected before it reaches the HSM.
			ECPoint pt2 = privECKey.getParameters().getG()
					.multiply(privECKey.getD());
			if (!pt.equals(pt2)) {
				throw new IllegalArgumentException(
						"given keys are not a key pair");
			}
		} catch (InvalidKeySpecException e) {
			// not an EC key: try to read it as RSA key and check it by a test
			// signature
			privKey = KeyFactory.getInstance("RSA", "BC").generatePrivate(
					keySpec);
			PublicKey publicKey = null;
			Signature sig = Signature.getInstance("RSA", "BC");
			byte[] data = "1234567890".getBytes();
			// Any exception during the test signature throws without entering the key.
			try {
				sig.initSign(privKey);
				sig.update(data);
				byte[] signed = sig.sign();
				RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privKey;
				publicKey = KeyFactory.getInstance("RSA", "BC").generatePublic(
						new RSAPublicKeySpec(crtKey.getModulus(), crtKey.getPublicExponent()));
				sig.initVerify(publicKey);
				sig.update(data);
				if (!sig.verify(signed)) {
					throw new IllegalArgumentException("test signature did not verify");
				}
			} catch (Throwable t) {
				// Do not add a faulty private key.
				throw new IllegalArgumentException("private key check failed: "
						+ t.getMessage(), t);
			}
		}
		// privKey is set here, because a failed check throws above.
		hsm.addKey(privKey, chr);
	}

	/**
	 * Enters the single keys from the text file fields into the HSM.
	 * 
	 * @param privKeyField
	 *            private key file name
	 * @param privKeyFile
	 *            private key file
	 * @param certField
	 *            certificate file name
	 * @param certFile
	 *            certificate file
	 */
	private static void enterSinglePair(final JTextField privKeyField,
			final List<File> privKeyFile, final JTextField certField,
			final List<File> certFile) {
		AssertUtil.notNull(privKeyField, "text field for private key file");
		AssertUtil.notNullOrEmpty(privKeyFile, "private key file");
		AssertUtil.notNull(certField, "text field for certificate file");
		AssertUtil.notNullOrEmpty(certFile, "certificate file");
		byte[] privKeyBytes = null;
		byte[] certBytes = null;
		try {
			// The file is read byte by byte until read returns -1, which marks end of stream.
			FileInputStream fis = new FileInputStream(privKeyFile.get(0));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int i = 0;
			do {
				i = fis.read();
				if (i != -1) {
					baos.write(i);
				}
			} while (i != -1);
			fis.close();
			privKeyBytes = baos.toByteArray();
		} catch (Throwable t) {
			// A read failure reports and returns before the certificate is touched. The fields
			// keep their values so the administrator can retry.
			JOptionPane
					.showMessageDialog(null, "Reading private key file failed",
							"Error", JOptionPane.OK_OPTION);
			return;
		}
		try {
			FileInputStream fis = new FileInputStream(certFile.get(0));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int i = 0;
			do {
				i = fis.read();
				if (i != -1) {
					baos.write(i);
				}
			} while (i != -1);
			fis.close();
			certBytes = baos.toByteArray();
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(null,
					"Reading certificate file failed", "Error",
					JOptionPane.OK_OPTION);
			return;
		}
		try {
			ECCVCertificate cert = new ECCVCertificate(certBytes);
			byte[] chrBytes = cert.getChildElementByPath(
					ECCVCPath.HOLDER_REFERENCE).getValue();
			String chr = new String(chrBytes);
			// The success message and the clearing of the fields happen only if this call returns
			// without throwing. On error the selection stays for another attempt.
			checkAndEnterKeys(privKeyBytes, cert, chr);
			JOptionPane.showMessageDialog(null,
					"The keys have been entered into the HSM.", "Success",
					JOptionPane.INFORMATION_MESSAGE);
			privKeyFile.clear();
			privKeyField.setText("");
			certFile.clear();
			certField.setText("");
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(null,
					"Keys have not been entered into the HSM: "
							+ t.getMessage(), "Error", JOptionPane.OK_OPTION);
		}
	}
}
