/*
 * Writes a registry XML file that names TextHandler as its entry handler, opens an
 * ObjectRegistryImpl on that file's URL, changes it, then opens a second registry on the same URL
 * to see what was written. Every change passes the same lock object that built the registry, and a
 * different object is refused with IllegalAccessException. TextHandler turns each text into an
 * EntryWrapper whose id is "id-" plus the text, so lookups by id can be predicted. Listeners
 * record event types or whole events, so the tests can count additions, removals and skipped
 * duplicates.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryHandler;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryWrapper;
import de.dalrefen.gov2.jca_provider.ocf.registry.event.ObjectRegistryEvent;
import de.dalrefen.gov2.jca_provider.ocf.registry.event.ObjectRegistryEventType;
import de.dalrefen.gov2.jca_provider.ocf.registry.impl.ObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.registry.impl.PersistenceUtil;
import de.dalrefen.gov2.jca_provider.ocf.registry.modes.RegistryMode;
import de.dalrefen.gov2.jca_provider.ocf.registry.parts.RegistryInfo;
import de.dalrefen.gov2.jca_provider.ocf.registry.xml.RegistryContent;

/**
 * The object registry keeps entries in its registry file (validated with registry.xsd) and
 * reads them back; a locked registry refuses changes without its lock.
 */
class ObjectRegistryTest
{
	/** Entries are texts; the text is name, encoded form and (hashed) id. */
	public static class TextHandler implements EntryHandler<String>
	{
		/**
		 * Set by init; wrapper reads the hash algorithm and mode from it, so init must run before
		 * any toWrapper call.
		 */
		private RegistryInfo<String> info;

		@Override
		public void init(Object lock, RegistryMode mode, RegistryInfo<String> info)
		{
			this.info = info;
		}

		@Override
		public EntryWrapper<String> toWrapper(String entry)
		{
			return wrapper(entry);
		}

		@Override
		public EntryWrapper<String> toWrapper(RegistryContent.Entries.Entry entry, byte[] bytes, URL externalURL)
		{
			// Reading back decodes the stored encoded bytes as UTF-8, the same charset wrapper
			// uses to encode the text.
			return wrapper(new String(entry.getEncoded(), StandardCharsets.UTF_8));
		}

		private EntryWrapper<String> wrapper(String text)
		{
			// Bytes and hash are computed once per wrapper; the hash uses the algorithm named in
			// the registry file, SHA-256 here.
			final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			final byte[] hash = PersistenceUtil.hash(bytes, info.getInfo().getHashAlgorithm());
			final RegistryMode mode = info.getMode();
			return new EntryWrapper<String>()
			{
				@Override
				public String getID()
				{
					// The id is derived from the text, e.g. "gamma" gives "id-gamma", which the
					// reload test looks up.
					return "id-" + text;
				}

				@Override
				public String getName()
				{
					return text;
				}

				@Override
				public String getEntry()
				{
					return text;
				}

				@Override
				public byte[] getBytes()
				{
					return bytes;
				}

				@Override
				public byte[] getHash()
				{
					return hash;
				}

				@Override
				public RegistryMode getRegistryMode()
				{
					return mode;
				}

				@Override
				public Properties getProperties()
				{
					return new Properties();
				}
			};
		}
	}

	@BeforeAll
	static void addBouncyCastle()
	{
		// BouncyCastle is added only when no provider named BC is installed yet, so repeated runs
		// in one JVM add no second instance.
		if (Security.getProvider("BC") == null)
		{
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/** Writes an empty persistent registry of {@link TextHandler} entries to file. */
	private static URL writeEmptyRegistry(final Path file) throws Exception
	{
		// The file declares the hash algorithm, a persistent mode and the handler class by its
		// name, and holds an empty entries element for the registry to fill.
		Files.write(file, ("<mr:registryContent xmlns:mr=\"http://www.bos-bremen.de/xsd/registry\"><info><name>texts</name>"
				+ "<hashAlgorithm>SHA-256</hashAlgorithm><mode>PERSISTENT_INTERNAL_SYNCHRONOUS_CACHE</mode>"
				+ "<entryHandlerClassName>" + TextHandler.class.getName() + "</entryHandlerClassName></info><entries/>"
				+ "</mr:registryContent>").getBytes(StandardCharsets.UTF_8));
		// The registry is addressed by the file's URL, not its path.
		return file.toUri().toURL();
	}

	@Test
	void persistentRegistryStoresAndReloadsEntries(@TempDir Path dir) throws Exception
	{
		final Path file = dir.resolve("texts.xml");
		final URL url = writeEmptyRegistry(file);
		final Object lock = new Object();

		final ObjectRegistry<String> registry = new ObjectRegistryImpl<String>(lock,
				RegistryInfo.Util.createRegistryInfo(lock, String.class, url));
		// Records only event types; the expected list shows one ADDED per entry of addAll, not one
		// event for the whole batch.
		final List<ObjectRegistryEventType> events = new ArrayList<ObjectRegistryEventType>();
		registry.addListener(lock, e -> events.add(e.getType()));
		registry.add(lock, "alpha");
		registry.addAll(lock, Arrays.asList("beta", "gamma"));
		// Removing beta leaves alpha and gamma; four events in all: three ADDED, then one REMOVED.
		registry.remove(lock, "beta");
		assertEquals(Arrays.asList(ObjectRegistryEventType.ADDED, ObjectRegistryEventType.ADDED,
				ObjectRegistryEventType.ADDED, ObjectRegistryEventType.REMOVED), events);
		// A lock other than the one the registry was built with is refused.
		assertThrows(IllegalAccessException.class, () -> registry.add(new Object(), "delta"));

		final ObjectRegistry<String> reloaded = new ObjectRegistryImpl<String>(lock,
				RegistryInfo.Util.createRegistryInfo(lock, String.class, url));
		// A fresh registry on the same file sees the stored entries in the order they were added,
		// without the removed one.
		assertEquals(Arrays.asList("alpha", "gamma"), reloaded.getNameList());
		assertEquals("gamma", reloaded.getByID("id-gamma"));
		assertFalse(reloaded.containsName("beta"));

		// After destroy every read is refused with IllegalStateException.
		reloaded.destroy(lock);
		assertTrue(reloaded.isDestroyed());
		assertThrows(IllegalStateException.class, () -> reloaded.getByName("alpha"));
	}

	@Test
	void registryInAFolderWithASpaceIsStoredAndReloaded(@TempDir Path dir) throws Exception
	{
		// toUri percent-encodes the space in the folder name, so this checks that store and reload
		// work with such a URL.
		final Path file = Files.createDirectories(dir.resolve("my registry")).resolve("texts.xml");
		final URL url = writeEmptyRegistry(file);
		final Object lock = new Object();
		new ObjectRegistryImpl<String>(lock, RegistryInfo.Util.createRegistryInfo(lock, String.class, url)).add(lock, "alpha");

		final ObjectRegistry<String> reloaded = new ObjectRegistryImpl<String>(lock,
				RegistryInfo.Util.createRegistryInfo(lock, String.class, url));
		assertEquals(Arrays.asList("alpha"), reloaded.getNameList());
	}

	@Test
	void addAllSkipsAnEntryAlreadyRegistered(@TempDir Path dir) throws Exception
	{
		final URL url = writeEmptyRegistry(dir.resolve("texts.xml"));
		final Object lock = new Object();
		final ObjectRegistry<String> registry = new ObjectRegistryImpl<String>(lock,
				RegistryInfo.Util.createRegistryInfo(lock, String.class, url));
		final List<ObjectRegistryEvent<String>> events = new ArrayList<ObjectRegistryEvent<String>>();
		registry.add(lock, "alpha");
		// The listener is added after alpha is registered, so that first addition is not counted.
		registry.addListener(lock, events::add);

		// The result holds one slot per input: null for alpha, already present, and a wrapper for
		// beta, which is new.
		final List<EntryWrapper<String>> added = registry.addAll(lock, Arrays.asList("alpha", "beta"));
		assertNull(added.get(0));
		assertEquals("beta", added.get(1).getEntry());
		assertEquals(2, registry.size());
		registry.removeAll(lock, Arrays.asList("beta"));
		// Two events: beta added, then beta removed; skipping alpha raised none.
		assertEquals(2, events.size());
		for (ObjectRegistryEvent<String> event : events)
		{
			assertSame(registry, event.getSource());
		}
		// A reload sees only alpha, so removeAll was written to the file as well.
		assertEquals(Arrays.asList("alpha"), new ObjectRegistryImpl<String>(lock,
				RegistryInfo.Util.createRegistryInfo(lock, String.class, url)).getNameList());
	}
}
