/*
 * Turns a response into an exception chosen by an XML mapping file. The constructor requires a
 * public (String, Response) constructor on the base exception class, loads the schema-validated
 * mapping and requires its base class name to match. checkExecution(command, response) builds
 * criteria with createSearcher, asks the manager for a response code, stores it on the response
 * and calls checkExecution(response). That method throws unless the code is absent, has no quality
 * or is SUCCESS. The thrown class is the first mapped class whose response code, command and
 * message ids all match; otherwise it is the base class.
 */
package de.dalrefen.basecard.codes.impl;

import de.dalrefen.basecard.Command;
import de.dalrefen.basecard.Response;
import de.dalrefen.basecard.ResponseException;
import de.dalrefen.basecard.codes.CommandResponseCodeManager;
import de.dalrefen.basecard.codes.CommandSearcher;
import de.dalrefen.basecard.codes.ContextSearcher;
import de.dalrefen.basecard.codes.DiscreteSearcher;
import de.dalrefen.basecard.codes.ExceptionMapper;
import de.dalrefen.basecard.codes.ResponseCodeSearcher;
import de.dalrefen.basecard.codes.mapping.MappingException;
import de.dalrefen.basecard.codes.mapping.MappingsExceptions;
import de.dalrefen.basecard.codes.xml.CommandHeader;
import de.dalrefen.basecard.codes.xml.CommandRaw;
import de.dalrefen.basecard.codes.xml.Message;
import de.dalrefen.basecard.codes.xml.ObjectFactory;
import de.dalrefen.basecard.codes.xml.ResponseCode;
import de.dalrefen.basecard.codes.xml.ResponseCodeCode;
import de.dalrefen.basecard.codes.xml.ResponseCodeQuality;
import de.dalrefen.basecard.codes.xml.ResponseCodeRaw;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ExceptionMapperImpl<X extends ResponseException> implements ExceptionMapper<X> {

	
	/**
	 * Parameter types, in order, of the public constructor that the base exception class and every
	 * mapped exception class must offer: a message and the response.
	 */
	protected static final List<Class> CONSTRUCTOR_ARGUMENTS_CLASSES_LIST;
	
	static {
		CONSTRUCTOR_ARGUMENTS_CLASSES_LIST = Collections.unmodifiableList(Arrays.asList(new Class[]{String.class, Response.class}));
	}
	
	private static final Logger LOG = Logger.getLogger(ExceptionMapperImpl.class);
	
	private String context = null;
	private String baseExceptionClassname = null;
	
	protected Class<X> baseExceptionClass = null;
	protected Constructor<X> baseExceptionConstructor = null;
	protected MappingsExceptions mappingExceptions = null;
	protected CommandResponseCodeManager manager = null;

	/**
	 * Arguments are checked first, so a null one fails with IllegalArgumentException before the
	 * URL is opened; parse, schema and parser setup failures all surface as IOException.
	 */
	public ExceptionMapperImpl(URL mappingExceptionsCommandResponseCodesURL, Class<X> baseExceptionClass, CommandResponseCodeManager manager) throws IllegalArgumentException, IOException {
		super();
		if (mappingExceptionsCommandResponseCodesURL == null) {
			throw new IllegalArgumentException("URL not permitted as null");
		}
		if (baseExceptionClass == null) {
			throw new IllegalArgumentException("base exception class not permitted as null");
		}
		if (manager == null) {
			throw new IllegalArgumentException("manager not permitted as null");
		}
		Constructor<X> c = null;
		try {
			// getConstructor finds only public constructors and throws NoSuchMethodException when
			// none takes (String, Response); the catch below turns that into
			// IllegalArgumentException.
			c = baseExceptionClass.getConstructor(CONSTRUCTOR_ARGUMENTS_CLASSES_LIST.toArray(new Class[0]));
			if (c == null) {
				throw new IllegalArgumentException("base exception class not permitted: constructor with message and response not found");
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("base exception class not permitted: constructor with message and response not accessible or found");
		}
		try {
			// Probe call with both arguments null: a class whose constructor rejects nulls or
			// cannot be instantiated is refused here rather than when an exception is due.
			c.newInstance(null, null);
		} catch (Exception e) {
			throw new IllegalArgumentException("base exception class not instantiable: ", e);
		}
		//instantiation constructor with null params is enough
		baseExceptionConstructor  = c;

		try {
			JAXBContext jc = JAXBContext.newInstance(MappingsExceptions.class);
			Unmarshaller u = jc.createUnmarshaller();

			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = schemaFactory.newSchema(XSD_URL);
			u.setSchema(schema);

			//parser without resolving of external entities
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();

			InputStream xmlStream = mappingExceptionsCommandResponseCodesURL.openStream();
			try {
				InputSource xmlSource = new InputSource(xmlStream);
				// The schema is set on the unmarshaller, so a document that breaks it fails here
				// with a JAXBException, which is rethrown as IOException.
				mappingExceptions = (MappingsExceptions) u.unmarshal(new SAXSource(xmlReader, xmlSource));
			} finally {
				xmlStream.close();
			}
			
			// The XML name is compared with Class.getName, so a nested exception class must be
			// given by its binary name with '$'.
			if (!mappingExceptions.getBaseExceptionClassname().equals(baseExceptionClass.getName())) {
				throw new IOException("base exception class and name of class at configuration file does not match: "+baseExceptionClass.getName()+" <> "+mappingExceptions.getBaseExceptionClassname()+" (XML)");
			}
			context = mappingExceptions.getContext();
			baseExceptionClassname = mappingExceptions.getBaseExceptionClassname();
			this.baseExceptionClass = baseExceptionClass;
			
			this.manager = manager;
		} catch (SAXException e) {
			throw new IOException(e.getMessage(), e);
		} catch (JAXBException e) {
			throw new IOException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public final String getContext() {
		return context;
	}

	@Override
	public final String getBaseExceptionClassname() {
		return baseExceptionClassname;
	}

	@Override
	public final Class<X> getExceptionClass() {
		return baseExceptionClass;
	}

	@Override
	public final void checkExecution(Command command, Response response) throws X, IllegalArgumentException {
		// First search uses the full criteria: this mapper's context, the first four command bytes
		// and the response's code.
		DiscreteSearcher d = createSearcher(command, response);
		ResponseCode r = null;
		try {
			r = manager.getResponseCode(d);
			if (r == null) {
				//search independent of command
				d = createSearcher(null, response);
				r = manager.getResponseCode(d);
				// With no match even when the command is ignored, no response code is set on the
				// response and checkExecution(response) is not called, so nothing is thrown.
				if (r == null) {
					//no matching response code found
					return;
				} else {
					// A command shorter than 4 bytes is zero padded, as in createSearcher.
					byte[] h = new byte[4];
					//with first 4 bytes of command
					System.arraycopy(command.getBytes(), 0, h, 0, Math.min(h.length, command.getBytes().length));
					//write into found command in response code's commands
					de.dalrefen.basecard.codes.xml.Command.class.cast(r.getCommands().getCommand().getRef().get(0)).getHeader().setHeader(h);
				}
				
			}
			// Reached after either search. In the command-independent case, the found code's first
			// referenced command has already had its header overwritten with this command's first
			// four bytes.
			response.setResponseCode(r);

		} catch (SAXException e) {
			// Only SAXException from the manager is converted, before any response code is stored.
			throw new IllegalArgumentException(e.getMessage(),e);
		}
		checkExecution(response);
	}
	
	@Override
	public final DiscreteSearcher createSearcher(Command command, Response response) {
		ContextSearcher ctx = new ContextSearcherImpl(context);
		CommandSearcher c = null;
		if (command == null) {
			c = new CommandSearcherImpl();
		} else {
			byte[] cb = command.getBytes();
			// The header holds at most four bytes: a command {0x00, 0xA4} becomes {0x00, 0xA4,
			// 0x00, 0x00}, and any bytes after the fourth are dropped.
			byte[] header = new byte[4];
			Arrays.fill(header, (byte)0);
			//with first 4 bytes of command
			System.arraycopy(cb, 0, header, 0, Math.min(4, cb.length));
			ObjectFactory of = new ObjectFactory();
			CommandRaw cr = of.createCommandRaw();
			CommandHeader h = of.createCommandHeader();
			h.setHeader(header);
			cr.setHeader(h);
			c = new CommandSearcherImpl(cr);
		}
		ResponseCodeSearcher r = null;
		if (response == null) {
			// A null response gives a searcher with no types, whose matches methods all return
			// true, so any response code qualifies.
			r = new ResponseCodeSearcherImpl();
		} else {
			ObjectFactory of = new ObjectFactory();
			ResponseCodeRaw rr = of.createResponseCodeRaw();
			ResponseCodeCode rc = of.createResponseCodeCode();
			// The response's code becomes a single exact code; ResponseCodeSearcherImpl rejects it
			// with IllegalArgumentException unless it is two bytes long.
			rc.setCode(response.getCode());
			rr.setCode(rc);
			r = new ResponseCodeSearcherImpl(rr);
		}
		return new DiscreteSearcherImpl(ctx, c, r);
		
	}

	@Override
	public final CommandResponseCodeManager getCommandResponseCodeManager() {
		return manager;
	}

	@Override
	public void checkExecution(Response response) throws X, IllegalArgumentException {
		ResponseCode responseCode = response.getResponseCode();
		if (
				(responseCode == null) || 
				(responseCode.getQuality() == null) || 
				(responseCode.getQuality() == ResponseCodeQuality.SUCCESS)) 
		{
			//everything is fine
		} else {
			// Only the first referenced command and the first referenced message of the response
			// code take part in the lookup.
			Object oc = responseCode.getCommands().getCommand().getRef().get(0);
			de.dalrefen.basecard.codes.xml.Command c = null;
			if (oc != null) {
				c = de.dalrefen.basecard.codes.xml.Command.class.cast(oc);
			}
			Message m = Message.class.cast(responseCode.getMessage().getRef().get(0));
			String message = m.getValue();
			// Without a command id no mapping entry can match, so the base exception class is used
			// directly.
			if ((c == null) || (c.getId() == null)) {
				throw createDefaultException(message, response);
			}
			String rid = responseCode.getId();
			String mid = m.getId();
			String cid = c.getId();
			// Entries are tried in file order, and all three ids must be equal strings. The first
			// entry whose class loads and qualifies decides the exception.
			for (MappingException me : mappingExceptions.getMappingException()) {
				if (
						(me.getResponseCode().equals(rid)) &&
						(me.getCommand().equals(cid)) &&
						(me.getMessage().equals(mid))
						) {
					try {
						Class<?> clazz = Class.forName(me.getExceptionClassname());
						// A class that is neither the base class nor a subclass of it is skipped
						// without logging, and the loop goes on to later entries.
						if ((clazz != null) && (baseExceptionClass.isAssignableFrom(clazz))) {
							@SuppressWarnings("unchecked")
							Class<? extends X> xc = (Class<? extends X>)clazz;
							Constructor<? extends X> cx = xc.getConstructor(CONSTRUCTOR_ARGUMENTS_CLASSES_LIST.toArray(new Class[0]));
							X x = cx.newInstance(message, response);
							throw x;
						}
					} catch (ClassNotFoundException e) {
						// Each reflective failure is only logged at debug level; the loop
						// continues, so a later matching entry or the default exception applies.
						LOG.debug("exception class not found", e);
					} catch (SecurityException e) {
						LOG.debug("use of exception class denied by SecurityManager", e);
					} catch (NoSuchMethodException e) {
						LOG.debug("constructor exception class not found", e);
					} catch (InstantiationException e) {
						LOG.debug("instantiation of exception failed", e);
					} catch (IllegalAccessException e) {
						LOG.debug("instantiation of exception failed caused by not visible constructor", e);
					} catch (InvocationTargetException e) {
						LOG.debug("instantiation of exception failed using reflection", e);
					}
				}
			}
			throw createDefaultException(message, response);
		}
	}

	/**
	 * Builds the base exception through the constructor probed at construction. If that call
	 * fails, the error is logged at debug level and null is returned.
	 */
	private X createDefaultException(String message, Response response) {
		X result = null;
		try {
			result = baseExceptionConstructor.newInstance(message, response);
		} catch (Exception e) {
			LOG.debug("instantiation failed", e);
		}
		return result;
	}


}
