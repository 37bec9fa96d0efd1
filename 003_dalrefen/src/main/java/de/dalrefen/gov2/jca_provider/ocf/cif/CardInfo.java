/*
 * Holds a card's name and version, its operating system's name and version, and raw XML bytes. The
 * constructor rejects any null or empty argument through AssertUtil before storing anything.
 */
package de.dalrefen.gov2.jca_provider.ocf.cif;

import de.dalrefen.common.AssertUtil;

public class CardInfo{
	private String cardName = null;
	private String cardVersion = null;
	private String cosName = null;
	private String cosVersion = null;
	private byte[] xmlBytes = null;
	
	public CardInfo(String cardName, String cardVersion, String cosName, String cosVersion, byte[] xmlBytes){
		AssertUtil.notNullOrEmpty(cardName, "name of card");
		AssertUtil.notNullOrEmpty(cardVersion, "version of card");
		AssertUtil.notNullOrEmpty(cosName, "name of COS");
		AssertUtil.notNullOrEmpty(cosVersion, "version of COS");
		AssertUtil.notNullOrEmpty(xmlBytes, "bytes of xml");
		this.cardName = cardName;
		this.cardVersion = cardVersion;
		this.cosName = cosName;
		this.cosVersion = cosVersion;
		// The array is stored without copying, and getXmlBytes returns that same array, so callers
		// share it with this object.
		this.xmlBytes = xmlBytes;
	}
	
	public String getCardName() {
		return cardName;
	}
	
	public String getCardVersion() {
		return cardVersion;
	}
	
	public String getCosName() {
		return cosName;
	}
	
	public String getCosVersion() {
		return cosVersion;
	}
	
	public byte[] getXmlBytes() {
		return xmlBytes;
	}
}
