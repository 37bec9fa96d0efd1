/*
 * Extends the EAC1 input of the remote party with a password and its type held on the client side.
 * The constructor copies the four base fields.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.protocols.eac;

/**
 * EAC1 input plus the password the client side may already hold (type 2 = CAN, else PIN).
 */
public class ExtendedClientEAC1InputType extends EAC1InputType {

	private String password;

	private Integer passwordType;

	/**
	 * The description list receives the same byte arrays, not copies. Password and type stay null
	 * until they are set.
	 */
	public ExtendedClientEAC1InputType(EAC1InputType input) {
		setCertificate(input.getCertificate());
		getCertificateDescription().addAll(input.getCertificateDescription());
		setRequiredCHAT(input.getRequiredCHAT());
		setAuthenticatedAuxiliaryData(input.getAuthenticatedAuxiliaryData());
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getPasswordType() {
		return passwordType;
	}

	public void setPasswordType(Integer passwordType) {
		this.passwordType = passwordType;
	}
}
