package de.dalrefen.basecard.terminal.bcs;

/**
 * Selects a CT-API terminal: the loaded CT-API library, the terminal number (ctn) and the port
 * (pn) given to CT_init.
 */
public interface JCTAPITerminalInfo {

	/**
	 * @return handle of the CT-API library (see JCTAPILibraryManager.loadLibrary)
	 */
	long getLibraryHandle();

	/**
	 * @return terminal number (ctn)
	 */
	int getTerminalNo();

	/**
	 * @return port number (pn)
	 */
	int getPort();
}
