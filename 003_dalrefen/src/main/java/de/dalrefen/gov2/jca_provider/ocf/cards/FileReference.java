/*
 * Holds a file reference for a select command: a type byte matched against the SELECT_P1
 * constants, the reference bytes parsed from a hex string, and a readable toString.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import opencard.core.util.HexString;

public class FileReference implements APDUConstants {
	
	public final byte referenceType;
	public final byte[] reference;
	
	public FileReference(byte _referenceType, String _reference) {
		// A null reference is rejected before parsing, so reference is never left null.
		if (_reference == null) {
			throw new NullPointerException("the file reference must not be null");
		}
		
		this.reference = HexString.parseHexString(_reference);
		this.referenceType = _referenceType;
	}
	
	private static String typeToString(int _type) {
		switch(_type) {
		case SELECT_P1_MASTER_FILE: return "SELECT_P1_MASTER_FILE";
		case SELECT_P1_VIA_PATH_ABSOLUTE: return "SELECT_P1_VIA_PATH_ABSOLUTE";
		case SELECT_P1_VIA_PATH_RELATIVE: return "SELECT_P1_VIA_PATH_RELATIVE";
		case SELECT_P1_PARENT_DIRECTORY: return "SELECT_P1_PARENT_DIRECTORY";
		case SELECT_P1_CHILD_DIRECTORY: return "SELECT_P1_CHILD_DIRECTORY";
		case SELECT_P1_CHILD_FILE: return "SELECT_P1_CHILD_FILE";
		case SELECT_P1_VIA_FILENAME: return "SELECT_P1_VIA_FILENAME";
		}
		// Type bytes that match none of the constants print as TYPE_UNKNOWN instead of failing.
		return "TYPE_UNKNOWN";
	}
	
	@Override
	public String toString() {
		return "FileReference[" + typeToString(referenceType) + ", " + HexString.hexify(reference, false) + "]";
	}

}
