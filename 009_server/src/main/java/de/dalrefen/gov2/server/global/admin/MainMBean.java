/*
 * Exposes the global server configuration as a JMX MBean named
 * "Gov_GlobalConfig:service=configuration" by filling the hooks of the generic components main
 * MBean. Loading, storing, importing, exporting and history lookups go to AdminConfigHolder, and
 * each hook that changes the stored configuration then rereads it and passes it with the inherited
 * configName to replaceConfiguration. postRegister installs the current configuration, and
 * preDeregister passes nulls in its place. Most failures are logged and rethrown as
 * UnsupportedOperationException, but getConfigNames and getConfigDiff return null, and
 * loadConfigByDate and saveConfig return message text.
 */
package de.dalrefen.gov2.server.global.admin;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.ConfigurationRole;
import de.dalrefen.gov2.server.OperationLogHelper;
import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;
import de.dalrefen.gov2.server.admin.mbean.AbstractComponentsMainMBean;
import de.dalrefen.gov2.server.constants.admin.Code1;
import de.dalrefen.gov2.server.constants.admin.GlobalManagementCodes;
import de.dalrefen.gov2.server.constants.admin.ManagementMessage;
import de.dalrefen.gov2.server.global.config.GlobalServerConfigHolder;
import de.dalrefen.gov2.server.global.config.GlobalServerConfigurationDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MainMBean extends AbstractComponentsMainMBean<GlobalServerConfigurationDto> {

    private static final Log LOG = LogFactory.getLog(MainMBean.class);
    private static final String SW_VERSION = "$Name$";
    private static final String BUILD_NUMBER = null;

    /**
     * Main MBean constructor. 
     * @throws MalformedObjectNameException
     * @throws NullPointerException 
     */
    public MainMBean() throws MalformedObjectNameException, NullPointerException {
        // The first argument is the component name and the second the JMX object name; the
        // declared exceptions come from building that ObjectName.
        super("Gov_GlobalConfig", new ObjectName("Gov_GlobalConfig:service=configuration"));
        LOG.debug("MainMBean registered.");
    }

    @Override
    public void preDeregister() {
        // Runs before the bean leaves the MBean server; the null pair is the counterpart of the
        // configuration that postRegister installs.
        replaceConfiguration(null, null);
    }

    @Override
    public void postRegister(Boolean registrationDone) {
        // The base class finishes its registration handling before the current configuration is
        // installed on top of it.
        super.postRegister(registrationDone);
        try {
            // Installs the stored configuration under the name taken from its latest version
            // entry.
            replaceConfiguration(AdminConfigHolder.getConfiguration(), AdminConfigHolder.getCurrentConfigInfo().getConfigurationName());
        } catch (ConfigurationStoreException | IOException ex) {
            LOG.error("Error: ", ex);
            // postRegister declares no checked exceptions, so store and I/O failures are passed on
            // unchecked.
            throw new UnsupportedOperationException("Operation get current configuration information failed ex: " + ex.getMessage());
        }
    }

    @Override
    protected String exportConfiguration() {
        return AdminConfigHolder.exportConfiguration();
    }

    @Override
    protected String getBuildNr() {
        return BUILD_NUMBER;
    }

    /**
     * Detects the changes in configuration and creates a nice readable string.
     * @return String with changes between current config and old config.
     */
    @Override
    protected String getChangeList() {
        try {
            // The held editable configuration is compared with the active one from
            // GlobalServerConfigHolder, which rereads the store at most once per 1100 ms. The role
            // is "unknown" because no caller identity reaches this hook.
            List<ConfigurationLogEntry> changes = AdminConfigHolder.getConfiguration().diff(GlobalServerConfigHolder.getInstance().getCurrentConfiguration());
            return OperationLogHelper.getInstance("Gov_GlobalConfig").formatConfigChangeReport("active", "editable", "config_name",
                    changes, new ConfigurationRole("unknown", "unknown"));
        } catch (Exception ex) {
            LOG.error("Error: ", ex);
            throw new UnsupportedOperationException("Error while creating the changeList: " + ex.getMessage());
        }
    }

    @Override
    protected List<VersionInformationEntry> getConfigHistory() {
        // The holder returns a SortedSet and the hook needs a List; addAll keeps the set's
        // iteration order.
        List<VersionInformationEntry> result = new ArrayList<>();
        try {
            result.addAll(AdminConfigHolder.getConfigHistory());
            return result;
        } catch (ConfigurationStoreException ex) {
            LOG.fatal("Error: ", ex);
            throw new UnsupportedOperationException("Operation get configuration history failed ex: " + ex.getMessage());
        }
    }

    @Override
    protected Object getConfigMbeanInstance(GlobalServerConfigurationDto dto) {
        // Each call wraps the given DTO in a new GlobalServerConfigMBean.
        return new GlobalServerConfigMBean(dto);
    }

    @Override
    protected List<String> getConfigNames() {
        try {
            // Store failures are logged, and the method then returns null, not an empty list.
            SortedSet<VersionInformationEntry> list = AdminConfigHolder.getConfigHistory();
            List<String> configNames = new ArrayList<>();
            for (VersionInformationEntry entry : list) {
                // Keeps each name once, at its first appearance in the set's order; for entries
                // named init, A, init the result is [init, A].
                if (!configNames.contains(entry.getConfigurationName())) {
                    configNames.add(entry.getConfigurationName());
                }
            }
            return configNames;
        } catch (ConfigurationStoreException ex) {
            LOG.error("Error: ", ex);
            return null;
        }
    }

    @Override
    protected VersionInformationEntry getCurrentConfigInfo() {
        return AdminConfigHolder.getCurrentConfigInfo();
    }

    @Override
    protected GlobalServerConfigurationDto getNewConfig() {
        return AdminConfigHolder.newConfiguration();
    }

    @Override
    protected String getSwVersion() {
        return SW_VERSION;
    }

    @Override
    protected ManagementMessage importConfiguration(boolean override, Collection<String> content) {
        try {
            for (String configuration : content) {
                // Only the first text that contains "GlobalServerConfiguration" is imported, and
                // any later ones are skipped. If none matches, the Code1 message with empty
                // arguments is returned.
                if (configuration.contains("GlobalServerConfiguration")) {
                    ManagementMessage retMessage = AdminConfigHolder.importConfiguration(configuration);
                    // The import changes the stored configuration, so it is reread and installed
                    // under the inherited configName.
                    replaceConfiguration(AdminConfigHolder.getConfiguration(), configName);
                    return retMessage;
                }
            }
            return new Code1("").createMessage("");
        } catch (ConfigurationStoreException | IOException ex) {
            LOG.error("Error: ", ex);
            throw new UnsupportedOperationException("Operation get current configuration information failed ex: " + ex.getMessage());
        }
    }

    /**
     * Load configuration by Date.
     * 
     * @param versionTime Version of the configuration
     * @return Configuration as String
     */
    @Override
    protected String loadConfigByDate(Date versionTime) {
        try {
            // Reinstalls whatever the load leaves current. Any exception, such as no version at
            // that time, turns into a message string.
            String ret = AdminConfigHolder.loadConfigByDate(versionTime);
            replaceConfiguration(AdminConfigHolder.getConfiguration(), configName);
            return ret;
        } catch (Exception ex) {
            LOG.fatal("Did not find the cnfiguration for version: " + versionTime.getTime(), ex);
            return "Did not find the cnfiguration for version: " + versionTime.getTime();
        }
    }

    @Override
    protected String loadConfigByName(String configName) {
        throw new UnsupportedOperationException("Not yet implemented.");
    }

    @Override
    protected List<ManagementMessage> performWarmupTests() {
        List<ManagementMessage> encounteredProblems = new ArrayList<>();
        try {
            // Reading the configuration is the whole check: the result is discarded, the returned
            // list stays empty, and problems surface only as the thrown exception.
            AdminConfigHolder.getConfiguration();
            return encounteredProblems;
        } catch (ConfigurationStoreException | IOException ex) {
            LOG.error("Error: ", ex);
            throw new UnsupportedOperationException("Operation get current configuration information failed ex: " + ex.getMessage());
        }
    }

    @Override
    protected String saveConfig(String user, String role, String comment) {
        LOG.debug("Entry savConfig");
        // The caller's context class loader is restored in the finally block, whatever the store
        // calls do to it on this thread.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The version entry is stamped with the current time and the inherited configName.
        VersionInformationEntry version = new VersionInformationEntry(new Date(), configName, user, role, comment);
        try {
            AdminConfigHolder.storeConfig(version);
            replaceConfiguration(AdminConfigHolder.getConfiguration(), configName);
        } catch (ConfigurationStoreException | IOException ex) {
            LOG.fatal("Error saving the configuration", ex);
            // On failure the text of the INTERNAL_ERROR message is returned; the null below means
            // success.
            return GlobalManagementCodes.INTERNAL_ERROR.createMessage().toString();
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        return null;
    }

    @Override
    protected String startServer() {
        // A null from the base class means success, and only then is the state code recorded. The
        // same holds in stopServer and suspend.
        String ret = super.startServer();
        if (ret == null) {
            AdminConfigHolder.changeSystemState(3);
        }
        return ret;
    }

    @Override
    protected String stopServer() {
        String ret = super.stopServer();
        if (ret == null) {
            AdminConfigHolder.changeSystemState(0);
        }
        return ret;
    }

    @Override
    protected String suspend() {
        String ret = super.suspend();
        if (ret == null) {
            AdminConfigHolder.changeSystemState(1);
        }
        return ret;
    }

    @Override
    protected GlobalServerConfigurationDto getConfiguration(VersionInformationEntry version) throws ConfigurationStoreException, JAXBException, IOException {
        // Versions are selected by their time stamp.
        return AdminConfigHolder.getConfigByDate(version.getVersion());
    }

    @Override
    protected List<ConfigurationLogEntry> getConfigDiff(VersionInformationEntry oldVersion, VersionInformationEntry newVersion) {
        try {
            // A null newVersion stands for the latest stored version.
            if (newVersion == null) {
                //The newVersion is the activ config ==> get current configuration
                newVersion = AdminConfigHolder.getCurrentConfigInfo();
            }
            LOG.info("Compare version 1: " + oldVersion.getConfigurationName() + ", " + oldVersion.getComment());
            LOG.info("with version 2: " + newVersion.getConfigurationName() + ", " + newVersion.getComment());

            GlobalServerConfigurationDto oldConfig = AdminConfigHolder.getConfigByDate(oldVersion.getVersion());
            GlobalServerConfigurationDto newConfig = AdminConfigHolder.getConfigByDate(newVersion.getVersion());

            // Calls diff on the newer configuration with the older one as argument, comparing
            // oldVersion with newVersion. Any exception on the way is logged, and the method then
            // returns null.
            return newConfig.diff(oldConfig);
        } catch (Exception ex) {
            LOG.error("An unexpected error occurred when comparing two config versions!", ex);
            return null;
        }
    }
}
