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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StateInfoType")
public class StateInfoType {

	@XmlElement(name = "StateRecognition")
	protected CardCallSequenceType stateRecognition;
	@XmlElement(name = "State")
	protected List<StateType> state;

	public CardCallSequenceType getStateRecognition() {
		return stateRecognition;
	}

	public List<StateType> getState() {
		if (state == null) {
			state = new ArrayList<StateType>();
		}
		return state;
	}
}
