/*
 * Marks a JUnoFactory whose created implementations are JCTAPI instances.
 */
package de.dalrefen.java.ctapi;

import de.dalrefen.java.JUnoFactory;

public interface JCTAPIFactory
		extends JUnoFactory<JCTAPI>
{

}
