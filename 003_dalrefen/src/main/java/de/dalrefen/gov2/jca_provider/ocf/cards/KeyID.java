/*
 * Holds a key identifier as raw bytes, built from a byte array or a hex string and printed in hex.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import opencard.core.util.HexString;

/** Implementation der Key ID
 */
public class KeyID {
	public final byte[] id;
	
	/**
	 * Copies the input so later changes to the caller's array do not reach id. getID likewise
	 * hands out a fresh copy.
	 */
	KeyID(byte[] _id) {
		this.id = new byte[_id.length];
		System.arraycopy(_id, 0, this.id, 0, this.id.length);
	}
	
	public KeyID(String _id) {
		this.id = HexString.parseHexString(_id);
	}
	
	public byte[] getID() {
		byte result[] = new byte[this.id.length];
		System.arraycopy(this.id, 0, result, 0, this.id.length);
		return result;
	}
	
	public String toString() {
		return "KeyID["+HexString.hexify(this.id, false)+"]";
	}
}
