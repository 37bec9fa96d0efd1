package de.dalrefen.gov2.server;

import de.dalrefen.gov2.server.fastsoap.EchoProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One server start (ServerStart) shared by the server tests of this VM, with the file-system
 * configuration store in target/server-config, an echoing SOAP delegate and the XML filter
 * requiring a signed SOAP body.
 */
public final class ServerFixture {

	private static ServerStart server;

	private ServerFixture() {
	}

	public static synchronized ServerStart server() throws Exception {
		if (server == null) {
			final File dir = new File("target/server-config");
			if (dir.isDirectory()) {
				for (final File f : dir.listFiles()) {
					f.delete();
				}
			}
			dir.mkdirs();
			System.setProperty("gov.configuration.useFileSystem", "true");
			System.setProperty("configDir", dir.getAbsolutePath());
			System.setProperty("soap.delegate-classname", EchoProcessor.class.getName());
			System.setProperty("server.webapp", new File("src/test/resources/soapwebapp").getAbsolutePath());
			System.setProperty("filter.requireSignedElement0", "/Envelope/Body[1]");
			server = ServerStart.start(0);
			System.setProperty("drariren.httpHost", "127.0.0.1");
			System.setProperty("drariren.httpPort", Integer.toString(server.getPort()));
		}
		return server;
	}

	/** Status and body of one request; body null for no POST. */
	public static String[] request(final String path, final String body) throws Exception {
		final HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server().getPort() + path)
				.openConnection();
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		final int status = con.getResponseCode();
		final InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		String text = "";
		if (in != null) {
			try (InputStream i = in) {
				text = new String(i.readAllBytes(), StandardCharsets.UTF_8);
			} catch (final IOException e) {
				text = e.toString();
			}
		}
		return new String[] { Integer.toString(status), text };
	}

	/**
	 * A SOAP 1.1 envelope whose header signature references the body by id (structure only, as
	 * the filter checks it).
	 */
	public static String signedEnvelope(final String bodyContent) {
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ "<soap:Header><Security><ds:Signature><ds:SignedInfo>"
				+ "<ds:Reference URI=\"#body\"/>"
				+ "</ds:SignedInfo></ds:Signature></Security></soap:Header>"
				+ "<soap:Body id=\"body\">" + bodyContent + "</soap:Body></soap:Envelope>";
	}
}
