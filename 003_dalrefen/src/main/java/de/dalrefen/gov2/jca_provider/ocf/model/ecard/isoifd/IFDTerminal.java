/*
 * Terminal operations in the PC/SC style, passed around as plain long handles. `establishContext`
 * and `connect` return handles, and the other methods take them back to transmit APDUs, send
 * control data, bracket transactions and disconnect. PIN verification and modification take
 * parameter objects and return raw response bytes. Every method declares Exception.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

import de.dalrefen.java.pcsc.Protocol;

import java.util.List;

public interface IFDTerminal {
	
	public List<IFDStatus> getStatus(long ifdTerminalHandle) throws Exception;
	public IFDCapabilities getCapabilities(long ifdTerminalHandle, String extPIN) throws Exception;
	public long establishContext() throws Exception;
	public void releaseContext(long contextHandle) throws Exception;

	public boolean beginTransaction(long ifdCardHandle, long timeout) throws Exception;
	public long connect(long ifdHandle, int slotIndex, boolean exclusive) throws Exception;
	/**
	 * This overload also fixes the slot protocol through the PC/SC Protocol type; the other
	 * overload leaves the protocol choice to the implementation.
	 */
	public long connect(long ifdHandle, int slotIndex, boolean exclusive, Protocol slotProtocol) throws Exception;
	public void disconnect(long ifdCardHandle, int disposition) throws Exception;
	public void endTransaction(long ifdCardHandle) throws Exception;
	public byte[] transmit(long ifdCardHandle, byte[] command) throws Exception;
	public byte[] controlIFD(long ifdHandle, byte[] data) throws Exception;
	/**
	 * Slot, input unit, display, timeouts and prompts all come from the parameter object rather
	 * than from separate arguments.
	 */
	public byte[] verifyUser(VerifyUserParameter vup) throws Exception;
	public byte[] modificationVerificationData(ModifyVerificationDataParameter mdvp) throws Exception;
	public void output(long contextHandle, long serialNumber, int displayIndex, String message, boolean acoustalSignal, boolean opticalSignal) throws Exception;
	public void waitFor() throws Exception;
	public void cancel() throws Exception;
	
}
