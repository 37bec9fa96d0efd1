/*
 * The base class's process() calls run with the licensed key providers once the licence check
 * passes. run reads the settings and checks that every document exists before choosing the key, so
 * a missing file fails before any password or PIN prompt. It then builds one CMS recipient for the
 * chosen key and uses it for each document in turn. Any exception ends the run and is turned into
 * a return code by failed.
 */
package de.dalrefen.ecard.client.decrypt;

import de.dalrefen.ecard.client.AbstractWebProcess;
import de.dalrefen.ecard.client.SignerProperties;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * The web edition's decrypt process: each document (CMS enveloped data) is decrypted with the
 * chosen card or software key; the result goes to the target folder under the document's name
 * without ".p7m".
 */
public class Decrypt extends AbstractWebProcess
{
	private static final Logger LOG = LogManager.getLogger(Decrypt.class);

	private static final String P7M = ".p7m";

	public Decrypt(SignerProperties props)
	{
		super(props, "decrypt");
	}

	@Override
	protected int run(List<String> licensedKeyProviders)
	{
		try
		{
			XMLProperties settings = getSettings();
			List<File> documents = getDocuments(settings);
			String contentProvider = Config.getSecurityProvider();
			ChosenKey key = chooseKey(licensedKeyProviders, settings, KeyUsage.ENCRYPTION);
			// The private-key operation runs in the key's own JCA provider (the OCF provider for
			// card keys), while the symmetric content decryption always uses the configured
			// security provider.
			String keyProvider = key.jcaProvider == null ? contentProvider : key.jcaProvider;
			RecipientId recipientId;
			Recipient decryptor;
			// EC keys are addressed by key agreement and all others by key transport. The
			// recipient id type must match the kind the sender used, or the lookup below returns
			// null.
			if (key.certificate.getPublicKey().getAlgorithm().startsWith("EC"))
			{
				recipientId = new JceKeyAgreeRecipientId(key.certificate);
				decryptor = new JceKeyAgreeEnvelopedRecipient(key.privateKey).setProvider(keyProvider).setContentProvider(contentProvider);
			}
			else
			{
				recipientId = new JceKeyTransRecipientId(key.certificate);
				decryptor = new JceKeyTransEnvelopedRecipient(key.privateKey).setProvider(keyProvider).setContentProvider(contentProvider);
			}
			for (File document : documents)
			{
				RecipientInformation recipient = new CMSEnvelopedData(Files.readAllBytes(document.toPath())).getRecipientInfos().get(recipientId);
				if (recipient == null)
				{
					throw new SignerException(ErrorCode.PROCESS_FAILED, document.getName() + " is not encrypted to " + key.certificate.getSubjectX500Principal(), null);
				}
				String name = document.getName();
				// For example, "a.pdf.p7m" becomes "a.pdf" and "A.PDF.P7M" becomes "A.PDF". A file
				// named just ".p7m", or one named "a.bin", gets ".decrypted" appended instead.
				name = name.toLowerCase().endsWith(P7M) && name.length() > P7M.length() ? name.substring(0, name.length() - P7M.length()) : name + ".decrypted";
				File target = getTargetFile(settings, document, name);
				// Overwrites an existing target; documents decrypted before a later failure stay
				// written.
				Files.write(target.toPath(), recipient.getContent(decryptor));
				LOG.info("decrypted {} -> {}", document, target);
			}
			return ErrorCode.OK.getReturnCode();
		}
		catch (Exception e)
		{
			return failed(e);
		}
	}
}
