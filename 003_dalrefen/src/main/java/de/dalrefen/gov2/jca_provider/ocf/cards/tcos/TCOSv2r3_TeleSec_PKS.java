/*
 * Adapts the TCOS 2.3 base to the PKS card by supplying its issuer constant and prefixing "TeleSec
 * PKS (4) " to the inherited display name.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

/**
 * Instance for the Telesec PKS card
 */
public class TCOSv2r3_TeleSec_PKS extends TCOSv2r3 {

	static final String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 72 80";

	@Override
	protected String getIssuerConstant() {
		return EF_GDO_ISSUER_CONSTANT;
	}

	@Override
	public String getDisplayName() {
		return "TeleSec PKS (4) "+super.getDisplayName();
	}
}
