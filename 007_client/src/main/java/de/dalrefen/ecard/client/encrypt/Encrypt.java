/*
 * Encrypts each document named in the process settings to all listed recipient certificates and
 * writes one CMS enveloped-data file per document. The recipient list is read first and must not
 * be empty. A single CMSEnvelopedDataGenerator collects one recipient info per certificate and is
 * then reused for every document, so any listed recipient can open each output. EC certificates
 * get ECDH key agreement with a fresh ephemeral key pair; other keys get key transport. Any
 * exception ends the run through failed, which gives the return code.
 */
package de.dalrefen.ecard.client.encrypt;

import de.dalrefen.ecard.client.AbstractWebProcess;
import de.dalrefen.ecard.client.SignerProperties;
import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * The web edition's encrypt process: each document is encrypted to the chosen recipients'
 * certificates as CMS enveloped data (&lt;name&gt;.p7m, AES-256), written to the target folder.
 */
public class Encrypt extends AbstractWebProcess
{
	private static final Logger LOG = LogManager.getLogger(Encrypt.class);

	/** the recipients' certificate files (DER or PEM): selectcertificates/certificate/_0, _1, ... */
	public static final String RECIPIENTS = StepName.selectcertificates.name() + "/certificate";

	public Encrypt(SignerProperties props)
	{
		super(props, "encrypt");
	}

	@Override
	protected int run(List<String> licensedKeyProviders)
	{
		try
		{
			XMLProperties settings = getSettings();
			List<File> documents = getDocuments(settings);
			List<String> recipients = getList(settings, RECIPIENTS);
			// Without a recipient there is no one to encrypt to, so the run stops. The error names
			// the first key the settings should hold, selectcertificates/certificate/_0.
			if (recipients.isEmpty())
			{
				throw new SignerException(ErrorCode.MISSING_PARAM, RECIPIENTS + "/_0", null);
			}
			// Installs BouncyCastle and OCF if they are absent and returns the BouncyCastle name.
			// That name is used for key generation, the recipient infos and content encryption.
			String provider = Config.getSecurityProvider();
			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			for (String recipient : recipients)
			{
				X509Certificate certificate = readCertificate(recipient);
				// EC keys cannot take key transport, so the content key is wrapped with AES-256
				// key wrap under a secret agreed by ECDH and derived with a SHA-256 KDF.
				if (certificate.getPublicKey() instanceof ECPublicKey)
				{
					// A new ephemeral pair is made on the recipient's own curve, because the key
					// parameters are taken from the certificate's public key.
					KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", provider);
					kpg.initialize(((ECPublicKey) certificate.getPublicKey()).getParams());
					KeyPair ephemeral = kpg.generateKeyPair();
					generator.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF, ephemeral.getPrivate(),
						ephemeral.getPublic(), CMSAlgorithm.AES256_WRAP).addRecipient(certificate).setProvider(provider));
				}
				else
				{
					// Other keys, such as RSA, encrypt the content key directly with the
					// recipient's public key.
					generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider(provider));
				}
			}
			for (File document : documents)
			{
				// A new AES-256-CBC encryptor is built for each document, so each document gets
				// its own content key, while the recipient infos are shared.
				byte[] encrypted = generator.generate(new CMSProcessableFile(document),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(provider).build()).getEncoded();
				// The output name appends .p7m, e.g. report.pdf becomes report.pdf.p7m. The folder
				// comes from getTargetFile and the settings.
				File target = getTargetFile(settings, document, document.getName() + ".p7m");
				Files.write(target.toPath(), encrypted);
				LOG.info("encrypted {} -> {}", document, target);
			}
			return ErrorCode.OK.getReturnCode();
		}
		catch (Exception e)
		{
			return failed(e);
		}
	}
}
