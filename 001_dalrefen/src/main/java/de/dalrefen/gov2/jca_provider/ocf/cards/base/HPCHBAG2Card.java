package de.dalrefen.gov2.jca_provider.ocf.cards.base;

/**
 * Marks the card services of second-generation health professional cards (HBA G2).
 */
public interface HPCHBAG2Card {
}
