/*
 * Builds a plain-text UTF-8 email and sends it over SMTP. A constructor fixes the sender and host,
 * and setAuthentication may add credentials. Each sendEMail call then creates a fresh mail session
 * and message, adds every addressee as a TO recipient, and connects a transport. It sends to all
 * recipients and closes the transport afterwards.
 */
package de.dalrefen.gov2.server;

import de.dalrefen.gov2.server.global.config.EMailDto;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class to send mails via SMTP.
 *
 * This might use an smtp relay
 */
public class MailSender {

    private static final Log LOG = LogFactory.getLog(MailSender.class);
    
    private final String sender;
    private final String host;
    /**
     * A value of zero or below makes sendEMail connect without an explicit port; the sender/host
     * constructor leaves it at zero.
     */
    private int port;
    private String username;
    private String password;
    private final Properties properties = new Properties();


    /**
     * Takes host, sender address, port and credentials from the configuration object; the
     * credentials are stored through setAuthentication.
     */
    public MailSender(EMailDto dto) {
        this.host = dto.getDefaultSMTPServer();
        this.sender = dto.getSenderAddress();
        this.port = dto.getPort();
        setAuthentication(dto.getUsername(), dto.getPassword());
    }

    /**
     * Constructor
     * @param sender email address of the sender
     * @param host name of the smtp server. Could be a relay.
     */
	public MailSender(String sender, String host) {
		this.sender = sender;
		this.host = host;
	}

	public void setAuthentication(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Wraps the single address in a one-element array and delegates to the array form.
	 */
	public void sendEMail(String addressee, String subject, String content) 
            throws MessagingException {
        sendEMail(new String[]{addressee}, subject, content);
    }

    /**
     * The array needs at least one entry, because the first addressee is logged before anything
     * else is checked.
     */
    public void sendEMail(String[] addressees, String subject, String content) 
            throws MessagingException {
        
        LOG.debug("entry sendEMail("
                + addressees[0] + ","
                + subject + ",*,*)");

        // Each call gets a new session built from the properties, which no method here fills.
        Session session = Session.getInstance(properties, null);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
    
        for (int i = 0 ; i < addressees.length ; i++) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(addressees[i]));
            LOG.debug("to address added: " + addressees[i]);
        }
        message.setHeader("Content-Transfer-Encoding", "quoted-printable");
        message.setHeader("Content-Type", "text/plain; charset=UTF-8");
        message.setSubject(subject, "UTF-8");
        message.setText(content, "UTF-8");
        message.saveChanges();
        Transport transport = session.getTransport("smtp");
        try {
        // For example, port 587 connects to host:587, while port 0 uses the connect overload that
        // takes no port.
        if ( this.port > 0) {
        	transport.connect(host, port, username, password);
        } else {
        	transport.connect(host, username, password);
        }
        transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }
}
