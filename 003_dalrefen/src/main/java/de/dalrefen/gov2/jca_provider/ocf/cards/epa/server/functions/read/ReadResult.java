package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.read;

import de.dalrefen.gov2.jca_provider.ocf.AbstractResult;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionResult;

/**
 * Holds either the read file contents or the throwable that caused the read to fail.
 */
public class ReadResult
       extends AbstractResult<byte[]>
       implements FunctionResult<byte[]> {


	/**
	 * constructor used in case of failure
	 * 
	 * @param throwable - the cause of failure
	 */
	public ReadResult(Throwable throwable) {
		super (throwable);
	} // constructor



	/**
	 * constructor used in case of success
	 * 
	 * @param fileContent - the read file contents
	 */
	public ReadResult(byte[] fileContent) {
		super (fileContent);
	} // constructor



	/**
	 * Returns the data given to the success constructor.
	 */
	public byte[] getFileContent() {
		return super.getData();
	} // getFileContent

} // ReadResult
