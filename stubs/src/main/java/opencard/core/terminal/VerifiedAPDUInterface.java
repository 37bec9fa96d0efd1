/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

/**
 * A terminal that takes the card holder's PIN itself (on its own keypad) and puts it into the
 * command as the {@link CHVControl} says; {@link opencard.core.service.CardChannel#sendVerifiedAPDU}
 * hands such a terminal the command instead of asking a dialog for the PIN.
 */
public interface VerifiedAPDUInterface {

	ResponseAPDU sendVerifiedCommandAPDU(int slotID, CommandAPDU command, CHVControl control)
			throws CardTerminalException;
}
