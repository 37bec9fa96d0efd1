/*
 * Carries no fields; a Sign call passes only this empty parameter.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.sign;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionParameter;

public class SignParameter implements FunctionParameter{
	
	public SignParameter(){
	}	
}
