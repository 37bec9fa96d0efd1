/*
 * Marks a disposable, indent-printable object that can return its OpenCard CardTerminal.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import opencard.core.terminal.CardTerminal;

public interface BaseObject extends Disposeable, IndentToString {
	public CardTerminal getCardTerminal();
}
