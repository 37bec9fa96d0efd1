/*
 * Sends hand-built envelopes to /soap/service and checks only the status: 200 when the body is
 * signed, 500 for each rejected shape. The envelope helper places references inside a
 * ds:SignedInfo in the header's Security block. One test checks that TStream returns the whole
 * stream when the underlying stream gives one byte per read.
 */
package de.dalrefen.gov2.server.filter;

import static de.dalrefen.gov2.server.ServerFixture.request;
import static de.dalrefen.gov2.server.ServerFixture.signedEnvelope;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * The XML attack filter in front of the SOAP endpoint of the server start, which requires
 * /Envelope/Body[1] to be signed.
 */
class ServiceFilterTest {

	/**
	 * Opening tag that declares the soap and ds prefixes used by the rest of each envelope.
	 */
	private static final String NS = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">";

	private static String status(final String body) throws Exception {
		return request("/soap/service", body)[0];
	}

	/**
	 * References go inside SignedInfo, extra header elements follow the Security block, and the
	 * body follows the header.
	 */
	private static String envelope(final String references, final String header, final String body) {
		return NS + "<soap:Header><Security><ds:Signature><ds:SignedInfo>" + references
				+ "</ds:SignedInfo></ds:Signature></Security>" + header + "</soap:Header>" + body + "</soap:Envelope>";
	}

	@Test
	void signedRequestPassesAndAttacksAreRejected() throws Exception {
		assertEquals("200", status(signedEnvelope("<a/>")));
		// the required body is not covered by any reference
		assertEquals("500", status(envelope("", "", "<soap:Body id=\"body\"><a/></soap:Body>")));
		// two elements with the same id
		assertEquals("500", status(envelope("<ds:Reference URI=\"#body\"/>", "<x id=\"body\"/>",
				"<soap:Body id=\"body\"><a/></soap:Body>")));
		// a reference that is not a plain path
		assertEquals("500", status(envelope("<ds:Reference URI=\"#body\"/><ds:Reference URI=\"//*[1]\"/>", "",
				"<soap:Body id=\"body\"><a/></soap:Body>")));
		// the signed body's name also on an unsigned element (wrapping)
		assertEquals("500", status(envelope("<ds:Reference URI=\"#body\"/>", "<w><soap:Body><a/></soap:Body></w>",
				"<soap:Body id=\"body\"><b/></soap:Body>")));
	}

	@Test
	void pathReferenceWithMixedCaseNamesIsSafe() throws Exception {
		// A plain path reference with mixed-case element names, pointing at the TimeStamp placed
		// in the header, must not cause a rejection.
		assertEquals("200", status(envelope("<ds:Reference URI=\"#body\"/><ds:Reference URI=\"/Envelope/Header[1]/TimeStamp[1]\"/>",
				"<TimeStamp/>", "<soap:Body id=\"body\"><a/></soap:Body>")));
	}

	@Test
	void referenceWithEmptyUriCoversTheWholeDocument() throws Exception {
		// The body has no id and is covered only by the empty URI reference.
		assertEquals("200", status(envelope("<ds:Reference URI=\"\"/>", "", "<soap:Body><a/></soap:Body>")));
	}

	@Test
	void bodyArrivingInSmallChunksIsReadWhole() throws Exception {
		final byte[] data = new byte[5000];
		// Caps every bulk read at one byte, so readAllBytes must keep reading until end of stream
		// to return all 5000 bytes.
		final InputStream oneByteAtATime = new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(final byte[] b, final int off, final int len) throws java.io.IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		try (TStream in = new TStream(oneByteAtATime, new ByteArrayOutputStream())) {
			assertEquals(data.length, in.readAllBytes().length);
		}
	}

	@Test
	void leadingWhiteSpaceDoesNotSkipTheCheck() throws Exception {
		// Same unsigned envelope that gives 500 above; whitespace in front must lead to the same
		// result.
		assertEquals("500", status("\n  " + envelope("", "", "<soap:Body id=\"body\"><a/></soap:Body>")));
	}
}
