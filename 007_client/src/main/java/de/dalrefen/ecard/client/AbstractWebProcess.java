package de.dalrefen.ecard.client;

import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.formular.steps.SelectKeysFormular;
import de.dalrefen.ecard.client.model.keyprovider.CardKey;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.dalrefen.ecard.client.model.keyprovider.SignServiceKey;
import de.dalrefen.ecard.client.model.keyprovider.SoftwareKey;
import de.dalrefen.ecard.client.model.licence.ProductFunctions;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.transport.HttpHeader;
import de.drariren.csl.transport.HttpResponse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common part of the web edition's processes: the licence of the key providers the process may
 * use and the report of the return code to the return-code URL (setup property
 * {@value #RETURN_CODE_URL}, the code is sent as query parameter rc).
 */
public abstract class AbstractWebProcess implements ProcessInterface
{
	private static final Logger LOG = LogManager.getLogger(AbstractWebProcess.class);

	public static final String RETURN_CODE_URL = "signer.returncode.url";

	/*
	 * The process's settings, as keys of the setup properties (or of the process's node
	 * process/<name> in the configuration): "<step name>/<step key>". Lists are numbered _0, _1, ...
	 */

	/** the documents: selectfiles/file/_0, selectfiles/file/_1, ... (paths) */
	public static final String FILES = StepName.selectfiles.name() + "/file";

	/** {@link TargetFolderType} name; default sameAsSourceFolder */
	public static final String TARGET_FOLDER_TYPE = StepName.selecttargetfolder.name() + "/targetFolderType";

	/** the folder for TargetFolderType oneSpecial */
	public static final String TARGET_FOLDER = StepName.selecttargetfolder.name() + "/targetFolder";

	/**
	 * the key step's node; below it the key step's own keys: keyprovider/_0/softwareKP (PKCS#12
	 * file), keyprovider/_0/alias, keyprovider/_1/cardKP/serialnumber (ICCSN hex),
	 * keyprovider/_1/cardKP/alias. With none of them set and the sign service licensed, its key is
	 * used.
	 */
	public static final String SELECT_KEYS = StepName.selectkeys.name();

	/** licence key suffixes of the key providers: card, software, software certificates, sign service, BNotK */
	private static final String[] KEY_PROVIDER_LICENCES = { "", "/software", "/certificate/software", "/signservice", "/BNotK" };

	protected final SignerProperties props;

	private final String processName;

	protected AbstractWebProcess(SignerProperties props, String processName)
	{
		this.props = props;
		this.processName = processName;
		try
		{
			Config.getInstance();
		}
		catch (RuntimeException re)
		{
			System.setProperty(Config.LICENCE_PROPERTY, System.getProperty(Config.LICENCE_PROPERTY, "/provider/signer/default_licence.xml"));
			Config.init(null, false);
		}
	}

	@Override
	public String getReturnCodeURL()
	{
		return props.getProperty(RETURN_CODE_URL);
	}

	/**
	 * @return the licence keys of the functions (by default the key providers) this process may use
	 */
	protected List<String> getLicensedFunctions()
	{
		String[] keys = new String[KEY_PROVIDER_LICENCES.length];
		for (int i = 0; i < keys.length; i++)
		{
			keys[i] = "process/" + processName + "/key" + KEY_PROVIDER_LICENCES[i];
		}
		return licensed(keys);
	}

	/**
	 * @return those of the licence keys the licence grants for use in a process
	 */
	protected static List<String> licensed(String... keys)
	{
		ProductFunctions functions = Config.getInstance().getProductFunctions();
		List<String> result = new ArrayList<>();
		for (String key : keys)
		{
			if (functions.getLicence(key).useInProcess())
			{
				result.add(key);
			}
		}
		return result;
	}

	@Override
	public int process()
	{
		int rc;
		List<String> licensed = getLicensedFunctions();
		if (licensed.isEmpty())
		{
			String message = "No licence for process " + processName + ": the licensed functions (key providers) are off.";
			LOG.warn(message);
			System.out.println(message);
			rc = ErrorCode.NO_LICENCE.getReturnCode();
		}
		else
		{
			rc = run(licensed);
		}
		reportReturnCode(rc);
		return rc;
	}

	/**
	 * Runs the process with the licensed functions.
	 *
	 * @return the return code
	 */
	protected abstract int run(List<String> licensedFunctions);

	/**
	 * @return the return code of a failed run: a SignerException's own code, ILLEGAL_PARAM for an
	 *         illegal argument, PROCESS_FAILED for any other failure
	 */
	protected int failed(Exception e)
	{
		if (e instanceof SignerException)
		{
			LOG.error("{}: {}", processName, e.getMessage(), e);
			return ((SignerException) e).getErrorCode().getReturnCode();
		}
		if (e instanceof IllegalArgumentException)
		{
			LOG.error("{}: {}", processName, e.getMessage(), e);
			return ErrorCode.ILLEGAL_PARAM.getReturnCode();
		}
		LOG.error("{} failed", processName, e);
		return ErrorCode.PROCESS_FAILED.getReturnCode();
	}

	/**
	 * @return the process's settings: those of the configuration's node process/&lt;name&gt;, overlaid
	 *         with the setup properties
	 */
	protected XMLProperties getSettings()
	{
		XMLProperties settings = Config.getInstance().getProcessProperties().getPropertiesForNode(processName);
		for (String key : props.stringPropertyNames())
		{
			settings.setProperty(key, props.getProperty(key));
		}
		return settings;
	}

	/**
	 * @return the values node/_0, node/_1, ... up to the first gap
	 */
	protected static List<String> getList(Properties settings, String node)
	{
		List<String> result = new ArrayList<>();
		for (int i = 0; settings.getProperty(node + "/_" + i) != null; i++)
		{
			result.add(settings.getProperty(node + "/_" + i));
		}
		return result;
	}

	/**
	 * @return the documents to process, each an existing file
	 */
	protected static List<File> getDocuments(Properties settings) throws SignerException
	{
		List<File> documents = new ArrayList<>();
		for (String name : getList(settings, FILES))
		{
			File file = new File(name);
			if (!file.isFile())
			{
				throw new SignerException(ErrorCode.FILE_ERROR, name, null);
			}
			documents.add(file);
		}
		if (documents.isEmpty())
		{
			throw new SignerException(ErrorCode.MISSING_PARAM, FILES + "/_0", null);
		}
		return documents;
	}

	/**
	 * @return the result file of that name for the source, in the folder the target folder type names
	 */
	protected static File getTargetFile(Properties settings, File source, String name) throws SignerException
	{
		TargetFolderType type;
		try
		{
			type = TargetFolderType.valueOf(settings.getProperty(TARGET_FOLDER_TYPE, TargetFolderType.sameAsSourceFolder.name()));
		}
		catch (IllegalArgumentException e)
		{
			throw new SignerException(ErrorCode.ILLEGAL_PARAM, TARGET_FOLDER_TYPE + "=" + settings.getProperty(TARGET_FOLDER_TYPE), e);
		}
		File folder = source.getAbsoluteFile().getParentFile();
		if (type == TargetFolderType.oneSpecial)
		{
			String target = settings.getProperty(TARGET_FOLDER, "");
			if (target.isEmpty())
			{
				throw new SignerException(ErrorCode.MISSING_PARAM, TARGET_FOLDER, null);
			}
			folder = new File(target);
		}
		if (!folder.isDirectory() && !folder.mkdirs())
		{
			throw new SignerException(ErrorCode.FILE_ERROR, folder.getPath(), null);
		}
		return new File(folder, name);
	}

	/**
	 * @return the certificate of the file (DER or PEM)
	 */
	protected static X509Certificate readCertificate(String file) throws SignerException
	{
		try (InputStream is = Files.newInputStream(new File(file).toPath()))
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new SignerException(ErrorCode.FILE_ERROR, file, e);
		}
	}

	/**
	 * Asks the user for the password of a key store or the PIN of a card.
	 *
	 * @return null if cancelled or without a display
	 */
	protected char[] askPassword(String prompt)
	{
		if (GraphicsEnvironment.isHeadless())
		{
			return null;
		}
		JPasswordField field = new JPasswordField(20);
		int answer = JOptionPane.showConfirmDialog(Document.getInstance().getFrame(), field, prompt, JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE);
		return answer == JOptionPane.OK_OPTION ? field.getPassword() : null;
	}

	/**
	 * A key chosen for the process: its provider, key, certificate and the JCA provider that
	 * computes with it (null for the default).
	 */
	protected static final class ChosenKey
	{
		public final KeyProvider keyProvider;

		public final PrivateKey privateKey;

		public final X509Certificate certificate;

		public final String jcaProvider;

		ChosenKey(KeyProvider keyProvider, PrivateKey privateKey, X509Certificate certificate, String jcaProvider)
		{
			this.keyProvider = keyProvider;
			this.privateKey = privateKey;
			this.certificate = certificate;
			this.jcaProvider = jcaProvider;
		}
	}

	/**
	 * The key step of a process run without its wizard page.
	 */
	private static final class KeyStep extends KeyProviderStep
	{
		KeyStep(KeyUsage keyUsage)
		{
			super(StepName.selectkeys, keyUsage);
		}

		String getFromConfigCardAlias()
		{
			return stepProperties.getProperty(KEYPROVIDER_KEY + "/_1/" + CARDKP_KEY + "/" + ALIAS_KEY, "");
		}
	}

	/**
	 * Chooses the key by the key step's settings among the licensed key providers: the software
	 * key store if one is set, else the card key if one is set or the sign service is not
	 * licensed, else the sign service's key. The key step writes its settings back under
	 * keyprovider/_0 or _1, and they go to the configuration as the process's defaults.
	 */
	protected ChosenKey chooseKey(List<String> licensedFunctions, XMLProperties settings, KeyUsage keyUsage) throws SignerException
	{
		String licenceKey = "process/" + processName + "/key";
		KeyStep step = new KeyStep(keyUsage);
		ProcessName name = () -> processName;
		step.setParent(() -> name);
		step.setDefaults(settings.getPropertiesForNode(SELECT_KEYS));
		step.setProcessFormular(new SelectKeysFormular(StepName.selectkeys));
		String softwareKeyFile = step.getFromConfigSWProvider();
		String cardSerial = step.getFromConfigCardProvider();
		String cardAlias = step.getFromConfigCardAlias();
		ChosenKey chosen;
		if (softwareKeyFile != null)
		{
			requireLicence(licensedFunctions, licenceKey + "/software", licenceKey + "/certificate/software");
			SoftwareKey key = new SoftwareKey(new File(softwareKeyFile), step, keyUsage);
			char[] password = askPassword(key.getIFDName());
			key.load(password);
			String alias = step.getFromConfigSWAlias();
			key.setSelectedAlias(alias.isEmpty() ? null : alias);
			key.setUsePinCache(step.isUsePinCache());
			key.ifdSelected(key.getIFDName());
			chosen = new ChosenKey(key, key.getPrivateKey(password), key.getCertificate(), null);
		}
		else if (!cardSerial.isEmpty() || !cardAlias.isEmpty() || !licensedFunctions.contains(licenceKey + "/signservice"))
		{
			requireLicence(licensedFunctions, licenceKey);
			CardKey key = new CardKey(step, keyUsage);
			key.setSelectedAlias(cardAlias.isEmpty() ? null : cardAlias);
			key.ifdSelected(key.getIFDName());
			if (!cardSerial.isEmpty() && !cardSerial.equalsIgnoreCase(key.getSerialnumberForselectedAlias()))
			{
				selectCardKeyBySerial(key, cardSerial);
			}
			step.setSelectedAlias(key, key.getSelectedAlias());
			chosen = new ChosenKey(key, key.getPrivateKey(askPassword("PIN " + key.getSelectedAlias())), key.getCertificate(), OCFProvider.PROVIDER_NAME);
		}
		else
		{
			requireLicence(licensedFunctions, licenceKey + "/signservice");
			SignServiceKey key = new SignServiceKey(k -> LOG.info("sign service keys: {}", k.getAllAliases()), step, keyUsage);
			key.ifdSelected(key.getIFDName());
			if (key.getAllAliases().isEmpty())
			{
				throw new SignerException(ErrorCode.SIGN_SERVICE_ERROR, "no key", null);
			}
			if (key.getSelectedAlias() == null)
			{
				key.setSelectedAlias(key.getAllAliases().get(0));
			}
			chosen = new ChosenKey(key, key.getPrivateKeyResourceImpl().getPrivateKey(), key.getCertificate(), null);
		}
		if (chosen.certificate == null)
		{
			throw new SignerException(ErrorCode.PROCESS_FAILED, "no certificate for key " + chosen.keyProvider.getSelectedAlias(), null);
		}
		Config.getInstance().setProcessProperties(processName + "/" + SELECT_KEYS, step.getStepProperties());
		return chosen;
	}

	private static void selectCardKeyBySerial(CardKey key, String serial) throws SignerException
	{
		for (String alias : key.getAllAliases())
		{
			key.setSelectedAlias(alias);
			if (serial.equalsIgnoreCase(key.getSerialnumberForselectedAlias()))
			{
				return;
			}
		}
		throw new SignerException(ErrorCode.PROCESS_FAILED, "no card " + serial, null);
	}

	private static void requireLicence(List<String> licensedFunctions, String... keys) throws SignerException
	{
		for (String key : keys)
		{
			if (licensedFunctions.contains(key))
			{
				return;
			}
		}
		throw new SignerException(ErrorCode.NO_LICENCE, keys[0], null);
	}

	private void reportReturnCode(int rc)
	{
		String url = getReturnCodeURL();
		if (url == null || url.isEmpty())
		{
			return;
		}
		String target = url + (url.contains("?") ? "&" : "?") + "rc=" + rc;
		try (HttpResponse response = SignerValidationProcessor.getInstance().getHttpClient().get(URI.create(target), new HttpHeader[0]))
		{
			LOG.info("return code {} reported to {}: {}", rc, url, response.getStatus());
		}
		catch (IOException | IllegalArgumentException e)
		{
			LOG.error("return code {} can't be reported to {}", rc, url, e);
		}
	}
}
