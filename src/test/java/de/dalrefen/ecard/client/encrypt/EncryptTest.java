/*
 * Encrypts a.txt with Encrypt to two certificate files named in the settings, one RSA and one EC.
 * It then reads a.txt.p7m as CMS enveloped data and decrypts the content once with each private
 * key, expecting the original text both times.
 */
package de.dalrefen.ecard.client.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrefen.ecard.client.SignerProperties;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.drariren.csl.transport.TestPki;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The encrypt process behind the licence check: the documents encrypted to the recipients'
 * certificates (RSA and EC), each recipient able to decrypt.
 */
class EncryptTest
{
	@TempDir
	Path dir;

	@Test
	void documentsAreEncryptedToEachRecipient() throws Exception
	{
		System.clearProperty(Config.LICENCE_PROPERTY);
		Config.init(null, false);
		byte[] text = "secret text".getBytes(StandardCharsets.UTF_8);
		Files.write(dir.resolve("a.txt"), text);
		TestPki rsa = new TestPki("RSA", "Bob RSA");
		TestPki ec = new TestPki("EC", "Carol EC");
		Files.write(dir.resolve("bob.cer"), rsa.certificate.getEncoded());
		Files.write(dir.resolve("carol.cer"), ec.certificate.getEncoded());
		SignerProperties props = new SignerProperties();
		props.setProperty("selectfiles/file/_0", dir.resolve("a.txt").toString());
		props.setProperty("selectcertificates/certificate/_0", dir.resolve("bob.cer").toString());
		props.setProperty("selectcertificates/certificate/_1", dir.resolve("carol.cer").toString());

		// The licensed list names the key entry of the encrypt process.
		assertEquals(ErrorCode.OK.getReturnCode(), new Encrypt(props).run(List.of("process/encrypt/key")));

		CMSEnvelopedData enveloped = new CMSEnvelopedData(Files.readAllBytes(dir.resolve("a.txt.p7m")));
		// The RSA recipient uses key transport. Its recipient info is found by the certificate's
		// issuer and serial and is opened with the RSA private key.
		assertArrayEquals(text, enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(rsa.certificate))
			.getContent(new JceKeyTransEnvelopedRecipient(rsa.keyPair.getPrivate())));
		// The EC recipient uses key agreement, so it needs a key-agreement recipient id. The
		// agreement runs in the provider registered as "BC".
		assertArrayEquals(text, enveloped.getRecipientInfos().get(new JceKeyAgreeRecipientId(ec.certificate))
			.getContent(new JceKeyAgreeEnvelopedRecipient(ec.keyPair.getPrivate()).setProvider("BC")));
	}
}
