/*
 * Stand-in for the ISO/IEC 24727 schema classes (an outside library that cannot be had here): JAXB
 * beans written from the calls this project makes, with only the members it uses.
 */
package iso.std.iso_iec._24727.tech.schema;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PasswordAttributesType")
public class PasswordAttributesType {

	@XmlElement(name = "PwdFlags")
	protected List<String> pwdFlags;
	@XmlElement(name = "PwdType")
	protected PasswordTypeType pwdType;
	@XmlElement(name = "MinLength")
	protected BigInteger minLength;
	@XmlElement(name = "StoredLength")
	protected BigInteger storedLength;
	@XmlElement(name = "MaxLength")
	protected BigInteger maxLength;
	@XmlElement(name = "PadChar", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] padChar;

	public List<String> getPwdFlags() {
		if (pwdFlags == null) {
			pwdFlags = new ArrayList<String>();
		}
		return pwdFlags;
	}

	public PasswordTypeType getPwdType() {
		return pwdType;
	}

	public BigInteger getMinLength() {
		return minLength;
	}

	public BigInteger getStoredLength() {
		return storedLength;
	}

	public BigInteger getMaxLength() {
		return maxLength;
	}

	public byte[] getPadChar() {
		return padChar;
	}
}
