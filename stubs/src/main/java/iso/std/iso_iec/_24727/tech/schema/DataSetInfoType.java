/*
 * Stand-in for the ISO/IEC 24727 schema classes (an outside library that cannot be had here): JAXB
 * beans written from the calls this project makes, with only the members it uses.
 */
package iso.std.iso_iec._24727.tech.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataSetInfoType")
public class DataSetInfoType {

	@XmlElement(name = "DataSetName")
	protected String dataSetName;
	@XmlElement(name = "DataSetPath")
	protected PathType dataSetPath;

	public String getDataSetName() {
		return dataSetName;
	}

	public PathType getDataSetPath() {
		return dataSetPath;
	}
}
