/*
 * Fixes the generic JUno factory contract to JPCSC, so implementations hand out PC/SC handlers
 * without declaring any members of their own.
 */
package de.dalrefen.java.pcsc;

import de.dalrefen.java.JUnoFactory;

public interface JPCSCFactory extends JUnoFactory<JPCSC> {

}
