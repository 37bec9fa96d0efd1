/*
 * Each test writes a preferences file holding the setup-file location into a temporary home. It
 * launches WebSignerChildMain in a separate JVM with that home and checks the exit code, the
 * combined output and what reached a local HTTP server. The server serves a setup file that
 * selects the sign process and records the return-code callbacks in returnCodes. The remaining
 * tests cover a local setup file naming an unknown process, no setup location, and an unreachable
 * server. Each of these is expected to end with exit code 255 after a dialog.
 */
package de.dalrefen.ecard.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebSigner.main in a child JVM (on the display .ci/run starts) with its own user home: the setup
 * file named in the user preferences is fetched, read and deleted, and signer.process picks the
 * process; without a licence the process stops at its key providers and reports that code.
 */
class WebSignerStartTest
{
	/**
	 * The child JVM's user.home, so its preferences and files are looked up here.
	 */
	@TempDir
	Path home;

	HttpServer server;

	/**
	 * The server's handler threads write to it while the test thread reads it, hence the
	 * copy-on-write list.
	 */
	final List<String> returnCodes = new CopyOnWriteArrayList<>();

	@BeforeEach
	void startServer() throws IOException
	{
		// Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/setup.properties", ex -> {
			// The served setup selects the sign process and sends the return-code callback back to
			// this server's /rc path.
			byte[] body = ("signer.process=sign\nsigner.returncode.url=" + url("/rc") + "\n").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(body);
			}
		});
		server.createContext("/rc", ex -> {
			// Records just the query string, for example "rc=5".
			returnCodes.add(ex.getRequestURI().getQuery());
			// Status 204 with length -1 sends no response body.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.start();
	}

	@AfterEach
	void stopServer()
	{
		server.stop(0);
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	Path prefs()
	{
		// Java's file-based user preferences live under user.home in .java/.userPrefs, with one
		// directory per node path and the node's entries in prefs.xml.
		return home.resolve(".java/.userPrefs/de/drariren/webboreum/setupfile/prefs.xml");
	}

	void storeSetupFileURL(String value) throws IOException
	{
		Files.createDirectories(prefs().getParent());
		// Writes the preferences XML by hand with a single "setup" entry. The tests put either a
		// URL or a local path into it.
		Files.writeString(prefs(), "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
			+ "<!DOCTYPE map SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n<map MAP_XML_VERSION=\"1.0\">\n"
			+ "  <entry key=\"setup\" value=\"" + value + "\"/>\n</map>\n");
	}

	/** runs WebSigner; returns the exit code, the output is in out */
	int runWebSigner(StringBuilder out) throws Exception
	{
		// Runs the same java binary with the same class path; only user.home differs, so the child
		// reads this test's preferences.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
			"-cp", System.getProperty("java.class.path"), WebSignerChildMain.class.getName());
		// Merging the error stream into the output lets one read collect everything. Reading to
		// the end before waitFor keeps the child from blocking on a full pipe.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		out.append(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	void setupFileFromHttpServerStartsSignUpToTheLicence() throws Exception
	{
		storeSetupFileURL(url("/setup.properties"));
		StringBuilder out = new StringBuilder();
		// Exit code 0 is expected even though the process stops for want of a licence.
		assertEquals(0, runWebSigner(out), out.toString());
		assertTrue(out.toString().contains("No licence for process sign"), out.toString());
		// Exactly one callback is expected, carrying 5, the code reported when the process stops
		// without a licence.
		assertEquals(List.of("rc=5"), returnCodes);
		// No copy of the fetched setup file may remain at this path under the home.
		assertFalse(Files.exists(home.resolve("Drariren KG/BoreumWebEdition/setup.properties")));
		assertFalse(Files.readString(prefs()).contains("entry"), "the fetched URL is removed from the preferences");
	}

	@Test
	void unknownProcessShowsErrorAndExits() throws Exception
	{
		Path setup = home.resolve("my-setup.properties");
		// "print" is not accepted as signer.process, so the child shows ILLEGAL_PARAM and quotes
		// the line.
		Files.writeString(setup, "signer.process=print\n");
		storeSetupFileURL(setup.toString());
		StringBuilder out = new StringBuilder();
		assertEquals(255, runWebSigner(out), out.toString());
		assertTrue(out.toString().contains("DIALOG") && out.toString().contains("ILLEGAL_PARAM") && out.toString().contains("signer.process=print"), out.toString());
	}

	@Test
	void missingSetupFileShowsErrorAndExits() throws Exception
	{
		// No preferences are written, so the child has no setup location.
		StringBuilder out = new StringBuilder();
		assertEquals(255, runWebSigner(out), out.toString());
		assertTrue(out.toString().contains("DIALOG Fehler: das Programm wird beendet: ") && out.toString().contains("setup.properties"), out.toString());
	}

	@Test
	void failedDownloadShowsErrorAndExits() throws Exception
	{
		String setup = url("/setup.properties");
		// The URL is taken before the server stops, so the child's download fails on a closed
		// port.
		server.stop(0);
		storeSetupFileURL(setup);
		StringBuilder out = new StringBuilder();
		assertEquals(255, runWebSigner(out), out.toString());
		assertTrue(out.toString().contains("DIALOG Fehler: ") && out.toString().contains("Steuerdatei"), out.toString());
	}
}
