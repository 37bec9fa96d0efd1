/*
 * Holds a command APDU together with a little-endian length header of 4 or 8 bytes, and the
 * encoded value is the header followed by the command. setCommandAPDUBytes builds that encoding.
 * getCommandAPDUBytes strips the header again using the current header size. Reads and writes of
 * the value and the header size synchronize on the instance. Changing the header size re-encodes
 * any stored command.
 */
package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.AbstractPcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;
import de.dalrefen.common.HexUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class CommandAPDUField extends AbstractPcscStructure
{
	public static final String SYSTEM_PROPERTY_KEY_ARCH = "sun.arch.data.model";
	
	public static final String KEY_ARCH_VALUE_32BIT = "32";
	
	public static final String KEY_ARCH_VALUE_64BIT = "64";

	public static final String DEFAULT_NAME = "CommandAPDU";

	public static final String DEFAULT_DESCRIPTION = "data length and data send to the ICC";

	public static final int DEFAULT_POSITION = 10;

	public static final PcscStructureDefinition DEFAULT_STRUCTURE = new PcscStructureDefinition(
			CommandAPDUField.class, DEFAULT_POSITION);

	public static final int DEFAULT_LENGTH_BYTES_COUNT = 4;

	public static final int LENGTH_BYTES_COUNT_8 = 8;

	public static final byte[] DEFAULT_VALUE = new byte[] {};

	/**
	 * Stays the DEFAULT_VALUE instance until a command is set; getCommandAPDUBytes uses an
	 * identity check against it to mean "no command".
	 */
	protected byte[] value = DEFAULT_VALUE;

	/**
	 * Must match the header size of the current value, because stripping the header uses this
	 * count.
	 */
	protected int lengthBytesCount = DEFAULT_LENGTH_BYTES_COUNT;

	public CommandAPDUField(PcscStructure parent,
			int position) throws InstantiationException,
					IllegalAccessException
	{
		super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position,
				EMPTY_CHILD_STRUCTURE_DEFINITION_LIST);
	}

	@Override
	public void intDestroy()
	{
		value = DEFAULT_VALUE;
	}

	@Override
	public final byte[] intGetEncoded()
	{
		return value;
	}

	public int getLength()
	{
		byte[] commandBytes = getCommandAPDUBytes();
		// No command gives 0.
		return commandBytes != null ? commandBytes.length : 0;
	}

	public byte[] getCommandAPDUBytes()
	{
		byte[] tmp;
		synchronized (this)
		{
			// Only the sentinel instance returns null; an empty command is still stored as a
			// header-only array and returns an empty array.
			if (value == DEFAULT_VALUE)
				return null;
			tmp = new byte[value.length - lengthBytesCount];
			System.arraycopy(value, lengthBytesCount, tmp, 0, tmp.length);
		}
		return tmp;
	}

	public void setCommandAPDUBytes(byte[] command) throws IllegalArgumentException
	{
		if (command == null)
			throw new IllegalArgumentException("command expected, but null");
		synchronized (this)
		{
			// Example: a 5-byte command with a 4-byte header gives 9 bytes, 05 00 00 00 then the
			// command; with an 8-byte header, putInt writes only four bytes and the other four
			// stay zero.
			byte[] tmp = new byte[lengthBytesCount + command.length];
			ByteBuffer lengthBuffer = ByteBuffer.wrap(tmp, 0, lengthBytesCount);
			// Wrapping at the offset starts the buffer's position after the header, so put writes
			// the command right behind it.
			ByteBuffer commandBuffer = ByteBuffer.wrap(tmp, lengthBytesCount, command.length);
			lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
			lengthBuffer.putInt(command.length);
			commandBuffer.put(command);
			// The new array replaces the value only once it is fully built.
			value = tmp;
		}
	}

	@Override
	public final String toString()
	{
		byte[] cmd = getCommandAPDUBytes();
		return super.toString() + "length: " + getLength()
				+ (cmd != null ? "\nCommandAPDU: " + HexUtil.hexify(cmd) : "");
	}

	@Override
	public boolean intValid()
	{
		return true;
	}

	@Override
	public List<String> intGetSkippedStructureNameList()
	{
		return EMPTY_STRING_LIST;
	}

	public final synchronized void setLengthBytesCount(int lengthBytesCount)
			throws IllegalArgumentException
	{
		if (lengthBytesCount != DEFAULT_LENGTH_BYTES_COUNT
				&& lengthBytesCount != LENGTH_BYTES_COUNT_8)
			throw new IllegalArgumentException("not valid length '" + lengthBytesCount
					+ "', only " + DEFAULT_LENGTH_BYTES_COUNT + " or " + LENGTH_BYTES_COUNT_8
					+ " are valid");
		// The command is taken out with the old header size, before the count changes, so it is
		// split at the right place.
		byte[] commandAPDUBytes = getCommandAPDUBytes();
		this.lengthBytesCount = lengthBytesCount;
		// With no command set, nothing is re-encoded; only the count changes.
		if (commandAPDUBytes != null)
			setCommandAPDUBytes(commandAPDUBytes);
	}

}
