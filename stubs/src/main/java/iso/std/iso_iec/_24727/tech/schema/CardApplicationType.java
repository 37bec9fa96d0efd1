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
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardApplicationType")
public class CardApplicationType {

	@XmlElement(name = "ApplicationIdentifier", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] applicationIdentifier;
	@XmlElement(name = "ApplicationName")
	protected String applicationName;
	@XmlElement(name = "DIDInfo")
	protected List<DIDInfoType> didinfo;
	@XmlElement(name = "DataSetInfo")
	protected List<DataSetInfoType> dataSetInfo;

	public byte[] getApplicationIdentifier() {
		return applicationIdentifier;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public List<DIDInfoType> getDIDInfo() {
		if (didinfo == null) {
			didinfo = new ArrayList<DIDInfoType>();
		}
		return didinfo;
	}

	public List<DataSetInfoType> getDataSetInfo() {
		if (dataSetInfo == null) {
			dataSetInfo = new ArrayList<DataSetInfoType>();
		}
		return dataSetInfo;
	}
}
