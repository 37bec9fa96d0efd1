package de.dalrefen.gov2.jca_provider.ocf.model;

/**
 * Marks a functional unit (slot, key pad, display ...) of a terminal.
 */
public interface TerminalFU
{
}
