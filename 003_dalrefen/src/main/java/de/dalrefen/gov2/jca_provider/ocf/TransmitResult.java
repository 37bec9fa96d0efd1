/*
 * A response-list result built on AbstractResult; the constructors cover an empty result, data
 * only, a throwable only, both, or a copy of any other Result.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import java.util.List;

import opencard.core.terminal.ResponseAPDU;

/**
 * The responses of a transmission, and the throwable that stopped it.
 */
public class TransmitResult extends AbstractResult<List<ResponseAPDU>>
{
	public TransmitResult()
	{
	}

	/**
	 * Takes the data and the throwable from any Result<List<ResponseAPDU>>, which turns another
	 * result type into this one.
	 */
	public TransmitResult(Result<List<ResponseAPDU>> toBeCopied)
	{
		super(toBeCopied.getData(), toBeCopied.getThrowable());
	}

	public TransmitResult(List<ResponseAPDU> responseList)
	{
		super(responseList);
	}

	public TransmitResult(Throwable throwable)
	{
		super(throwable);
	}

	public TransmitResult(List<ResponseAPDU> responseList, Throwable throwable)
	{
		super(responseList, throwable);
	}

	public List<ResponseAPDU> getResponseList()
	{
		return getData();
	}
}
