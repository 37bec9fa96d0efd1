package de.dalrefen.opencard.terminal.bcs;

import de.dalrefen.basecard.impl.CommandImpl;
import de.dalrefen.basecard.terminal.BTerminalException;
import de.dalrefen.basecard.terminal.bcs.impl.JCTAPITerminalImpl;

import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.VerifiedAPDUInterface;

/**
 * A CT-API (BCS) class 3 reader, with PIN pad and display. The card services check for it to let
 * the reader take the PIN.
 */
public class OCFBCSClass3Terminal extends OCFBCSTerminal implements VerifiedAPDUInterface {

	public OCFBCSClass3Terminal(String name, String address, JCTAPITerminalImpl bcsTerminal) throws CardTerminalException {
		super(name, address, bcsTerminal);
	}

	/**
	 * The PIN typed on the reader's keypad: PERFORM VERIFICATION with the command, into which the
	 * reader puts the PIN at the control's offset (counted from the command's first byte as 1), as
	 * ASCII digits (T.50) or as the digits after the control byte of a format 2 PIN block.
	 * 
	 * @return the card's answer, also where the reader reports it as an error
	 */
	@Override
	public synchronized ResponseAPDU sendVerifiedCommandAPDU(int slotID, CommandAPDU command, CHVControl control)
			throws CardTerminalException {
		boolean format2 = CHVControl.FORMAT2_PIN_BLOCK_ENCODING.equals(control.passwordEncoding());
		try {
			return new ResponseAPDU(bcsTerminal.performVerification(slotID + 1, 0, 0, format2 ? 2 : 1,
					control.passwordOffset() + (format2 ? 1 : 0), new CommandImpl(command.getBytes()), null, null, null, null, null)
					.getRaw());
		} catch (BTerminalException e) {
			if (e.getResponse() != null) {
				return new ResponseAPDU(e.getResponse().getRaw());
			}
			throw translate(e);
		} catch (RuntimeException e) {
			throw translate(e);
		}
	}
}
