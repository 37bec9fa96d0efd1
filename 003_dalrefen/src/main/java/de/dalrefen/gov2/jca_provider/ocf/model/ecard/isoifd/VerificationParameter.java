/*
 * Inputs common to PIN verification and PIN change: slot handle, input unit, optional display,
 * alternative messages and template bytes. T is bounded by AltVUMessages, so each subtype can
 * demand a richer message set.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface VerificationParameter<T extends AltVUMessages> {
	long getSlotHandle();
	void setSlotHandle(long slotHandle);
	InputUnit getInputUnit();
	void setInputUnit(InputUnit inputUnit);
	Integer getDisplayIndex();
	void setDisplayIndex(Integer displayIndex);
	T getAltMessages();
	void setAltMessages(T altMessages);
	/**
	 * Both timeouts are boxed Integers, so null can mean that no timeout is given.
	 */
	Integer getTimeoutUntilFirstKey();
	void setTimeoutUntilFirstKey(Integer timeoutUntilFirstKey);
	Integer getTimeoutAfterFirstKey();
	void setTimeoutAfterFirstKey(Integer timeoutAfterFirstKey);
	byte[] getTemplate();
	void setTemplate(byte[] aTemplate);
}
