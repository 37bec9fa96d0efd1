/*
 * Each test writes a.txt.p7m as CMS enveloped data, encrypted with AES-256-CBC to one recipient
 * certificate. It runs Decrypt with settings naming that file and an out folder, then compares
 * out/a.txt with TEXT. One test decrypts with a PKCS#12 file named in the settings; a window
 * listener types its password into the dialog the process opens. The other uses the debug card in
 * the simulated reader, chosen by its serial number, with the PIN returned by an overridden
 * askPassword.
 */
package de.dalrefen.ecard.client.decrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrefen.ecard.client.DebugCard;
import de.dalrefen.ecard.client.SignerProperties;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.drariren.csl.transport.TestPki;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The decrypt process behind the licence check: CMS enveloped documents are decrypted
 * with the key of the settings, a key store (its password typed into the process's dialog) or a
 * card, into the target folder.
 */
class DecryptTest
{
	static final byte[] TEXT = "secret text".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;

	SignerProperties props = new SignerProperties();

	@BeforeEach
	void settings() throws Exception
	{
		// Starts each test with no licence property before Config is set up again.
		System.clearProperty(Config.LICENCE_PROPERTY);
		Config.init(null, false);
		// Index _0 is the first entry of the file list.
		props.setProperty("selectfiles/file/_0", dir.resolve("a.txt.p7m").toString());
		// oneSpecial together with targetFolder sends the output into dir/out.
		props.setProperty("selecttargetfolder/targetFolderType", "oneSpecial");
		props.setProperty("selecttargetfolder/targetFolder", dir.resolve("out").toString());
	}

	void encryptTo(X509Certificate certificate) throws Exception
	{
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		// Key transport: the content key is encrypted with the certificate's public key, so only
		// the matching private key can open it.
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
		// Written under the name the settings point to; generate encrypts TEXT with a fresh
		// AES-256 key.
		Files.write(dir.resolve("a.txt.p7m"), generator.generate(new CMSProcessableByteArray(TEXT),
			new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded());
	}

	Decrypt decrypt(String password)
	{
		// Answers every password prompt with the given string instead of asking; the card test
		// passes the PIN this way.
		return new Decrypt(props)
		{
			@Override
			protected char[] askPassword(String prompt)
			{
				return password.toCharArray();
			}
		};
	}

	@Test
	void documentsAreDecryptedWithTheKeyStoreOfTheSettings() throws Exception
	{
		TestPki pki = new TestPki("RSA", "Bob");
		Path p12 = dir.resolve("bob.p12");
		try (OutputStream out = Files.newOutputStream(p12))
		{
			// The key store is saved with the password "secret", which the listener below types.
			pki.keyStore().store(out, "secret".toCharArray());
		}
		encryptTo(pki.certificate);
		// The software key provider sits at index _0 of selectkeys and names the PKCS#12 file.
		props.setProperty("selectkeys/keyprovider/_0/softwareKP", p12.toString());

		// the key store's password typed into the process's password dialog on the display
		AWTEventListener typist = e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog)
			{
				// Expects the dialog's first component to be an option pane whose message is a
				// password field; the casts throw ClassCastException otherwise.
				JOptionPane pane = (JOptionPane) ((JDialog) e.getSource()).getContentPane().getComponent(0);
				((JPasswordField) pane.getMessage()).setText("secret");
				// Sets the pane's value as if OK were pressed, so the process goes on with the
				// typed password.
				pane.setValue(JOptionPane.OK_OPTION);
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(typist, AWTEvent.WINDOW_EVENT_MASK);
		try
		{
			// The licensed list holds just the software key provider for decrypt.
			assertEquals(ErrorCode.OK.getReturnCode(), new Decrypt(props).run(List.of("process/decrypt/key/software")));
		}
		finally
		{
			// Removes the listener so it cannot answer dialogs opened by later tests in the same
			// JVM.
			Toolkit.getDefaultToolkit().removeAWTEventListener(typist);
		}
		assertArrayEquals(TEXT, Files.readAllBytes(dir.resolve("out/a.txt")));
	}

	@Test
	void documentsAreDecryptedWithTheCardOfTheSerialNumber() throws Exception
	{
		// The card is read on another thread, so awaitKeys waits until its keys are visible before
		// they are used.
		DebugCard card = new DebugCard(dir);
		DebugCard.awaitKeys();
		encryptTo(card.encryptionCertificate);
		// The card provider is at index _1. Its serial is taken from the first card the registry
		// holds, the debug card.
		props.setProperty("selectkeys/keyprovider/_1/cardKP/serialnumber", CardObjectRegistryImpl.getInstance().getCards()[0].getICCSNAsHexString());

		assertEquals(ErrorCode.OK.getReturnCode(), decrypt(DebugCard.PIN).run(List.of("process/decrypt/key")));
		assertArrayEquals(TEXT, Files.readAllBytes(dir.resolve("out/a.txt")));
		// The process records the alias of the card key it used in the process properties; "enc"
		// is the decryption key.
		assertEquals("enc", Config.getInstance().getProcessProperties().getProperty("decrypt/selectkeys/keyprovider/_1/cardKP/alias"));
	}
}
