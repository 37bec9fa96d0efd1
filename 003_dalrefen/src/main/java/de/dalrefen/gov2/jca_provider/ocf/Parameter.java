package de.dalrefen.gov2.jca_provider.ocf;

/**
 * Marks the input of a card function or protocol step.
 */
public interface Parameter
{
}
