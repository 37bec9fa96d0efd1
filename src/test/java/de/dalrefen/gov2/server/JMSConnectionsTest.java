/*
 * Tests JMSConnections request and reply against a peer built in the test. The peer consumes the
 * request queue, echoes each message with an "echo " prefix and copies its correlation id onto a
 * reply sent to the request's JMSReplyTo. Three paths are checked: a single text request with no
 * reply queue named, a batch of object messages answered on a fixed reply queue, and a one-way
 * send followed by a receive filtered by correlation id. The peer connection is started before any
 * request goes out and is closed in finally, so its listener does not outlive the test.
 */
package de.dalrefen.gov2.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.Test;

/**
 * JMSConnections against the broker and JNDI of the server start, with an echoing peer on
 * the request queue.
 */
class JMSConnectionsTest {

	/**
	 * Non-persistent delivery keeps the test messages out of the broker's stable storage.
	 */
	private static final int NP = DeliveryMode.NON_PERSISTENT;

	private static String text(final Message m) throws Exception {
		return m == null ? null : ((TextMessage) m).getText();
	}

	@Test
	void sendAndRequestReplyWithCorrelationIds() throws Exception {
		ServerFixture.server();
		final InitialContext ctx = new InitialContext();
		// Binds both queues so the JNDI names passed to JMSConnections resolve; rebind replaces a
		// binding left by an earlier run in this VM.
		ctx.rebind("queue/EchoRequests", new ActiveMQQueue("EchoRequests"));
		ctx.rebind("queue/EchoReplies", new ActiveMQQueue("EchoReplies"));
		final Connection peer = ((ConnectionFactory) ctx.lookup("ConnectionFactory")).createConnection();
		try {
			final Session session = peer.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A producer with no destination lets each reply go wherever the request named in
			// JMSReplyTo.
			final MessageProducer replies = session.createProducer(null);
			session.createConsumer((Queue) ctx.lookup("queue/EchoRequests")).setMessageListener(m -> {
				try {
					final String content = m instanceof TextMessage ? ((TextMessage) m).getText()
							: m.getJMSType() + ":" + ((ObjectMessage) m).getObject();
					final Message reply = session.createTextMessage("echo " + content);
					reply.setJMSCorrelationID(m.getJMSCorrelationID());
					replies.send(m.getJMSReplyTo(), reply);
				} catch (final Exception e) {
					throw new IllegalStateException(e);
				}
			});
			peer.start();

			final JMSConnections viaTemporaryQueue = new JMSConnections(ctx, "ConnectionFactory", "queue/EchoRequests");
			// No reply queue is named here, so the answer can only arrive through the JMSReplyTo
			// that JMSConnections sets itself, since the peer replies nowhere else.
			assertEquals("echo hello", text(viaTemporaryQueue.sendTextMsgAndReceive("hello", NP, 4, 0, 5000)));

			final JMSConnections viaReplyQueue = new JMSConnections(ctx, "ConnectionFactory", "queue/EchoRequests",
					"queue/EchoReplies");
			final Message[] answers = viaReplyQueue.sendObjectMsgListAndReceive("item",
					new Serializable[] { "a", "b", "c" }, NP, 4, 0, 5000);
			// Checked by index, so the returned array must line up with the order in which the
			// objects were passed.
			assertEquals("echo item:a", text(answers[0]));
			assertEquals("echo item:b", text(answers[1]));
			assertEquals("echo item:c", text(answers[2]));

			viaReplyQueue.sendObjectMsg("single", 42, NP, 4, 0, (Queue) ctx.lookup("queue/EchoReplies"), "corr-1");
			assertEquals("echo single:42", text(viaReplyQueue.receiveMessage("corr-1", 5000)));
			// An id that no reply carries yields null once the 200 ms wait ends, instead of taking
			// some other message.
			assertNull(viaReplyQueue.receiveMessage("corr-unknown", 200));
		} finally {
			peer.close();
		}
	}
}
