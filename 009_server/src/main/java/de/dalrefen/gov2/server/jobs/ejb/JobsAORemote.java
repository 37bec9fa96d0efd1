/*
 * Offers every JobsAOLocal operation as a remote EJB interface, adding none of its own.
 */
package de.dalrefen.gov2.server.jobs.ejb;

import javax.ejb.Remote;

@Remote
public interface JobsAORemote extends JobsAOLocal {
}
