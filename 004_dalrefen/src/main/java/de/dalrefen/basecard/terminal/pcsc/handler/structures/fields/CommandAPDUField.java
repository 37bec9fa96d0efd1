/*
 * Holds a command for the ICC as one byte array: a little-endian length prefix of 4 or 8 bytes,
 * followed by the command itself. setCommandAPDUBytes builds that array, and getCommandAPDUBytes
 * and getLength strip the prefix off again. setLengthBytesCount re-encodes a stored command when
 * the prefix width changes. The array and the width are read and written under the instance lock,
 * and intDestroy resets the field to the empty default, which the getters report as no command.
 */
package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.AbstractPcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructureDefinition;
import de.dalrefen.common.HexUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class CommandAPDUField extends AbstractPcscStructure {

    public static final String SYSTEM_PROPERTY_KEY_ARCH = "sun.arch.data.model"; // NOI18N
    public static final String KEY_ARCH_VALUE_32BIT = "32"; // NOI18N
    public static final String KEY_ARCH_VALUE_64BIT = "64"; // NOI18N
    public static final String DEFAULT_NAME = "CommandAPDU"; // NOI18N
    public static final String DEFAULT_DESCRIPTION = "data length and data send to the ICC"; // NOI18N
    public static final int DEFAULT_POSITION = 10;
    public static final PcscStructureDefinition DEFAULT_STRUCTURE = new PcscStructureDefinition(CommandAPDUField.class, DEFAULT_POSITION);
    public static final int DEFAULT_LENGTH_BYTES_COUNT = 4;
    public static final int LENGTH_BYTES_COUNT_8 = 8;
    public static final byte[] DEFAULT_VALUE = new byte[0];
    protected byte[] value = DEFAULT_VALUE;
    protected int lengthBytesCount = DEFAULT_LENGTH_BYTES_COUNT;

    public CommandAPDUField(PcscStructure parent, int position) throws InstantiationException, IllegalAccessException {
        // The empty child list makes this a leaf structure, and the caller's position is passed on
        // in place of DEFAULT_POSITION.
        super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position, EMPTY_CHILD_STRUCTURE_DEFINITION_LIST);
    }

    @Override
    public boolean intValid() {
        return true;
    }

    @Override
    public List<String> intGetSkippedStructureNameList() {
        return EMPTY_STRING_LIST;
    }

    @Override
    public void intDestroy() {
        value = DEFAULT_VALUE;
    }

    /**
     * Returns the stored array itself, prefix included, or the empty default when no command is
     * set.
     */
    @Override
    public final byte[] intGetEncoded() {
        return value;
    }

    public int getLength() {
        final byte[] commandBytes = getCommandAPDUBytes();
        return commandBytes != null ? commandBytes.length : 0;
    }

    public byte[] getCommandAPDUBytes() {
        synchronized (this) {
            // The identity test against DEFAULT_VALUE separates "never set or destroyed" (null)
            // from an empty command, which still carries its prefix and yields a zero-length
            // array.
            if (this.value == DEFAULT_VALUE) {
                return null;
            }

            final byte[] tmp = new byte[value.length - lengthBytesCount];

            System.arraycopy(this.value, lengthBytesCount, tmp, 0, tmp.length);
            return tmp;
        }
    }

    public void setCommandAPDUBytes(final byte[] command) throws IllegalArgumentException {
        if (command == null) {
            throw new IllegalArgumentException("command expected, but null"); // NOI18N
        }

        synchronized (this) {
            final byte[] tmp = new byte[lengthBytesCount + command.length];
            final ByteBuffer lengthBuffer = ByteBuffer.wrap(tmp, 0, lengthBytesCount);
            final ByteBuffer commandBuffer = ByteBuffer.wrap(tmp, lengthBytesCount, command.length);

            // For a 5-byte command with width 4, the prefix is 05 00 00 00. With width 8, putInt
            // fills only the low four bytes and the rest stay zero from the new array, which still
            // gives a correct 8-byte little-endian length.
            lengthBuffer.order(ByteOrder.LITTLE_ENDIAN); // structure is little endian
            lengthBuffer.putInt(command.length);
            commandBuffer.put(command);

            this.value = tmp;
        }
    }

    @Override
    public final String toString() {
        final byte[] cmd = getCommandAPDUBytes();

        // The hex dump is left out when no command is stored, and getLength then reports 0.
        return super.toString() + "length: " + getLength() + (cmd != null ? "\nCommandAPDU: " + HexUtil.hexify(cmd) : ""); // NOI18N
    }

    public final synchronized void setLengthBytesCount(final int lengthBytesCount) throws IllegalArgumentException {
        if ((lengthBytesCount != DEFAULT_LENGTH_BYTES_COUNT)
                && (lengthBytesCount != LENGTH_BYTES_COUNT_8)) {
            throw new IllegalArgumentException("not valid length '" + lengthBytesCount + "', only 4 or 8 are valid");
        }
        // This read uses the old count and must come before the change. If no command was set,
        // only the count changes.
        final byte[] commandAPDUBytes = getCommandAPDUBytes();
        this.lengthBytesCount = lengthBytesCount;
        if (commandAPDUBytes != null) {
            // Re-encoding changes the prefix width: going from 4 to 8, a 5-byte command grows from
            // 9 to 13 stored bytes. The setter's nested lock is the same reentrant monitor.
            setCommandAPDUBytes(commandAPDUBytes);
        }
    }
}
