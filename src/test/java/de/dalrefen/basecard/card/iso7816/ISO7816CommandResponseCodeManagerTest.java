/*
 * Looks up status words in the ISO7816 response-code manager. It checks an exact entry, a masked
 * 63Cx entry, misses by unknown code and by wrong context, and a search by response code alone.
 */
package de.dalrefen.basecard.card.iso7816;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dalrefen.basecard.codes.CommandResponseCodeManager;
import de.dalrefen.basecard.codes.impl.CommandSearcherImpl;
import de.dalrefen.basecard.codes.impl.ContextSearcherImpl;
import de.dalrefen.basecard.codes.impl.DiscreteSearcherImpl;
import de.dalrefen.basecard.codes.impl.ResponseCodeSearcherImpl;
import de.dalrefen.basecard.codes.xml.Command;
import de.dalrefen.basecard.codes.xml.Message;
import de.dalrefen.basecard.codes.xml.ResponseCode;
import de.dalrefen.basecard.codes.xml.ResponseCodeCode;
import de.dalrefen.basecard.codes.xml.ResponseCodeRaw;
import de.dalrefen.common.HexUtil;

import org.junit.jupiter.api.Test;

/**
 * Lookups in the ISO 7816-4 response-code catalogue.
 */
class ISO7816CommandResponseCodeManagerTest {

	/**
	 * Combines a context searcher for the given context, a CommandSearcherImpl built without
	 * arguments and a response-code searcher for the hex status word. The manager returns null
	 * when nothing matches.
	 */
	private static ResponseCode lookup(CommandResponseCodeManager manager, String context, String sw) throws Exception {
		ResponseCodeCode code = new ResponseCodeCode();
		code.setCode(HexUtil.parse(sw));
		ResponseCodeRaw raw = new ResponseCodeRaw();
		raw.setCode(code);
		return manager.getResponseCode(new DiscreteSearcherImpl(new ContextSearcherImpl(context), new CommandSearcherImpl(), new ResponseCodeSearcherImpl(raw)));
	}

	@Test
	void statusWordsByCodeAndByMask() throws Exception {
		CommandResponseCodeManager manager = ISO7816CommandResponseCodeManager.getManager();
		assertEquals("ISO7816", manager.getContext());

		// 6A82 is found as an exact entry, giving its name, the ID of its first message reference
		// and its own code bytes.
		ResponseCode notFound = lookup(manager, "ISO7816", "6A82");
		assertEquals("file or application not found", notFound.getName());
		assertEquals("msg.sw6A82", ((Message) notFound.getMessage().getRef().get(0)).getId());
		assertArrayEquals(HexUtil.parse("6A82"), notFound.getCode().getCode());

		// 63 Cx: verification failed, x retries left (masked entry)
		assertEquals("verification failed", lookup(manager, "ISO7816", "63C2").getName());

		// 6ABC matches neither an exact nor a masked entry. The valid 6A82 is not found under
		// another context, so the context takes part in the match.
		assertNull(lookup(manager, "ISO7816", "6ABC"));
		assertNull(lookup(manager, "another context", "6A82"));

		// a searcher for the response code alone: the copy gets a zero command header
		ResponseCodeRaw raw = new ResponseCodeRaw();
		// Reuses the code bytes of the entry found above, so this search hits the same 6A82 entry.
		raw.setCode(notFound.getCode());
		ResponseCode alone = manager.getResponseCode(new ResponseCodeSearcherImpl(raw));
		assertEquals("file or application not found", alone.getName());
		// new byte[4] is four zero bytes.
		assertArrayEquals(new byte[4], ((Command) alone.getCommands().getCommand().getRef().get(0)).getHeader().getHeader());
	}
}
