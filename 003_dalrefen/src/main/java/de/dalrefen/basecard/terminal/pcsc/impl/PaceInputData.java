/*
 * Builds a byte string from a PIN ID, a CHAT, a PIN and a certificate description, each with its
 * own length prefix, then wraps that body in a header of one leading byte and a two-byte total
 * length; the constructor computes it once and getEncoded returns it.
 */
package de.dalrefen.basecard.terminal.pcsc.impl;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PaceInputData {

	private static final Logger LOG = Logger.getLogger(PaceInputData.class);
	private byte[] encoded = null;
	
	public PaceInputData(byte pinID, byte[] chat, byte[] pin, byte[] certificateDescription) {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			baos.write(pinID);
			if (ArrayUtil.isNullOrEmpty(chat))
				baos.write(0);
			else {
				baos.write(chat.length);
				baos.write(chat);
			}
			if (ArrayUtil.isNullOrEmpty(pin))
				baos.write(0);
			else {
				baos.write(pin.length);
				baos.write(pin);
			}
			// A null or empty description still takes a two-byte zero length; other lengths are
			// written low byte first, so 300 bytes give 44 then 1.
			if (ArrayUtil.isNullOrEmpty(certificateDescription)) {
				baos.write(0);
				baos.write(0);
			} else {
				if (certificateDescription.length < 256) {
					baos.write(certificateDescription.length);
					baos.write(0);
				} else {
					baos.write(certificateDescription.length % 256);
					baos.write((byte) (certificateDescription.length / 256));
				}
				baos.write(certificateDescription);
			}
			baos.flush();
			baos.close();
			
			byte[] tmp = baos.toByteArray();
			
			// Header: the byte parsed from the hex string, then the body length low byte and high
			// byte.
			baos = new ByteArrayOutputStream();
			baos.write(HexUtil.parse("02"));
			baos.write(tmp.length % 256);
			baos.write((byte)(tmp.length / 256));
			baos.write(tmp);
			baos.flush();
			baos.close();
		} catch (IOException e) {
			LOG.debug("error using ByteArrayOutputStream", e);
		}
		encoded = baos.toByteArray();
	}

	public byte[] getEncoded() {
		return encoded;
	}
}
