/*
 * Sends JMS messages to a destination looked up in JNDI and can wait for a reply matched by
 * correlation id. The send and receive methods each get a fresh connection and session from
 * getConnection, use it, and release it with closeConnection in a finally block. Request–reply
 * calls put a random correlation id and a reply-to destination on the outgoing message, then
 * consume from that reply destination with a selector on the id. Without a configured reply
 * destination, a temporary queue is made per call and deleted afterwards. A failed connect
 * triggers one JNDI re-lookup of the factory, and on some servers an exception listener rebuilds a
 * broken connection in place.
 */
package de.dalrefen.gov2.server;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JMSConnections {
	/**
	 * Mutable holder for one connection, its session and the destination replies are read from in
	 * the current call; the exception handler swaps the connection and session inside the same
	 * object, so callers keep a valid reference after a reconnect.
	 */
	protected static class ConnectionWrapper {
		public Connection connection;

		public Session session;

		public Destination currentReceiveDestination;
	}

	/**
	 * Listener that rebuilds a failed connection inside the same wrapper; it locks the wrapper,
	 * which is the same lock closeConnection takes, so a reconnect and a caller's close cannot
	 * interleave.
	 */
	private static class JMSConnectionsExceptionHandler implements ExceptionListener {

		private final ConnectionWrapper con;
		private final JMSConnections jmsCon;

		JMSConnectionsExceptionHandler(final ConnectionWrapper connection, final JMSConnections jmsConnections) {
			con = connection;
			jmsCon = jmsConnections;
		}

		/**
		 * @param inpJMSException
		 */
		public void onException(final JMSException inpJMSException) {
			LOG.warn("JMSConnectionsExceptionHandler.onException(): ", inpJMSException);
			synchronized (con) {
				// closeConnection nulls the connection field, so a null here means the owner
				// released the wrapper and no reconnect is wanted.
				if (con.connection == null) {
					// the caller has already closed this wrapper
					return;
				}
				// The lock is re-entrant, so calling closeConnection while holding the wrapper's
				// monitor does not deadlock.
				jmsCon.closeConnection(con);
				try {
					jmsCon.createConnectionAndSession(con);
					// closeConnection detached this listener from the old connection, so it has to
					// be set again on the new one to keep handling later failures.
					con.connection.setExceptionListener(this);
				} catch (final Throwable e) {
					// A failed reconnect is only logged; the wrapper is then left with whatever
					// createConnectionAndSession managed to set, possibly a connection without a
					// session.
					LOG.fatal("Failed to reconnect to JMS Provider", e);
				}
			}
		}
	}

	protected static final Log LOG = LogFactory.getLog(JMSConnections.class);

	/**
	 * Lets the dump methods write the same text at debug or error level, chosen by the caller.
	 */
	interface LogWrapper {

		void log(Object message, Throwable throwable);

		void log(Object message);

		void error(Object message, Throwable throwable);

		void error(Object message);

		void fatal(Object message, Throwable throwable);

		void fatal(Object message);
	}

	abstract static class AbstractLogWrapper implements LogWrapper {
		private final Log log;

		@Override
		public final void error(final Object message, final Throwable throwable) {
			log.error(message, throwable);
		}

		@Override
		public final void error(final Object message) {
			log.error(message);
		}

		@Override
		public final void fatal(final Object message, final Throwable throwable) {
			log.fatal(message, throwable);
		}

		@Override
		public final void fatal(final Object message) {
			log.fatal(message);
		}

		public AbstractLogWrapper(final Log log) {
			super();
			this.log = log;
		}
	}

	/**
	 * Writes every log call at error level; used when a JNDI lookup in the constructor fails.
	 */
	protected static final LogWrapper LOG_ERROR = new AbstractLogWrapper(LOG) {

		@Override
		public void log(final Object message, final Throwable throwable) {
			super.log.error(message, throwable);

		}

		@Override
		public void log(final Object message) {
			super.log.error(message);

		}
	};

	/**
	 * Writes log calls at debug level only, and skips building the output when debug is disabled.
	 */
	protected static final LogWrapper LOG_DEBUG = new AbstractLogWrapper(LOG) {

		@Override
		public void log(final Object message, final Throwable throwable) {
			if (super.log.isDebugEnabled()) {
				super.log.debug(message, throwable);
			}
		}

		@Override
		public void log(final Object message) {
			if (super.log.isDebugEnabled()) {
				super.log.debug(message);
			}
		}

	};

	private InitialContext context = null;

	private Destination sendDestination = null;

	private Destination receiveDestination = null;

	private String factoryJndiName = null;

	/**
	 * Shared by all instances; every generated correlation id is the decimal text of a random
	 * long, for example "-4811920735513247211".
	 */
	private static final SecureRandom CORRELATION_ID_SOURCE = new SecureRandom();

	/**
	 * Left null when no user name, or an empty one, is given; createConnectionAndSession then
	 * connects without credentials.
	 */
	private String user;

	private String password;

	private ConnectionFactory connectionFactory;

	public JMSConnections(final InitialContext context, final String factoryJndiName, final String destinationName)
			throws NamingException {
		this(context, factoryJndiName, destinationName, null, null, null);
	}

	public JMSConnections(final InitialContext context, final String factoryJndiName, final String destinationName,
			final String receiveDestinationName) throws NamingException {
		this(context, factoryJndiName, destinationName, receiveDestinationName, null, null);
	}

	public JMSConnections(final InitialContext context, final String factoryJndiName, final String destinationName,
			final String user, final String password) throws NamingException {
		this(context, factoryJndiName, destinationName, null, user, password);
	}

	/**
	 * Resolves the send destination, the optional reply destination and the connection factory by
	 * JNDI name; if any lookup fails, the context and environment are logged at error and debug
	 * level and the original NamingException is rethrown.
	 */
	public JMSConnections(final InitialContext context, final String factoryJndiName, final String destinationName,
			final String receiveDestinationName, final String user, final String password) throws NamingException {
		LOG.debug("Constructor JMSConnections(***)");
		this.context = context;

		this.factoryJndiName = factoryJndiName;

		dump(context, factoryJndiName, destinationName, receiveDestinationName, LOG_DEBUG);

		try {

			// The lookup results are cast without checks, so a name bound to another kind of
			// object fails here with a ClassCastException, not a NamingException.
			sendDestination = (Destination) context.lookup(destinationName);
			if (receiveDestinationName != null) {
				receiveDestination = (Destination) context.lookup(receiveDestinationName);
			}
			connectionFactory = (ConnectionFactory) context.lookup(factoryJndiName);

		} catch (final NamingException e) {
			LOG.debug("JMSConnections() " + e);

			try {
				dump(context, factoryJndiName, destinationName, receiveDestinationName, LOG_ERROR);

				dumpEnvironment(context, destinationName, LOG_DEBUG);
			} catch (final NamingException dumpFailed) {
				// A failure while dumping is only logged so that it does not replace the lookup
				// exception thrown below.
				LOG.debug("JMSConnections() cannot dump the environment: " + dumpFailed);
			}
			throw e;
		}
		// The password is stored only together with a non-empty user; a password given with a null
		// or empty user is ignored.
		if ((user != null) && (user.length() > 0)) {
			this.user = user;
			this.password = password;
		}
	}

	/**
	 * Logs each JNDI environment entry plus the three names through the given wrapper, masking the
	 * credentials entry.
	 */
	private void dump(final InitialContext context, final String factoryJndiName, final String destinationName,
			final String receiveDestinationName, final LogWrapper log) throws NamingException {
		for (final Map.Entry<?, ?> entry : context.getEnvironment().entrySet()) {
			// never write the JNDI credentials to the log
			final Object value = Context.SECURITY_CREDENTIALS.equals(entry.getKey()) ? "***" : entry.getValue();
			log.log(entry.getKey() + ": " + value);
		}
		log.log("FACTORY: " + factoryJndiName);
		log.log("DESTINATION_NAME " + destinationName);
		log.log("RECEIVE_DESTINATION_NAME " + receiveDestinationName);
	}

	/**
	 * Logs a stack trace of the current call site and, for names under java:comp/env, the
	 * environment and every binding in that context.
	 */
	@SuppressWarnings("unchecked")
	private void dumpEnvironment(final InitialContext initialContext, final String destinationName, final LogWrapper log)
			throws NamingException {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final PrintStream printStream = new PrintStream(baos, false, "UTF-8");

			// The exception is never thrown; it is only a way to capture where the constructor was
			// called from.
			new Exception("only for debugging").printStackTrace(printStream);

			log.log("dummyException: " + baos.toString("UTF-8"));

			// Bindings are listed only for names under java:comp/env, since that is the context
			// being browsed below.
			if (destinationName.startsWith("java:comp/env")) {
				log.log("JMSConnections() " + "tracing the Environment:");

				final Hashtable<String, String> tmpEnvironment = (Hashtable<String, String>) initialContext
						.getEnvironment();
				for (final Map.Entry<String, String> tmpEntry : tmpEnvironment.entrySet()) {
					final Object key = tmpEntry.getKey();
					// never write the JNDI credentials to the log
					final Object value = Context.SECURITY_CREDENTIALS.equals(key) ? "***" : tmpEntry.getValue();
					log.log("JMSConnections() " + "key = " + key + "; value = " + value
					);
				}

				log.log("JMSConnections() " + "tracing the context java:comp/env:");

				final NamingEnumeration<Binding> tmpList = initialContext
						.listBindings("java:comp/env");
				try {
					// listBindings may hand back a lazily filled enumeration, so it is closed in
					// finally even if iteration fails.
					while ((tmpList != null) && tmpList.hasMore()) {
						final Binding binding = tmpList.next();
						final String name = binding.getName();
						final String classname = binding.getClassName();
						log.log("JMSConnections() " + "name = " + name + "; class = " + classname
						);
					}
				} finally {
					if (tmpList != null) {
						tmpList.close();
					}
				}
			}
		} catch (final UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this catch is not expected to
			// run.
			log.error("cannot happen", e);
		}
	}

	/**
	 * Takes already resolved destinations and only looks up the factory; unlike the name-based
	 * constructor, any exception while dumping diagnostics is swallowed.
	 */
	public JMSConnections(final InitialContext context, final String factoryJndiName, final Destination destination,
			final Destination receiveDestination, final String user, final String password) throws NamingException {
		LOG.debug("Constructor JMSConnections(***)");
		this.context = context;

		this.factoryJndiName = factoryJndiName;
		sendDestination = destination;
		this.receiveDestination = receiveDestination;
		connectionFactory = (ConnectionFactory) context.lookup(factoryJndiName);

		try {
			dump(context, factoryJndiName, destination.toString(), receiveDestination.toString(), LOG_DEBUG);
			dumpEnvironment(context, destination.toString(), LOG_DEBUG);
		} catch (final Exception e) {
		}

		if ((user != null) && (user.length() > 0)) {
			this.user = user;
			this.password = password;
		}
	}

	/**
	 * Fills the wrapper with a new connection and a non-transacted, auto-acknowledge session,
	 * using the credentials only when a user was set in the constructor.
	 */
	void createConnectionAndSession(final ConnectionWrapper con) throws JMSException {
		if (user == null) {
			con.connection = connectionFactory.createConnection();
		} else {
			con.connection = connectionFactory.createConnection(user, password);
		}

		createSession(con);
	}

	/**
	 * Any session already held by the wrapper is closed before being replaced, so a reused wrapper
	 * does not leave an open session behind.
	 */
	private void createSession(final ConnectionWrapper con) throws JMSException {
		// Create session
		closeSession(con);
		con.session = con.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	private void closeSession(final ConnectionWrapper con) throws JMSException {
		if (con.session != null) {
			con.session.close();
		}
	}

	/**
	 * Creates a connection and session; on a JMSException the factory is looked up again in JNDI
	 * and the connect is tried once more, and if that also fails the first exception is rethrown.
	 */
	protected ConnectionWrapper getConnection() throws JMSException, NamingException {
		LOG.debug("Entry newConnection()");
		final ConnectionWrapper con = new ConnectionWrapper();

		try {
			createConnectionAndSession(con);
		} catch (final JMSException e) {
			LOG.error("Cannot create JMS Connection: " + e + " Cause: " + e.getCause() + " . Will recreate Connection factory  " + factoryJndiName);
			closeConnection(con);

			// Try to refresh the connection with a new lookup of the
			// connection factory
			connectionFactory = (ConnectionFactory) context.lookup(factoryJndiName);

			// Retry to create the connection.
			try {
				createConnectionAndSession(con);
			} catch (final JMSException retryFailed) {
				LOG.error("Retry failed again: " + retryFailed + "Throwing original exception");
				// The half-built wrapper is released before rethrowing so no connection stays
				// open.
				closeConnection(con);
				// Throw original exception if retry failed
				throw e;
			}
		}
		// The reconnecting listener is attached unless the application server kind reported is 1
		// or 2; closeConnection applies the same test before detaching it.
		if ((ApplicationServerTools.getApplicationServer() != 2) &&
				(ApplicationServerTools.getApplicationServer() != 1)) {
			final JMSConnectionsExceptionHandler handler = new JMSConnectionsExceptionHandler(con, this);
			con.connection.setExceptionListener(handler);

		}
		return con;
	}

	/**
	 * Makes a per-call reply queue and starts the connection; on failure the whole wrapper is
	 * closed, so the caller must not use it afterwards.
	 */
	private void createTempQueue(final ConnectionWrapper con) throws JMSException {
		try {
			con.currentReceiveDestination = con.session.createTemporaryQueue();
			con.connection.start();
		} catch (final JMSException e) {
			LOG.error("Cannot create temp queue", e);
			closeConnection(con);
			throw e;
		}
	}

	private TextMessage createTextMessage(final String data, final Session session) throws JMSException {
		final TextMessage textMessage = session.createTextMessage(data);
		textMessage.clearBody();
		textMessage.setText(data);
		return textMessage;
	}

	/**
	 * Builds an object message and sets its JMS type field to the given type.
	 */
	private ObjectMessage createObjectMessage(final String jmsType, final Serializable data, final Session session)
			throws JMSException {
		final ObjectMessage rv = session.createObjectMessage(data);

		rv.setJMSType(jmsType);
		return rv;
	}

	/**
	 * Wraps a text payload in a request–reply exchange on a connection used only for this call;
	 * JMS failures come back as Gov2InternalException, and null is returned if no reply arrives in
	 * time.
	 */
	public Message sendTextMsgAndReceive(final String data, final int deliveryMode, final int priority,
			final long timeToLive, final long timeOutForReply) throws Gov2InternalException, NamingException {
		LOG.debug("Entry sendTextMsgAndReceive(***)");
		try {
			final ConnectionWrapper sendCon = getConnection();
			Message rv = null;
			try {
				final Message message = createTextMessage(data, sendCon.session);
				rv = sendMsgAndReceive(message, sendCon, deliveryMode, priority, timeToLive, timeOutForReply, null);
			} finally {
				closeConnection(sendCon);
			}

			return rv;
		} catch (final JMSException e) {
			LOG.error(" ", e);
			throw new Gov2InternalException(e);
		}
	}

	/**
	 * Same exchange for a serializable payload; respond, when not null, is a JNDI name of the
	 * reply destination and overrides the configured one.
	 */
	public Message sendObjectMsgAndReceive(final String jmsType, final Serializable data, final int deliveryMode,
			final int priority, final long timeToLive, final long timeOutForReply, final String respond)
			throws JMSException, NamingException, Gov2InternalException {
		LOG.debug("start sendObjectMsgAndReceive");
		final ConnectionWrapper sendCon = getConnection();
		Message rv = null;

		try {
			final Message message = createObjectMessage(jmsType, data, sendCon.session);
			rv = sendMsgAndReceive(message, sendCon, deliveryMode, priority, timeToLive, timeOutForReply, respond);
		} finally {
			closeConnection(sendCon);
		}
		return rv;
	}

	/**
	 * Sends one request and blocks for its reply, choosing the reply destination in order: the
	 * JNDI name in respond, then the configured receive destination, then a new temporary queue.
	 */
	private Message sendMsgAndReceive(final Message message, final ConnectionWrapper sendReceiveCon,
			final int deliveryMode, final int priority, final long timeToLive, final long timeOutForReply,
			final String respond) throws JMSException, NamingException {
		LOG.debug("start sendMsgAndReceive()");
		MessageProducer producer = null;
		Message msg = null;

		try {
			producer = sendReceiveCon.session.createProducer(sendDestination);

			// Create temporary queue here
			if (respond == null) {

				sendReceiveCon.currentReceiveDestination = receiveDestination;
				if (receiveDestination == null) {
					createTempQueue(sendReceiveCon);
				}
			} else {
				// A looked-up reply destination is never the configured one, so closeTempQueue
				// will delete it if it is a temporary queue.
				sendReceiveCon.currentReceiveDestination = (Destination) context.lookup(respond);
			}

			message.setJMSReplyTo(sendReceiveCon.currentReceiveDestination);

			// A new random id is set for every call, replacing any id already on the message, and
			// the receive below filters on exactly this id.
			message.setJMSCorrelationID(Long.toString(CORRELATION_ID_SOURCE.nextLong()));

			LOG.debug("sending correlationID " + message.getJMSCorrelationID() + " to " +
					getDestinationName(sendDestination) + " replyTo " +
					getDestinationName(sendReceiveCon.currentReceiveDestination));

			producer.send(message, deliveryMode, priority, timeToLive);

			// Closing the producer immediately after send doesn't lose
			// the sent message
			// Danach muss halt die Producer Variable als null gesetzt
			// werden, dass Doppel closen zu vermeiden
			producer.close();
			// Nulling the reference keeps the finally block from closing the producer a second
			// time.
			producer = null;

			msg = receiveMessage(sendReceiveCon, message.getJMSCorrelationID(), timeOutForReply);
		} finally {
			if (producer != null) {
				producer.close();
			}
			// Runs even if sending or receiving failed, so a temporary queue made for this call is
			// not left behind.
			closeTempQueue(sendReceiveCon);
		}
		return msg;
	}

	/**
	 * Deletes the wrapper's reply destination only when it is a temporary queue and not the
	 * configured receive destination, then clears it; other destinations are left in place.
	 */
	private void closeTempQueue(final ConnectionWrapper sendReceiveCon) {
		// In case that a temporary queue has been used it will be deleted
		// here.
		if ((sendReceiveCon.currentReceiveDestination instanceof TemporaryQueue) &&
				(receiveDestination != sendReceiveCon.currentReceiveDestination)) {
			final TemporaryQueue tmpQueue = (TemporaryQueue) sendReceiveCon.currentReceiveDestination;
			try {
				tmpQueue.delete();
			} catch (final JMSException e) {
				LOG.error("Cannot delete the temporary queue", e);
				// This is not fatal in any case we will continue and hopefully
				// close the connection too.
			}
			sendReceiveCon.currentReceiveDestination = null;
		}
	}

	public Message sendObjectMsgAndReceive(final String jmsType, final Serializable data, final int deliveryMode,
			final int priority, final long timeToLive, final long timeOutForReply) throws JMSException,
			NamingException, Gov2InternalException {
		return sendObjectMsgAndReceive(jmsType, data, deliveryMode, priority, timeToLive, timeOutForReply, null);
	}

	/**
	 * Sends all payloads on one connection, then reads the replies on a second connection in the
	 * order the payloads were given; requires a configured receive destination.
	 */
	public Message[] sendObjectMsgListAndReceive(final String jmsType, final Serializable[] data,
			final int deliveryMode, final int priority, final long timeToLive, final long timeOutForReply)
			throws JMSException, NamingException, Gov2InternalException {

		LOG.debug("start sendObjectMsgListAndReceive");
		if (receiveDestination == null) {
			throw new IllegalStateException("Must give destination name to receive message!");
		}

		final ArrayList<Message> retMessages = new ArrayList<Message>();
		final ArrayList<String> correlationIDs = new ArrayList<String>();
		LOG.debug("length of data in sendObjectMsgListAndReceive" + data.length);

		// Generate a corrollationID for each message
		for (int i = 0; i < data.length; i++) {
			// One id per payload, in payload order, so reply i is matched to payload i.
			correlationIDs.add(Long.toString(CORRELATION_ID_SOURCE.nextLong()));
		}
		LOG.debug("correlationIDs in sendObjectMsgListAndReceive: "
				+ correlationIDs.toString());

		// Send all messages in one connection
		sendObjectMsgList(jmsType, data, deliveryMode, priority, timeToLive, receiveDestination, correlationIDs.toArray(new String[data.length]));

		// Open connection to receive the resonses
		final ConnectionWrapper recCon = getConnection();

		try {
			recCon.currentReceiveDestination = receiveDestination;
			// The reply timeout covers all receives together, not each one.
			final long waitingSince = System.currentTimeMillis();
			for (int i = 0; i < data.length; i++) {
				LOG.debug("receive message in sendObjectMsgListAndReceive() with correlationID: " + correlationIDs.get(i));
				// Each receive gets what is left of the shared budget: with a 5000 ms timeout and
				// 3200 ms already spent, the next wait is 1800 ms; once the budget is used up the
				// value is zero or negative and receiveMessage polls without waiting, so a late
				// reply yields null in the array.
				final Message response = receiveMessage(recCon, correlationIDs.get(i),
						timeOutForReply - (System.currentTimeMillis() - waitingSince));
				retMessages.add(response);
			}
		} finally {
			closeConnection(recCon);
		}

		// Return list of responses
		return retMessages.toArray(new Message[retMessages.size()]);
	}

	public void sendObjectMsg(final String jmsType, final Serializable data, final int deliveryMode,
			final int priority, final long timeToLive) throws JMSException, NamingException, Gov2InternalException {
		sendObjectMsg(jmsType, data, deliveryMode, priority, timeToLive, null, null);
	}

	/**
	 * Fire-and-forget send of an object message; the reply-to header is set only when respond is
	 * not null, and a null correlation id is replaced by a random one.
	 */
	public void sendObjectMsg(final String jmsType, final Serializable data, final int deliveryMode,
			final int priority, final long timeToLive, final Destination respond, final String correlationID)
			throws JMSException, NamingException, Gov2InternalException {
		LOG.debug("start sendObjectMsg");
		final ConnectionWrapper con = getConnection();
		MessageProducer producer = null;

		try {
			producer = con.session.createProducer(sendDestination);

			final ObjectMessage objectMessage = createObjectMessage(jmsType, data, con.session);

			if (respond != null) {
				objectMessage.setJMSReplyTo(respond);
			}
			final String corId = getCorrelationID(correlationID);
			LOG.debug("Destination: " + getDestinationName(sendDestination) + " corrollationID: "
					+ corId);
			objectMessage.setJMSCorrelationID(corId);
			producer.send(objectMessage, deliveryMode, priority, timeToLive);
		} finally {
			// The nested finally closes the connection even when closing the producer throws.
			try {
				if (producer != null) {
					producer.close();
				}
			} finally {
				closeConnection(con);
			}
		}
	}

	/**
	 * Sends every payload over one connection and producer; correlationIDs must hold at least as
	 * many entries as data, and a null entry gets a random id.
	 */
	public void sendObjectMsgList(final String jmsType, final Serializable[] data, final int deliveryMode,
			final int priority, final long timeToLive, final Destination respond, final String[] correlationIDs)
			throws JMSException, NamingException, Gov2InternalException {

		LOG.debug("start sendObjectMsgList()");

		final ConnectionWrapper con = getConnection();
		MessageProducer producer = null;
		try {

			producer = con.session.createProducer(sendDestination);

			for (int i = 0; i < data.length; i++) {

				final ObjectMessage objectMessage = createObjectMessage(jmsType, data[i], con.session);

				// Unlike sendObjectMsg, the reply-to header is set even when respond is null.
				objectMessage.setJMSReplyTo(respond);

				objectMessage.setJMSCorrelationID(getCorrelationID(correlationIDs[i]));
				producer.send(objectMessage, deliveryMode, priority, timeToLive);
			}
		} finally {

			try {
				if (producer != null) {
					producer.close();
				}
			} finally {
				closeConnection(con);
			}

		}
		LOG.debug("end sendObjectMsgList()");

	}

	/**
	 * Fire-and-forget send of a text message with an optional reply-to and the given or a random
	 * correlation id.
	 */
	public void sendTextMsg(final String data, final String correlationID, final int deliveryMode, final int priority,
			final long timeToLive, final Destination respond) throws JMSException, NamingException {
		LOG.debug("starting sendTxtMsg");
		MessageProducer producer = null;
		final ConnectionWrapper con = getConnection();
		try {

			producer = con.session.createProducer(sendDestination);

			final TextMessage textMessage = createTextMessage(data, con.session);

			if (respond != null) {
				textMessage.setJMSReplyTo(respond);
			}

			textMessage.setJMSCorrelationID(getCorrelationID(correlationID));
			LOG.debug("sending correlationId " + textMessage.getJMSCorrelationID()
					+ " to " + getDestinationName(sendDestination));

			producer.send(textMessage, deliveryMode, priority, timeToLive);
		} finally {

			try {
				if (producer != null) {
					producer.close();
				}
			} finally {
				closeConnection(con);
			}

		}
	}

	/**
	 * Keeps a caller's id unchanged and generates a random one only for null; an empty string is
	 * kept as is.
	 */
	private String getCorrelationID(final String correlationID) {
		return correlationID == null ? Long.toString(CORRELATION_ID_SOURCE.nextLong()) : correlationID;
	}

	public void sendTextMsg(final String data, final String correlationID, final int deliveryMode, final int priority,
			final long timeToLive) throws JMSException, NamingException {
		sendTextMsg(data, correlationID, deliveryMode, priority, timeToLive, null);
	}

	/**
	 * Sends a message built by the caller with its headers as they are; no correlation id or
	 * reply-to is set here.
	 */
	public void sendMsg(final Message data, final int deliveryMode, final int priority, final long timeToLive)
			throws JMSException, NamingException {
		LOG.debug("start sendMsg()");
		MessageProducer producer = null;
		final ConnectionWrapper con = getConnection();
		try {
			producer = con.session.createProducer(sendDestination);
			producer.send(data, deliveryMode, priority, timeToLive);
		} finally {
			try {
				if (producer != null) {
					producer.close();
				}
			} finally {
				closeConnection(con);
			}
		}
	}

	/**
	 * Waits for one message with the given correlation id on the wrapper's current receive
	 * destination; returns null when none arrives in time.
	 */
	private Message receiveMessage(final ConnectionWrapper con, final String corrId, final long timeOutForReply)
			throws JMSException {

		LOG.debug("receiving correlationId " + corrId
				+ " from destination " + getDestinationName(con.currentReceiveDestination)
				+ "...");

		// A JMS connection delivers nothing to consumers until it is started, so this has to come
		// before the receive.
		con.connection.start();
		MessageConsumer consumer = null;
		Message rv = null;
		try {

			// Only accept the reply carrying the expected correlation id
			consumer = con.session.createConsumer(con.currentReceiveDestination, "JMSCorrelationID=\'"
					+ corrId + "\'");
			// Blocking receive
			if (timeOutForReply > 0) {
				// A positive timeout blocks up to that many milliseconds; zero or a negative value
				// polls once without waiting, rather than blocking forever as receive(0) would.
				rv = consumer.receive(timeOutForReply);
			} else {
				rv = consumer.receiveNoWait();
			}

			LOG.debug("received correlationId " + corrId
					+ " from destination "
					+ getDestinationName(con.currentReceiveDestination));

			if (rv == null) {
				LOG.debug("timed out after " + timeOutForReply + " millis");
			}
		} finally {

			if (consumer != null) {
				consumer.close();
			}

		}

		return rv;
	}

	/**
	 * Reads one reply by correlation id from the configured receive destination on a connection
	 * used only for this call.
	 */
	public Message receiveMessage(final String corrId, final long timeOutForReply) throws JMSException, NamingException {
		if (receiveDestination == null) {
			throw new IllegalStateException("Must give destination name to receive message!");
		}

		// Create default connection
		final ConnectionWrapper con = getConnection();
		Message rv = null;
		try {
			con.currentReceiveDestination = receiveDestination;
			rv = receiveMessage(con, corrId, timeOutForReply);
		} finally {
			closeConnection(con);
		}
		return rv;
	}

	/**
	 * Releases the session and connection and nulls both fields; close errors are only logged, so
	 * it can be called on a partly built or already closed wrapper.
	 */
	public void closeConnection(final ConnectionWrapper con) {
		synchronized (con) {
		try {
			closeSession(con);
		} catch (final JMSException e) {
			LOG.error("Failed to close JMS session", e);
		}

		try {
			if (con.connection != null) {

				if ((ApplicationServerTools.getApplicationServer() != 2) &&
						(ApplicationServerTools.getApplicationServer() != 1)) {
					// The listener is removed before closing so the reconnecting handler does not
					// act on this deliberate close.
					con.connection.setExceptionListener(null);
				}
				con.connection.close();
			}
		} catch (final JMSException e) {
			LOG.error("Failed to close JMS Connection", e);
		}
		con.session = null;
		con.connection = null;
		}

	}

	/**
	 * Returns the queue or topic name for logging; for any other destination type, or when the
	 * name cannot be read, it falls back to toString.
	 */
	private String getDestinationName(final Destination inpDestination) {

		try {
			if (inpDestination instanceof Queue) {
				final Queue tmpQueue = (Queue) inpDestination;
				return tmpQueue.getQueueName();
			} else if (inpDestination instanceof Topic) {
				final Topic tmpTopic = (Topic) inpDestination;
				return tmpTopic.getTopicName();
			} else {
				// Thrown only to reach the shared fallback in the catch block below.
				throw new JMSException("unknown destination type");
			}
		} catch (final JMSException e) {
			// no destination-name --- take the default method of describing
			// destinations
			return inpDestination.toString();
		}

	}

}
