package de.dalrefen.common.io;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ClassUtil;
import de.dalrefen.common.ObjectUtil;
import de.dalrefen.common.constants.Constants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ZipJarUtil {
	private static final Log LOG = LogFactory.getLog(ZipJarUtil.class);

	/**
	 * Reader type zip.
	 */
	public static final String PROTOCOL_ZIP = "zip";

	/**
	 * Reader type jar.
	 */
	public static final String PROTOCOL_JAR = "jar";

	/**
	 * Reader type file.
	 */
	public static final String PROTOCOL_FILE = "file";

	/**
	 * Prefix separator between protocol name and location address.
	 */
	public static final String PROTOCOL_SEPARATOR = ":";

	/**
	 * Prefix of an URL object to an entry inside a jar file.
	 */
	public static final String URL_JAR_ENTRY_PREFIX = PROTOCOL_JAR
			+ PROTOCOL_SEPARATOR + PROTOCOL_FILE + PROTOCOL_SEPARATOR;
	
	/**
	 * Prefix of an URL object to an entry inside a zip file.
	 */
	public static final String URL_ZIP_ENTRY_PREFIX = PROTOCOL_ZIP
			+ PROTOCOL_SEPARATOR + PROTOCOL_FILE + PROTOCOL_SEPARATOR;

	/**
	 * Separator to determine the end of the file URL of a ZIP or JAR file and
	 * its relative entry URL.
	 */
	public static final String JARZIP_ENTRY_SEPARATOR = "!/";

	/**
	 * Defines the index at the result value of splitting the URL file part
	 * at {@link #JARZIP_ENTRY_SEPARATOR} for the first part of that
	 * result array which contains the path to the ZIP/JAR file and
	 * an absolute URL representation.
	 * 
	 * @see #JARZIP_ENTRY_SEPARATOR
	 */
	private static final int IDX_JAR_ZIP_SPEC = 0;

	/**
	 * Defines the index at the result value of splitting the URL file part
	 * at {@link #JARZIP_ENTRY_SEPARATOR} for the second part of that
	 * result array which contains specification of the entry inside the
	 * ZIP/JAR file and not an absolute URL.
	 * 
	 * @see #JARZIP_ENTRY_SEPARATOR
	 */
	private static final int IDX_ENTRY_SPEC = 1;

	/**
	 * Not instantiable utility class.
	 */
	private ZipJarUtil() {
		// not instantiable
	}

	private static CustomizableURLStreamHandlerFactory factory = null;

	/**
	 * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
	 * second call, so the null check under the class lock makes repeated calls harmless.
	 */
	public static synchronized void initCustomizableProtocols() {
		if (factory == null) {
			CustomizableURLStreamHandlerFactory newFactory = new CustomizableURLStreamHandlerFactory();
			URL.setURLStreamHandlerFactory(newFactory);
			factory = newFactory;
		}
	}

	/**
	 * Registered for "zip" by the factory constructor, so "zip:file:...!/entry" URLs are opened by
	 * ZipURLConnection.
	 */
	public static class ZipHandler extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			return new ZipURLConnection(url);
		}
	}

	public static class ZipURLConnection extends URLConnection {
		public ZipURLConnection(URL url) throws MalformedURLException {
			super(url);
			// Only "zip:file:" URLs are accepted; anything else fails at connection creation,
			// before any stream is opened.
			if (!url.toString().startsWith(URL_ZIP_ENTRY_PREFIX)) {
				throw new MalformedURLException("URL " + url
						+ " does not start with expected prefix: "
						+ URL_ZIP_ENTRY_PREFIX);
			}
		}

		@Override
		public void connect() throws IOException {
			// nothing to do
		}

		@Override
		public InputStream getInputStream() throws IOException {
			InputStream result = null;
			URL url = this.url;
			// For "zip:file:/a.zip!/dir/x.txt" getFile() is "file:/a.zip!/dir/x.txt", which splits
			// into "file:/a.zip" and "dir/x.txt". An entry name containing "!/" yields more than
			// two parts and fails the check below.
			String[] spec = url.getFile().split(JARZIP_ENTRY_SEPARATOR);
			AssertUtil.notNullOrEmpty(spec, "specification parts of URL");
			AssertUtil.equals(2, spec.length, "specification parts");
			AssertUtil.notNullOrEmpty(spec[IDX_JAR_ZIP_SPEC],
					"specification of zip");
			AssertUtil.notNullOrEmpty(spec[IDX_ENTRY_SPEC],
					"specification of entry");

			URL zipFileURL = new URL(spec[IDX_JAR_ZIP_SPEC]);
			String entryName = spec[IDX_ENTRY_SPEC];

			// Entries are scanned sequentially, so lookup time grows with the entry's position in
			// the archive.
			ZipInputStream zis = new ZipInputStream(zipFileURL.openStream());
			try {
				ZipEntry entry = zis.getNextEntry();
				// An archive with no readable entry at all is reported as an error, a missing entry
				// in a non-empty archive as not found.
				if (ObjectUtil.isNull(entry)) {
					throw new IOException(
							"Given URL does is not referring an existing ZIP file");
				}
				do {
					if (entryName.equals(entry.getName())) {
						// The open stream is handed out positioned at the entry's data; the caller
						// then owns it and must close it.
						result = zis;
						break;
					}
					entry = zis.getNextEntry();
				} while (entry != null);
				if (result == null) {
					throw new FileNotFoundException("Entry " + entryName + " not found in " + zipFileURL);
				}
			} finally {
				// No matching entry or reading failed: the stream is closed here.
				if (result == null) {
					zis.close();
				}
			}

			return result;
		}
	}

	private static class CustomizableURLStreamHandlerFactory implements URLStreamHandlerFactory {
		private Map<String, Class<? extends URLStreamHandler>> protocolHandlerMap = null;

		/**
		 * Package and class name of the default handlers of the JRE, which
		 * are preferred over the customized ones.
		 */
		public static final String DEFAULT_SUN_PROTOCOLS_HANDLER_PACKAGE = "sun.net.www.protocol.";
		public static final String DEFAULT_SUN_PROTOCOLS_HANDLER_CLASS_NAME = "Handler";

		CustomizableURLStreamHandlerFactory() {
			super();
			protocolHandlerMap = Collections
					.synchronizedMap(new HashMap<String, Class<? extends URLStreamHandler>>());
			setProtocol(PROTOCOL_ZIP, ZipHandler.class);
		}

		public void setProtocol(String protocol,
				Class<? extends URLStreamHandler> handlerClass) {
			if (ObjectUtil.isNull(handlerClass)) {
				removeProtocol(protocol);
			} else {
				protocolHandlerMap.put(protocol, handlerClass);
			}
		}

		public void removeProtocol(String protocol) {
			protocolHandlerMap.remove(protocol);
		}

		@Override
		public URLStreamHandler createURLStreamHandler(String protocol) {
			// A JRE handler class for the protocol, if present, always wins. A customized handler
			// is used only when none exists, so overriding e.g. "file" or "jar" here has no
			// effect.
			Class<?> handlerClass = ClassUtil
					.forNameWithoutException(DEFAULT_SUN_PROTOCOLS_HANDLER_PACKAGE
							+ protocol + "." + DEFAULT_SUN_PROTOCOLS_HANDLER_CLASS_NAME);
			if ((handlerClass == null)
					&& (protocolHandlerMap.containsKey(protocol))) {
				handlerClass = protocolHandlerMap.get(protocol);
			}

			// With neither a JRE nor a registered handler, or a JRE handler that cannot be
			// created here, null lets the runtime look the handler up itself.
			if (handlerClass == null) {
				return null;
			}
			Object handlerInstance = ClassUtil.newInstanceWithoutException(handlerClass,
					Constants.EMPTY_CLASS_ARRAY, Constants.EMPTY_OBJECT_ARRAY);
			if (handlerInstance == null) {
				return null;
			}
			AssertUtil.isTrue(URLStreamHandler.class.isInstance(handlerInstance),
					"handler instance as URLStreamHandler");

			return (URLStreamHandler) handlerInstance;
		}
	}

	public static synchronized void removeProtocol(String protocol) {
		if (factory == null) {
			initCustomizableProtocols();
		}
		factory.removeProtocol(protocol);
		try {
			// URL caches one handler per protocol once created, so removing the mapping from the
			// factory alone would not affect URLs created later. The cache entry is cleared by
			// reflection; failure is only logged at debug level.
			Field f = URL.class.getDeclaredField("handlers");
			f.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<Object, Object> m = (Map<Object, Object>) f
					.get(null);
			m.remove(protocol);
		} catch (Exception e) {
			LOG.debug("protocol not removed successfully", e);
		}

	}

	public static synchronized void setProtocol(String protocol,
			Class<? extends URLStreamHandler> handlerClass) {
		// Installs the factory on first use, so registering a protocol also activates it globally
		// for URL.
		if (factory == null) {
			initCustomizableProtocols();
		}
		factory.setProtocol(protocol, handlerClass);
	}
}
