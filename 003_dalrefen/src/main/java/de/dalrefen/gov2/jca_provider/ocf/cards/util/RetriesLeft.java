package de.dalrefen.gov2.jca_provider.ocf.cards.util;

/**
 * Interface to handle card specific responses in case a remaining try count is transmitted
 */
public interface RetriesLeft {

  /**
   * Returns the password name like P1, P2 or "PIN" if available or tries counter is bound to PIN.
   * Otherwise this may return null value
   * @return password name P1,.., empty string, null object
   */
  String getPasswordName();

  /**
   * Returns the error code, if defined
   * @return error code
   */
  int getErrorCode();

  /**
   * Returns the number of retries
   * @return number of remaining tries
   */
  int getRetries();
}
