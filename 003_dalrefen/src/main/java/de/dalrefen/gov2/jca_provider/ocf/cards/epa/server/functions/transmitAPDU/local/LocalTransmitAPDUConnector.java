/*
 * Sends transmit parameters straight to an EPA card service found in the local OpenCard terminals,
 * with no secure-messaging layer of its own. The constructor searches once for that service;
 * execute then calls its transmit and wraps the returned TransmitResult into a TransmitAPDUResult.
 * When the search finds nothing, the connector is still built and every execute returns a failure
 * result instead of throwing.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.local;

import de.dalrefen.gov2.jca_provider.ocf.TransmitResult;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.EPA;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionConnector;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.TransmitAPDUParameter;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.TransmitAPDUResult;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectRegistry;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;

import java.util.Enumeration;
import java.util.List;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardRequest;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.ResponseAPDU;

public class LocalTransmitAPDUConnector 
	implements FunctionConnector<List<ResponseAPDU>, TransmitAPDUParameter, TransmitAPDUResult>{

	/**
	 * Set at most once, by createEPAService; it stays null if no terminal yields an EPA service.
	 */
	private EPA epaService = null;
	
	public LocalTransmitAPDUConnector() 
		throws CardTerminalException, CardServiceException, ClassNotFoundException{
		createEPAService();
	}
	
	@Override
	public TransmitAPDUResult execute(TransmitAPDUParameter parameter) {
		if(epaService == null){
			return new TransmitAPDUResult(new CardServiceException("no EPA card service found"));
		}
		TransmitResult result = epaService.transmit(parameter);
		return new TransmitAPDUResult(result);
	}

	@SuppressWarnings("deprecation")
	private void createEPAService()
		throws CardTerminalException, CardServiceException, ClassNotFoundException{
		if(epaService == null){
			Enumeration<?> terminalEnum = CardTerminalRegistry.getRegistry().getCardTerminals();
			while(terminalEnum.hasMoreElements()){
				CardTerminal terminal = (CardTerminal) terminalEnum.nextElement();
				// For each terminal the card object registry is consulted first, reusing an
				// already known card in slot 0 if its card service is an EPA.
				CardObjectRegistry cr = CardObjectRegistryImpl.getInstance();
				Terminal t = cr.getTerminal(terminal);
				if(t != null){
					Card c = cr.getCardByTerminalAndSlotID(t, 0);
					if(c != null){
						CardService cs = c.getCardService();
						if(EPA.class.isInstance(cs)){
							epaService = (EPA) cs;
							break;
						}
					}				
				}
				// Only slot 0 is checked. The search stops at the first terminal that yields a
				// service.
				if(terminal.isCardPresent(0)){				
					// When the registry yields no EPA service, a card present in slot 0 is opened
					// directly through SmartCard.getSmartCard and an EPA service is requested from
					// it.
					CardTerminalEvent ctEvent = new CardTerminalEvent(terminal, 1, 0);
					CardRequest request = new CardRequest(1, terminal, null);
					SmartCard sc = SmartCard.getSmartCard(ctEvent, request);
					// A null service leaves epaService null, so the loop moves on to the next
					// terminal.
					epaService = (EPA) sc.getCardService(EPA.class, false);
					if(epaService != null){
						break;
					}
				}
			}
		}
	}

}
