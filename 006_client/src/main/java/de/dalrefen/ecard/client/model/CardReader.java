/*
 * A reader's name and whether a card was present when the list was built; the no-argument
 * constructor and setters let JAXB build it from XML.
 */
package de.dalrefen.ecard.client.model;

import javax.xml.bind.annotation.XmlType;

/**
 * A card reader seen by the signer.
 */
@XmlType(name = "cardReader", namespace = "drariren")
public class CardReader
{
	private String name;

	/**
	 * Holds the value read when the list was made.
	 */
	private boolean cardPresent;

	public CardReader()
	{
	}

	public CardReader(String name, boolean cardPresent)
	{
		this.name = name;
		this.cardPresent = cardPresent;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isCardPresent()
	{
		return cardPresent;
	}

	public void setCardPresent(boolean cardPresent)
	{
		this.cardPresent = cardPresent;
	}
}
