package de.dalrefen.gov2.server;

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

/**
 * A class to send and receive JMS Messages in the application server environment.
 * 
 */
public class JMSConnections {

    protected static final Log LOG = LogFactory.getLog(JMSConnections.class);

    /**
     * Holds one connection and one session per operation. Each public method builds its own
     * wrapper and closes it again, so wrappers are never shared between calls.
     * currentReceiveDestination is set per request and cleared when a temporary queue is deleted.
     */
    protected static class ConnectionWrapper {
        public Connection connection;
        public Session session;
        public Destination currentReceiveDestination;
    }

    private static class JMSConnectionsExceptionHandler implements
            ExceptionListener {
        private final ConnectionWrapper con;
        private final JMSConnections jmsCon;

        JMSConnectionsExceptionHandler(ConnectionWrapper connection, JMSConnections jmsConnections) {
            con = connection;
            jmsCon= jmsConnections;
        }

        /**
         * Called by the provider when the connection fails. It tears down the broken connection
         * and session, then builds new ones in the same wrapper. If reconnecting fails, that is
         * only logged, because the provider's callback cannot pass an exception back to anyone.
         */
        public void onException(javax.jms.JMSException inpJMSException) {
            LOG.warn(
                            "JMSConnectionsExceptionHandler.onException(): ",
                            inpJMSException);
            synchronized (con) {
                if (con.connection == null) {
                    // the caller has already closed this wrapper
                    return;
                }
                jmsCon.closeConnection(con);
                try {
                    jmsCon.createConnectionAndSession(con);
                    con.connection.setExceptionListener(this);
                } catch (Throwable e) {
                    LOG.fatal(
                                    "Failed to reconnect to JMS Provider", e);
                }
            }
        }
    }

    /** connection to application server */
    private InitialContext context = null;
    /** destination for sending messages */
    private Destination sendDestination = null;
    /** destination for receiving messages */
    private Destination receiveDestination = null;
    
    private String factoryJndiName = null;

    /**
     * Source for correlation ids.
     */
    private static final SecureRandom CORRELATION_ID_SOURCE = new SecureRandom(); 

    private String user;
    private String password;
	private ConnectionFactory connectionFactory;

	
    /**
     * A connection to send and receive JMS Messages.
     * 
     * @param context connection to application server
     * @param factoryJndiName name of the connection factory of the JMS bean
     * @param destinationName JNDI name for destination. This could be either a local JMS name like java:comp/env/jms/MyQueue
     *                        or a remote name of the format <i>queuename at jmsprovider,jndiprovider</i>.
     *                        In this case, the context must use some sort of federation, e.g. the jndi property
     *                        <i>com.sun.jndi.ldap.LdapBindingFactory</i> must be specified.
     *                        
     * @throws NamingException if the jndi does not exist or access was denied.
     */
    public JMSConnections(InitialContext context,
            String factoryJndiName,
            String destinationName) throws NamingException {
            this(context, factoryJndiName, destinationName, null, null, null);
    }

	
    /**
     * A connection to send and receive JMS Messages.
     * 
     * @param context connection to application server
     * @param factoryJndiName name of the connection factory of the JMS bean
     * @param destinationName JNDI name for destination. This could be either a local JMS name like java:comp/env/jms/MyQueue
     *                        or a remote name of the format <i>queuename at jmsprovider,jndiprovider</i>.
     *                        In this case, the context must use some sort of federation, e.g. the jndi property
     *                        <i>com.sun.jndi.ldap.LdapBindingFactory</i> must be specified.
     * @param receiveDestinationName name of the receive destination. This could be either a local JMS name like java:comp/env/jms/MyQueue
     *                        or a remote name of the format <i>queuename at jmsprovider,jndiprovider</i>.
     *                        In this case, the context must use some sort of federation, e.g. the jndi property
     *                        <i>com.sun.jndi.ldap.LdapBindingFactory</i> must be specified.
     *                        
     * @throws NamingException if the jndi does not exist or access was denied.
     */
    public JMSConnections(InitialContext context,
            String factoryJndiName,
            String destinationName,
            String receiveDestinationName
            ) throws NamingException {
            this(context, factoryJndiName, destinationName, receiveDestinationName, null, null);
    }
    /**
     * A connection to send and receive JMS Messages.
     * 
     * @param context connection to application server
     * @param factoryJndiName name of the connection factory of the JMS bean
     * @param destinationName JNDI name for destination. This could be either a local JMS name like java:comp/env/jms/MyQueue
     *                        or a remote name of the format <i>queuename at jmsprovider,jndiprovider</i>.
     *                        In this case, the context must use some sort of federation, e.g. the jndi property
     *                        <i>com.sun.jndi.ldap.LdapBindingFactory</i> must be specified.
     * @param user  a name to connect to the connection factory. OVerwrites username in environment.
     * @param password  a password to connect to the connection factory. OVerwrites password in environment.
     * @throws NamingException if the jndi does not exist or access was denied.
     */
    public JMSConnections(InitialContext context,
            String factoryJndiName,
            String destinationName,
            String user,
            String password) throws NamingException {
            this(context, factoryJndiName, destinationName, null, user, password);
    }

    /**
     * A connection to send and receive JMS Messages.
     * 
     * @param context connection to application server
     * @param factoryJndiName name of the connection factory of the JMS bean
     * @param destinationName JNDI name for destination. This could be either a local JMS name like java:comp/env/jms/MyQueue
     *                        or a remote name of the format <i>queuename at jmsprovider,jndiprovider</i>.
     *                        In this case, the context must use some sort of federation, e.g. the jndi property
     *                        <i>com.sun.jndi.ldap.LdapBindingFactory</i> must be specified.
     * @param user  a name to connect to the connection factory. OVerwrites username in environment.
     * @param password  a password to connect to the connection factory. OVerwrites password in environment.
     * @throws NamingException if the jndi does not exist or access was denied.
     */
    public JMSConnections(InitialContext context,
            String factoryJndiName,
            String destinationName,
            String receiveDestinationName,
            String user,
            String password) throws NamingException {
        // The same setup as the other constructors, but it resolves the send and optional receive
        // destinations and the factory from JNDI. With no receive destination, request/reply calls
        // fall back to a temporary queue.
        LOG.debug("Constructor JMSConnections(***)");
        this.context = context;
        this.factoryJndiName = factoryJndiName;
        if (LOG.isDebugEnabled()) {
	        // The SECURITY_CREDENTIALS value is masked so the environment can be logged at debug
	        // level without writing the credential.
	        for (Map.Entry<?, ?> entry: context.getEnvironment().entrySet()) {
                LOG.debug(entry.getKey() + ": "
                        + (Context.SECURITY_CREDENTIALS.equals(entry.getKey()) ? "***" : entry.getValue()));
	        }
            LOG.debug("FACTORY: " + factoryJndiName);
            LOG.debug("DESTINATION_NAME " + destinationName);
            LOG.debug("RECEIVE_DESTINATION_NAME " + receiveDestinationName);
        }

        try {
            sendDestination = (Destination) context.lookup(destinationName);
            if (receiveDestinationName != null) {
                receiveDestination = (Destination) context.lookup(receiveDestinationName);
            }
            connectionFactory = (ConnectionFactory) context
            		.lookup(factoryJndiName);
            
        } catch (NamingException e) {
            // Lookup failures are logged, and at debug level the JNDI environment is dumped, then
            // the original exception is rethrown unchanged.
            LOG.debug("JMSConnections() " + e);
            try {
                dumpEnvironment(context, destinationName);
            } catch (NamingException dumpFailed) {
                LOG.debug("JMSConnections() cannot dump the environment: " + dumpFailed);
            }
            throw e;
        }
        
        // An empty or null user leaves both user and password null, so createConnectionAndSession
        // uses the factory's no-argument createConnection. The password is kept only together with
        // a non-empty user.
        if (user != null &&
        		user.length() > 0) {
        	this.user = user;
        	this.password = password;
        }
    }

    /**
     * Debug-only diagnostics. The throwaway exception records the call stack that led to the
     * failed lookup. The environment and bindings are listed only for names under java:comp/env.
     */
    private void dumpEnvironment(InitialContext initialContext,
            String destinationName) throws NamingException {
        if (LOG.isDebugEnabled()) {
            try {
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                java.io.PrintStream printStream = new java.io.PrintStream(baos, false, "UTF-8");
                new Exception("only for deebugging").printStackTrace(printStream);
                LOG.debug("dummyException: " + baos.toString("UTF-8"));

                if (destinationName.startsWith("java:comp/env")) {
                    LOG.debug("JMSConnections() tracing the Environment:");
                    @SuppressWarnings("unchecked")
                    Hashtable<String, String> tmpEnvironment = (Hashtable<String, String>) initialContext
                            .getEnvironment();
                    for (Map.Entry<String, String> tmpEntry : tmpEnvironment.entrySet()) {
                        Object key = tmpEntry.getKey();
                        Object value = Context.SECURITY_CREDENTIALS.equals(key) ? "***" : tmpEntry.getValue();
                        LOG.debug("JMSConnections() key = " + key + "; value = " + value);
                    }
                    LOG.debug("JMSConnections() tracing the context java:comp/env:");
                    NamingEnumeration<Binding> tmpList = initialContext.listBindings("java:comp/env");
                    try {
                        while (tmpList != null && tmpList.hasMore()) {
                            Binding binding = tmpList.next();
                            String name = binding.getName();
                            String classname = binding.getClassName();
                            LOG.debug("JMSConnections() name = " + name + "; class = " + classname);
                        }
                    } finally {
                        if (tmpList != null) {
                            tmpList.close();
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // cannot happen
                LOG.error("cannot happen", e);
            }
        }
    }

	/**
	 * Variant for callers that already hold Destination objects. Only the connection factory is
	 * looked up. The receive destination may be null, which makes request/reply use a temporary
	 * queue.
	 */
	public JMSConnections(InitialContext context,
            String factoryJndiName,
            Destination destination,
            Destination receiveDestination,
            String user,
            String password) throws NamingException {
        LOG.debug("Constructor JMSConnections(***)");
        this.context = context;
        this.factoryJndiName = factoryJndiName;
        this.sendDestination = destination;
        this.receiveDestination = receiveDestination;
        connectionFactory = (ConnectionFactory) context
		.lookup(factoryJndiName);

        if (user != null &&
        		user.length() > 0) {
        	this.user = user;
        	this.password = password;
        }
	}

	/**
	 * Also used to reconnect into an existing wrapper, so it overwrites con.connection and
	 * con.session.
	 */
	void createConnectionAndSession(ConnectionWrapper con)
			throws JMSException {
		if (user == null) {
			con.connection = connectionFactory.createConnection();
		} else {
			con.connection = connectionFactory.createConnection(user, password);
		}
		createSession(con);
	}

	/**
	 * Any previous session on the wrapper is closed first, so a rebuilt wrapper does not keep an
	 * old session open. The session is not transacted and uses AUTO_ACKNOWLEDGE, so a received
	 * reply counts as consumed as soon as receive returns it.
	 */
	private void createSession(ConnectionWrapper con) throws JMSException {
		closeSession(con);
		con.session = con.connection.createSession(false,
		        javax.jms.Session.AUTO_ACKNOWLEDGE);
	}

	private void closeSession(ConnectionWrapper con) throws JMSException {
		if (con.session!= null) {
			con.session.close();
		}
	}

    /**
     * If the first attempt fails, the partly built wrapper is closed and the shared
     * connectionFactory is looked up again from JNDI, then exactly one retry follows. When the
     * retry also fails, the first exception is thrown, since it is the one that describes the
     * original cause.
     */
    protected ConnectionWrapper getConnection()
            throws JMSException, NamingException {
        LOG.debug("Entry newConnection()");
        ConnectionWrapper con = new ConnectionWrapper();
        try {
			createConnectionAndSession(con);
		} catch (JMSException e) {
			// Try to obtain a new connection.
			LOG.error("Cannot create JMS Connection: " +
					e + " Cause: " +
					e.getCause() + " . Will recreate Connection factory  " + factoryJndiName);
			closeConnection(con);
			connectionFactory = (ConnectionFactory) context
			.lookup(factoryJndiName);

			try {
				createConnectionAndSession(con);
			} catch (JMSException  retryFailed) {
				LOG.error(
						"Retry failed again: " +
				        retryFailed + "Throwing original exception");
				closeConnection(con);
				// Throw Original exception, not exception from retry.
				throw e;
			}
		}
        
        // The listener is registered only for application server types other than 1 and 2.
        // closeConnection applies the same test when it unregisters it.
        if (ApplicationServerTools.getApplicationServer() != 2
                && ApplicationServerTools.getApplicationServer() != 1) {
            // No ExceptionListener is registered for application server types 1 and 2.
            JMSConnectionsExceptionHandler handler = new JMSConnectionsExceptionHandler(con, this);
            con.connection.setExceptionListener(handler);
        }
        return con;
    }

    /**
     * The connection is started here so replies to the temporary queue can be consumed on this
     * same connection. On failure the wrapper is closed before rethrowing. A second
     * closeConnection from the caller's finally does no harm because the fields are already null.
     */
    private void createTempQueue(ConnectionWrapper con) throws JMSException {
        try {
            con.currentReceiveDestination = con.session.createTemporaryQueue();
            con.connection.start();
        } catch (JMSException e) {
            LOG.error("Cannot create temp queue", e);
            closeConnection(con);
            throw e;
        }
    }

    private TextMessage createTextMessage(String data, javax.jms.Session session) 
            throws JMSException {
        TextMessage textMessage = session.createTextMessage(data);
        textMessage.clearBody(); // reset the body before setting the text again
        textMessage.setText(data); 
        return textMessage;
    }

    private ObjectMessage createObjectMessage(String jmsType, 
            java.io.Serializable data, 
            javax.jms.Session session) throws JMSException {
        
        ObjectMessage rv = session.createObjectMessage(data);
        rv.setJMSType(jmsType);
        return rv;
    }

    /**
     * Sends a message to a queue. Waits for the answer.
     * @param data Daten
     * @param deliveryMode
     * @param priority 0...9
     * @param timeToLive comment the received messages. In ms
     * @param timeOutForReply comment the replied messages. In ms
     * @return ancwer message, null on timeout.
     * @throws Gov2InternalException
     * @throws NamingException
     */
    public Message sendTextMsgAndReceive(String data,
            int deliveryMode,
            int priority, long timeToLive,
            long timeOutForReply) throws Gov2InternalException, NamingException {
        LOG.debug("Entry sendTextMsgAndReceive(***)");
        try {
            ConnectionWrapper sendCon = getConnection();
            Message rv = null;
            try {
                Message message = createTextMessage(data, sendCon.session);
                rv = sendMsgAndReceive(message, sendCon, deliveryMode, priority, timeToLive,
                        timeOutForReply, null);
            } finally {
                closeConnection(sendCon);
            }
            return rv;

        } catch (JMSException e) {
            LOG.error(" ", e);
            throw new Gov2InternalException(e);
        }

    }

    public Message sendObjectMsgAndReceive(String jmsType,
            java.io.Serializable data,
            int deliveryMode,
            int priority,
            long timeToLive,
            long timeOutForReply,
            String respond) throws JMSException, NamingException, Gov2InternalException {
        LOG.debug("start sendObjectMsgAndReceive");
        ConnectionWrapper sendCon = getConnection();
        Message rv = null;
        try {
            Message message = createObjectMessage(jmsType, data, sendCon.session);
            rv = sendMsgAndReceive(message, sendCon, deliveryMode, priority, timeToLive,
                    timeOutForReply, respond);
        } finally {
            closeConnection(sendCon);
        }
        return rv;
    }

    /**
     * Sends one message and waits for the reply whose JMSCorrelationID matches. The reply
     * destination is chosen in this order: the respond JNDI name if given, otherwise the
     * configured receive destination, otherwise a new temporary queue. A null result means no
     * reply arrived within the timeout.
     */
    private Message sendMsgAndReceive(Message message, 
            ConnectionWrapper sendReceiveCon,
            int deliveryMode, 
            int priority, 
            long timeToLive,
            long timeOutForReply, // Milliseconds
            String respond) throws JMSException, NamingException {
        LOG.debug("start sendMsgAndReceive()");

        MessageProducer producer = null;
        Message msg = null;
        try {
            producer = sendReceiveCon.session.createProducer(sendDestination);
            if (respond == null) {
                sendReceiveCon.currentReceiveDestination = receiveDestination;
                if (receiveDestination == null) {
                    createTempQueue(sendReceiveCon);
                }
            } else {
                sendReceiveCon.currentReceiveDestination = (Destination) context.lookup(respond);
            }
            message.setJMSReplyTo(sendReceiveCon.currentReceiveDestination);
            // The correlation ID is a random signed long as text, for example "-4211", so replies
            // can be selected by an exact string match.
            message.setJMSCorrelationID(Long.toString(CORRELATION_ID_SOURCE.nextLong()));
            LOG.debug("sending correlationID " + message.getJMSCorrelationID() + " to " + getDestinationName(sendDestination) + " replyTo " + getDestinationName(sendReceiveCon.currentReceiveDestination));
            producer.send(message, deliveryMode, priority, timeToLive);
            // The producer is closed and set to null before waiting for the reply, so the finally
            // block does not close it a second time.
            producer.close();
            producer = null;

            msg = receiveMessage(sendReceiveCon, message.getJMSCorrelationID(), timeOutForReply);
        } finally {
            if (producer != null) {
                producer.close();
            }
            // Runs even when sending or receiving fails, so a temporary queue never outlives the
            // request.
            closeTempQueue(sendReceiveCon);
        }
        return msg;
    }

	private void closeTempQueue(ConnectionWrapper sendReceiveCon) {
		// Only a temporary queue created for this request is deleted. A configured receive
		// destination stays, even if it is itself a TemporaryQueue. A failed delete is only
		// logged, so it cannot hide the result or the exception of the request.
		if ((sendReceiveCon.currentReceiveDestination instanceof TemporaryQueue) && (receiveDestination != sendReceiveCon.currentReceiveDestination)) {
            TemporaryQueue tmpQueue = (TemporaryQueue) sendReceiveCon.currentReceiveDestination;
            try {
                tmpQueue.delete();
            } catch (JMSException e) {
                LOG.error(
                                "Cannot delete the temporary queue",
                                e);
            }
            sendReceiveCon.currentReceiveDestination = null;
        }
	}

    public Message sendObjectMsgAndReceive(String jmsType,
        java.io.Serializable data,
        int deliveryMode,
        int priority,
        long timeToLive,
        long timeOutForReply) throws JMSException, NamingException, Gov2InternalException {
        return sendObjectMsgAndReceive(jmsType, data, deliveryMode, priority, timeToLive,
                timeOutForReply, null);
    }

    /**
     * Requires a configured receive destination, because replies are read on a second connection
     * after the sending connection is closed; a temporary queue would not outlive that connection.
     * The result has one entry per input, in input order, and an entry is null when its reply did
     * not arrive in time.
     */
    public Message[] sendObjectMsgListAndReceive(String jmsType,
        java.io.Serializable[] data,
        int deliveryMode,
        int priority,
        long timeToLive,
        long timeOutForReply) throws JMSException, NamingException, Gov2InternalException {
        LOG.debug("start sendObjectMsgListAndReceive");

        if (receiveDestination == null) {
            throw new IllegalStateException("Must give destination name to receive message!");
        }

        //List of received messages
        ArrayList<Message> retMessages = new ArrayList<Message>();

        //List of the correlation IDs
        ArrayList<String> correlationIDs = new ArrayList<String>();

        LOG.debug("length of data in sendObjectMsgListAndReceive" + data.length);
        // All IDs are created before sending so the receive loop can wait for each reply by its
        // own ID.
        for (int i = 0; i < data.length; i++) {
            // generate corrollation IDs
            correlationIDs.add(Long.toString(CORRELATION_ID_SOURCE.nextLong()));
        }
        LOG.debug("correlationIDs in sendObjectMsgListAndReceive: " + correlationIDs.toString());
        sendObjectMsgList(jmsType, data, deliveryMode, priority, timeToLive, receiveDestination,
                correlationIDs.toArray(new String[data.length]));

        ConnectionWrapper recCon = getConnection(); //receiving connection
        try {
            recCon.currentReceiveDestination = receiveDestination;
            long waitingSince = System.currentTimeMillis();
            for (int i = 0; i < data.length; i++) {
                // fill the list with received messages
                LOG.debug("receive message in sendObjectMsgListAndReceive() with correlationID: " + correlationIDs.get(i));
                // All replies share one overall timeout. With a timeout of 5000 ms and a first
                // reply after 3000 ms, the second reply waits at most 2000 ms. Once the budget is
                // used up the value is zero or negative, and receiveMessage then only polls
                // without blocking.
                Message response = receiveMessage(recCon, correlationIDs.get(i), timeOutForReply - (System.currentTimeMillis() - waitingSince));
                retMessages.add(response);
            }
        } finally {
            closeConnection(recCon);
        }
        return retMessages.toArray(new Message[retMessages.size()]);
    }

    public void sendObjectMsg(String jmsType,
            java.io.Serializable data,
            int deliveryMode,
            int priority,
            long timeToLive) throws JMSException, NamingException, Gov2InternalException {
        sendObjectMsg(jmsType, data, deliveryMode, priority, timeToLive, null, null);
    }

    public void sendObjectMsg(String jmsType,
        java.io.Serializable data,
        int deliveryMode,
        int priority,
        long timeToLive,
        Destination respond,
        String correlationID) throws JMSException, NamingException, Gov2InternalException {

        LOG.debug("start sendObjectMsg");

        ConnectionWrapper con = getConnection();
        MessageProducer producer = null;
        try {
            producer = con.session.createProducer(sendDestination);

            ObjectMessage objectMessage = createObjectMessage(jmsType, data, con.session);
            if (respond != null) {
                objectMessage.setJMSReplyTo(respond);
            }

            String corId = getCorrelationID(correlationID);
            LOG.debug("Destination: " + getDestinationName(sendDestination) + " corrollationID: " + corId);
            objectMessage.setJMSCorrelationID(corId);
            producer.send(objectMessage, deliveryMode, priority, timeToLive);
        } finally {
        	try {
	            if (producer != null) {
	                producer.close();
	            }
        	} finally {
        		// The nested finally closes the connection even if closing the producer throws.
        		closeConnection(con);
        	}
        }
    }

    /**
     * correlationIDs needs at least data.length entries. A null entry gets a random ID. A null
     * respond leaves the reply-to header unset. With empty data a connection is still opened and
     * closed, but nothing is sent.
     */
    public void sendObjectMsgList(String jmsType,
            java.io.Serializable[] data,
            int deliveryMode,
            int priority,
            long timeToLive,
            Destination respond,
            String[] correlationIDs) throws JMSException, NamingException, Gov2InternalException {

        LOG.debug("start sendObjectMsgList()");

        ConnectionWrapper con = getConnection();
        MessageProducer producer = null;
        try {
            producer = con.session.createProducer(sendDestination);

            for (int i = 0; i < data.length; i++) {
                ObjectMessage objectMessage = createObjectMessage(jmsType, 
                        data[i], con.session);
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

    public void sendTextMsg(String data, 
            String correlationID,
            int deliveryMode, 
            int priority, 
            long timeToLive, 
            Destination respond) throws JMSException, NamingException {
        LOG.debug("starting sendTxtMsg");
        MessageProducer producer = null;
        ConnectionWrapper con = getConnection();
        try {
            producer = con.session.createProducer(sendDestination);
            TextMessage textMessage = createTextMessage(data, con.session);
            if (respond != null) {
                textMessage.setJMSReplyTo(respond);
            }
            textMessage.setJMSCorrelationID(getCorrelationID(correlationID));
            LOG.debug("sending correlationId " + textMessage.getJMSCorrelationID() + " to " + getDestinationName(sendDestination));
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
     * Keeps the caller's ID so replies can be matched to it; only null gets a random one.
     */
    private String getCorrelationID(String correlationID) {
        return correlationID == null ? Long.toString(CORRELATION_ID_SOURCE.nextLong()) : correlationID;
    }
    
    public void sendTextMsg(String data, String correlationID,
            int deliveryMode, int priority, long timeToLive)
            throws JMSException, NamingException {
        sendTextMsg(data, correlationID, deliveryMode, priority, timeToLive,
                null);
    }

    public void sendMsg(Message data, 
            int deliveryMode, 
            int priority, 
            long timeToLive) throws JMSException, NamingException {
        LOG.debug("start sendMsg()");

        MessageProducer producer = null;
        ConnectionWrapper con = getConnection();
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
     * start() is needed because a JMS connection delivers nothing to consumers until it is
     * started. A timeout of zero or less uses receiveNoWait, so this never blocks without limit,
     * whereas receive(0) would wait forever.
     */
    private Message receiveMessage(ConnectionWrapper con, String corrId, long timeOutForReply) 
        throws JMSException {
        LOG.debug("receiving correlationId " + corrId + " from destination " + getDestinationName(con.currentReceiveDestination) + "...");
        con.connection.start();

        MessageConsumer consumer = null;
        Message rv = null;
        try {
            // quotes inside the id are doubled to keep the selector literal intact
            consumer=
                con.session.createConsumer(con.currentReceiveDestination,
                        "JMSCorrelationID='" + String.valueOf(corrId).replace("'", "''") + "'");
            if (timeOutForReply > 0) {
                rv = consumer.receive(timeOutForReply);
            } else {
                rv = consumer.receiveNoWait();
            }
            LOG.debug("received correlationId " + corrId + " from destination " + getDestinationName(con.currentReceiveDestination));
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
     * Reads one reply from the configured receive destination on a connection of its own. It
     * returns null when nothing matching corrId arrives within the timeout.
     */
    public Message receiveMessage(String corrId, long timeOutForReply) 
            throws JMSException, NamingException {
        if (receiveDestination == null) {
            throw new IllegalStateException("Must give destination name to receive message!");
        }
        ConnectionWrapper con = getConnection();
        Message rv = null;
        try{
            con.currentReceiveDestination = receiveDestination;
            rv = receiveMessage(con, corrId, timeOutForReply);
        } finally {
            closeConnection(con);
        }
        return rv;
    }

    /**
     * Each close step catches its own error, so a failing session close still lets the connection
     * close. Nulling the fields lets this run again on the same wrapper without effect.
     */
    public void closeConnection(ConnectionWrapper con) {
        synchronized (con) {
        try {
			closeSession(con);
		} catch (JMSException e) {
			LOG.error("Failed to close JMS session", e);
		}
        try {
            if (con.connection != null) {
                if (ApplicationServerTools.getApplicationServer() != 2
                        && ApplicationServerTools.getApplicationServer() != 1) {
                    // The listener is only registered for other application server types, see getConnection().
                    con.connection.setExceptionListener(null);
                }
                con.connection.close();
            }
        } catch (JMSException e) {
            LOG.error(
                            "Failed to close JMS Connection", e);
        }
        con.session=null;
        con.connection=null;
        }
        
    }
    
    /**
     * Used only for log text. Destinations that are neither Queue nor Topic, or whose name cannot
     * be read, are shown by toString instead.
     */
    private String getDestinationName(Destination inpDestination) {
        try {
            if (inpDestination instanceof Queue) {
                Queue tmpQueue = (Queue) inpDestination;
                return tmpQueue.getQueueName();
            } else if (inpDestination instanceof Topic) {
                Topic tmpTopic = (Topic) inpDestination;
                return tmpTopic.getTopicName();
            }
            throw new JMSException("unknown destination type");
        } catch (JMSException e) {
            return inpDestination.toString();
        }
    }

}
