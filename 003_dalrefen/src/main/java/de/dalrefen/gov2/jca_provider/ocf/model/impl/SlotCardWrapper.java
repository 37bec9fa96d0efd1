package de.dalrefen.gov2.jca_provider.ocf.model.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

/**
 * A card entry of a terminal slot that stands for another card; {@link #getCard()} gives the
 * card it stands for.
 */
public interface SlotCardWrapper extends Card
{
}
