/*
 * Package-private enum of three categories, Read, Write and Other, each with a display
 * description.
 */
package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc;

enum ChatCategory {

	READ("Read"),
	WRITE("Write"),
	OTHER("Other");
	
	private String description = null;
	
	ChatCategory(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
}
