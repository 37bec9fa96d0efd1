package de.dalrefen.gov2.jca_provider.ocf.cards.base;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import de.dalrefen.gov2.jca_provider.ocf.cards.SimulatedCardService;

/**
 * An electronic health card on the simulated reader (simcard/egk-card.properties), found by the card
 * service factory from its health card application, then used through its card service.
 */
class DefaultEGKTest {

	@Test
	void authenticationKeyAuthenticatesUnderPinCh() throws Exception {
		try (SimulatedCardService card = SimulatedCardService.insert("egk-card.properties")) {
			assertInstanceOf(DefaultEGK.class, card.service);
			// the ESIGN keys are guarded by PIN.CH (01), the PIN reference of their certificate infos
			card.assertAuthenticates(card.key("AuthenticationKey"), SimulatedCardService.PIN, "SHA256", false);
		}
	}
}
