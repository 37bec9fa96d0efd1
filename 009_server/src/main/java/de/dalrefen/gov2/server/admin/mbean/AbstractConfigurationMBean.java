/*
 * Adds configuration management to the JMX bean base: seven read-only attributes and a set of
 * operations on stored configurations, plus a log4j reload, each routed to an abstract hook that a
 * subclass fills in. createDynamicMBeanInfo publishes the names, and getAttribute and invoke
 * dispatch on the same strings, so each name must match in both places exactly, including case.
 * Every lookup goes to the superclass first. The superclass builds the MBeanInfo lazily and
 * answers the modified attribute, and only the names it rejects reach the hooks here.
 */
package de.dalrefen.gov2.server.admin.mbean;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.admin.VersionInformationEntry;

import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;

public abstract class AbstractConfigurationMBean extends AbstractManagerMBean {

	private static final Log LOG = LogFactory.getLog(AbstractConfigurationMBean.class);

	public AbstractConfigurationMBean(final ResourceBundle messages) {
		super(messages);
	}

	@Override
	public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
		// let super do some work before entering subtype specific functions
		try {
			// The superclass call builds the MBeanInfo on first use and serves modified; every
			// other name arrives in the catch block as AttributeNotFoundException.
			return super.getAttribute(name);
		} catch (final AttributeNotFoundException e) {
			// search for subclass specific attributes 
			if (name.equals("configHistory")) {
				return getConfigHistory();
			} 
			if (name.equals("listofconfigurations")) {
				return getConfigNames();
			}
			if (name.equals("changelist")) {
				return getChangeList();
			}
			if (name.equals("configname")) {
				return getConfigName();
			}
			if (name.equals("currentConfigurationInfo")) {
				return getCurrentConfigInfo();
			}
			if (name.equals("swVersion")) {
				return getSwVersion();
			}
			if (name.equals("buildNumber")) {
				return getBuildNr();
			}
			// Tag that the attribute was not found
			throw new AttributeNotFoundException(name);
		}
	}

	@Override
	public Object invoke(String name, Object[] params, String[] paramTypes) throws MBeanException, ReflectionException {
		// The superclass result is dropped, since the superclass invoke always returns null; the
		// call is made for its side effect of building the MBeanInfo on first use.
		super.invoke(name, params, paramTypes);
		if (name.equals("createNewConfiguration")) {
			// Parameters are cast by position without checks. A wrong type or a short array ends
			// in ClassCastException or ArrayIndexOutOfBoundsException. The operation answers the
			// String from createNewConfig.
			return createNewConfig((String) params[0]);
		}
		if (name.equals("loadConfiguration")) {
			// The operation published as loadConfiguration is served by loadConfigByDate; its only
			// parameter is declared as java.util.Date.
			return loadConfigByDate((Date) params[0]);
		}
		if (name.equals("loadConfigByName")) {
			return loadConfigByName((String) params[0]);
		}
		if (name.equals("saveAll")) {
			// The parameters arrive in the order userName, userRole, comment, the same order as
			// the saveAll signature built in createDynamicMBeanInfo.
			return saveConfig((String) params[0], (String) params[1], (String) params[2]);
		}
		if (name.equals("configureLog")) {
			final String tmpLogFile = (String) params[0];
			LOG.debug("invoke() reloading the log configuration with file "+tmpLogFile);
			// Resetting first removes the appenders of the running log4j setup, so they are not
			// kept alongside the ones the XML file at tmpLogFile configures.
			LogManager.resetConfiguration();
			DOMConfigurator.configure(tmpLogFile);
			return null;
		}
		if ("getConfigDiff".equals(name)) {
			// The registered signature describes the second entry as null for the editable
			// configuration, so that value is passed through unchanged.
			return getConfigDiff((VersionInformationEntry) params[0], (VersionInformationEntry) params[1]);
		}

		// Any other operation name ends in an unchecked IllegalArgumentException that carries the
		// operation name.
		throw new IllegalArgumentException(name);
	}
	
	protected List<ConfigurationLogEntry> getConfigDiff(final VersionInformationEntry version1, final VersionInformationEntry version2) {
		throw new UnsupportedOperationException("not implemented");
	}
	
	protected abstract String createNewConfig(String configName);
	protected abstract String loadConfigByDate(Date date);
	protected abstract String loadConfigByName(String configName);
	protected abstract String saveConfig(String userName, String userRole, String comment);

	@Override
	protected void createDynamicMBeanInfo(List<MBeanAttributeInfo> attributeInfos,
			List<MBeanOperationInfo> operationInfos) {
		LOG.debug("(start) createDynamicMBeanInfo()");

		// saveAll
		MBeanParameterInfo[] opParams = {
				new MBeanParameterInfo("userName", String.class.getName(), "The name of the user saving this configuration"),
				new MBeanParameterInfo("userRole", String.class.getName(), "The role of the user saving this configuration"),
				new MBeanParameterInfo("comment", String.class.getName(), "The comment for this configuration") };
		// The description is looked up in the messages bundle under the operation name, with a
		// placeholder when the key is missing; the declared String return type matches what
		// saveConfig yields.
		addOperationInfo(operationInfos, "saveAll", opParams, String.class);

		// createNewConfiguration
		opParams = new MBeanParameterInfo[] { 
				new MBeanParameterInfo("configName", String.class.getName(), "The name of the new configuration") };
		addOperationInfo(operationInfos, "createNewConfiguration", opParams, String.class);

		// loadConfiguration
		opParams = new MBeanParameterInfo[] { 
				new MBeanParameterInfo("Date", Date.class.getName(), "The date the configuration was valid for") };
		addOperationInfo(operationInfos, "loadConfiguration", opParams, String.class);

		// loadConfigByName
		opParams = new MBeanParameterInfo[] { 
				new MBeanParameterInfo("configName", String.class.getName(), "The name of the configuration that should be loaded") };
		addOperationInfo(operationInfos, "loadConfigByName", opParams, String.class);
		
		// getConfigDiff
		opParams = new MBeanParameterInfo[] {
				new MBeanParameterInfo("oldVersion", VersionInformationEntry.class.getName(), "old version"),
				new MBeanParameterInfo("newVersion", VersionInformationEntry.class.getName(), "new version, null for editable config")
		};
		addOperationInfo(operationInfos, "getConfigDiff", opParams, List.class);

		// Attributes
		addAttributeInfo(attributeInfos, "configHistory", List.class, false);
		// Every attribute is registered with writable false, so each value is reachable only
		// through getAttribute.
		addAttributeInfo(attributeInfos, "listofconfigurations", List.class, false);
		addAttributeInfo(attributeInfos, "changelist", String.class, false);
		addAttributeInfo(attributeInfos, "configname", String.class, false);
		addAttributeInfo(attributeInfos, "currentConfigurationInfo", VersionInformationEntry.class, false);
		addAttributeInfo(attributeInfos, "swVersion", String.class, false);
		addAttributeInfo(attributeInfos, "buildNumber", String.class, false);

		// This call must stay last: the superclass appends the modified attribute, turns both
		// lists into arrays and stores the MBeanInfo, so anything added after it would not be
		// published.
		super.createDynamicMBeanInfo(attributeInfos, operationInfos);
	}
	
	/**
	 * These hooks run once per getAttribute request with no caching here, and each result goes to
	 * the JMX client as is.
	 */
	protected abstract List<VersionInformationEntry> getConfigHistory();
	protected abstract List<String> getConfigNames();
	protected abstract String getChangeList();
	protected abstract String getConfigName();
	protected abstract VersionInformationEntry getCurrentConfigInfo();
	protected abstract String getSwVersion();
	protected abstract String getBuildNr();

}
