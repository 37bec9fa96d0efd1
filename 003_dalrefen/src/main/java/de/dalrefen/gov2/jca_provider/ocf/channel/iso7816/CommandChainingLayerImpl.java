package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDUUtil;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandConstants.CommandCaseEnum;
import de.dalrefen.gov2.jca_provider.ocf.channel.CardCommunication;
import de.dalrefen.gov2.jca_provider.ocf.channel.CommandChainingLayer;
import de.dalrefen.gov2.jca_provider.ocf.channel.CommandChainingState;
import de.dalrefen.gov2.jca_provider.ocf.channel.impl.AbstractCardChannelLayer;

import java.util.ArrayList;
import java.util.List;

import opencard.core.service.CHVDialog;
import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CommandAPDU;

/**
 * Implementation of {@link CommandChainingLayer} supporting only command with
 * maximal one command in list of commands.
 *
 * Commands exceeding the maximum command length are split into chained
 * commands; all but the last command have the chaining bit of the CLA byte set.
 *
 */
public class CommandChainingLayerImpl
	extends AbstractCardChannelLayer<CommandChainingState> implements CommandChainingLayer
{

	/**
	 * default constructor
	 */
	public CommandChainingLayerImpl()
	{
		super(true); // use default settings
	}

	/**
	 * Constructor with CommandChainingLayerData received for a card
	 * communication
	 *
	 * @param layerData
	 *                custom configuration of the layer, not null
	 * @throws IllegalArgumentException
	 *                 if layerData is null or maximum command length is not
	 *                 between 127 and 261 or buffer size is not between 127 and
	 *                 1020
	 */
	public CommandChainingLayerImpl(CommandChainingState layerData) throws IllegalArgumentException
	{
		super(layerData);
	}

	/**
	 * Check if layerData is valid
	 *
	 * @param layerData the layerData
	 * @throws IllegalArgumentException if the maximum command length is not between 127 and 261
	 * 	 or buffer size is not between 127 and 1020
	 */
	@Override
	public void checkLayerDataValid(CommandChainingState layerData) throws IllegalArgumentException
	{
		// 261 is the longest short-length case 4 command: 4 header bytes, 1 Lc byte, 255 data
		// bytes and 1 Le byte.
		if ((layerData.getMaximumCommandLength() < 127) || (layerData.getMaximumCommandLength() > 261))
			throw new IllegalArgumentException("maximum command length not between 127 and 261, maximum command length not accepted");
		if ((layerData.getBufferSize() < 127) || (layerData.getBufferSize() > 1020))
			throw new IllegalArgumentException("buffer size not between 127 and 1020, maximum command length not accepted");
	}

	/**
	 * No specific actions if card transceiver is set to fromCard
	 *
	 * @param cardCommunication {@link CardCommunication} to/from card
	 */
	@Override
	protected void fromCardInt(CardCommunication cardCommunication)
	{
	}

	/**
	 * Set card communication finished and phase to toCard. If the command can
	 * be sent in one command, do nothing. Otherwise modify the unsplit command
	 * to multiple commands.
	 *
	 * @param cardCommunication {@link CardCommunication} to/from card
	 */
	@Override
	protected void toCardInt(CardCommunication cardCommunication)
	{
		// Phase and finished are set before any early return, so every path leaves phase 1 and
		// finished true, including those that only set a throwable.
		cardCommunication.setPhase(1); // to card
		cardCommunication.setFinished(true); // not changed with CommandChainingLayer

		CommandAPDU[] commands = cardCommunication.getCommands();
		// Errors are reported through the throwable, not thrown, and the commands are left
		// unchanged.
		if (commands.length > 1)
		{
			cardCommunication.setThrowable(new IllegalArgumentException("command chaining not possible for more than one command"));
			return; // more than one command
		}
		CommandCaseEnum commandCase = GISOCommandAPDUUtil.getCommandCase(commands[0]);
		// The maximum is inclusive, so a short command exactly as long as the maximum is sent
		// unsplit.
		if (commandCase.isShort() && (layerData.getMaximumCommandLength() >= commands[0].getLength()))
			return; // can be sent in one command

		// split the command to multiple commands

		Integer le = GISOCommandAPDUUtil.getLE(commands[0], commandCase);
		Integer lc = GISOCommandAPDUUtil.getLC(commands[0], commandCase);

		// Le 0 in an extended command and any Le above 256 cannot be expressed in the one-byte Le
		// of a short command, so such commands are rejected.
		if (((commandCase.isExtended()) && (le != null) && (le.intValue() == 0)) || ((le != null) && (le.intValue() > 256)))
		{ // extended length command with le 0 or le > 256
			cardCommunication.setThrowable(new IllegalArgumentException("not splittable extended length command"));
			return; // not splittable limited length extended length command
		}
		// Extended commands whose Lc and Le fit short encoding are re-encoded as short first.
		// Chaining is tried only if the result is still too long.
		if ((commandCase.isExtended()) && ((le == null) || (le.intValue() <= 256)) && ((lc == null) || (lc.intValue() <= 255)))
		{ // split extended length command in simple short length command
			CommandAPDU cmd = commands[0];
			// setCommandCase exists only on GISOCommandAPDU, so other command types are copied
			// into one.
			if (!GISOCommandAPDU.class.isInstance(cmd))
				cmd = new GISOCommandAPDU(cmd.getBytes());

			CommandCaseEnum shortCommandCase = null;
			switch (commandCase.getISOCase())
			{
				case 2:
					shortCommandCase = CommandCaseEnum.CASE2_SHORT;
					break;
				case 3:
					shortCommandCase = CommandCaseEnum.CASE3_SHORT;
					break;
				case 4:
					shortCommandCase = CommandCaseEnum.CASE4_SHORT;
					break;
				default:
					break; // keep null
			}
			((GISOCommandAPDU) cmd).setCommandCase(shortCommandCase);
			// If commands[0] was already a GISOCommandAPDU, the case was set on that same object
			// and it needs no replacing.
			if (cmd != commands[0])
				cardCommunication.setCommand(cmd);

			if (cmd.getLength() <= layerData.getMaximumCommandLength())
				return;
		}
		// try command chaining
		if (layerData.isSupported(commands[0], commands[0].getLength()))
		{
			int maxCommandLength = layerData.getMaximumCommandLength();
			// Le is kept only for the last part. Example: a maximum of 261 with Le present gives
			// 261 - 4 - 1 - 1 = 255 data bytes per part.
			int maxDataLength = maxCommandLength - 4 /* command APDU header */ - 1 /* lc field */
					- ((le != null) ? 1 : 0); /* le field */

			// modify header and set new to commandAPDU
			byte[] header = GISOCommandAPDUUtil.getHeader(commands[0]);
			// The copy gets the chaining bit. The unmodified header is kept for the last command,
			// which must not carry it.
			byte[] chainingHeader = ByteUtil.copy(header);
			ByteUtil.setBit(chainingHeader, 0, 4);
			// command data
			byte[] data = GISOCommandAPDUUtil.getData(commands[0]);
			// Example with 600 data bytes and 255 per part: the remainder is 90, and the first 510
			// bytes split into two parts, giving 255, 255 and 90. With 510 bytes the remainder is
			// empty and the second 255-byte part is last.
			int lastDataBlockLength = data.length % maxDataLength;
			byte[][] dataParts = ByteUtil.splitAt(data, data.length - lastDataBlockLength);
			byte[] lastData = dataParts[1];
			dataParts = ByteUtil.split(dataParts[0], maxDataLength);

			List<byte[]> dataPartsList = new ArrayList<byte[]>();
			for (int i = 0; i < dataParts.length; i++)
				dataPartsList.add(dataParts[i]);
			// The remainder is empty when the data length is an exact multiple of maxDataLength,
			// and it must not become an extra command.
			if ((lastData != null) && (lastData.length > 0)) // lastData may be none,
				dataPartsList.add(lastData);

			List<CommandAPDU> commandList = new ArrayList<CommandAPDU>();
			for (int i = 0; i < dataPartsList.size(); i++)
			{
				// Non-last commands carry the chaining header and no Le.
				if (i != dataPartsList.size() - 1) // not last
					commandList.add(new GISOCommandAPDU(
							ByteUtil.combine(new byte[][]
							{ chainingHeader,
								GISOCommandAPDUUtil.createLCBytes(false, maxDataLength),
								dataPartsList.get(i)
							})));
				else
				{ // last command
					// Le is written in short form; the check above ensures it is at most 256 here.
					commandList.add(new GISOCommandAPDU(
							ByteUtil.combine(new byte[][]
							{ header,
								GISOCommandAPDUUtil.createLCBytes(false, dataPartsList.get(i).length),
								dataPartsList.get(i),
								(le != null) ? // add LE bytes if LE present, do not change header
										GISOCommandAPDUUtil.createLEBytes(false, le.intValue(), CommandCaseEnum.CASE4_SHORT) : null
							})));
				}
			}
			// The single command is replaced by the whole chain, in sending order.
			cardCommunication.setCommands(commandList.toArray(new CommandAPDU[0]));
		}
		else
			cardCommunication.setThrowable(new IllegalArgumentException("command chaining impossible"));
	}

	/**
	 * Calls {@link #toCardInt(CardCommunication)}.
	 *
	 * @param cardCommunication {@link CardCommunication} to/from card
	 * @see #toCardInt(CardCommunication)
	 */
	@Override
	protected void toCardVerifiedInt(CardCommunication cardCommunication, CHVControl control, CHVDialog dialog)
	{
		// Control and dialog are not used, so verified commands are chained exactly like
		// unverified ones.
		toCardInt(cardCommunication);
	}

}
