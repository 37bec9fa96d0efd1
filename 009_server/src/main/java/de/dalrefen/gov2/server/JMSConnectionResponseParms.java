/*
 * Holds where and how long to wait for a reply to a JMS request: an optional reply destination
 * name and a timeout that defaults to 1000 and must stay positive.
 */
package de.dalrefen.gov2.server;

import java.io.Serializable;

@Deprecated
public class JMSConnectionResponseParms implements Serializable {

    private static final long serialVersionUID = 1L;
    private String aResponseDestinationName;
    private long aTimeOutForResponse;

    public JMSConnectionResponseParms(String inpResponseDestinationName) {
        aTimeOutForResponse = 1000;
        setResponseDestinationName(inpResponseDestinationName);
    }

    public JMSConnectionResponseParms(String inpResponseDestinationName, long inpTimeOutForResponse) {
        aTimeOutForResponse = 1000;
        setResponseDestinationName(inpResponseDestinationName);
        setTimeOutForResponse(inpTimeOutForResponse);
    }

    public String getResponseDestinationName() {
        return aResponseDestinationName;
    }

    public void setResponseDestinationName(String inpResponseDestinationName) {
        // Null is allowed and stored as is; only a name that is empty or all whitespace is
        // rejected.
        if (inpResponseDestinationName == null || !inpResponseDestinationName.trim().isEmpty()) {
            this.aResponseDestinationName = inpResponseDestinationName;
        }
        else {
            throw new IllegalArgumentException("Destination name must be null or length must be greater 0");
        }
    }

    public long getTimeOutForResponse() {
        return aTimeOutForResponse;
    }

    public void setTimeOutForResponse(long inpTimeOutForReply) {
        // A timeout of 0 or below throws, so 1 is the smallest accepted value.
        if (inpTimeOutForReply < 1) {
            throw new IllegalArgumentException("Timeout for reply must be larger than 0");
        }
        else {
            this.aTimeOutForResponse = inpTimeOutForReply;
        }
    }
}
