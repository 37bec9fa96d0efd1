package de.dalrefen.gov2.server.global.admin;

import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;
import de.dalrefen.gov2.server.constants.admin.GlobalManagementCodes;
import de.dalrefen.gov2.server.constants.admin.ManagementMessage;
import de.dalrefen.gov2.server.constants.admin.O2ManagementCodes;
import de.dalrefen.gov2.server.global.config.GlobalServerConfigHolder;
import de.dalrefen.gov2.server.global.config.GlobalServerConfigurationDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Collection;
import java.util.Date;
import java.util.SortedSet;

import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verwaltung der Global-Config für die Admingui.
 */
public class AdminConfigHolder {

    /**
     * Die Standardkodierung, die im Konfigurationsdokument verwendet wird.
     */
    private static final String DEFAULT_ENCODING_CONFIGURATION = "UTF-8";

    private static final Log LOG = LogFactory
	    .getLog(AdminConfigHolder.class);

    /**
     * Static state shared by all callers: config is the working copy being edited, oldConfig the
     * snapshot handed to the MBean constructors.
     */
    static GlobalServerConfigurationDto config = null;
    static GlobalServerConfigurationDto oldConfig = null;
    

    /**
     * Aktuelle Konfiguration.
     * 
     * @return aktuelle Konfiguration
     * @throws ConfigurationStoreException
     * @throws IOException
     */
    public static GlobalServerConfigurationDto getConfiguration()
	    throws ConfigurationStoreException, IOException {
	LOG.debug("Entry getConfiguration()");
	// Loaded lazily as a clone of the current stored configuration, so edits go to the clone.
	if (config == null) {
		config = (GlobalServerConfigurationDto)GlobalServerConfigHolder.getInstance().getCurrentConfiguration().clone();
	    // oldConfig is only set while it is null, so a reload after initConfiguration keeps the
	    // earlier snapshot.
	    if (oldConfig == null) {
	    	oldConfig  = (GlobalServerConfigurationDto)config.clone();
	    }
	}
	return config;
    }

    /**
     * Erstellt eine neue Konfiguration. (Standardkonfiguration)
     * 
     * @return leere Konfiguration
     */
    public static GlobalServerConfigurationDto newConfiguration() {
	LOG.debug("Entry newConfiguration()");
	// Replaces only the working copy; oldConfig keeps its value.
	config = new GlobalServerConfigurationDto();
	return config;
    }

    /**
     * Speichert die aktuelle Konfiguration unter der angegebenen Version und
     * lädt sie anschließend neu.
     * @param version 
     * 
     * @throws IOException
     * @throws ConfigurationStoreException
     */
    public static void storeConfig(VersionInformationEntry version) throws ConfigurationStoreException, IOException {
	LOG.debug("Entry storeConfig()");
	GlobalServerConfigHolder.getInstance().storeConfiguration(version,config);
	// Both are reset before reloading, so config and the snapshot both reflect the version just
	// stored.
	config = null;
	oldConfig = null;
	getConfiguration();
    }
    
    /**
     * Initialize the storage service 
     * 
     * @throws IOException
     * @throws ConfigurationStoreException
     * @throws JAXBException
     */
    public static void initConfiguration() throws ConfigurationStoreException, IOException, JAXBException {
	LOG.debug("Entry initConfiguration()");
	GlobalServerConfigHolder.getInstance().initConfiguration();
	// Only config is reset here; oldConfig is reloaded only if it is already null.
	config = null;
	getConfiguration();
    }
    
    /**
     * Versionsinformation der aktuellen Konfiguration.
     * 
     * @return Versionsinformation
     */
    public static VersionInformationEntry getCurrentConfigInfo() {
	LOG.debug("Entry getCurrentConfigInfo");
	return GlobalServerConfigHolder.getInstance().getCurrentConfigInfo() ;
    }

    /**
     * Erstellt eine Liste der Historie Namen.
     * 
     * @return Set aller Historien Namen.
     * @throws ConfigurationStoreException 
     */
    public static SortedSet<VersionInformationEntry> getConfigHistory() throws ConfigurationStoreException {
        LOG.debug("Entry getConfigHistory");
        return GlobalServerConfigHolder.getInstance().getConfigHistory() ;
    }

    /**
     * Konfiguration exportieren.
     * 
     * @return Konfiguration als String.
     * @throws UnsupportedOperationException
     *             Wenn beim Export ein Fehler auftritt.
     */
    public static String exportConfiguration() throws UnsupportedOperationException {
        LOG.debug("Entry exportConfiguration()");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStreamWriter writer;
        try {
            // The writer's encoding and the one used in toString must match.
            writer = new OutputStreamWriter(out, DEFAULT_ENCODING_CONFIGURATION);
            config.writeConfig(writer);
            return out.toString(DEFAULT_ENCODING_CONFIGURATION);
        } catch (final Exception ex) {
            LOG.error("Error export the configuration.", ex);
            throw new UnsupportedOperationException(
        	    "Error export the configuration." + ex.getMessage());
        }
    }

    /**
     * Import der Configuration.
     * 
     * @param content Content der Konfiguration.
     * @return ManagementMessage
     */	
	public static ManagementMessage importConfiguration(String content)
	{
	    LOG.debug("Entry importConfiguration");
	    
	    try
	    {
	    	// config is replaced only after a successful parse; on JAXBException the previous
	    	// working copy stays and an error message is returned instead of thrown.
	    	config = new GlobalServerConfigurationDto(new StringReader(content));
	        return GlobalManagementCodes.NO_MESSAGE.createMessage();
	    }
	    catch (final JAXBException ex) 
	    {
		LOG.error("Error: ", ex);
		return O2ManagementCodes.ERROR_IMPORT_CONFIGURATION.createMessage(ex.getMessage());
	    }
	    
	}



    /**
     * Konfiguration für Version holen.
     * 
     * @param versionTime
     *            Zeitpunkt der Version
     * @return null bei Erfolg, sonst eine Fehlermeldung
     * @throws ConfigurationStoreException
     * @throws JAXBException 
     */
    public static String loadConfigByDate(Date versionTime) throws ConfigurationStoreException, JAXBException {
        LOG.debug("Entry loadConfigByDate");
        SortedSet<VersionInformationEntry> history = getConfigHistory();
        for(VersionInformationEntry version : history) {
            LOG.debug("Version: " + version.getVersion().getTime());
            // Versions match on the exact millisecond value; this method returns null on success
            // and an error text otherwise.
            if(versionTime.getTime() == version.getVersion().getTime()) {
        	config = GlobalServerConfigHolder.getInstance().getConfigurationByVersion(version);
        	return null;
            }             
        }
        LOG.error("Did not find the configuration for version: " + versionTime.getTime());
        return "Did not find the configuration for version: " + versionTime.getTime();
    }

    /**
     * Konfiguration für Version laden
     * 
     * @param versionTime
     * @return GlobalServerConfigurationDto oder null
     * @throws ConfigurationStoreException
     * @throws JAXBException
     */
    public static GlobalServerConfigurationDto getConfigByDate(Date versionTime) throws ConfigurationStoreException, JAXBException {
	LOG.debug("Entry loadConfigByDate");
	SortedSet<VersionInformationEntry> history = getConfigHistory();
	for(VersionInformationEntry version : history) {
	    // Same exact millisecond match; null when no stored version matches.
	    if(versionTime.getTime() == version.getVersion().getTime()) {
		return GlobalServerConfigHolder.getInstance().getConfigurationByVersion(version);
	    }             
	}
	
	LOG.error("Did not find the configuration for version: " + versionTime.getTime());
	return null;
    }
    
    /**
     * Sucht die erste Konfiguration, die den angegebenen Namen enthält.
     * 
     * @param configurationList
     * @param configName
     * @return gefundene Konfiguration oder null
     */
    public static String getConfiguration(
	    Collection<String> configurationList,
	    String configName) {
	LOG.debug("Entry getConfiguration by version");
	for(String configuration : configurationList )
	{
	    // Substring match, and the first hit in iteration order wins, e.g. "cfg" also matches
	    // "cfg-2".
	    if(configuration.contains(configName))
		return configuration;
	}
    	return null;
    }
    
    /**
     * Ändern des Systemstatuses. Derzeit ohne Wirkung.
     *  
     * @param state Statuszahl
     */
    public static void changeSystemState(int state){
    }

	/**
	 * @return the oldConfig
	 */
	public static GlobalServerConfigurationDto getOldConfig() {
		return oldConfig;
	}

}
