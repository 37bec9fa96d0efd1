/*
 * Holds the outcome of a restricted identification as two byte-array IDs or a failure. The
 * no-argument constructor is followed by setFirstID and setSecondID, which store the arrays as
 * given; the throwable constructor records the failure and leaves both IDs null.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.ri;

import de.dalrefen.gov2.jca_provider.ocf.AbstractResult;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionResult;

public class RestrictedIdentificationResult
       extends AbstractResult<byte[]>
       implements FunctionResult<byte[]> {

	private byte[] firstID = null;
	private byte[] secondID = null;

	

	public RestrictedIdentificationResult() {
		super();
	} // constructor

	

	public RestrictedIdentificationResult(Throwable throwable) {
		super (throwable);
	} // constructor


	public byte[] getFirstID() {
		return firstID;
	} // getFirstID


	public void setFirstID(byte[] firstID) {
		this.firstID = firstID;
	} // setFirstID


	/**
	 * @return the secondID
	 */
	public byte[] getSecondID() {
		return secondID;
	}

	/**
	 * @param secondID the secondID to set
	 */
	public void setSecondID(byte[] secondID) {
		this.secondID = secondID;
	}

} // RestrictedIdentificationResult
