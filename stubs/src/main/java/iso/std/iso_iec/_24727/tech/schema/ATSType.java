/*
 * Stand-in for the ISO/IEC 24727 schema classes (an outside library that cannot be had here): JAXB
 * beans written from the calls this project makes, with only the members it uses.
 */
package iso.std.iso_iec._24727.tech.schema;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds an ATS pattern that JAXB fills from XML. This stub gives its single-valued fields getters
 * only, so only unmarshalling sets them; the xjc-generated schema class also has setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ATSType")
public class ATSType {

	@XmlElement(name = "TL")
	protected ByteMaskType tl;
	@XmlElement(name = "T0")
	protected ByteMaskType t0;
	@XmlElement(name = "InterfaceBytes")
	protected InterfaceBytes interfaceBytes;
	@XmlElement(name = "HistoricalBytes")
	protected HistoricalBytes historicalBytes;
	@XmlElement(name = "CRC1")
	protected ByteMaskType crc1;
	@XmlElement(name = "CRC2")
	protected ByteMaskType crc2;

	public ByteMaskType getTL() {
		return tl;
	}

	public ByteMaskType getT0() {
		return t0;
	}

	public InterfaceBytes getInterfaceBytes() {
		return interfaceBytes;
	}

	public HistoricalBytes getHistoricalBytes() {
		return historicalBytes;
	}

	public ByteMaskType getCRC1() {
		return crc1;
	}

	public ByteMaskType getCRC2() {
		return crc2;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class InterfaceBytes {

		@XmlElement(name = "TA1")
		protected ByteMaskType ta1;
		@XmlElement(name = "TB1")
		protected ByteMaskType tb1;
		@XmlElement(name = "TC1")
		protected ByteMaskType tc1;

		public ByteMaskType getTA1() {
			return ta1;
		}

		public ByteMaskType getTB1() {
			return tb1;
		}

		public ByteMaskType getTC1() {
			return tc1;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class HistoricalBytes {

		@XmlElement(name = "Ti")
		protected List<ByteMaskType> ti;

		public List<ByteMaskType> getTi() {
			if (ti == null) {
				ti = new ArrayList<ByteMaskType>();
			}
			return ti;
		}
	}
}
