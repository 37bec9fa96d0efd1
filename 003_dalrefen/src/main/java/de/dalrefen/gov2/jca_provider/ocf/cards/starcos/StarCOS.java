/*
 * Supplies the fixed card parameters shared by the card subclasses in this package. It also builds
 * the commands that set up a security environment and pass a hash for signing. Card recognition
 * compares the received historical bytes exactly with those a subclass returns. Signing runs in
 * two steps: signHash first sends the hash in its own command and, only on success, hands over to
 * the inherited signing with no hash value. A failing status comes back inside a ResultObject
 * instead of as an exception.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.starcos;

import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;

import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class StarCOS extends GovCS {

	private static final Log log = LogFactory.getLog(StarCOS.class);

	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		return Arrays.equals(getHistoricals(), _historicals);
	}

	@Override
	protected String getOSName() {
		return "StarCOS(v.2.3)";
	}

	@Override
	protected int getMaximumChunkSize() {
		return 240;
	}

	@Override
	public int getPasswordBlockLength(OCFCertificateInfo _info) {
		return 8;
	}

	@Override
	public int getMaxPINLength(OCFCertificateInfo _info) {
		// The PIN may fill the whole 8-byte password block, so both limits stay equal.
		return getPasswordBlockLength(_info);
	}

	@Override
	protected byte getPaddingIndicator() {
		return 0;
	}

	@Override
	public boolean usesASN1HeaderWithAuthentify() {
		return true;
	}

	@Override
	protected boolean usesASN1HeaderWithSignHash() {
		return false;
	}

	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
		List<String> names = new ArrayList<String>();
		// Keys for encryption get an empty list, and every other usage offers the same two names.
		if (_info.getUsage() != OCFCertificateInfo.Usage.ENC) {
			names.add("SHA1");
			names.add("RIPEMD160");
		}
		return names;
	}

	@Override
	protected void adjustForPaddingByte(ResultObject _ro) {
		// no padding byte to adjust
	}

	@Override
	protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info)
			throws RetryCounterExpiredException, NotYetInitializedException,
			InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		// Returns -1 without sending anything to the card, so no retry count is ever reported.
		return -1;
	}

	@Override
	protected CommandAPDU createSelectMasterFile() {
		return new CommandAPDU(HexString.parseHexString("00a40000023f00"));
	}

	@Override
	protected final CommandAPDU createMSECommand(CardChannel _channel,
			OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException {

		byte[] _keyID = _info.getKeyID().getID();
		int index = 0;
		// The data is tag 0x84, the key ID length, the key ID, then 0x80 0x01 and a final byte
		// that differs by type. For a 2-byte key ID that makes 7 bytes, for example 84 02 k1 k2 80
		// 01 12 when signing.
		byte[] data = new byte[5 + _keyID.length];

		switch (_type) {
		case SE_SIGN_HASH:
			// digital signature template
			data[index++] = (byte) 0x84;
			data[index++] = (byte) _keyID.length;
			// Copying to the fixed offset 2 matches the index after the tag and length bytes, and
			// index is then advanced by hand past the key ID.
			System.arraycopy(_keyID, 0, data, 2, _keyID.length);

			index += _keyID.length;

			data[index++] = (byte) 0x80;
			data[index++] = (byte) 0x01;
			data[index++] = (byte) 0x12;

			return APDUCommands.createManageSecurityEnvironmentCommand(
					MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_COMPUTE_DIGITAL_SIGNATURE, data);

		case SE_DECRYPT:
			// confidentiality template
			data[index++] = (byte) 0x84;
			data[index++] = (byte) _keyID.length;
			System.arraycopy(_keyID, 0, data, 2, _keyID.length);

			index += _keyID.length;

			data[index++] = (byte) 0x80;
			data[index++] = (byte) 0x01;
			data[index++] = (byte) 0x02;

			return APDUCommands.createManageSecurityEnvironmentCommand(
					(byte) 0x81, MSE_P2_ENCRYPTION_OPERATION, data);

		case SE_AUTHENTIFY:
			// authentication template
			data[index++] = (byte) 0x84;
			data[index++] = (byte) _keyID.length;
			System.arraycopy(_keyID, 0, data, 2, _keyID.length);

			index += _keyID.length;

			data[index++] = (byte) 0x80;
			data[index++] = (byte) 0x01;
			data[index++] = (byte) 0x02;

			return APDUCommands.createManageSecurityEnvironmentCommand(
					MSE_P1_COMPUTE_DIGITAL_SIGNATURE, MSE_P2_AUTHENTICATION, data);
		}
		// Any type other than the three handled yields null rather than a command.
		return null;
	}

	@Override
	protected final ResultObject signHash(CardChannel _channel,
			OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithm, AlgorithmParameters algorithmParameters)
			throws InvalidCardChannelException, CardTerminalException,
			ResponseCodeException, OperationCancelledException {

		// The buffer holds five header bytes, then tag 0x90, the hash length and the hash. A
		// 20-byte hash gives a 27-byte buffer with length byte 22. Both length fields are single
		// bytes, so a hash longer than 253 bytes would wrap.
		byte[] buffer = new byte[ 7 + _hashValue.length];

		buffer[0] = 0;
		buffer[1] = 0x2A;
		buffer[2] = (byte)0x90;
		buffer[3] = (byte)0xA0;
		buffer[4] = (byte)(_hashValue.length + 2);
		buffer[5] = (byte)0x90;
		buffer[6] = (byte)(_hashValue.length);
		System.arraycopy(_hashValue, 0, buffer, 7, _hashValue.length);

		CommandAPDU cmd = new CommandAPDU(buffer);
		log.debug( "PUT HASH CMD : " + HexString.hexify(cmd.getBuffer(),false) );

		ResponseAPDU res = _channel.sendCommandAPDU(cmd);

		if (res == null) {
			throw new ResponseCodeException(resources.getString("no_response"));
		}
		log.debug( "PUT HASH RES  : " + HexString.hexify(res.getBuffer(),false));
		// A non-success status is reported only through the result code, and the signing step is
		// not attempted.
		if (res.sw() != NO_ERROR) {
			ResultObject ro = new ResultObject();
			ro.setResultCode(res.sw());
			return ro;
		}

		// The hash was already sent above, so null is passed as the hash value for the inherited
		// signing step.
		return super.signHash(_channel, _info, null, _hashAlgorithm, algorithmParameters);
	}
}
