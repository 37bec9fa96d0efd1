/*
 * Wraps a decoded card information object in an OpenCard CardType, so CIFCardFactory can take it
 * back out through getAssociatedCIF when creating the card service.
 */
package de.dalrefen.gov2.jca_provider.ocf.cif;

import iso.std.iso_iec._24727.tech.schema.CardInfoType;

import opencard.core.service.CardType;

public class CIFCardType extends CardType{
	
	private CardInfoType associatedCIF = null;

	public CIFCardType(CardInfoType cif){
		associatedCIF = cif;
	}
	
	public CIFCardType(int type, CardInfoType cif){
		super(type);
		associatedCIF = cif;
	}
	
	public CardInfoType getAssociatedCIF(){
		return associatedCIF;
	}

}
