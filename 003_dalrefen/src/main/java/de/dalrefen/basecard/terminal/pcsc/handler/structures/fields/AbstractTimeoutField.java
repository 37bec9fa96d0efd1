/*
 * Holds a timeout in seconds as an unsigned byte (0 to 255), written only through setTimeout. The
 * generic byte and bit-mask setters throw, so the value cannot be set any other way.
 */
package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;

public abstract class AbstractTimeoutField extends AbstractSingleByteField
		implements TimeoutField
{
	protected AbstractTimeoutField(PcscStructure parent,
			String name,
			String description,
			int position)
			throws IllegalArgumentException
	{
		super(parent, name, description, position);
	}

	@Override
	public void setTimeout(int seconds)
	{
		if (seconds < 0)
			throw new IllegalArgumentException("timeout in seconds expected to be greater equals than 0");
		// Only negative values are rejected; the cast keeps the low eight bits, so 256 becomes 0
		// and 300 becomes 44.
		iValue = (byte) seconds;
	}

	@Override
	public final int getTimeout()
	{
		// Unsigned read: a stored 0xff gives 255 seconds.
		return 0xff & iValue;
	}

	@Override
	public boolean intValid()
	{
		return true;
	}

	@Override
	public String toString()
	{
		return super.toString() + "timeout: " + getTimeout() + " s\n";
	}

	@Override
	public final void setByte(byte value)
	{
		throw new IllegalArgumentException("use setTimeout() instead of setValue()");
	}

	@Override
	public void setBitMask(byte mask, boolean setOrClear)
	{
		throw new IllegalArgumentException("use setTimeout() instead of setBitMask()");
	}
}
