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
 * Holds an ATR pattern that JAXB fills from XML. In this stub the single-valued fields have
 * getters only, so only unmarshalling can set them; the xjc-generated schema class also has
 * setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ATRType")
public class ATRType {

	@XmlElement(name = "TS")
	protected ByteMaskType ts;
	@XmlElement(name = "T0")
	protected ByteMaskType t0;
	@XmlElement(name = "InterfaceBytes")
	protected InterfaceBytes interfaceBytes;
	@XmlElement(name = "HistoricalBytes")
	protected HistoricalBytes historicalBytes;
	@XmlElement(name = "TCK")
	protected ByteMaskType tck;

	public ByteMaskType getTS() {
		return ts;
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

	public ByteMaskType getTCK() {
		return tck;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class InterfaceBytes {

		@XmlElement(name = "Tx1")
		protected ATRInterfaceBytesType tx1;
		@XmlElement(name = "Tx2")
		protected ATRInterfaceBytesType tx2;
		@XmlElement(name = "Tx3")
		protected ATRInterfaceBytesType tx3;
		@XmlElement(name = "Tx4")
		protected ATRInterfaceBytesType tx4;

		public ATRInterfaceBytesType getTx1() {
			return tx1;
		}

		public ATRInterfaceBytesType getTx2() {
			return tx2;
		}

		public ATRInterfaceBytesType getTx3() {
			return tx3;
		}

		public ATRInterfaceBytesType getTx4() {
			return tx4;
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
