/*
 * Exposes one component's configuration and lifecycle as a dynamic MBean whose attributes and
 * operations are resolved by name in getAttribute and invoke. The current configuration is held in
 * the configuration field and mirrored as a separate MBean registered under configOName by
 * replaceConfiguration, with subclasses supplying that object through getConfigMbeanInstance. A
 * state value moves between 0, 1 and 3 through warmUp, startServer, suspend and stopServer, each
 * wrapped so an OperationLogHelper entry is written before the change and, on success, after it.
 * getMBeanInfo builds its description lazily and caches it, so every change of configuration or
 * state must clear that cache through setMBeanInfoModified to keep the advertised operations in
 * step.
 */
package de.dalrefen.gov2.server.admin.mbean;

import de.dalrefen.gov2.server.ConfigurationLogEntry;
import de.dalrefen.gov2.server.DiffCreator;
import de.dalrefen.gov2.server.OperationLogHelper;
import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;
import de.dalrefen.gov2.server.constants.admin.AdminGlobals;
import de.dalrefen.gov2.server.constants.admin.GlobalManagementCodes;
import de.dalrefen.gov2.server.constants.admin.ManagementMessage;
import de.dalrefen.gov2.server.constants.monitoring.MonitorCodeForStateChange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.ReflectionException;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.FactoryConfigurationError;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Base class for component's main MBean that manages a configuration.
 *
 * @param <T> the configuration class of the component
 */
public abstract class AbstractComponentsMainMBean<T> extends AbstractMBean {
	
	/*
	 * Attributes
	 */
	private static final Log LOG = LogFactory.getLog(AbstractComponentsMainMBean.class);
	
	/**
	 * Key for the OperationLogHelper created in the constructor and looked up again by every
	 * logging wrapper; also passed into the management messages.
	 */
	protected final String componentName;
	
	/* cache */
	private MBeanInfo mBeanInfo;
	
	/**
	 * Name of the active configuration; replaceConfiguration sets it even when registering the
	 * configuration MBean then fails, and the "configname" attribute returns it.
	 */
	protected String configName;

	/* 0 = offline, 1 = warm up, 3 = online */
	private int systemState = 0;
	
	/**
	 * Attribute under which getAttribute returns configOName; getMBeanInfo advertises it only
	 * while a configuration is set.
	 */
	public static final String ATT_CONFIG_ONAME = "configuration";
	/**
	 * Current editable configuration; while it is null, the configuration-dependent attributes and
	 * operations are neither advertised nor, for ATT_CONFIG_ONAME, readable.
	 */
	protected T configuration;
	/**
	 * Fixed name of the configuration MBean; replaceConfiguration unregisters whatever is
	 * registered under it before registering the new one.
	 */
	protected final ObjectName configOName;
	
	/*
	 * Constructor
	 */
	
	/**
	 * Creates an instance of this class.
	 * 
	 * @param componentName the name of this component
	 * @param configOName   the object name used when registering the configuration object;
	 * 						this value is used to manage that object if created
	 * 						and thus must be provided even when no configuration is provided
	 */
	protected AbstractComponentsMainMBean(String componentName, ObjectName configOName) {
		this.componentName = componentName;
		this.configOName = configOName;
		// The bundle is found by this class's name, so getBundle throws MissingResourceException
		// and construction fails when no matching bundle is on the classpath.
		messages = ResourceBundle.getBundle(AbstractComponentsMainMBean.class.getName());
		// Registers the log helper for this component; the state-change wrappers and the
		// registration callbacks fetch it back by componentName, so it must exist before any of
		// them run.
		OperationLogHelper.newInstance(componentName, messages);
	}
	
	/*
	 * Attribute & Operation Management
	 */
	@Override
	public Object getAttribute(String attribute)
	throws AttributeNotFoundException, MBeanException, ReflectionException {

		Object result;
		// Each attribute name maps to one getter; unknown names raise AttributeNotFoundException,
		// as the JMX contract expects.
		switch (attribute) {		
			case "configHistory":
				result = getConfigHistory();
				break;
			case "listofconfigurations":
				result = getConfigNames();
				break;
			case "changelist":
				result = getChangeList();
				break;
			case "configname":
				result = configName;
				break;
			case "currentConfigurationInfo":
				result = getCurrentConfigInfo();
				break;
			case "swVersion":
				result = getSwVersion();
				break;
			case "buildNumber":
				result = getBuildNr();
				break;
			case "SystemState":
				// The state number indexes AdminGlobals.SYSTEMSTATE_STR directly, so that array
				// must have an entry for every value systemState can take (0, 1 and 3 here).
				result = AdminGlobals.SYSTEMSTATE_STR[ getSystemState() ];
				break;
			case "MonitorState":
				result = getMonitoringState();
				break;
			case "modified":
				try {
					// Read from the separately registered configuration MBean; a missing MBean
					// raises InstanceNotFoundException, a subclass of OperationsException, and so
					// reads as not modified.
					result = server.getAttribute(configOName, "modified");
				} catch (OperationsException e) {
					// should not affect the overall state of this MBean
					result = Boolean.FALSE;
				}
				break;
			case ATT_CONFIG_ONAME:
				// Matches getMBeanInfo, which lists this attribute only while a configuration
				// exists.
				if (configuration == null) {
					throw new AttributeNotFoundException(attribute);
				}
				result = configOName;
				break;
			default:
				throw new AttributeNotFoundException(attribute);
		}  // switch (attribute)
		return result;
		
	}  // getAttribute

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature)
	throws MBeanException, ReflectionException {

		final Object result;
		// Lifecycle operations return straight from the nested switches after checking the state;
		// e.g. startServer while in state 0 returns the message key without calling startServer.
		// All other operations fall through to the common return.
		switch (actionName) {
			case "warmUp":
				// Any state other than 1 or 3 is treated as offline and runs the warm-up, whose
				// messages are joined by toString.
				switch (getSystemState()) {
					case 1:
						return GlobalManagementCodes.EC_ALREADYINTHATSTATE.createMessage(componentName).toString();
					case 3:
						return GlobalManagementCodes.EC_MUSTBEOFFLINETOWARMUP.createMessage(componentName).toString();
					default:
						return toString(warmUpAndLog());
				}
			case "suspend":
				// The transition runs only from state 3 or an unknown state; states 0 and 1 return
				// the resource-bundle key itself as the result.
				switch (getSystemState()) {
					case 0:
						return "CO.msg.error.mustBeHotToSuspend";
					case 1:
						return "CO.msg.alert.alreadyInThatState";
					default:
						return suspendAndLog();
				}
			case "startServer":
				switch (getSystemState()) {
					case 0:
						return "CO.msg.error.mustBeWarmToStart";
					case 3:
						return "CO.msg.alert.alreadyInThatState";
					default:
						return startServerAndLog();
				}
			case "stopServer":
				// Stopping is allowed from both 1 and 3.
				switch (getSystemState()) {
					case 0:
						return "CO.msg.alert.alreadyInThatState";
					default:
						return stopServerAndLog();
				}
			case "createNewConfiguration":
				// params[0] is the name of the new configuration; the resulting ManagementMessage
				// is returned as text.
				result = createNewConfig((String) params[0]).toString();
				break;
			case "loadConfiguration":
				result = loadConfigByDate( (Date) params[0] );
				break;
			case "loadConfigByName":
				result = loadConfigByName( (String) params[0] );
				break;
			case "saveAll":
				result = saveAll(params);
				break;
			case "configureLog":
				result = configureLog(params);
				break;
			case "exportConfiguration":
				// The export is wrapped in a single-entry map keyed by getConfigKey, the domain of
				// this MBean's object name.
				Map<String,String> exResult = new HashMap<>();
				exResult.put( getConfigKey(), exportConfiguration());
				result = exResult;
				break;
			case "importConfiguration":
				// params[0] is the overwrite flag and params[1] the collection of configuration
				// names; a null flag throws NullPointerException when unboxed.
				result = importConfiguration( (Boolean) params[0], (Collection<String>) params[1]).toString();
				break;
			case "getConfigDiff":
				result = getConfigDiff( (VersionInformationEntry) params[0], (VersionInformationEntry) params[1] );
				break;
			default :
				// Unknown operation names surface as IllegalArgumentException rather than
				// ReflectionException.
				throw new IllegalArgumentException(actionName);
		}  // switch( actionName )
		
		return result;
		
	}  // invoke
	
	/**
	 * Re-reads the log configuration.
	 * 
	 * @param params  params[0] is the path to the
	 * 					log configuration, a <c>String</c>
	 */
	private Object configureLog(Object[] params) throws FactoryConfigurationError {
		String tmpLogFile = (String) params[0];
		LOG.debug("invoke() reloading the log configuration with file " + tmpLogFile);
		// The current log4j configuration is reset first, so appenders and levels absent from the
		// new file do not linger.
		LogManager.resetConfiguration();
		// params[0] is the path to an XML log4j configuration file.
		DOMConfigurator.configure(tmpLogFile);
		return null; // void
	}  // configureLog
	
	/**
	 * Saves the configuration; while online it is saved only if the warm up test allows it.
	 */
	private Object saveAll(Object[] params) {
		// The warm-up check guards saving only while online (3); in every other state the
		// configuration is saved directly.
		if (getSystemState() == 3) {
			AbstractWarmupTest<T> warmupTest = getWarmupTest();
			if (warmupTest != null) {
				// The local list shadows the inherited messages bundle; the test runs against the
				// in-memory configuration about to be saved.
				List<ManagementMessage> messages = warmupTest.perform( configuration );
				if (!warmupTest.isWarmupEnabled()) {
					// A failing test blocks the save and returns its messages instead of the
					// saveConfig result.
					return toString(messages);
				}
			}
		}
		// Parameter order follows the saveAll signature built in getMBeanInfo: user name, user
		// role, comment.
		return saveConfig((String) params[0], (String) params[1], (String) params[2]);
	}
	
	/**
	 * Joins the messages with the two characters backslash and ampersand (Java literal "\\&");
	 * e.g. messages A and B give "A\&B", one message gives no separator and an empty list gives
	 * "".
	 */
	private String toString(List<ManagementMessage> messages) {
		StringBuffer sb = new StringBuffer();
		String separator = "";
		for (ManagementMessage message: messages) {
			sb.append(separator);
			sb.append(message.toString());
			separator = "\\&";
		}
		return sb.toString();
	}
	
	/**
	 * Compares a stored version with another one, or with the editable configuration when
	 * newVersion is null. Only configurations implementing DiffCreator can do this; otherwise
	 * UnsupportedOperationException reaches the caller. Store and parsing failures are logged and
	 * yield null.
	 */
	protected List<ConfigurationLogEntry> getConfigDiff(VersionInformationEntry oldVersion,
	VersionInformationEntry newVersion) {
		try {
			/*
			 * when diff against editable config show the current editable for the new config
			 */
			T newConfig = newVersion == null ? configuration : getConfiguration(newVersion);
			// Also rejects a null configuration, because instanceof is false for null.
			if (!(newConfig instanceof DiffCreator<?>)) {
				throw new UnsupportedOperationException("creating diff for configuration objects not implemented");
			}
			T oldConfig = getConfiguration(oldVersion);
			/* type-safe cast is guaranteed by check instanceof */
			@SuppressWarnings("unchecked")
			DiffCreator<T> diffCreator = (DiffCreator<T>) newConfig;
			// The newer configuration computes the diff, with an empty string as the second
			// argument.
			return diffCreator.diff(oldConfig, "");
		} catch (ConfigurationStoreException | JAXBException | IOException e) {
			LOG.error("", e);
		}
		return null;
	}

	/**
	 * Reads the specified configuration.
	 */
	protected abstract T getConfiguration(VersionInformationEntry version)
	throws ConfigurationStoreException, JAXBException, IOException;

	protected String getConfigKey() {
		// objectName belongs to the parent; its domain keys the export map built in invoke.
		return objectName.getDomain();
	}

	private ManagementMessage createNewConfig(String name) {
		// The subclass supplies a fresh configuration, which then goes through the normal
		// replacement, including re-registering the configuration MBean.
		return replaceConfiguration( getNewConfig(), name );
	}

	/**
	 * Replaces the currently active configuration by another one.
	 * 
	 * @param newConfig		the new configuration to set
	 * @param name			name of the new configuration
	 * @return	success or details on error
	 */
	protected ManagementMessage replaceConfiguration(T newConfig, String name) {
		
		// Both fields are assigned before any MBean server call, so they hold the new values even
		// if registration below fails.
		configName = name;
		
		configuration = newConfig;
		
		ManagementMessage result;
		
		try {
			// The old configuration MBean is removed first; registering another object under the
			// same name would otherwise fail with InstanceAlreadyExistsException.
			if (configOName != null && server.isRegistered( configOName )) {
				server.unregisterMBean( configOName );
			}
			
			// A null configuration leaves no configuration MBean registered.
			if (newConfig != null) {
				Object mbean = getConfigMbeanInstance( newConfig );
				server.registerMBean( mbean, configOName );
			}
			
			/*
			 * the available attributes and operations depend on the configuration
			 */
			setMBeanInfoModified();
			
			/*
			 * set successful result code
			 */
			result = GlobalManagementCodes.OK.createMessage();
			
		} catch (MBeanRegistrationException e) {
			LOG.error( "cannot register ", e );
			// Registration failures become an error message instead of an exception, so invoke
			// still returns text.
			result = GlobalManagementCodes.EC_UNEXPECTED_ERROR.createMessage( e.getMessage() );
		} catch (Throwable t) {
			// Any other failure, runtime exceptions from getConfigMbeanInstance included, also
			// becomes an error message; in both error cases the MBeanInfo cache is not cleared.
			LOG.fatal( "unexpected problem", t );
			result = GlobalManagementCodes.EC_UNEXPECTED_ERROR.createMessage( t.getMessage() );
		}
		
		return result;
		
	}  // replaceConfiguration

	/**
	 * Imports all or some configurations.
	 * 
	 * @param everything    true if all configs are to be overwritten
     *                      false if just the configurations contained in configs are to be overwritten
     * @param requestedConfigs  a <code>Collection</code> of the versions.
	 * @return a message with error code and description
	 * or info that all configurations have been imported
	 */
	protected abstract ManagementMessage importConfiguration(boolean everything, Collection<String> requestedConfigs);

	/**
	 * Exports the configuration.
	 * 
	 * @return the exported configuration
	 */
	protected abstract String exportConfiguration();

	/*
	 * Performs the warm up and logs the state change.
	 */
	private List<ManagementMessage> warmUpAndLog() {
		
		// The start entry is always written; the end entry and the MBeanInfo reset follow only if
		// warmUp reached state 1, so a rejected warm-up leaves only the start entry.
		OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.WARMUP_START, null);
		List<ManagementMessage> result = warmUp();
		if (getSystemState() == 1) {
			OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.WARMUP_END, null);
			setMBeanInfoModified();
		}
		return result;
		
	}  // warmUpAndLog

	private String startServerAndLog() {
		
		OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.STARTSERVER_START, null);
		String result = startServer();
		// Success is judged by the resulting state, not by the string startServer returns.
		if (getSystemState() == 3) {
			OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.STARTSERVER_END, null);
			setMBeanInfoModified();
		}
		return result;
		
	}  // startServerAndLog

	private String suspendAndLog() {
		
	    OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.SUSPEND_START, null);
		String result = suspend();
		// Suspending counts as done only when the state is back at 1.
		if (getSystemState() == 1) {
			OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.SUSPEND_END, null);
			setMBeanInfoModified();
		}
		return result;
	}  // suspendAndLog

	private String stopServerAndLog() {
		
		OperationLogHelper.getInstance( componentName ).writeComponentStateChangeEntry( MonitorCodeForStateChange.STOPSERVER_START, null );
		String result = stopServer();
		// Stopping counts as done only when the state is 0.
		if (getSystemState() == 0) {
			OperationLogHelper.getInstance( componentName ).writeComponentStateChangeEntry( MonitorCodeForStateChange.STOPSERVER_END, null );
			setMBeanInfoModified();
		}
		return result;
		
	}  // stopServerAndLog

	@Override
	public MBeanInfo getMBeanInfo() {
		
		// These lists are used only when the cache is empty; on a cache hit they are discarded.
		List<MBeanAttributeInfo> attributes = new ArrayList<>();
		List<MBeanOperationInfo> operations = new ArrayList<>();
		
		// Rebuilt only after setMBeanInfoModified cleared the cache, e.g. after a state change or
		// a new configuration.
		if (mBeanInfo == null) {
			
			/*
			 * Set Common Attributes
			 */
			addAttributeInfo( attributes, "SystemState",			String.class, false );
			addAttributeInfo( attributes, "MonitorState",			String.class, false );
			addAttributeInfo( attributes, "configHistory",			List.class, false );
			addAttributeInfo( attributes, "listofconfigurations",	List.class, false );
			addAttributeInfo( attributes, "swVersion", 			String.class, false );
			addAttributeInfo( attributes, "buildNumber",			String.class, false );
			
			String description = "true if content differs from initial one";
			addAttributeInfo( attributes, "modified",		Boolean.class, false, description );
			
			// One-string parameter list shared by loadConfigByName, configureLog and
			// createNewConfiguration.
			MBeanParameterInfo[] onlyName = new MBeanParameterInfo[] {
				new MBeanParameterInfo( "name", String.class.getName(), " ")
			};
			
			/*
			 * Set configuration
			 * depending items
			 */
			if (configuration != null) {
				
				// Attributes and operations that read the current configuration are offered only
				// while one exists, matching the check in getAttribute.
				addAttributeInfo( attributes, ATT_CONFIG_ONAME,			ObjectName.class,	false );
				addAttributeInfo( attributes, "changelist",		String.class,	false );
				addAttributeInfo( attributes, "configname",		String.class,	false );
				addAttributeInfo( attributes, "currentConfigurationInfo",	VersionInformationEntry.class,	false );
				
				addOperationInfo( operations, "exportConfiguration",        null,   Map.class);
				MBeanParameterInfo[] onlyDate = new MBeanParameterInfo[] {
					new MBeanParameterInfo( "date",	Date.class.getName(), " " )
				};
				addOperationInfo( operations, "loadConfiguration",       onlyDate,   String.class );
				addOperationInfo( operations, "loadConfigByName", onlyName,   String.class );
				
				MBeanParameterInfo[] saveParams = new MBeanParameterInfo[] {
					new MBeanParameterInfo( "userName", 
							String.class.getName(), 
							"The name of the user saving this configuration" ),
					new MBeanParameterInfo( "userRole", 
							String.class.getName(), 
							"The role of the user saving this configuration" ),
					new MBeanParameterInfo( "comment", 
							String.class.getName(), 
							"The comment for this configuration" )
				};
				addOperationInfo( operations, "saveAll", saveParams, String.class );
					
				MBeanParameterInfo[] diffParams = new MBeanParameterInfo[] {
					new MBeanParameterInfo( "oldVersion", 
						VersionInformationEntry.class.getName(), "old version"),
					new MBeanParameterInfo( "newVersion", 
						VersionInformationEntry.class.getName(), "new version, null for editable config"),
				};
				addOperationInfo( operations, "getConfigDiff", diffParams, List.class);
				
			}  // if (configuration != null)
			
			// Import, log configuration and creation are offered in every state, even without a
			// configuration.
			MBeanParameterInfo[] importParams = new MBeanParameterInfo[] {
				new MBeanParameterInfo( "overwrite", 
					Boolean.class.getName(), " "),
				new MBeanParameterInfo( "configs", 
					Collection.class.getName(), "element type is String"),
			};
			addOperationInfo( operations, "importConfiguration", importParams, String.class);			
				
			addOperationInfo( operations, "configureLog", onlyName, null);
			addOperationInfo( operations, "createNewConfiguration",    onlyName, String.class);

			/*
			 * Operations depending on systemState
			 */
			
			switch ( getSystemState() ) {
				// Only the transitions for the current state are advertised: warmUp from 0, start
				// or stop from 1, suspend or stop from 3; any other value advertises none.
				case 0:
					addOperationInfo( operations, "warmUp",		null, String.class );
					break;
				case 1:
					addOperationInfo( operations, "startServer",	null, String.class );
					addOperationInfo( operations, "stopServer",	null, String.class );
					break;
				case 3:
					addOperationInfo( operations, "suspend",		null, String.class );
					addOperationInfo( operations, "stopServer",	null, String.class );
					break;
				default:
					break;
			}  // switch( <system state> )
			
			/*
			 * set the mbeaninfo
			 */
			
			MBeanAttributeInfo[] dAttributes = attributes.<MBeanAttributeInfo>toArray( new MBeanAttributeInfo[ attributes.size() ] );
			MBeanOperationInfo[] dOperations = operations.<MBeanOperationInfo>toArray( new MBeanOperationInfo[ operations.size() ] );
			
			// No constructors are described and the notification list is empty.
			mBeanInfo = new MBeanInfo(
				getClass().getName(), "components main MBean", dAttributes, null, dOperations, new MBeanNotificationInfo[ 0 ]
			);
			
		}  // if (mBeanInfo == null)
		
		return mBeanInfo;
		
	}  // getMBeanInfo

	/*
	 * Warmup
	 */
	
	protected List<ManagementMessage> warmUp() {
		// A dedicated warm-up test, when the subclass provides one, replaces the deprecated hooks.
		AbstractWarmupTest<T> warmupTest = getWarmupTest();
		List<ManagementMessage> result = null;
		boolean warmUpEnabled = false;
		if (warmupTest == null) {
			// By default performWarmupTests returns an empty list and canGoWarm accepts it, so
			// without overrides warm-up always succeeds.
			result = performWarmupTests();
			warmUpEnabled = canGoWarm(result);
		} else {
			try {
				// The test runs against the stored current version, reloaded through
				// getConfiguration, not against the in-memory editable configuration.
				T activeConfig = getConfiguration(getCurrentConfigInfo());
				result = warmupTest.perform( activeConfig );
				warmUpEnabled = warmupTest.isWarmupEnabled();
			} catch (ConfigurationStoreException | JAXBException | IOException e) {
				// A configuration that cannot be read counts as missing, and the state stays
				// unchanged.
				result = Collections.singletonList(
						GlobalManagementCodes.EC_MUSTBECONFIGURED.createMessage( componentName )
				);
			}
		}
		if (warmUpEnabled) {
			// Only success changes the state; a rejected warm-up leaves the previous value.
			systemState = 1;
		}
		return result;
	}  // warmUp

	/**
	 * implemented in increase encapsulation of systemState 
	 */
	@Deprecated
	protected boolean canGoWarm(List<ManagementMessage> results) {
		// An empty list means no test reported a problem.
		return results.isEmpty();
	}
	
	protected AbstractWarmupTest<T> getWarmupTest() {
		// Null selects the performWarmupTests/canGoWarm path in warmUp and skips the online check
		// in saveAll.
		return null;
	}
	
	/**
	 * Performs the warm up tests required for this component
	 * and returns a result for each one of them.
	 * If all tests are successful the component can be switched to warm up mode,
	 * otherwise not, i.e.<code>isEmpty</code> of this <code>Collection</code>.
	 */
	@Deprecated
	protected List<ManagementMessage> performWarmupTests() {
		return Collections.<ManagementMessage>emptyList();
	}
	
	/**
	 * Switches from online back to warm up mode.
	 * 
	 * @return	null if ok, otherwise an explanation
	 */
	protected String suspend() {
		// systemState is private, so overrides must call this to change it; the logging wrapper
		// judges success by the resulting state alone.
		systemState = 1;
		return null;
	}
	
	protected String startServer() {
		// Overrides must call this to reach state 3, since startServerAndLog logs the end entry
		// only for that state.
		systemState = 3;
		return null;
	}
	
	protected String stopServer() {
		// Overrides must call this to reach state 0, since stopServerAndLog logs the end entry
		// only for that state.
		systemState = 0;
		return null;
	}

	
	/*
	 * Diagnostic Methods
	 */
	
	protected int getSystemState() {
		return systemState;
	}

	protected String getMonitoringState() {
		return "ok";
	}
	
	/*
	 * Methods to implement
	 */
	
	protected abstract T getNewConfig();
	/**
	 * Wraps a configuration in the object that replaceConfiguration registers under configOName.
	 */
	protected abstract Object getConfigMbeanInstance(T config);
	protected abstract String loadConfigByDate(java.util.Date date);
	protected abstract String loadConfigByName(String name);
	protected abstract String saveConfig(String savedBy, String userRole, String comment);
	protected abstract List<String> getConfigNames();
	protected abstract String getChangeList();
	protected abstract VersionInformationEntry getCurrentConfigInfo();
	protected abstract String getSwVersion();
	protected abstract String getBuildNr();
	protected abstract List<VersionInformationEntry> getConfigHistory();

	@Override
	public void setAttribute(Attribute attribute)
	throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		// Every attribute is read-only, so any write is rejected.
		throw new AttributeNotFoundException("no writable attributes here");
	}
	
	/**
	 * Sets the MBeanInfo to dirty.
	 * 
	 * <br>
	 * <p>
	 * <i>Postcondition: <c>mBeanInfo == null</c></i>
	 * </p>
	 */
	protected void setMBeanInfoModified() {
		mBeanInfo = null;
	}
	
	/*
	 * Monitor Component Lifecycle
	 */
	@Override
	public void postRegister(Boolean registrationDone) {
		// Written once the server has called back after registration, whatever registrationDone
		// says.
		OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.DEPLOYED, null);
	}
	
	@Override
	public void postDeregister() {
		super.postDeregister();
		// The undeployed entry follows the inherited deregistration work.
		OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.UNDEPLOYED, null);
	}
	
}  // class AbstractComponentsMainMBean
