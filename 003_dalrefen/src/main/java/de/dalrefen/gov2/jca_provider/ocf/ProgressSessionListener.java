/*
 * Callbacks before and after a ProgressSession starts, on each update, and before and after it
 * stops; each receives the session so its state can be read.
 */
package de.dalrefen.gov2.jca_provider.ocf;

/**
 * Receives the progress of card operations.
 */
public interface ProgressSessionListener
{
	void progressSessionWillStart(ProgressSession session);

	void progressSessionStarted(ProgressSession session);

	void progressSessionUpdate(ProgressSession session);

	void progressSessionWillStop(ProgressSession session);

	void progressSessionStopped(ProgressSession session);
}
