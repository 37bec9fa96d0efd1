/*
 * Adds a lifecycle with states 0, 1 and 3 to AbstractConfigurationMBean, while subclasses keep the
 * state themselves through getSystemState and the four abstract transition methods. getAttribute
 * and createDynamicMBeanInfo extend the parent's results with SystemState and MonitorState, and
 * invoke handles warmUp, suspend, startServer and stopServer itself before passing any other
 * operation to the parent. Each transition is wrapped so an OperationLogHelper entry for this
 * component is written before it and, when the resulting state shows success, after it.
 */
package de.dalrefen.gov2.server.admin.mbean;

import de.dalrefen.gov2.server.OperationLogHelper;
import de.dalrefen.gov2.server.constants.admin.AdminGlobals;
import de.dalrefen.gov2.server.constants.admin.GlobalManagementCodes;
import de.dalrefen.gov2.server.constants.admin.ManagementMessage;
import de.dalrefen.gov2.server.constants.monitoring.MonitorCodeForStateChange;

import java.util.List;
import java.util.ResourceBundle;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractConfigurationAndStateMBean extends AbstractConfigurationMBean {
	
	private static final Log LOG = LogFactory.getLog(AbstractConfigurationAndStateMBean.class);
	
	/**
	 * Key of the OperationLogHelper looked up by every logging wrapper and registration callback.
	 */
	private final String componentName;
	
	/**
	 * Implementations must make sure that the resource bundle
	 * caters for the following keys.
	 * <ul>
	 * <li>CO.msg.alert.alreadyInThatState</li>
	 * <li>CO.msg.error.mustBeHotToSuspend</li>
	 * <li>CO.msg.error.mustBeWarmToStart</li>
	 * </ul>
	 * 
	 * @param messages       the resource bundle
	 * @param componentName  the name of this component
	 */
	protected AbstractConfigurationAndStateMBean(ResourceBundle messages, String componentName) {
		super(messages);
		this.componentName = componentName;
		// The helper is created only if none exists for this name, so several MBeans of one
		// component share it.
		if (OperationLogHelper.getInstance(componentName) == null) {
			OperationLogHelper.newInstance(componentName, messages);
		}
	}
	
	@Override
	public Object getAttribute(String actionName)
	throws AttributeNotFoundException, MBeanException, ReflectionException {

		try {
			// The parent resolves its own attributes first; only its AttributeNotFoundException
			// leads to the lifecycle attributes below.
			return super.getAttribute(actionName);
		} catch (AttributeNotFoundException e) {
			/*
			 * process additional attributes
			 */
			if (actionName.equals("SystemState")) {
				// The state indexes SYSTEMSTATE_STR directly, so getSystemState must return a
				// valid index.
				return AdminGlobals.SYSTEMSTATE_STR[getSystemState()];
			}
			if (actionName.equals("MonitorState")) {
				return getMonitoringState();
			}
			throw new AttributeNotFoundException(actionName);
		}
		
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature)
	throws MBeanException, ReflectionException {

		// Lifecycle operations are decided here by state and never reach the parent.
		if (actionName.equals("warmUp")) {
			switch (getSystemState()) {
				case 1:
					return GlobalManagementCodes.EC_ALREADYINTHATSTATE.createMessage(componentName).toString();
				case 3:
					return GlobalManagementCodes.EC_MUSTBEOFFLINETOWARMUP.createMessage(componentName).toString();
				default:
					boolean doConnectionCheck = true;
					// An optional Boolean in params[0] switches the connection check; a missing,
					// null or non-Boolean first parameter keeps the default true. E.g. params
					// {Boolean.FALSE} leads to warmUp(false).
					if (params != null && params.length > 0 && (params[0] instanceof Boolean)) {
						doConnectionCheck = ((Boolean) params[0]).booleanValue();
						LOG.debug("doConnectionCheck set to " + doConnectionCheck);
					}					

					List<ManagementMessage> messages = warmupAndLog(doConnectionCheck);
					
					// Messages are joined with a backslash-ampersand pair; an empty list returns
					// "".
					StringBuffer sb = new StringBuffer();
					String separator = "";
					for (ManagementMessage message: messages) {
						sb.append(separator);
						sb.append(message.toString());
						separator = "\\&";
					}
					return sb.toString();
			}
		}
		if (actionName.equals("suspend")) {
			switch (getSystemState()) {
				case 0:
					return "CO.msg.error.mustBeHotToSuspend";
				case 1:
					return "CO.msg.alert.alreadyInThatState";
				default:
					return suspendAndLog();
			}
		}
		if (actionName.equals("startServer")) {
			switch (getSystemState()) {
				case 0:
					return "CO.msg.error.mustBeWarmToStart";
				case 3:
					return "CO.msg.alert.alreadyInThatState";
				default:
					return startServerAndLog();
			}
		}
		if (actionName.equals("stopServer")) {
			switch (getSystemState()) {
				case 0:
					return "CO.msg.alert.alreadyInThatState";
				default:
					return stopServerAndLog();
			}
		}
		// All other operations, unknown names included, are left to the parent.
		return super.invoke(actionName, params, signature);
		
	}

	/*
	 * Performs the warm up and logs the state change.
	 */
	private List<ManagementMessage> warmupAndLog(boolean doConnectionCheck) {
		
		OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.WARMUP_START, null);
		
		// The start entry is always written; the end entry only when the state became 1.
		List<ManagementMessage> result = warmUp(doConnectionCheck);
		
		if (getSystemState() == 1) {
			OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.WARMUP_END, null);
		}
		
		return result;
	}

	private String startServerAndLog() {
		
		OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.STARTSERVER_START, null);
		
		String result = startServer();
		
		// Success is judged by the resulting state, not by the returned string.
		if (getSystemState() == 3) {
			OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.STARTSERVER_END, null);
		}
		
		return result;
	
	}

	private String suspendAndLog() {
		
	    OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.SUSPEND_START, null);
		
		String result = suspend();
		
		if (getSystemState() == 1) {
			OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.SUSPEND_END, null);
		}
		
		return result;
	
	}

	private String stopServerAndLog() {
		
		OperationLogHelper.getInstance( componentName ).writeComponentStateChangeEntry( MonitorCodeForStateChange.STOPSERVER_START, null );
		
		String result = stopServer();
		
		if (getSystemState() == 0) {
			OperationLogHelper.getInstance( componentName ).writeComponentStateChangeEntry( MonitorCodeForStateChange.STOPSERVER_END, null );
		}
		
		return result;
	}

	/*
	 * Warmup
	 */
	
	protected abstract List<ManagementMessage> warmUp();
	protected List<ManagementMessage> warmUp(boolean doConnectionCheck) {
		// The default ignores the flag; subclasses that perform a connection check override this
		// overload.
		return warmUp();
	}
	
	/**
	 * Switches from online back to warm up mode.
	 * 
	 * @return	null if ok, otherwise an explanation
	 */
	protected abstract String suspend();
	
	protected abstract String startServer();
	
	protected abstract String stopServer();
	/*
	 * Diagnostic Methods
	 */
	
	@Override
	protected void createDynamicMBeanInfo(List<MBeanAttributeInfo> attributeInfos, List<MBeanOperationInfo> operationInfos) {
		
		LOG.debug("(start) createDynamicMBeanInfo()");
		
		// Advertises only the transitions that fit the state when the info is built: warmUp from
		// 0, start or stop from 1, suspend or stop from 3.
		switch (getSystemState()) {
			case 0:
				addOperationInfo(operationInfos, "warmUp",			null, String.class);
				break;
			case 1:
				addOperationInfo(operationInfos, "startServer",		null, String.class);
				addOperationInfo(operationInfos, "stopServer",		null, String.class);
				break;
			case 3:
				addOperationInfo(operationInfos, "suspend",			null, String.class);
				addOperationInfo(operationInfos, "stopServer",		null, String.class);
				break;
			default:
				break;
		}
			
		addAttributeInfo(attributeInfos, "SystemState",			String.class, false);
		addAttributeInfo(attributeInfos, "MonitorState",		String.class, false);

		// The parent then adds its own entries to the same lists.
		super.createDynamicMBeanInfo(attributeInfos, operationInfos);
		
	}
	
	/**
	 * Must return 0, 1 or 3 for the operation checks above to apply, and a valid SYSTEMSTATE_STR
	 * index for getAttribute.
	 */
	protected abstract int getSystemState();

	protected String getMonitoringState() {
		return "ok";
	}
	
	@Override
	public void postRegister(Boolean registrationDone) {
		// The deployed entry follows the parent's registration work.
		super.postRegister(registrationDone);
		OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.DEPLOYED, null);
	}
	
	@Override
	public void postDeregister() {
		super.postDeregister();
		OperationLogHelper.getInstance(componentName).writeComponentStateChangeEntry(MonitorCodeForStateChange.UNDEPLOYED, null);
	}
	
}  // class AbstractConfigurationAndStateMBean
