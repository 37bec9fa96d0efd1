package de.dalrefen.ecard.client.model;

import de.dalrefen.ecard.client.model.licence.ProductFunctions;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.Reloader;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectRegistry;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.utils.AutoMCardRestarter;
import de.drariren.csl.server.ProxyServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The signer's configuration (XML properties) and licence. The licence is read at init from the
 * class-path resource or file named by the system property signer.licence.
 */
public final class Config
{
	private static final Logger LOG = LogManager.getLogger(Config.class);

	public static final String LICENCE_PROPERTY = "signer.licence";

	private static final String PROCESS_NODE = "process";

	private static Config instance;

	private static AutoMCardRestarter cardRestarter;

	private final XMLProperties properties = new XMLProperties();

	private XMLProperties defaults = new XMLProperties();

	private volatile ProductFunctions productFunctions;

	private ProxyServer proxyServer;

	private Config()
	{
	}

	/**
	 * @throws IllegalStateException while init has not run
	 */
	public static synchronized Config getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("Config is not initialised");
		}
		return instance;
	}

	/**
	 * @param configFile configuration file to load, null for none
	 * @param storeDefault whether the loaded values become the defaults
	 */
	public static synchronized void init(String configFile, boolean storeDefault)
	{
		Config config = new Config();
		config.productFunctions = new ProductFunctions(readLicence(System.getProperty(LICENCE_PROPERTY)));
		if (configFile != null)
		{
			try (InputStream is = new FileInputStream(configFile))
			{
				config.load(is);
			}
			catch (IOException e)
			{
				LOG.error("config file {} can't be read", configFile, e);
			}
		}
		config.storeDefault(storeDefault);
		instance = config;
	}

	private static XMLProperties readLicence(String name)
	{
		if (name == null)
		{
			LOG.warn("No licence ({} not set): licensed functions are off.", LICENCE_PROPERTY);
			return null;
		}
		try (InputStream is = openLicence(name))
		{
			if (is == null)
			{
				LOG.warn("Licence {} not found: licensed functions are off.", name);
				return null;
			}
			XMLProperties licence = new XMLProperties();
			licence.loadFromXML(is);
			return licence;
		}
		catch (IOException e)
		{
			LOG.warn("Licence {} can't be read: licensed functions are off.", name, e);
			return null;
		}
	}

	private static InputStream openLicence(String name) throws IOException
	{
		InputStream is = Config.class.getResourceAsStream(name);
		if (is == null && new File(name).isFile())
		{
			is = new FileInputStream(name);
		}
		return is;
	}

	/**
	 * Installs the security providers the signer uses: BouncyCastle and the card provider "OCF".
	 *
	 * @return the name of the provider for software keys
	 */
	public static String getSecurityProvider()
	{
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
		{
			Security.addProvider(new BouncyCastleProvider());
		}
		if (Security.getProvider(OCFProvider.PROVIDER_NAME) == null)
		{
			Security.addProvider(new OCFProvider());
		}
		return BouncyCastleProvider.PROVIDER_NAME;
	}

	/**
	 * @return the card key store "OCF"; the first call loads it through an AutoMCardRestarter, which
	 *         reloads it when the last card terminal is gone
	 */
	public static synchronized KeyStore getCardKeyStore() throws GeneralSecurityException, IOException
	{
		getSecurityProvider();
		if (cardRestarter == null)
		{
			cardRestarter = new AutoMCardRestarter();
		}
		KeyStore keyStore = KeyStore.getInstance(OCFProvider.KEYSTORE_TYPE, OCFProvider.PROVIDER_NAME);
		keyStore.load(null, null);
		return keyStore;
	}

	/**
	 * Reads the cards again (the card key store is shut down and loaded anew). The card restarter
	 * does not hear of the readers this removes and adds again: it would take their removal for the
	 * last reader gone and reload once more, and again after each of its own reloads.
	 *
	 * @return false if the card key store has no reloader
	 */
	public static synchronized boolean reinitCards() throws GeneralSecurityException, IOException
	{
		getCardKeyStore();
		Reloader reloader = cardRestarter.getReloader();
		if (reloader == null)
		{
			return false;
		}
		CardObjectRegistry registry = CardObjectRegistryImpl.getInstance();
		registry.removeTerminalListener(cardRestarter);
		try
		{
			reloader.reload(cardRestarter);
		}
		finally
		{
			registry.addTerminalListener(cardRestarter);
		}
		return true;
	}

	/**
	 * Shuts the card key store down for good: the card restarter, which would load it again once
	 * its readers are gone, is dropped first.
	 */
	public static synchronized void stopCards() throws GeneralSecurityException, IOException
	{
		if (cardRestarter == null)
		{
			return;
		}
		KeyStore keyStore = getCardKeyStore();
		CardObjectRegistryImpl.getInstance().removeTerminalListener(cardRestarter);
		cardRestarter = null;
		keyStore.store(null, null);
	}

	/**
	 * @return whether the stream holds a well-formed configuration
	 */
	public boolean checkConfigFile(InputStream is)
	{
		try
		{
			new XMLProperties().loadFromXML(is);
			return true;
		}
		catch (IOException e)
		{
			LOG.warn("invalid config: {}", e.getMessage());
			return false;
		}
	}

	public synchronized void load(InputStream is) throws IOException
	{
		XMLProperties loaded = new XMLProperties();
		loaded.loadFromXML(is);
		properties.putAll(loaded);
	}

	/**
	 * @param store whether the current values become the defaults
	 */
	public synchronized void storeDefault(boolean store)
	{
		if (store)
		{
			defaults = (XMLProperties) properties.clone();
		}
	}

	public synchronized XMLProperties getProcessProperties()
	{
		return properties.getPropertiesForNode(PROCESS_NODE);
	}

	/**
	 * Sets the settings below the node process/&lt;node&gt;, replacing those there.
	 */
	public synchronized void setProcessProperties(String node, Properties settings)
	{
		properties.extractPropertiesForNode(PROCESS_NODE + "/" + node);
		properties.addAll(PROCESS_NODE + "/" + node, settings);
	}

	public ProductFunctions getProductFunctions()
	{
		return productFunctions;
	}

	/**
	 * Takes the functions of the licence the caller hands over (integrated signer).
	 */
	public void setProductFunctions(ProductFunctions productFunctions)
	{
		this.productFunctions = productFunctions;
	}

	public synchronized void setProxyServer(ProxyServer proxyServer)
	{
		this.proxyServer = proxyServer;
	}

	public synchronized ProxyServer getProxyServer()
	{
		return proxyServer;
	}
}
