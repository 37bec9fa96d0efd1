package de.dalrefen.opencard.terminal.bcs;

import de.dalrefen.basecard.terminal.bcs.impl.JCTAPITerminalImpl;
import de.dalrefen.basecard.terminal.bcs.impl.JCTAPITerminalInfoImpl;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.ctapi.JCTAPI;
import de.dalrefen.java.ctapi.JCTAPILibraryManager;
import de.dalrefen.java.ctapi.impl.JCTAPIFactoryImpl;
import de.dalrefen.opencard.terminal.SubCardTerminalFactory;
import de.dalrefen.opencard.terminal.pcsc.JPCSCCardTerminalFactory;
import de.dalrefen.userconf.UserConfigurationManager;
import de.dalrefen.userconf.impl.DefaultUserConfigurationManager;
import de.dalrefen.userconf.xml.CTAPISetType;
import de.dalrefen.userconf.xml.CTAPIType;
import de.dalrefen.userconf.xml.DriverType;
import de.dalrefen.userconf.xml.NativeArchType;
import de.dalrefen.userconf.xml.NativeOSType;
import de.dalrefen.userconf.xml.NativeType;
import de.dalrefen.userconf.xml.SCConfiguration;
import de.dalrefen.userconf.xml.SCDriverTypes;
import de.dalrefen.userconf.xml.TerminalType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates the CT-API terminals of the user configuration: with the CT-API driver enabled, each
 * enabled terminal whose enabled CT-API type has sets (library, port, terminal number) becomes an
 * {@link OCFBCSTerminal}, an {@link OCFBCSClass3Terminal} where the reader has keypad and display,
 * over the first set that connects. The library of a set is the native entry it refers to, for
 * the operating system group (LINUX, WINDOWS, MACOS) and architecture (<code>os.arch</code>)
 * running.
 * <p>
 * Keeps the configured terminals (TerminalType) in use by the CT-API (BCS) side and those taken
 * by another factory, so that one reader is not driven by PC/SC and CT-API at once.
 */
public final class OCFBCSTerminalFactory implements SubCardTerminalFactory {

	private static final Log LOG = LogFactory.getLog(OCFBCSTerminalFactory.class);

	private static final List<TerminalType> INTERNAL_USED = new ArrayList<TerminalType>();

	private static final List<TerminalType> EXTERNAL_USED = new ArrayList<TerminalType>();

	/** The libraries this factory loaded, by file, with their handles. */
	private final Map<String, Long> libraries = new LinkedHashMap<String, Long>();

	/** The terminals this factory drives. */
	private final List<TerminalType> used = new ArrayList<TerminalType>();

	/**
	 * @return whether the terminal is driven over CT-API
	 */
	public static synchronized boolean isTerminalTypeInternalUsed(TerminalType tt) {
		return INTERNAL_USED.contains(tt);
	}

	/**
	 * Marks the terminal as taken by another factory.
	 */
	public static synchronized void addExternalUsedTerminalType(TerminalType tt) {
		if (tt != null && !EXTERNAL_USED.contains(tt)) {
			EXTERNAL_USED.add(tt);
		}
	}

	public static synchronized void removeExternalUsedTerminalType(TerminalType tt) {
		EXTERNAL_USED.remove(tt);
	}

	/**
	 * Marks the terminal as driven over CT-API, for the PC/SC factory as well.
	 */
	private static synchronized boolean addInternalUsedTerminalType(TerminalType tt) {
		if (EXTERNAL_USED.contains(tt) || INTERNAL_USED.contains(tt)) {
			return false;
		}
		INTERNAL_USED.add(tt);
		JPCSCCardTerminalFactory.addExternalUsedTerminalType(tt);
		return true;
	}

	private static synchronized void removeInternalUsedTerminalType(TerminalType tt) {
		INTERNAL_USED.remove(tt);
		JPCSCCardTerminalFactory.removeExternalUsedTerminalType(tt);
	}

	/**
	 * The terminals of the default user configuration.
	 */
	@Override
	public void createCardTerminals(CardTerminalRegistry registry, String[] terminalInfo)
			throws CardTerminalException, TerminalInitException {
		createCardTerminals(registry, null, terminalInfo, false);
	}

	@Override
	public void createCardTerminals(CardTerminalRegistry registry, UserConfigurationManager ucm, String[] terminalInfo,
			boolean onlyInitUserConfigurationManager) throws CardTerminalException, TerminalInitException {
		if (onlyInitUserConfigurationManager) {
			return;
		}
		SCConfiguration sc;
		try {
			sc = (ucm != null ? ucm : DefaultUserConfigurationManager.getManager()).getConfiguration().getSmartcard();
		} catch (IOException e) {
			throw new TerminalInitException("user configuration: " + e.getMessage());
		}
		if (sc == null || sc.getDrivers() == null || sc.getTerminals() == null || !ctapiEnabled(sc)) {
			return;
		}
		List<String> names = terminalInfo == null || terminalInfo.length == 0 ? null : Arrays.asList(terminalInfo);
		for (TerminalType tt : sc.getTerminals().getTerminal()) {
			CTAPIType ctapi = tt.getTypes() != null ? tt.getTypes().getCtapi() : null;
			if (!tt.isEnabled() || ctapi == null || !ctapi.isEnabled() || ctapi.getSets() == null
					|| (names != null && !names.contains(tt.getName())) || !addInternalUsedTerminalType(tt)) {
				continue;
			}
			boolean created = false;
			for (CTAPISetType set : ctapi.getSets().getSet()) {
				if (createCardTerminal(registry, tt, set)) {
					created = true;
					break;
				}
			}
			if (created) {
				used.add(tt);
			} else {
				removeInternalUsedTerminalType(tt);
			}
		}
	}

	private static boolean ctapiEnabled(SCConfiguration sc) {
		for (DriverType dt : sc.getDrivers().getDriver()) {
			if (dt.getName() == SCDriverTypes.CTAPI && dt.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the reader of the set connected and its terminal is in the registry
	 */
	private boolean createCardTerminal(CardTerminalRegistry registry, TerminalType tt, CTAPISetType set) {
		String file = set.getLibrary() != null && set.getLibrary().getRef() instanceof NativeType
				? libraryFile((NativeType) set.getLibrary().getRef()) : null;
		if (file == null) {
			LOG.warn("terminal " + tt.getName() + ": no CT-API library for this system in the set");
			return false;
		}
		String address = file + " ctn " + set.getCtn() + " port " + set.getPort();
		try {
			Long handle = libraries.get(file);
			if (handle == null) {
				handle = JCTAPILibraryManager.getLibraryManager().loadLibrary(file);
				libraries.put(file, handle);
			}
			JCTAPI jctapi = JCTAPIFactoryImpl.getFactory().getImplementation(SystemEnum.getCurrentSystem().ordinal());
			JCTAPITerminalImpl bcs = new JCTAPITerminalImpl(new JCTAPITerminalInfoImpl(handle, set.getCtn(), set.getPort()), jctapi);
			bcs.connect();
			try {
				registry.add(bcs.isKeyboardPresent() && bcs.isDisplayPresent()
						? new OCFBCSClass3Terminal(tt.getName(), address, bcs)
						: new OCFBCSTerminal(tt.getName(), address, bcs));
			} catch (Exception e) {
				bcs.disconnect();
				throw e;
			}
			LOG.debug("CT-API terminal " + tt.getName() + " at " + address);
			return true;
		} catch (Exception | LinkageError e) {
			LOG.warn("terminal " + tt.getName() + " at " + address + " not connected: " + e.getMessage());
			return false;
		}
	}

	/**
	 * @return the library file of the native entry for the system and architecture running, or null
	 */
	private static String libraryFile(NativeType nt) {
		SystemEnum system = SystemEnum.getCurrentSystem();
		for (NativeOSType os : nt.getOs()) {
			if (system != null && system.getGroup().name().equalsIgnoreCase(os.getName())) {
				for (NativeArchType arch : os.getArch()) {
					if (System.getProperty("os.arch").equals(arch.getName()) && arch.getLibrary() != null) {
						return arch.getLibrary().getFile();
					}
				}
			}
		}
		return null;
	}

	@Override
	public void open() throws CardTerminalException {
		// the libraries are loaded as the terminals are created
	}

	/**
	 * Unloads the libraries loaded; their terminals are closed before.
	 */
	@Override
	public void close() throws CardTerminalException {
		for (Long handle : libraries.values()) {
			try {
				JCTAPILibraryManager.getLibraryManager().unloadLibrary(handle);
			} catch (Exception e) {
				LOG.warn("CT-API library not unloaded: " + e.getMessage());
			}
		}
		libraries.clear();
		for (TerminalType tt : used) {
			removeInternalUsedTerminalType(tt);
		}
		used.clear();
	}
}
