package de.dalrefen.gov2.server.jobs;

import java.io.Serializable;

/**
 * Exception thrown if there is an error in the JobsAOBean
 */
public class JobsException extends Exception implements Serializable {

    /**
     * Keep this value fixed so serialized instances stay readable.
     */
    private static final long serialVersionUID = -5436609538187521811L;

    public JobsException(String details, Exception cause) {
        super(details, cause);
    }

    public JobsException(String details) {
        super(details);
    }

}
