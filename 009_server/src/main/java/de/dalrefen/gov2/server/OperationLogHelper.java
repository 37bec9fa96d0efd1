/*
 * Keeps one logging helper per software unit in a static table keyed by unit name, so callers must
 * register it with newInstance before getInstance returns it. Each entry is a pipe-separated line
 * of host, message code, an optional unit, the resource-bundle text, extra text and shortened
 * exception text, built by composeEntry. Message entries go to a per-unit logger, monitor entries
 * go to the monitor log and MonitorAgent, and config change reports go to the document log line by
 * line. Error and fatal messages also become SNMP traps, carrying a self-test report that is
 * cached for a minute. Static deprecated helpers diff old and new values, recursing into maps and
 * sets, to build ConfigurationLogEntry lists.
 */
package de.dalrefen.gov2.server;

import de.dalrefen.gov2.server.constants.monitoring.MonitorCodeForStateChange;
import de.dalrefen.gov2.server.monitoring.MonitorAgent;
import de.dalrefen.gov2.server.monitoring.MsgDTO;
import de.dalrefen.gov2.server.monitoring.SNMPTrapSender;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class OperationLogHelper  {
	
	private static final String DOC_LOGGER = "DOCLogger";
	private static final String MON_LOGGER = "Gov2MonitorLog";
	private static final String MSG_LOGGER = "Gov2MSGLogger";
	
	/**
	 * Levels understood by writeMessageLogEntry; any other int, not just 5, falls into its fatal
	 * branch.
	 */
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO  = 2;
	public static final int LOG_LEVEL_WARN  = 3;
	public static final int LOG_LEVEL_ERROR = 4;
	public static final int LOG_LEVEL_FATAL = 5;
	
	

	/**
	 * Shared by all instances and filled by the first constructor, so getHostName returns null
	 * until some instance exists.
	 */
	private static String hostName = null;
	private final Log msgLOG;
	/**
	 * A Hashtable, so its calls are synchronized; calling newInstance again for the same unit
	 * replaces the registered helper, while callers holding the old one keep using it.
	 */
	private static Map<String,OperationLogHelper> logHelperTable = new Hashtable<String,OperationLogHelper>();
	
	public static final Log DOC_LOG = LogFactory.getLog(DOC_LOGGER);
	public static final Log MON_LOG = LogFactory.getLog(MON_LOGGER);
	private static final Log LOG = LogFactory.getLog(OperationLogHelper.class);
	

	/**
	 * SimpleDateFormat keeps mutable parse state, which is why the Date overload of
	 * writeConfigurationChanges formats inside a synchronized block on it.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Maximum number of characters of an exception's toString text copied into an entry; changed
	 * through setStackTraceLength.
	 */
	private int stackTraceLength = 200;
	private final ResourceBundle msgBundle;
	private final String swUnit;
	
	private static final long SELFTEST_PERIOD = 60000; // one minute
	/**
	 * Starting at 0 makes the first trap always run a fresh self-test, since current millis far
	 * exceed the 60000 ms period.
	 */
	private long lastSelfTestTime = 0;
	private String selfTestReport = "";
	
	
	/**
	 * Read once at construction, so setting the system property later does not enable traps for
	 * existing helpers.
	 */
	private final boolean doSNMPTraps;

	

	private OperationLogHelper(String swUnit, ResourceBundle msgBundle) {
		this.msgBundle = msgBundle;
		this.swUnit = swUnit;
		// The category is the message logger name plus the unit, for example unit "core" logs to
		// "Gov2MSGLogger.core".
		msgLOG = LogFactory.getLog(MSG_LOGGER.concat(".".concat(swUnit)));
		doSNMPTraps = (System.getProperty("drariren.snmp.managementhost")!= null);
		if (hostName == null) {
			initHostName();
		}
	}
	
	/**
	 * Returns null when no helper was registered for the unit.
	 */
	public static OperationLogHelper getInstance(String swUnit) {
		return logHelperTable.get(swUnit);
	}
	
	public static OperationLogHelper newInstance(String swUnit, ResourceBundle resourceBundle) {
		OperationLogHelper logger = new OperationLogHelper(swUnit, resourceBundle);
		logHelperTable.put(swUnit, logger);
		return logger;
	}

	
	


	private static void initHostName() {
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			LOG.info("Cant get Hostname.",e);
			hostName = "unknown";
		}
	}
	
	/**
	 * Synchronized because it reads and replaces the cached report and timestamp. The report is
	 * rebuilt only when more than 60000 ms have passed; otherwise the previous one is appended
	 * unchanged. A rebuild starts with free memory and thread count, then appends the raw servlet
	 * response, the -1 ping fields on a general failure, or nothing more on ConnectException. The
	 * timestamp advances even after a failure, so the servlet is asked again only in the next
	 * period.
	 */
	private synchronized String concatSelfTestResults(String msg) {
		if (System.currentTimeMillis() - lastSelfTestTime > SELFTEST_PERIOD) {
			InputStream is = null;
			StringBuffer newReport = new StringBuffer("FREE_MEMORY=");
			newReport.append(Runtime.getRuntime().freeMemory());
			newReport.append("|ACTIVE_THREADS=");
			newReport.append(Thread.activeCount());
			try {
				String url = getUrl();
				HttpURLConnection con;
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setDoOutput(false);
				con.setRequestMethod("GET");
				is = con.getInputStream();
				StringBuffer sb = new StringBuffer();
				int b;
				// Each byte is cast straight to char, so the response is read as single-byte text.
				while ((b = is.read()) > -1) {
					sb.append((char) b);
				}
				LOG.debug("REMOTE SELF-TEST: " + sb);
				newReport.append(sb.toString());
			} catch (ConnectException e) {
				LOG.error("Cannot connect to selftest servlet, check settings of system properties " + 
						"'drariren.httpHost' and 'drariren.httpPort': " + e.getLocalizedMessage());
			} catch (Exception e) {
				LOG.error("SELFTESTERROR: " + e.getLocalizedMessage());
				LOG.debug("Selftest exception: ", e);
				newReport.append("|DB_PING=-1|JMS_PING=-1");
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LOG.error("", e);
					}
				}
			}
			selfTestReport = newReport.toString();
			lastSelfTestTime = System.currentTimeMillis();
		}
		return msg + selfTestReport;
	}

	/**
	 * Walks the stack from its last element, the outermost frame, toward the current one, so the
	 * prefix match nearest the start of the thread picks the servlet. For example, an oscibackend
	 * frame below a core frame selects osci-backend-entry.
	 */
	private String getUrl() {		
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StringBuilder url = new StringBuilder("http://" + 
				ApplicationServerTools.getHttpHostName() + ":" + 
				ApplicationServerTools.getHttpPortNumber() +
				"/");
		int i;
		// pick the self-test servlet matching the outermost known caller package
		for (i = stack.length - 1; i >= 0; i--) {
			String source = stack[i].getClassName();
			if (source.startsWith("de.dalrefen.gov2.core")
					|| source.startsWith("de.dalrefen.gov2.netsigner")) {
				url.append("corembeanloader/RegisterCoreMBeanServlet");
				break;
			} else if (source.startsWith("de.dalrefen.gov.ocspcrlrelay")) {
				url.append("mbeanloader/RelayRegisterMBeanServlet");
				break;
			} else if (source.startsWith("de.dalrefen.gov2.oscibackend")) {
				url.append("osci-backend-entry/RegisterMBeanServlet");
				break;
			} else if (source.startsWith("de.dalrefen.gov2.oscimanager") 
					|| source.startsWith("de.dalrefen.gov2.osciserver")) {
				url.append("osci-manager-entry/RegisterMBeanServlet");
				break;
			}
			
		}
		// The loop ran to the end without a break only when no frame matched, leaving i at -1.
		if (i < 0) {
			// anything else
			url.append("commons_mbeanloader/RegisterMBeanServlet");
		}
		url.append("?perform_self_test=true");
		LOG.debug(url);
		return url.toString();
	}

	public static String getJDBCdatasourceJNDI() {
		return "jdbc/GovServerCommon";
	}
	
	

	
	/**
	 * Entries built here omit the unit field because the logger category already names it; the
	 * composed text is returned whatever the level.
	 */
	public String writeMessageLogEntry(int logLevel, String msgCode, String subComponent, String addText, Throwable ex) {
		String str = composeEntry(msgCode, false, addText, ex);
		switch (logLevel) {
			case LOG_LEVEL_DEBUG: msgLOG.debug(str);break;
			case LOG_LEVEL_INFO: msgLOG.info(str);break;
			case LOG_LEVEL_WARN: msgLOG.warn(str);break;
			case LOG_LEVEL_ERROR:  {
				msgLOG.error(str);
				if (doSNMPTraps) {
					sendNotification(msgCode, str);
				}
			} break;
			// Also reached by any level value outside 1 to 4.
			default: { // LOGLEVEL_FATAL
				msgLOG.fatal(str);
				if (doSNMPTraps) {
					sendNotification(msgCode, str);
				}
			}
		}
		return str;
	}

	/**
	 * The OID is picked by the two-letter prefix of the message code; codes with no listed prefix
	 * keep the first OID.
	 */
	private void sendNotification(String msgCode, String msg) {
		String oid = "1.3.6.1.4.1.28939.2.1.1.0.1"; // 1
		if (msgCode.startsWith("CS")) {
			oid = "1.3.6.1.4.1.28939.2.1.1.0.1"; // 1
		} else if (msgCode.startsWith("RE")) {
			oid = "1.3.6.1.4.1.28939.2.2.1.0.1"; // 2
		} else if (msgCode.startsWith("OM")) {
			oid = "1.3.6.1.4.1.28939.2.3.1.0.1"; // 3
		} else if (msgCode.startsWith("OB")) {
			oid = "1.3.6.1.4.1.28939.2.4.1.0.1"; // 4
		} else if (msgCode.startsWith("AS")) {
			oid = "1.3.6.1.4.1.28939.2.5.10.0.1"; // 5
		} else if (msgCode.startsWith("NS")) {
			oid = "1.3.6.1.4.1.28939.2.7.1.0.1"; // 7
		} else if (msgCode.startsWith("OS")) {
			oid = "1.3.6.1.4.1.28939.2.8.1.0.1"; // 8
		}
		String out = concatSelfTestResults(msg);
		// The trap text is limited to 255 UTF-8 bytes. The suffix is 87 bytes, so characters are
		// dropped from the end until the text fits in 168 bytes, then the suffix is added; a
		// 300-byte ASCII message ends as 168 + 87 = 255 bytes.
		if (out.getBytes(StandardCharsets.UTF_8).length > 255) {
			String trunc = "...message truncated, see logging output of category 'Gov2MSGLogger' for complete text.";
			int maxLen = 255 - trunc.getBytes(StandardCharsets.UTF_8).length;			
			while (out.getBytes(StandardCharsets.UTF_8).length > maxLen) {
				out = out.substring(0, out.length() - 1);
			}
			out += trunc;
		}
		SNMPTrapSender.sendNotification(oid,out);
	}
	
	/**
	 * Returns "code|text" when the bundle has the key; if the lookup throws, only the code is
	 * returned.
	 */
	public String getMessage(String msgCode){
		String msgText = null;
		if(msgCode != null){
			try {
				msgText = msgBundle.getString(msgCode);
			} catch (Exception e) {
				return msgCode;
			} 
		}
		return msgCode + "|" + msgText;
	}
	
	/**
	 * Sent to MonitorAgent with both the unit and subcomponent, then logged at debug level to the
	 * monitor log.
	 */
	public String writeMonitorLogEntry(String msgCode, String subComponent, String addText) {
		String str = composeEntry(msgCode, false, addText, null);
		MonitorAgent monAgent = MonitorAgent.getInstance();
		monAgent.sendMessage(new MsgDTO(swUnit,subComponent, msgCode, str));
		MON_LOG.debug(str);
		return str;
	}
	
	/**
	 * Here the unit is put into the entry text and also used as the subcomponent of the monitor
	 * message.
	 */
	public String writeComponentStateChangeEntry(MonitorCodeForStateChange msgCode, String addText) {
		String str = composeEntry(msgCode.getValue(), true, addText, null);
		MON_LOG.debug(str);
		MonitorAgent monAgent = MonitorAgent.getInstance();
		String forWebAdmin = composeEntry(msgCode.getValue(), true, addText, null);
		// composeEntry always appends '|' right after the code, so the text never ends without one
		// and this strips exactly that trailing separator.
		monAgent.sendMessage(new MsgDTO(swUnit, swUnit, msgCode.getValue(), forWebAdmin.substring(0, forWebAdmin.length()-1)));
		return str;
	}
	
	/**
	 * The StringTokenizer skips empty tokens, so each report line becomes one debug entry and
	 * blank lines are dropped.
	 */
	public String writeConfigurationChanges(String oldVersion, String newVersion, String configName, Collection<ConfigurationLogEntry> changes, ConfigurationRole role) {
		String report = formatConfigChangeReport(oldVersion, newVersion, configName, changes, role);
		StringTokenizer tok = new StringTokenizer(report, "\n", false);
		while (tok.hasMoreTokens()) {
			DOC_LOG.debug(tok.nextToken());
		}
		return report;
	}
	
	public String formatConfigChangeReport(String oldVersion, String newVersion, String configName, Collection<ConfigurationLogEntry> changes, ConfigurationRole role) {
		StringBuffer buf = new StringBuffer();
		buf.append("Start config changes for " );
		buf.append(swUnit);
		buf.append(", configuration ");
		buf.append(configName);
		buf.append(", version ");
		buf.append(oldVersion);
		buf.append(" to ");
		buf.append(newVersion);
		buf.append(", made by administrator ");
		buf.append(role.getUserName());
		buf.append('\n');
		int i=1;
		for(ConfigurationLogEntry change : changes){
			buf.append(" No. ");
			// Numbers below 10 get an extra space so " No.  9:" lines up with " No. 10:";
			// numbering starts at 1 in the collection's iteration order.
			if(i <10){
				buf.append(' ');
			}			
			buf.append(i++);
			buf.append(": change attribute: ");
			buf.append(change.getAttribute());
			buf.append(" from value: ");
			buf.append(change.getOldValue());
			buf.append(" to value: ");
			buf.append(change.getNewValue());
			buf.append('\n');
		}
		buf.append("End of config change report");
		return buf.toString();
	}
	
	/**
	 * Both dates become 14-digit yyyyMMddHHmmss strings before the String overload builds and logs
	 * the report.
	 */
	public String writeConfigurationChanges(Date oldVersion, Date newVersion, String configName, List<ConfigurationLogEntry> changes, ConfigurationRole role) {
		String oldStr;
		String newStr;
		synchronized (dateFormat) {
			oldStr = dateFormat.format(oldVersion);
			newStr = dateFormat.format(newVersion);
		}
		return writeConfigurationChanges(oldStr, newStr, configName, changes, role);
	}
	
	/**
	 * Fields are host, code, unit if asked, bundle text, extra text, exception text, each followed
	 * by '|'. A missing bundle key just leaves out that field, so host "h1", code "CS001" and
	 * extra text "x" give "h1|CS001|x|". The exception part is its toString (class and message),
	 * not its stack frames, cut to stackTraceLength characters.
	 */
	private String composeEntry(String msgCode, boolean insertSWUnit, String addText, Throwable ex) {
		StringBuilder retStr = new StringBuilder(hostName);
		retStr.append('|');
		retStr.append(msgCode);
		retStr.append('|');
		if (insertSWUnit) {
			retStr.append(swUnit);
			retStr.append('|');
		}
		
		// get message text, handling must not throw an exception !!!
		if (msgCode != null) {
			try {
				String msgText = msgBundle.getString(msgCode);
				retStr.append(msgText);
				retStr.append('|');
			} catch (MissingResourceException e) {
				// no message text available, do nothing...
			} 
		}
		
		if (addText != null) {
			retStr.append(addText);
			retStr.append('|');
		}
		String exText = null;
		if (ex != null) {
			exText = ex.toString();
			if (exText.length() > stackTraceLength) {
				exText = exText.substring(0, stackTraceLength);
			}
		}
		if (exText != null) {
			retStr.append(exText);
			retStr.append('|');
		}
		return retStr.toString();
	}

	public static String getHostName() {
		return hostName;		
	}

	public void setStackTraceLength(int stackTraceLength) {
		this.stackTraceLength = stackTraceLength;
	}
	
	/**
	 * Adds entries only when the values differ, with null equal only to null. The branch is picked
	 * by the type of whichever value is non-null: maps and sets recurse per key or element,
	 * DiffCreator is used only when both values exist, and anything else becomes one entry.
	 */
	@Deprecated
	public static void createChangeLogEntry(List<ConfigurationLogEntry> changes, Object oldValue, Object newValue, String name) {
		if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
			Object existingValue = oldValue == null ? newValue : oldValue;
			if (existingValue instanceof Map) {
				createMapChangeLog(changes, (Map) oldValue, (Map) newValue, name);
			} else if (existingValue instanceof Set) {
				createSetChangeLog(changes, (Set) oldValue, (Set) newValue, name);
			} else if (existingValue instanceof DiffCreator && oldValue != null && newValue != null) {
				changes.addAll(((DiffCreator) newValue).diff(oldValue, name));
			} else {
				changes.add(new ConfigurationLogEntry(name, getEntryRepresentation(newValue), getEntryRepresentation(oldValue)));
			}
		}
	}

	/**
	 * Boxing lets equals do the comparison, so equal ints add no entry.
	 */
	@Deprecated
	public static void createChangeLogEntry(List<ConfigurationLogEntry> changes, int oldValue, int newValue, String name) {
		createChangeLogEntry(changes, Integer.valueOf(oldValue), Integer.valueOf(newValue), name);
	}

	@Deprecated
	public static void createChangeLogEntry(List<ConfigurationLogEntry> changes, long oldValue, long newValue, String name) {
		createChangeLogEntry(changes, Long.valueOf(oldValue), Long.valueOf(newValue), name);
	}

	/**
	 * Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0, unlike the ==
	 * operator.
	 */
	@Deprecated
	public static void createChangeLogEntry(List<ConfigurationLogEntry> changes, double oldValue, double newValue, String name) {
		createChangeLogEntry(changes, Double.valueOf(oldValue), Double.valueOf(newValue), name);
	}

	@Deprecated
	public static void createChangeLogEntry(List<ConfigurationLogEntry> changes, boolean oldValue, boolean newValue, String name) {
		createChangeLogEntry(changes, Boolean.valueOf(oldValue), Boolean.valueOf(newValue), name);
	}

	@Deprecated
	public static void createChangeLogEntry(List<ConfigurationLogEntry> changes, char oldValue, char newValue, String name) {
		createChangeLogEntry(changes, Character.valueOf(oldValue), Character.valueOf(newValue), name);
	}

	/**
	 * Shown as the value for whichever side is null.
	 */
	private final static String UNSET = "(no value)";
	
	/**
	 * Certificates show subject and issuer DN, ShortDescriptable values show their short form, and
	 * everything else uses toString.
	 */
	@Deprecated
	private static String getEntryRepresentation(Object o) {
		if (o == null) { return UNSET; }
		
		if (o instanceof X509Certificate) {
			X509Certificate cert = (X509Certificate) o;
			return "(subjectDN: " + cert.getSubjectDN() + ", issuerDN: " + cert.getIssuerDN() + ")";
		
		}else if (o instanceof ShortDescriptable) {
			return ((ShortDescriptable) o).toShortString();
		}
		return o.toString();
	}

	/**
	 * A null map counts as empty. Each old key is compared with the new map's value, which is null
	 * when the key was removed, so a removal shows as a change to no value. Keys only in the new
	 * map are then logged as additions. Keys extend the name with a dot, so name "cfg" and key
	 * "port" give "cfg.port", and nested maps recurse to "cfg.a.b".
	 */
	@Deprecated
	private static void createMapChangeLog(List<ConfigurationLogEntry> changes, Map<?,?> oldValues, Map<?,?> newValues, String name) {
		Map<?,?> allOldValues = oldValues == null ? new Hashtable(1) : oldValues;
		Map<?,?> allNewValues = newValues == null ? new Hashtable(1) : newValues;
		for (Map.Entry<?, ?> entry : allOldValues.entrySet()) {
			createChangeLogEntry(changes, entry.getValue(), allNewValues.get(entry.getKey()), name + "." + entry.getKey());
		}
		for (Map.Entry<?, ?> entry : allNewValues.entrySet()) {
			if (!allOldValues.containsKey(entry.getKey())) {
				createChangeLogEntry(changes, null, entry.getValue(), name + "." + entry.getKey());
			}
		}
	}
	
	/**
	 * Added elements are new minus old, removed ones are old minus new, and both are logged under
	 * name plus ".element", removals first. For old {a, b} and new {b, c}, a is logged as removed
	 * and c as added.
	 */
	@Deprecated
	private static void createSetChangeLog(List<ConfigurationLogEntry> changes, Set<?> oldValues, Set<?> newValues, String name) {
		Set<Object> addedValues = new HashSet<Object>();
		Set<Object> removedValues = new HashSet<Object>();
		if (newValues != null) { addedValues.addAll(newValues); }
		if (oldValues != null) { 
			addedValues.removeAll(oldValues);
			removedValues.addAll(oldValues);
		}
		if (newValues != null) { removedValues.removeAll(newValues); }
		for (Object object : removedValues) {
			createChangeLogEntry(changes, object, null, name + ".element");
		}
		for (Object object : addedValues) {
			createChangeLogEntry(changes, null, object, name + ".element");
		}
	}

	public static void logEnvironmentInfo(Log log, int logLevel) {
	}
	
	@Deprecated
	public static void logTestStart(String testName) {
		logTestStarting(testName);
	}
	
	
	/**
	 * Returns without logging if any frame on the current stack belongs to the RunTests runner
	 * class.
	 */
	public static void logTestStarting(String testName) {
		// no log entry when running inside the RunTests runner
		StackTraceElement[] tmpStackTrace = Thread.currentThread().getStackTrace();
		for (StackTraceElement tmpStackTraceElement : tmpStackTrace) {
			if ("de.dalrefen.runit.RunTests".equals(tmpStackTraceElement.getClassName())) {
				return;
			}
		}
		LOG.warn("########## starting test \"" + testName + "\"() #############");
	}
	
	/**
	 * Logs every time, with no stack check like the one in logTestStarting.
	 */
	public static void logTestSuiteStart(String testSuiteName) {
		LOG.warn("xxxxxxxxxx starting test suite '" + testSuiteName + "' xxxxxxxxxx");
	}
	
}
