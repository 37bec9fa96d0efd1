/*
 * Starts a Swing application that runs one of three document processes (sign, encrypt or decrypt)
 * selected by a setup file. The no-argument constructor sets up the security provider and proxy
 * first. It then downloads each setup source stored in user preferences into the local working
 * folder, reads and deletes setup.properties, and calls init, which registers BouncyCastle, sets
 * network timeouts, loads messages and resolves processKey from "signer.process". run then copies
 * provider-specific properties into system properties, builds the matching process, sets the proxy
 * for its return-code URL and hands it to GUIWebSigner. Many failures show an ErrorDialog and end
 * the JVM with status -1.
 */
package de.dalrefen.ecard.client;

import de.dalrefen.common.io.FileUtil;
import de.dalrefen.ecard.client.action.AbstractSignerAction;
import de.dalrefen.ecard.client.control.process.RootProcessName;
import de.dalrefen.ecard.client.decrypt.Decrypt;
import de.dalrefen.ecard.client.encrypt.Encrypt;
import de.dalrefen.ecard.client.gui.GUIWebSigner;
import de.dalrefen.ecard.client.gui.dialog.ErrorDialog;
import de.dalrefen.ecard.client.gui.dialog.config.ConfigDialog;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.sign.Sign;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.server.ProxyServer;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.transport.HttpHeader;
import de.drariren.csl.transport.exception.ConnectionException;

import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class WebSigner extends JFrame
{

	/**
	 * Passed as the second argument to every ErrorDialog.showDialog call in this class;
	 * getProperties appends ".exit" to it.
	 */
	private static final String WEB_SIGNER = "websigner";
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LogManager.getLogger(WebSigner.class);


	/*
	 * Set trust store type
	 */
	static
	{
		// The static block runs once when the class loads, before either constructor, so the trust
		// store type is set before any TLS connection this class opens.
		System.setProperty("javax.net.ssl.trustStoreType", "JKS");
	}

	/**
	 * JDK system property names for default URL connection timeouts in milliseconds; init fills
	 * them only when they are not already set.
	 */
	private static final String DEFAULT_CONNECT_TIMEOUT = "sun.net.client.defaultConnectTimeout";
	private static final String DEFAULT_READ_TIMEOUT = "sun.net.client.defaultReadTimeout";

	/**
	 * Set by either constructor before init reads "signer.process" from it; also handed to the
	 * process constructors in run.
	 */
	private final SignerProperties props;

	/**
	 * Assigned only by init; run accepts only SIGN, ENCRYPT or DECRYPT, and anything else,
	 * including null, ends in an error dialog and exit.
	 */
	private ProcessKey processKey;

	/**
	 * Takes ready-made properties, so it skips the icon, the preference download and the reading
	 * and deletion of setup.properties. The order is provider, then proxy, then init, because init
	 * needs props.
	 */
	public WebSigner(SignerProperties props)
	{
		LOG.trace("");
		this.props = props;
		Config.getSecurityProvider(); // initialisiere den Security Provider
		SignerValidationProcessor.getInstance().setProxyServer(getProxy());
		init();
		LOG.trace("");
	}

	/**
	 * The proxy is set on SignerValidationProcessor before moveSetupFile because downloadFile
	 * fetches remote setup files through that processor's HttpClient. getProperties runs after the
	 * download so it reads the freshly copied setup.properties.
	 */
	public WebSigner() throws SignerException
	{
		try
		{
			// A missing or unreadable icon is only logged so that startup continues.
			super.setIconImage(new ImageIcon(AbstractSignerAction.class.getResource("/resources/boreum_24.png")).getImage());
		}
		catch (Exception ex)
		{
			LOG.error("", ex);
		}

		Config.getSecurityProvider(); // initialisiere den Security Provider
		SignerValidationProcessor.getInstance().setProxyServer(getProxy());

		File folder = getWebSignerFolder();
		LOG.info("BoreumWebEdition folder: {}", folder);

		/*
		 * URL : auslesen, Setup-Datei herunterladen und speichern
		 */
		LOG.info("Try move setup file ...");
		this.moveSetupFile();

		LOG.trace("");

		/*
		 * get Properties setup.properties
		 */
		this.props = getProperties(folder);
		LOG.trace("Properties from : {}", folder);
		LOG.trace("Properties from props : {}", this.props);

		init();

		LOG.trace("");
	}

	/**
	 * Each preference value is a URI or a plain path, and every one is written to the same
	 * setup.properties. With several keys, the last download overwrites the earlier ones. A key is
	 * removed after its download returns, so the same source is not fetched on the next start.
	 */
	private void moveSetupFile()
	{
		LOG.trace("");
		Preferences pref = Preferences.userRoot().node("de").node("drariren").node("webboreum").node("setupfile");
		LOG.trace("{}", pref);
		String[] keys = null;
		try
		{
			keys = pref.keys();
			LOG.trace("");
		}
		catch (BackingStoreException ex)
		{
			LOG.error("", ex);
			return;
		}
		// With no keys nothing is downloaded, and getProperties then depends on a setup.properties
		// left in the folder by some other means.
		if (keys.length == 0)
		{
			LOG.warn("Don't found URL in user preferences.");
			return;
		}

		for (int i = 0; i < keys.length; i++)
		{
			String key = keys[i];
			LOG.trace("Key : {}", key);
			String configURI = pref.get(key, null);
			LOG.info("{}. {}", i, configURI);

			/*
			 * download File
			 */
			try
			{
				LOG.trace("download file from URL : {}", configURI);
				downloadFile(configURI);
				LOG.trace("");
			}
			catch (Exception ex)
			{
				LOG.error("Download failed: {}", configURI, ex);
				ErrorDialog.showDialog(this, WEB_SIGNER, "Steuerdatei kann nicht heruntergeladen werden: \n" + ex.getMessage());
				// Exiting here skips pref.remove, so the failing key stays and is tried again on
				// the next start.
				System.exit(-1);
			}

			LOG.debug("remove dynamic config: {}", keys[i]);
			// downloadFile also returns normally for a null URI or a missing local file, so such
			// keys are removed here even though nothing was copied.
			pref.remove(keys[i]);
			/*
			 * flush is not guaranteed to be reliable across platforms, so a
			 * failure is only logged
			 */
			try
			{
				pref.flush();
			}
			catch (Exception e)
			{
				LOG.error("pref.flush: {}", e.getMessage());
			}
		} // for keys

		LOG.trace("");
	}

	/**
	 * Returns the value from GUIWebSigner.start; main ignores it.
	 */
	public int run() throws SignerException
	{
		LOG.info("starting...");
		LOG.trace(this.props);

		// Runs before the process object is created, so the provider entries are already in the
		// system properties when Sign, Encrypt or Decrypt is constructed.
		loadProviderProperties(processKey);

		ProcessInterface process = null;

		try
		{
			if (ProcessKey.SIGN == processKey)
			{
				process = new Sign(this.props);
			}
			else if (ProcessKey.ENCRYPT == processKey)
			{
				process = new Encrypt(this.props);
			}
			else if (ProcessKey.DECRYPT == processKey)
			{
				process = new Decrypt(this.props);
			}
			else
			{
				// Caught just below, shown to the user, and the JVM exits.
				throw new WebSignerException(ErrorCode.ILLEGAL_PARAM, "signer.process=" + this.props.getProperty("signer.process"));
			}
		}
		catch (WebSignerException ex)
		{
			LOG.error("", ex);
			ErrorDialog.showDialog(this, WEB_SIGNER, ex.getMessage());
			System.exit(-1);
		}
		LOG.trace("process : {}", this.processKey);

		// The proxy is resolved against the process's return-code URL and stored in Config before
		// the GUI starts.
		getProxyForRcUrl(process.getReturnCodeURL());

		return GUIWebSigner.start(process);
	}

	/**
	 * Returns <user.home>/<vendor folder>/BoreumWebEdition and creates it if it is missing. A
	 * failed mkdirs is only logged, so the returned folder may not exist. In that case
	 * getProperties later reports setup.properties as missing.
	 */
	private static File getWebSignerFolder()
	{
		LOG.trace("");

		File file = new File(System.getProperty("user.home"), "Drariren KG");
		file = new File(file, "BoreumWebEdition");
		if (!file.exists())
		{
			if (!file.mkdirs())
			{
				LOG.warn("couldn't create directories: {}", file.getAbsolutePath());
			}
		}
		return file;
	}

	public static String getSecurityProviderName()
	{
		return "BC";
	}

	private void init()
	{
		LOG.trace("");

		// BouncyCastle is added only when no provider named "BC" is registered, which keeps init
		// from registering it twice.
		Provider bcProvider = Security.getProvider(getSecurityProviderName());
		if (bcProvider == null)
		{
			Security.addProvider(new BouncyCastleProvider());
		}

		// Values given on the command line win. Otherwise the defaults are 30000 ms to connect and
		// 180000 ms to read.
		System.setProperty(DEFAULT_CONNECT_TIMEOUT, System.getProperty(DEFAULT_CONNECT_TIMEOUT, "30000"));
		System.setProperty(DEFAULT_READ_TIMEOUT, System.getProperty(DEFAULT_READ_TIMEOUT, "180000"));

		listSystemProperties();

		String bundleName = "de.dalrefen.ecard.client.gui.web_signer_messages";
		final ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName);
		Messages.addResourceBundle(Messages.ResourcesType.project, bundleName, resourceBundle);

		// Without "signer.process" no process can be chosen, so the user sees a MISSING_PARAM
		// dialog and the JVM exits.
		String value = props.getProperty("signer.process", null);
		if (value == null)
		{
			WebSignerException ex = new WebSignerException(ErrorCode.MISSING_PARAM, "signer.process");
			ErrorDialog.showDialog(this, WEB_SIGNER, ex.getMessage());
			System.exit(-1);
		}

		this.processKey = ProcessKey.forProperty(value);
	}

	/**
	 * Reads setup.properties as UTF-8, echoes each entry to stdout and then deletes the file, so
	 * every start needs a fresh copy. The delete also runs when loading failed, and the properties
	 * then come back empty.
	 */
	private SignerProperties getProperties(File folder)
	{
		SignerProperties signerProperties = new SignerProperties();
		LOG.info("Folder {}", (folder != null ? folder.getAbsolutePath() : folder));
		File file = new File(folder, "setup.properties");
		LOG.info("File {}", file.getAbsolutePath());
		if (!file.exists())
		{
			ErrorDialog.showDialog(this, WEB_SIGNER + ".exit", "Datei setup.properties in <br>" + (folder != null ? folder.getAbsolutePath() : "")
					+ "<br>wurde nicht gefunden.");
			LOG.error("File setup.properties in {} don't exists. exit.", (folder != null ? folder.getAbsolutePath() : folder));
			System.exit(-1);
		}

		try (InputStream is = new FileInputStream(file))
		{
			LOG.trace("");
			signerProperties.load(new InputStreamReader(is, StandardCharsets.UTF_8));
			System.out.println("-- listing setup.properties : --");
			for (Map.Entry<Object, Object> property : signerProperties.entrySet())
			{
				System.out.println(property.getKey() + " = " + property.getValue());
			}
			System.out.println("--  --");
		}
		catch (IOException ex)
		{
			LOG.error("", ex);
		}

		try
		{
			Files.delete(file.toPath());
		}
		catch (IOException ex)
		{
			LOG.error("", ex);
		}
		LOG.trace("");
		return signerProperties;
	}

	/**
	 * Looks up "provider/<name>/provider.properties" on the classpath. For a provider named "x",
	 * its entries go into System properties and override any keys of the same name. A null key, a
	 * missing provider name or a missing resource leaves the system properties unchanged.
	 */
	private void loadProviderProperties(ProcessKey typ)
	{
		LOG.trace("");
		// add provider.properties ...
		if (typ == null || typ.getProvider() == null)
		{
			return;
		}

		InputStream is = WebSigner.class.getClassLoader().getResourceAsStream("provider/" + typ.getProvider() + "/provider.properties");
		if (is == null)
		{
			return;
		}
		Properties providerProps = new Properties();
		try
		{
			providerProps.load(is);
			is.close();
			System.out.println("-- listing provider.properties : --");
			for (Map.Entry<Object, Object> property : providerProps.entrySet())
			{
				System.out.println(property.getKey() + " = " + property.getValue());
			}
			System.out.println("--  --");
			System.getProperties().putAll(providerProps);
		}
		catch (IOException ex)
		{
			LOG.error("", ex);
		}

	}

	/**
	 * An invalid or unreadable configuration XML is reduced to null. Even then, setProxySettings
	 * builds an XML that holds only the proxy entries, which is then loaded. The early return is
	 * reached only when storeToXML fails on a null input.
	 */
	public static void setConfiguration(WebSignerAbstractParameter params)
	{
		LOG.debug("params : \n{}", params);
		Config config = Config.getInstance();
		
		String configurationXML = params.getConfigurationXML();
		LOG.trace("param : config file : \n---\n {} \n---\n", configurationXML);

		if ((configurationXML != null) && !(configurationXML.isEmpty()))
		{
			LOG.debug("check param config file ...");
			try (InputStream isConfig = new ByteArrayInputStream(configurationXML.getBytes(StandardCharsets.UTF_8)))
			{
				if (!config.checkConfigFile(isConfig))
				{
					LOG.warn("param config file is invalid : \n---\n {} \n---\n", configurationXML);
					configurationXML = null;
				}
			}
			catch (IOException ex)
			{
				LOG.warn("param config file : \n---\n {} \n---\n", configurationXML);
				LOG.error("", ex);
				configurationXML = null;				
			}
		}
		LOG.trace("{} : \n---\n{}\n---\n", "signer.configurationfile", configurationXML);

		try
		{
			/*
			 * set local proxy information as default 
			 */
			configurationXML = setProxySettings(configurationXML);
			LOG.trace("param : config file : \n---\n{}\n---\n", configurationXML);

			if (configurationXML == null)
			{
				return;
			}

			InputStream is = new ByteArrayInputStream(configurationXML.getBytes(StandardCharsets.UTF_8));

			/*
			 * load Config from param config file
			 */
			LOG.trace("load ...");
			// Config.load consumes the stream, so a new ByteArrayInputStream over the same bytes
			// is opened for loadFromXML.
			config.load(is);
			XMLProperties props = new XMLProperties();

			is.close();
			is = new ByteArrayInputStream(configurationXML.getBytes(StandardCharsets.UTF_8));
			props.loadFromXML(is);
			is.close();

			Document documentInstance = Document.getInstance();
			// The root process is shown and the defaults are stored only after Config has loaded
			// the XML; the process factory then takes the process properties from that loaded
			// Config.
			documentInstance.getProcessFactory().getProcessChoose().showProcess(RootProcessName.getInstance());
			config.storeDefault(true);
			documentInstance.getProcessFactory().setProperties(config.getProcessProperties());

		}
		catch (IOException | HeadlessException e)
		{
			// The exception is only logged, so Config may stay partly loaded.
			LOG.warn("config file is invalid : {}", configurationXML);
		}
	}
	

	/**
	 * Explicit http.proxyHost, http.proxyPort and http.nonProxyHosts system properties win and
	 * leave Config untouched. Otherwise, Config is created with the default licence if getInstance
	 * throws. The operating system proxy is then read through a ConfigDialog's network panel and
	 * stored in Config. The constructors and getProxyForRcUrl each call this, so it can run twice
	 * per start.
	 */
	private static ProxyServer getProxy()
	{
		LOG.info("");
		ProxyServer proxyServer = new ProxyServer();
		// Check for Java Properties
		if (System.getProperty("http.proxyHost") != null)
		{
			proxyServer.setHost(System.getProperty("http.proxyHost", ""));
			proxyServer.setPort(System.getProperty("http.proxyPort", ""));
			proxyServer.setNoProxyHost(System.getProperty("http.nonProxyHosts", ""));
			LOG.info("Java Properties proxy : {}", proxyServer);
		}
		else
		{
			try
			{
				Config.getInstance();
			}
			catch (RuntimeException re)
			{
				// no config available: initialise it with the default licence
				System.setProperty("signer.licence", "/provider/signer/default_licence.xml");
				Config.init(null, false);
			}

			ConfigDialog cd = new ConfigDialog(new JDialog());
			cd.pNetwork.getProxyServerPanel().readSystemProxy();
			proxyServer = cd.pNetwork.getProxyServer();

			LOG.info("System proxy server : {}", proxyServer);

			LOG.info("System proxy server -> Config set proxy server ...");
			Config.getInstance().setProxyServer(proxyServer);
			LOG.info("Config : proxy server is set.");
		}

		LOG.trace("done : system proxy : {}", proxyServer);
		return proxyServer;
	}
	
	
	/**
	 * Parses the given XML, or starts empty when it is null or empty, and adds the validation
	 * processor's proxy entries under "proxy". The result is serialized back to a UTF-8 string.
	 * For example, null input yields an XML document that holds only the proxy block. An
	 * unparsable input is only logged, and the proxy block is stored without its entries.
	 */
	private static String setProxySettings(String configurationXML)
	{
		XMLProperties xmlProps = new XMLProperties();

		LOG.trace("config file : \n---\n{} \n---\n", configurationXML);

		/*
		 * read config file from parameter
		 */
		if ((configurationXML != null) && !(configurationXML.isEmpty()))
		{
			try
			{
				xmlProps.loadFromXML(new ByteArrayInputStream(configurationXML.getBytes(StandardCharsets.UTF_8)));
			}
			catch (IOException ex)
			{
				LOG.error("", ex);
			}
		}
		else
		{
			LOG.trace("parameter {} wurde nicht mitgegeben = ({})", "signer.configurationfile", configurationXML);
		}

		/*
		 * read proxy configuration from validation processor
		 */
		ProxyServer ps = SignerValidationProcessor.getInstance().getProxyConfiguration();
		LOG.trace("ProxyServer von ValidationProcessor : {}", ps);

		/*
		 * add Proxy configuration from validation processor to config file
		 */
		xmlProps.addAll("proxy", ps.getXMLProperties());
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try
		{
			xmlProps.storeToXML(byteArrayOutputStream);
			// When storeToXML fails, the checked XML is returned unchanged.
			configurationXML = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
			LOG.trace("\n{}\n", configurationXML);
		}
		catch (IOException e)
		{
			LOG.error(e, e);
		}

		return configurationXML;
	}

	/**
	 * Logs every system property as a sorted "key=value" line, for example "a=1\nb=2\n", at info
	 * level.
	 */
	private static void listSystemProperties()
	{
		List<String> sysprops = new ArrayList<>();
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet())
		{
			sysprops.add(e.getKey() + "=" + e.getValue());
		}

		Collections.sort(sysprops);
		StringBuilder sb = new StringBuilder("\n");
		for (String line : sysprops)
		{
			sb.append(line);
			sb.append('\n');
		}
		sb.append('\n');
		WebSigner.LOG.info(sb);
	}

	// ###########################################################################
	// static component name and version
	public static String getComponentName()
	{
		return "Drariren Data Boreum WebEdition";
	}

	public static String getComponentVersion()
	{
		return "10.10.0";
	}

	/**
	 * Three sources are accepted, and each writes setup.properties into the working folder. A
	 * string that is not a URL is copied as a file path. A file: URL is converted with FileUtil.to
	 * and copied. Any other URL is fetched by HTTP GET through the validation processor's client.
	 */
	private void downloadFile(String configURI) throws IOException
	{
		LOG.trace("");
		LOG.info("Try download file from config URL: {}", configURI);
		if (configURI == null)
		{
			LOG.error("config URI is null.");
			return;
		}

		/*
		 * get the URL first : configURI -> URL -> InputStream
		 */
		URL url = null;
		try
		{
			url = new URL(configURI);
			LOG.trace("URL : {}", url);
		}
		catch (MalformedURLException e)
		{
			LOG.error("config URL from : {} : \n{}", configURI, e.getMessage());
		}
		if (url == null)
		{
			LOG.info("url is null -> file from {}", configURI);
			File source = new File(configURI);
			if (!source.exists())
			{
				LOG.warn("file not found: {}", configURI);
				return;
			}
			LOG.info("loading: {}", source);
			File result = new File(getWebSignerFolder(), "setup.properties");
			Utils.copyFile(source, result);
			return;
		}

		if (url.getProtocol().equalsIgnoreCase("file"))
		{
			LOG.info("local file: {}", url);
			File source = FileUtil.to(url);
			File result = new File(getWebSignerFolder(), "setup.properties");
			Utils.copyFile(source, result);
			return;
		}

		/*
		 * get File as a local file
		 */
		File result = new File(getWebSignerFolder(), "setup.properties");

		/*
		 * get Proxy
		 */
		HttpClient http = SignerValidationProcessor.getInstance().getHttpClient();
		LOG.info("downloading: {}", url);

		// url.toURI() runs before the FileOutputStream opens, so a URISyntaxException leaves any
		// existing setup.properties untouched.
		try (InputStream is = http.get(url.toURI(), new HttpHeader[0]).getContent(); OutputStream fos = new FileOutputStream(result))
		{
			byte[] buff = new byte[4096];
			int bytesRead;
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			while (-1 != (bytesRead = is.read(buff, 0, buff.length)))
			{
				fos.write(buff, 0, bytesRead);
			}
		}
		catch (URISyntaxException e)
		{
			LOG.error("configURI: {}", e.getMessage());
		}
		catch (ConnectionException e)
		{
			// Rethrown with " using proxy" appended; moveSetupFile catches it, shows the message
			// and exits.
			throw new ConnectionException(e.getLocalizedMessage() + " using proxy", e);
		}
		LOG.trace("");
	}

	/**
	 * Builds a fresh ProxyServer from getProxy and lets evalAutoConfigUrl adjust it for the
	 * return-code URL. The adjusted proxy replaces the one in Config.
	 */
	private ProxyServer getProxyForRcUrl(String rcUrl)
	{
		LOG.trace("rcUrl : {}", rcUrl);
		ProxyServer proxyServer = getProxy();
		LOG.trace("get proxy server {}", proxyServer);
		proxyServer.evalAutoConfigUrl(rcUrl);
		LOG.trace("eval url -> proxy server : {}", proxyServer);
		Config.getInstance().setProxyServer(proxyServer);
		LOG.info("WE Proxy Server for rcURL {} : {}", rcUrl, Config.getInstance().getProxyServer());
		return proxyServer;
	}

	/**
	 * Only SignerException is caught and logged. Setup errors already end the JVM through
	 * System.exit in the dialogs above.
	 */
	public static void main(String[] args)
	{
		try
		{
			WebSigner starter = new WebSigner();
			starter.run();
		}
		catch (SignerException ex)
		{
			LOG.error("", ex);
		}

	}

}
