/*
 * Sends requests through the fixture to /soap/service and checks the status code and body of each
 * answer. The delegate's echo comes back inside the SOAP body, a SOAP fault gives 500 with the
 * fault code, and a not-hot component gives 503. The WSDL carries the current address. One test
 * calls XmlTagExtractor directly.
 */
package de.dalrefen.gov2.server.fastsoap;

import static de.dalrefen.gov2.server.ServerFixture.request;
import static de.dalrefen.gov2.server.ServerFixture.signedEnvelope;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The SOAP endpoint of the server start.
 */
class SimpleSoapServletTest {

	@Test
	void bodyGoesToTheDelegateAndItsAnswerComesBack() throws Exception {
		// r[0] is the status code as a string and r[1] the response body.
		final String[] r = request("/soap/service", signedEnvelope("<ping>1</ping>"));
		assertEquals("200", r[0]);
		assertTrue(r[1].contains("<soapenv:Body>\n<echo><ping>1</ping></echo>"), r[1]);
	}

	@Test
	void wsdlIsServedWithTheCurrentAddress() throws Exception {
		final String[] r = request("/soap/service?wsdl", null);
		assertEquals("200", r[0]);
		assertTrue(r[1].contains("<soap:address location=\"http://"), r[1]);
		assertTrue(r[1].contains("/soap/service\""), r[1]);
	}

	@Test
	void soapFaultIsAFaultWithStatus500() throws Exception {
		final String[] r = request("/soap/service", signedEnvelope("<fault/>"));
		assertEquals("500", r[0]);
		final SOAPMessage msg = MessageFactory.newInstance().createMessage(new MimeHeaders(),
				new ByteArrayInputStream(r[1].getBytes(StandardCharsets.UTF_8)));
		assertTrue(msg.getSOAPBody().hasFault(), r[1]);
		assertEquals("soapenv:Client", msg.getSOAPBody().getFault().getFaultCode());
	}

	@Test
	void emptyBodyWithAttributesGoesToTheDelegateAsEmpty() throws Exception {
		// Turns the empty body into a self-closing element that still has its id attribute. The
		// delegate must receive an empty string, so the echo is empty.
		final String[] r = request("/soap/service",
				signedEnvelope("").replace("<soap:Body id=\"body\"></soap:Body>", "<soap:Body id=\"body\"/>"));
		assertEquals("200", r[0], r[1]);
		assertTrue(r[1].contains("<echo></echo>"), r[1]);
	}

	@Test
	void extractStopsAtTheEndTagOfTheFirstElement() {
		// For nested elements of the same name, the first extract returns the outer content
		// including the inner element. Its end index lets the next call skip to the third element,
		// whose content is "2".
		final String xml = "<a><a>1</a></a><a>2</a>";
		final XmlTagExtractor.Tag first = XmlTagExtractor.extract(xml, "a", 0);
		assertEquals("<a>1</a>", first.content);
		assertEquals("2", XmlTagExtractor.extract(xml, "a", first.end).content);
	}

	@Test
	void notHotGives503() throws Exception {
		// The word cold makes the delegate throw SystemNotHotException.
		assertEquals("503", request("/soap/service", signedEnvelope("<cold/>"))[0]);
	}
}
