package de.dalrefen.gov2.server.jobs;

/**
 * Each constant names one kind of job. Its identifier is the string that name() returns and
 * valueOf() accepts, so renaming a constant changes the text that any stored or parsed job type
 * has to match.
 */
public enum TypeOfJob {
	
	/**
	 * If an gateway is till a error an {@link RetryJob}
	 * sends a job to check if the endpoint is available again.
	 */
	GatewayRetryTimer,
	
	/**
   * Job to send messages directly to egvp
   */
  GatewayEGVPTimer,
  
  /**
   * Job to send messages directly to telekom
   */
  GatewayTSystemsTimer,
  
  /**
   * Job to send messages via mentana sokrates
   */
  GatewayMentanaTimer,
  
  /**
   * Job to send messages via OSCI 1.2
   */
  GatewayOSCI12,
  
  /**
   * Job to handle messages via the file system
   */
  GatewayFileSystem,
  
  /**
   * This job do a cleanup and retains GS related messages
   */
  GS_RetainMessages,
  
  /**
   * This job update Overview-Module statistics and
   * do some cleanup
   */
  OM_RetainMessage,
  
  /**
   * This job will check certs and notify administrators if a 
   * problem came up
   */
  OM_EscalationCerts,
  
  /**
   * This job notifies administrators if there are messages 
   * which have a timeevent after the given time
   */
  OM_EscalationMessages,
  
  /**
   * This job is added when the overview module receives a forward request.
   */
  OM_ManagerAdministration;
}
