/*
 * Checks that the local connector, given one command APDU while no terminal holds an eID card,
 * reports the failure inside its result object instead of throwing.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.local;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import opencard.core.terminal.CommandAPDU;

import org.junit.jupiter.api.Test;

import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.TransmitCommand;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.TransmitAPDUParameter;

/**
 * The local connector built while no terminal holds an eID card.
 */
class LocalTransmitAPDUConnectorTest {

	@Test
	void withoutAnEpaCardExecuteGivesAnErrorResult() throws Exception {
		LocalTransmitAPDUConnector connector = new LocalTransmitAPDUConnector();
		TransmitAPDUParameter parameter = new TransmitAPDUParameter(
				List.of(new TransmitCommand(new CommandAPDU(HexUtil.parse("00B09C0000")), null)));
		// The test passes only if execute returns normally with a non-null throwable; an exception
		// escaping execute fails it.
		assertNotNull(connector.execute(parameter).getThrowable());
	}
}
