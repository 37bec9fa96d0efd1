/*
 * Closes a dialog once the card is pulled from the terminal it was opened for. Each constructor
 * stores the terminal name and dialog and, only when SmartCard is started, subscribes to card
 * terminal events. Insertions are ignored; the first matching removal unsubscribes, hides the
 * dialog and clears both fields.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.default_gui;

import de.dalrefen.gov2.jca_provider.ocf.CardTerminalManager;

import javax.swing.JDialog;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;

public class RemoveCardListener implements CTListener {

	private String terminalName = null;

	private JDialog d = null;

	public RemoveCardListener(final DefaultGovCHVDialog dialog,
			final JDialog d, final String terminalName) {
		this.terminalName = terminalName;
		this.d = d;
		if (SmartCard.isStarted()) {
			CardTerminalManager.getInstance(null, null, null).addListener(this);
		}
	}

	public RemoveCardListener(final DefaultGovCHVDialog dialog,
			final GovCHV_JDialog d, final String terminalName) {
		this.terminalName = terminalName;
		this.d = d;
		if (SmartCard.isStarted()) {
			CardTerminalManager.getInstance(null, null, null).addListener(this);
		}
	}

	@Override
	public void cardInserted(final CardTerminalEvent ctEvent) throws CardTerminalException {
		// Nothing to do here.
	}

	@Override
	public void cardRemoved(final CardTerminalEvent ctEvent) throws CardTerminalException {
		// Prefix match up to a space: a stored name "Reader 0 Slot 1" matches an event from terminal "Reader 0".
		final String eventName = ctEvent.getCardTerminal().getName();
		if ((terminalName != null)
				&& (terminalName.equals(eventName) || terminalName.startsWith(eventName + " "))) {
			// Null after the first match, so later removal events do nothing, even when no
			// unsubscribe took place.
			if(d != null) {
				try {
					if (SmartCard.isStarted()) {
						CardTerminalManager.getInstance(null, null, null)
								.removeListener(this);
					}
					d.setVisible(false);
				} finally {
					terminalName = null;
					d = null;
				}
			}
		}
	}
}
