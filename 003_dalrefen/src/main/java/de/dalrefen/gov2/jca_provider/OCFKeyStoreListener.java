/*
 * Callbacks the keystore invokes per alias registered or removed; exceptions thrown are only
 * logged.
 */
package de.dalrefen.gov2.jca_provider;

import java.util.EventListener;

public interface OCFKeyStoreListener extends EventListener {

	public void aliasAdded(String _alias);

	public void aliasRemoved(String _alias);
}
