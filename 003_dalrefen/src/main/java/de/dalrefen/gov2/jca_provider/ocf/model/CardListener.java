/*
 * Event listener contract: receivers get each CardEvent through processEvent.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import java.util.EventListener;

public interface CardListener extends EventListener {
    void processEvent(CardEvent e);
}
