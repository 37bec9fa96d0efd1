/*
 * A macOS variant of LinuxMacosJPCSC that overrides only reconnect. It validates the arguments,
 * calls SCardReconnect, and writes the negotiated protocol back into the caller's Protocol object.
 * If the call fails with share mode 1 and disposition 1 or 2, it makes one best-effort reconnect
 * with share mode 2 and disposition 0.
 */
package de.dalrefen.java.pcsc.impl;

import de.dalrefen.common.ListUtil;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.Support;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.jni.pcsc.PCSC;
import de.dalrefen.jni.pcsc.PCSCException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MacJPCSC extends LinuxMacosJPCSC {

	private static final Log LOG = LogFactory.getLog(MacJPCSC.class);

	public MacJPCSC() throws IllegalArgumentException {
		// The system list holds a single entry, the ordinal of SystemEnum.MACOS.
		super(ListUtil.toList(new int[] { SystemEnum.MACOS.ordinal() }), Support.ALL_VERSIONS_LIST);
	}

	@Override
	public void reconnect(final long cardHandle, final int shareMode, final Protocol protocol, final int disposition) throws PCSCException {
		checkReconnectArguments(shareMode, protocol, disposition);
		try {
			final int newProtocol = PCSC.SCardReconnect(cardHandle, shareMode, protocol.getValue(), disposition);
			protocol.setValue(newProtocol);
		} catch (PCSCException e) {
			if( shareMode == 1 && (disposition == 1 || disposition == 2) ) {
				// retry in shared mode, leaving the card as is
				try {
					final int newProtocol2 = PCSC.SCardReconnect(cardHandle, 2, protocol.getValue(), 0);
					protocol.setValue(newProtocol2);
				} catch( PCSCException e2 ) {
					LOG.debug("reconnect failed: " + e2.getMessage(), e2);
				}
			}
			// The first failure is always rethrown, even when the fallback reconnect succeeded; a
			// failed fallback is only logged at debug level.
			throw e;
		}
	}
	
}
