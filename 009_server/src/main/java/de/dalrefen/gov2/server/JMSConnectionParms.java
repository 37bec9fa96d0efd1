/*
 * Holds validated settings for sending a JMS message: a non-blank destination name, a delivery
 * mode, a priority and a time to live. Setters reject invalid values with an exception, and both
 * constructors start from the JMS defaults of persistent delivery, priority 4 and time to live 0,
 * which means messages never expire.
 */
package de.dalrefen.gov2.server;

import java.io.Serializable;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

@Deprecated
public class JMSConnectionParms implements Serializable {

    private static final long serialVersionUID = 1L;
    private String aSendDestinationName;
    private int aDeliveryMode;
    private int aPriority;
    private long aTimeToLive;

    public JMSConnectionParms(String inpSendDestinationName) {
        aDeliveryMode = DeliveryMode.PERSISTENT;
        aPriority = 4;
        aTimeToLive = 0;
        setSendDestinationName(inpSendDestinationName);
    }

    /**
     * The time to live is taken as given without any check, unlike mode and priority; an exception
     * from any of the setters aborts construction.
     */
    public JMSConnectionParms(String inpSendDestinationName, int inpDeliveryMode, int inpPriority, long inpTimeToLive) throws JMSException {
        aDeliveryMode = DeliveryMode.PERSISTENT;
        aPriority = 4;
        aTimeToLive = 0;
        setSendDestinationName(inpSendDestinationName);
        setDeliveryMode(inpDeliveryMode);
        setPriority(inpPriority);
        aTimeToLive = inpTimeToLive;
    }

    public String getSendDestinationName() {
        return aSendDestinationName;
    }

    public void setSendDestinationName(String inpSendDestinationName) {
        // Whitespace-only names are rejected too, since the check trims first, while the stored
        // value keeps its original spacing.
        if (inpSendDestinationName == null || inpSendDestinationName.trim().isEmpty()) {
            throw new IllegalArgumentException("Destination name must be specified");
        }
        else {
            this.aSendDestinationName = inpSendDestinationName;
        }
    }

    public int getDeliveryMode() {
        return aDeliveryMode;
    }

    public void setDeliveryMode(int inpDeliveryMode) throws JMSException {
        if (inpDeliveryMode != DeliveryMode.PERSISTENT && inpDeliveryMode != DeliveryMode.NON_PERSISTENT) {
            throw new JMSException("Delivery mode must be either DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT");
        }
        else {
            this.aDeliveryMode = inpDeliveryMode;
        }
    }

    public int getPriority() {
        return aPriority;
    }

    public void setPriority(int inpPriority) throws JMSException {
        // Bounds are inclusive: 0 and 9 are accepted, while -1 or 10 throws.
        if (inpPriority < 0 || inpPriority > 9 ) {
            throw new JMSException("Priority must be between 0 and 9");            
        }
        else {
            this.aPriority = inpPriority;
        }
    }

    public long getTimeToLive() {
        return aTimeToLive;
    }

    public void setTimeToLive(long inpTimeToLive) {
        this.aTimeToLive = inpTimeToLive;
    }
}
