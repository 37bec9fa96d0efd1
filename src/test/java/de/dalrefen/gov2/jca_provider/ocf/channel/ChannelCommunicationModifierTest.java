/*
 * Checks that ChannelCommunicationModifier sends a command through the CardChannel it wraps and
 * returns that channel's response.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.junit.jupiter.api.Test;

class ChannelCommunicationModifierTest
{
	@Test
	void commandGoesThroughTheGivenChannel() throws Exception
	{
		// Stub channel with no terminal behind it: every command gets one data byte followed by
		// the status bytes 90 00.
		CardChannel channel = new CardChannel(null)
		{
			@Override
			public ResponseAPDU sendCommandAPDU(CommandAPDU command)
			{
				return new ResponseAPDU(new byte[] { 0x01, (byte) 0x90, 0x00 });
			}
		};
		ResponseAPDU response = new ChannelCommunicationModifier(channel).sendCommandAPDU(new CommandAPDU(new byte[] { 0x00, (byte) 0xB0, 0x00, 0x00, 0x01 }));
		// The status word comes from the last two bytes, 90 00, giving 0x9000; the leading data
		// byte is not part of it.
		assertEquals(0x9000, response.sw());
	}
}
