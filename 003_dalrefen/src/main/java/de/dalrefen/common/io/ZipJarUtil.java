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

/**
 * utility class for creating streams and URLs for resources available in ZIP or
 * JAR files.
 * <p>
 * Usage example:
 * </p>
 * 
 * <pre>
 * InputStream is = null;
 * // enable opening of zip URLs
 * ZipJarUtil.initCustomizableProtocols();
 * try {
 *  URL u = new URL("zip:file:/zip/file/abcdef.zip!/entry");
 *  URLConnection connection = u.openConnection();
 *  if (connection != null) {
 *    connection.connect();
 *    is = connection.getInputStream();
 *  }
 * } catch (MalformedURLException e) {
 * 	e.printStackTrace();
 * } catch (IOException e) {
 * 	e.printStackTrace();
 * }
 * </pre>
 * 
 */
public final class ZipJarUtil {

    /**
     * log instance for logging
     */
    private static final Log LOG = LogFactory.getLog(ZipJarUtil.class);
    /**
     * Java Library specific 'Zip' protocol for URL's to a compressed zip file
     */
    public static final String PROTOCOL_ZIP = "zip";
    /**
     * general 'jar' protocol identifier for URL's referencing Java archive
     * resources (jar or zip compressed)
     */
    public static final String PROTOCOL_JAR = "jar";
    /**
     * protocol for URL's referencing resources in same file system
     */
    public static final String PROTOCOL_FILE = "file";
    /**
     * separator between protocol and part for specific protocol
     */
    public static final String PROTOCOL_SEPARATOR = ":";
    /**
     * prefix for URL which references a resource in a file binded jar (jar)
     */
    public static final String URL_JAR_ENTRY_PREFIX = ZipJarUtil.PROTOCOL_JAR
            + ZipJarUtil.PROTOCOL_SEPARATOR + ZipJarUtil.PROTOCOL_FILE
            + ZipJarUtil.PROTOCOL_SEPARATOR;
    /**
     * prefix for URL which references a resource in a file binded zip archive
     */
    public static final String URL_ZIP_ENTRY_PREFIX = ZipJarUtil.PROTOCOL_ZIP
            + ZipJarUtil.PROTOCOL_SEPARATOR + ZipJarUtil.PROTOCOL_FILE
            + ZipJarUtil.PROTOCOL_SEPARATOR;
    /**
     * separator between spec of jar/zip and entry in archive file in URL jar an
     * zip style
     */
    public static final String JARZIP_ENTRY_SEPARATOR = "!/";

    /**
     * constant for index of specification of zip file or jar file in URL
     */
    private static final int IDX_JAR_ZIP_SPEC = 0;
    /**
     * constant for index of specification of entry in zip file or jar file in
     * URL
     */
    private static final int IDX_ENTRY_SPEC = 1;

    /**
     * prevent instantiation
     */
    private ZipJarUtil() {
    }
    
    /**
     * factory registered at URL, created on first use
     */
    private static CustomizableURLStreamHandlerFactory factory = null;
    
    /**
     * creates the customizable factory once and registers it as the
     * URLStreamHandlerFactory of URL, enabling 'zip:file:' URLs
     */
    public synchronized static void initCustomizableProtocols(){
    		// URL accepts a stream handler factory only once per JVM and throws an Error on a
    		// second call. The factory field makes repeated calls through this class a no-op. The
    		// lock guards the check against parallel callers.
    		if (ObjectUtil.isNull(factory)){
    			CustomizableURLStreamHandlerFactory newFactory = new CustomizableURLStreamHandlerFactory();
    			// register this factory as master of URL
    			URL.setURLStreamHandlerFactory(newFactory);
    			factory = newFactory;
    		}
    }
    
    /**
     * This is implementation for accessing content within zip resources
     * referenced by a given URL in format 'zip:file:/...'
     * 
     * 
     */
    public static class ZipURLConnection extends URLConnection {

        /**
         * Constructor of this ZipURLConnection
         * @param url the URL to open the connection for
         * @throws MalformedURLException if URL does not start with prefix 'zip:file:'
         */
        public ZipURLConnection(final URL url) throws MalformedURLException {
            super(url);
            // The prefix check is an exact, case-sensitive string comparison against "zip:file:".
            if (!url.toString().startsWith(URL_ZIP_ENTRY_PREFIX)) {
                throw new MalformedURLException("URL " + url
                        + " does not start with expected prefix: "
                        + URL_ZIP_ENTRY_PREFIX);
            }
        }

        @Override
        public void connect() throws IOException {
            // nothing to connect, the stream is opened in getInputStream
        }

        @Override
        public InputStream getInputStream() throws IOException {
            URL url = this.url;
            // For "zip:file:/a.zip!/dir/x.txt", getFile gives "file:/a.zip!/dir/x.txt", which
            // splits into "file:/a.zip" and "dir/x.txt". A second "!/" gives more than two parts
            // and fails the check below. So does a trailing "!/" with no entry, because split
            // drops the trailing empty string.
            String[] spec = url.getFile().split(JARZIP_ENTRY_SEPARATOR);
            InputStream result = null;
            AssertUtil.notNullOrEmpty(spec,
            "specification parts of URL");
            AssertUtil.equals(2, spec.length, // file and entry
                    "specification parts");
            AssertUtil.notNullOrEmpty(spec[IDX_JAR_ZIP_SPEC],
                    "specification of zip");
            AssertUtil.notNullOrEmpty(spec[IDX_ENTRY_SPEC],
                    "specification of entry");
            // The archive part is opened as a URL of its own, so any protocol URL can resolve
            // serves as the source.
            URL zipFileURL = new URL(spec[IDX_JAR_ZIP_SPEC]);
            String entryName = spec[IDX_ENTRY_SPEC];
            // ZipInputStream reads entries in sequence, so the search is a linear scan. On a
            // match, the stream is left positioned at that entry. Reads then return only its data
            // until -1. The caller owns closing it.
            ZipInputStream zis = new ZipInputStream(zipFileURL.openStream());
            try {
                ZipEntry entry = zis.getNextEntry();
                // No first entry means the source is empty or not readable as ZIP data.
                if (ObjectUtil.isNull(entry)) {
                    throw new IOException(
                            "Given URL does is not referring an existing ZIP file");
                }
                do {
                    // Names must match exactly. Directory entries end with "/".
                    if (entryName.equals(entry.getName())) {
                        // found
                        result = zis;
                        break;
                    }
                    entry = zis.getNextEntry();
                } while (entry != null);
                if (ObjectUtil.isNull(result)) {
                    throw new FileNotFoundException("Entry " + entryName + " not found in " + zipFileURL);
                }
            } finally {
                // entry not found or reading failed, close because not used anymore
                if (ObjectUtil.isNull(result)) {
                    zis.close();
                }
            }
            return result;
        }
    }

    /**
     * supports creating URLStreamHandlers for the given protocols
     * 
     * 
     */
    private static class CustomizableURLStreamHandlerFactory
            implements
                URLStreamHandlerFactory {

        /**
         * thread safe map to store associated class
         */
        private Map<String, Class<? extends URLStreamHandler>> protocolHandlerMap = null;
        
        /**
         * prefix of class name of default implementation 
         */
        public static final String DEFAULT_SUN_PROTOCOLS_HANDLER_PACKAGE = "sun.net.www.protocol.";
        /**
         * postfix of class name of default implementation 
         */
        public static final String DEFAULT_SUN_PROTOCOLS_HANDLER_CLASS_NAME = "Handler";
        
        /**
         * hidden constructor
         */
        /* package */ CustomizableURLStreamHandlerFactory(){
        	// URL can call the factory from any thread while setProtocol changes the mappings,
        	// hence the synchronized map.
        	protocolHandlerMap = Collections.synchronizedMap(new HashMap<String, Class<? extends URLStreamHandler>>());
        	setProtocol(PROTOCOL_ZIP, ZipHandler.class);
        }
        
        /**
         * registers/associates a class (implementation) to be instantiated as URLStreamHandler for the given protocol 
         * @param protocol the protocol for Class association
         * @param handlerClass the class to associte or <code>null</code> to remove the mapping for protocol
         */
        public void setProtocol(String protocol, Class<? extends URLStreamHandler> handlerClass){
        	if (ObjectUtil.isNull(handlerClass)){
        		removeProtocol(protocol);
        	} else {
        		protocolHandlerMap.put(protocol, handlerClass);
        	}
        }        
        
        /**
         * removes the mapping for the given protocol 
         * @param protocol
         */
        public void removeProtocol(String protocol){
        	protocolHandlerMap.remove(protocol);
        }

        /**
         * create URL stream handler for the given protocol, the default Sun handler is preferred, the registered class is used if no default handler exists
         */
        @Override
        public URLStreamHandler createURLStreamHandler(final String protocol) {
            // not cached
        	Class<?> handlerClass = ClassUtil.forNameWithoutException(DEFAULT_SUN_PROTOCOLS_HANDLER_PACKAGE + protocol + "." + DEFAULT_SUN_PROTOCOLS_HANDLER_CLASS_NAME);
        	if(ObjectUtil.isNull(handlerClass)){
        		if (protocolHandlerMap.containsKey(protocol)){
        			handlerClass = protocolHandlerMap.get(protocol);
        		}
        	}
        	if (ObjectUtil.isNull(handlerClass)) {
        		return null;
        	}
            Object handlerInstance = ClassUtil.newInstanceWithoutException(handlerClass, Constants.EMPTY_CLASS_ARRAY, Constants.EMPTY_OBJECT_ARRAY);
            // e.g. a JRE handler in a package not open to this code: the runtime looks it up itself
            if (ObjectUtil.isNull(handlerInstance)) {
                return null;
            }
            AssertUtil.isTrue(URLStreamHandler.class.isInstance(handlerInstance), "handler instance as URLStreamHandler");
            return (URLStreamHandler) handlerInstance;
        }
    }
    /**
     * This handler is created reflectively with no arguments, so the class and its constructor
     * must stay public.
     */
    public static class ZipHandler extends URLStreamHandler{
    	public ZipHandler(){}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return new ZipURLConnection(u);
		}
    }
    

    /**
     * deRegisters/removes a class (implementation) for the given protocol
     * @param protocol the protocol to remove the mapping for
     */
	public synchronized static void removeProtocol(String protocol){
    	if (ObjectUtil.isNull(factory)) {
    		initCustomizableProtocols();
    	}
    	factory.removeProtocol(protocol);
    	// additionally required for updating URL instance (fetches handler from internal cache)
    	try {
			// URL keeps created handlers in its private static "handlers" map. Without this step,
			// a protocol already used would keep its old handler. Reflective access can be refused
			// by the runtime, and that is only logged.
			Field f = URL.class.getDeclaredField("handlers");
			f.setAccessible(true);
			Map<?, ?> m = (Map<?, ?>) f.get(null);
			m.remove(protocol);
		} catch (Exception e) {
			LOG.debug("protocol not removed successfully", e);
		}
    }

    /**
     * registers/associates a class (implementation) to be instantiated as URLStreamHandler for the given protocol 
     * @param protocol the protocol for Class association
     * @param handlerClass the class to associte or <code>null</code> to remove the mapping for protocol
     */
    public synchronized static void setProtocol(String protocol, Class<? extends URLStreamHandler> handlerClass){
    	// The factory is registered first so that the mapping reaches URL. It only affects
    	// protocols for which URL has not yet cached a handler.
    	if (ObjectUtil.isNull(factory)){
    		initCustomizableProtocols();
    	}
    	factory.setProtocol(protocol, handlerClass);

    }
}
