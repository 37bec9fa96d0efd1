/*
 * Signs each document in the settings with one key chosen for signature usage. run reads the
 * signature type (DEFAULT when absent), rejects anything but DEFAULT, PKCS7 and PDF, gathers the
 * documents, installs the providers, chooses the key and builds one ContentSigner that is reused
 * for every document. The CMS path encapsulates the whole file into <name>.p7m. The PDF path has
 * PDFBox add a signature field and saves incrementally with a detached CMS over the byte range.
 * The ContentSigner is either a JCA signer for software or card keys or a RemoteContentSigner that
 * sends a hash to the sign service.
 */
package de.dalrefen.ecard.client.sign;

import de.dalrefen.ecard.client.AbstractWebProcess;
import de.dalrefen.ecard.client.SignerProperties;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.keyprovider.SignServiceInterface;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.dalrefen.algorithm_identifier.SignatureAlgorithm;
import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.UsageRelated.Usage;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.drariren.csl.remote.sign.util.AlgorithmUtil;
import de.drariren.csl.uom.jce.remote.RemoteSignaturePrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The web edition's sign process: each document is signed with the chosen key as CMS signed data
 * holding the document (&lt;name&gt;.p7m), or with signature type PDF as a PDF signature in the
 * document (&lt;name&gt;, &lt;name&gt;_signed.pdf where it would overwrite the source), written to the
 * target folder.
 */
public class Sign extends AbstractWebProcess
{
	private static final Logger LOG = LogManager.getLogger(Sign.class);

	/** {@link SignatureType} name; DEFAULT and PKCS7 give CMS signed data, PDF a PDF signature */
	public static final String SIGNATURE_TYPE = "options/signatureType";

	/** the reason written into a PDF signature */
	public static final String PDF_REASON = "options/pdfReason";

	public Sign(SignerProperties props)
	{
		super(props, "sign");
	}

	@Override
	protected int run(List<String> licensedKeyProviders)
	{
		try
		{
			XMLProperties settings = getSettings();
			// valueOf throws IllegalArgumentException for an unknown name; the catch below turns
			// that into the failed return code.
			SignatureType type = SignatureType.valueOf(settings.getProperty(SIGNATURE_TYPE, SignatureType.DEFAULT.name()));
			// Other SignatureType values parse but are not produced here, so they are rejected
			// before any document or key is touched.
			if (type != SignatureType.DEFAULT && type != SignatureType.PKCS7 && type != SignatureType.PDF)
			{
				throw new SignerException(ErrorCode.ILLEGAL_PARAM, SIGNATURE_TYPE + "=" + type + " is not made by this signer", null);
			}
			List<File> documents = getDocuments(settings);
			// Called only to install the providers; the JCA provider used for signing comes from
			// the chosen key.
			Config.getSecurityProvider();
			ChosenKey key = chooseKey(licensedKeyProviders, settings, KeyUsage.SIGNATURE);
			// Built once for all documents. RemoteContentSigner resets its buffer in each
			// getSignature, so later documents start empty.
			ContentSigner signer = getContentSigner(key);
			for (File document : documents)
			{
				if (type == SignatureType.PDF)
				{
					signPdf(settings, document, key, signer);
					continue;
				}
				// true encapsulates the file, so the .p7m carries the content alongside the
				// signature.
				byte[] signed = cms(key, signer, new CMSProcessableFile(document), true);
				File target = getTargetFile(settings, document, document.getName() + ".p7m");
				Files.write(target.toPath(), signed);
				LOG.info("signed {} -> {}", document, target);
			}
			return ErrorCode.OK.getReturnCode();
		}
		catch (Exception e)
		{
			return failed(e);
		}
	}

	/**
	 * Builds one signer info from the ContentSigner and the key's certificate and adds that
	 * certificate, so a verifier finds it inside the output. encapsulate false gives a detached
	 * signature, as the PDF path needs.
	 */
	private static byte[] cms(ChosenKey key, ContentSigner signer, CMSTypedData data, boolean encapsulate)
		throws OperatorCreationException, CMSException, IOException, GeneralSecurityException
	{
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// The digest calculator provider supplies the hash that the signer info records over the
		// content.
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, key.certificate));
		generator.addCertificate(new JcaX509CertificateHolder(key.certificate));
		return generator.generate(data, encapsulate).getEncoded();
	}

	/** signs the PDF document with a detached CMS signature over the byte range of a new signature field */
	private static void signPdf(XMLProperties settings, File document, ChosenKey key, ContentSigner signer) throws IOException, SignerException
	{
		// The default target keeps the source name, which clashes when the target folder is the
		// source folder.
		File target = getTargetFile(settings, document, document.getName());
		if (target.getAbsoluteFile().equals(document.getAbsoluteFile()))
		{
			// Inserts _signed before the last extension: a.b.pdf becomes a.b_signed.pdf, and
			// report becomes report_signed, because the group is optional and matches at the end.
			target = new File(target.getParentFile(), document.getName().replaceFirst("(\\.[^.]*)?$", "_signed$0"));
		}
		// The document and the output stream are opened together and both are closed by the try,
		// even when signing fails.
		try (PDDocument pdf = PDDocument.load(document); OutputStream out = Files.newOutputStream(target.toPath()))
		{
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			// The detached subfilter means the CMS holds no content, which is why cms is called
			// with encapsulate false.
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setReason(settings.getProperty(PDF_REASON));
			signature.setSignDate(Calendar.getInstance());
			// PDFBox passes the bytes of the signature byte range to this callback. The interface
			// allows only IOException, so checked CMS and operator failures are wrapped.
			pdf.addSignature(signature, content ->
			{
				try
				{
					return cms(key, signer, new CMSProcessableByteArray(content.readAllBytes()), false);
				}
				catch (OperatorCreationException | CMSException | GeneralSecurityException e)
				{
					throw new IOException(e);
				}
			});
			// The callback runs during this save. The incremental save appends the signature as an
			// update after the original bytes.
			pdf.saveIncremental(out);
		}
		LOG.info("signed {} -> {}", document, target);
	}

	private static ContentSigner getContentSigner(ChosenKey key) throws OperatorCreationException, SignerException
	{
		// For a remote key, the sign service provider names the algorithm as a URI; with none, the
		// run ends with SIGN_SERVICE_ERROR.
		if (key.privateKey instanceof RemoteSignaturePrivateKey)
		{
			String algorithm = ((SignServiceInterface) key.keyProvider).getSignatureAlgorithm();
			if (algorithm == null)
			{
				throw new SignerException(ErrorCode.SIGN_SERVICE_ERROR, "no signature algorithm for key " + key.keyProvider.getSelectedAlias(), null);
			}
			return new RemoteContentSigner((RemoteSignaturePrivateKey) key.privateKey, algorithm);
		}
		String keyAlgorithm = key.certificate.getPublicKey().getAlgorithm();
		// The default for local keys: an algorithm name starting with EC gives SHA256withECDSA,
		// and any other gives SHA256withRSA.
		String algorithm = keyAlgorithm.startsWith("EC") ? "SHA256withECDSA" : "SHA256withRSA";
		if (key.privateKey instanceof OCFPrivateKey)
		{
			// A card key replaces the default with an algorithm the card itself offers for the
			// matching usage.
			algorithm = getCardSignatureAlgorithm((OCFPrivateKey) key.privateKey, key.certificate);
		}
		JcaContentSignerBuilder builder = new JcaContentSignerBuilder(algorithm);
		// With no provider set, the builder uses the standard JCA provider lookup for the
		// algorithm.
		if (key.jcaProvider != null)
		{
			builder.setProvider(key.jcaProvider);
		}
		return builder.build(key.privateKey);
	}

	/**
	 * @return the first of the card key's own algorithms that signs data and has a CMS identifier,
	 *         among those of the usage the card provider signs with: SIGNATURE for a certificate with
	 *         nonRepudiation, else AUTHENTICATION
	 */
	private static String getCardSignatureAlgorithm(OCFPrivateKey privateKey, X509Certificate certificate) throws SignerException
	{
		// Index 1 of the X.509 key usage array is nonRepudiation. A null array, meaning no
		// extension, or a short array gives AUTHENTICATION.
		boolean[] keyUsage = certificate.getKeyUsage();
		Usage usage = keyUsage != null && keyUsage.length > 1 && keyUsage[1] ? Usage.SIGNATURE : Usage.AUTHENTICATION;
		for (Algorithm<OCFPrivateKey, ?> algorithm : privateKey.getAlgorithms(usage))
		{
			try
			{
				// find throws IllegalArgumentException for names without a CMS identifier. It
				// serves only as a check, and the first name that passes is returned.
				new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm.getName());
				return algorithm.getName();
			}
			catch (IllegalArgumentException e)
			{
				// an algorithm over a given hash, or one CMS does not name
			}
		}
		// Reached when no algorithm of that usage passed the check, including when the card lists
		// none.
		throw new SignerException(ErrorCode.PROCESS_FAILED, "no signature algorithm of card key " + certificate.getSubjectX500Principal() + " for " + usage, null);
	}

	/**
	 * Signs through the sign service: the data's hash goes to the service, which signs it with the
	 * remote key.
	 */
	private static final class RemoteContentSigner implements ContentSigner
	{
		/**
		 * Collects everything the CMS generator writes to be signed; getSignature hashes it.
		 */
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		private final RemoteSignaturePrivateKey key;

		private final String signatureAlgorithm;

		private final AlgorithmIdentifier algorithmIdentifier;

		private final String digest;

		/**
		 * @param signatureAlgorithm the XML signature URI of the algorithm, e.g.
		 *            http://www.w3.org/2001/04/xmldsig-more#rsa-sha256
		 */
		RemoteContentSigner(RemoteSignaturePrivateKey key, String signatureAlgorithm)
		{
			this.key = key;
			this.signatureAlgorithm = signatureAlgorithm;
			// An unknown URI throws IllegalArgumentException, which reaches run's catch and ends
			// the run through failed.
			SignatureAlgorithm algorithm = AlgorithmService.getSignatureForURI(signatureAlgorithm);
			if (algorithm == null)
			{
				throw new IllegalArgumentException("unknown signature algorithm " + signatureAlgorithm);
			}
			// The CMS identifier and the digest name both come from the algorithm found for the
			// URI, so the hash computed locally matches what the identifier declares.
			this.algorithmIdentifier = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm.getJCAName());
			this.digest = algorithm.getDigestAlgorithm().getJCAName();
		}

		@Override
		public AlgorithmIdentifier getAlgorithmIdentifier()
		{
			return algorithmIdentifier;
		}

		@Override
		public OutputStream getOutputStream()
		{
			return data;
		}

		@Override
		public byte[] getSignature()
		{
			try
			{
				// The data is hashed locally so only the hash goes to the service. Resetting the
				// buffer readies the shared signer for the next document.
				byte[] hash = MessageDigest.getInstance(digest).digest(data.toByteArray());
				data.reset();
				return key.sign(signatureAlgorithm, AlgorithmUtil.getRecommendDigestAlgorithm(signatureAlgorithm), hash, null);
			}
			catch (Exception e)
			{
				// getSignature cannot throw checked exceptions, so failures are wrapped in an
				// unchecked exception that passes through CMS generation up to run's catch.
				throw new RuntimeOperatorException("sign service: " + e.getMessage(), e);
			}
		}
	}
}
