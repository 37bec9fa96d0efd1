package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.HexBinaryAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for AdditionalDataType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AdditionalDataType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="chr" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="car" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="chat" type="{http://www.w3.org/2001/XMLSchema}hexBinary" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalDataType", propOrder = { "chr", "car", "chat" })
public class AdditionalDataType {

	// All three elements are optional, so each field stays null when its element is absent.
	protected String chr;
	protected String car;
	// Bound as hexBinary, so the bytes travel as hex text. For example, {0x0A, 0xFF} is written as
	// "0AFF".
	@XmlElement(type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] chat;

	/**
	 * Gets the value of the chr property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getChr() {
		return chr;
	}

	/**
	 * Sets the value of the chr property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setChr(String value) {
		this.chr = value;
	}

	/**
	 * Gets the value of the car property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCar() {
		return car;
	}

	/**
	 * Sets the value of the car property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCar(String value) {
		this.car = value;
	}

	/**
	 * Gets the value of the chat property.
	 * 
	 * @return possible object is byte[]
	 * 
	 */
	public byte[] getChat() {
		// Returns the stored array itself, so changes by the caller alter this object.
		return chat;
	}

	/**
	 * Sets the value of the chat property.
	 * 
	 * @param value
	 *            allowed object is byte[]
	 * 
	 */
	public void setChat(byte[] value) {
		// Keeps the given array reference, so later changes to the caller's array show up here.
		this.chat = value;
	}

}
