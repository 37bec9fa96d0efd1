/*
 * An unchecked exception; TStream wraps it in an IOException, which stops the reading.
 */
package de.dalrefen.gov2.server.filter;

public class XMLAttackException extends RuntimeException {
	private static final long serialVersionUID = -5260933814060654518L;
	
	public XMLAttackException(String string) {
		super(string);
	}
}
