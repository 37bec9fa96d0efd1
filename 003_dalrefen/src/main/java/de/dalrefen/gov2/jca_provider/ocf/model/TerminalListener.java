/*
 * Single-method callback, so a lambda can serve as a terminal listener.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import java.util.EventListener;

/**
 * Receives {@link TerminalEvent}s.
 */
public interface TerminalListener extends EventListener
{
	void processEvent(TerminalEvent e);
}
