/*
 * Enumerates the value kinds: boolean, hex string, integer and string.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.debug;

enum PropertyType {

    BOOLEAN,
    HEXSTRING,
    INT,
    STRING;

}
