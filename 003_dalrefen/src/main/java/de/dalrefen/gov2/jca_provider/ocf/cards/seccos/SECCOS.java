package de.dalrefen.gov2.jca_provider.ocf.cards.seccos;

import de.dalrefen.basecard.common.crypto.Algorithm;
import de.dalrefen.basecard.common.crypto.AlgorithmProvider;
import de.dalrefen.basecard.common.crypto.UsageRelated;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.ocf.DefaultBaseAlgorithmProviderBuilder;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.APDUCommands;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardHelper;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;

import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opencard.core.service.CardChannel;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SECCOS Card
 *
 * Implements the basics to handle SECCOS cards.
 */
public abstract class SECCOS extends GovCS {

	public final static CardHelper.AsymmetricKeyIdentifier ASYMMETRIC_KEY_IDENTIFIER = new CardHelper.AsymmetricKeyIdentifier() {
		@Override
		public boolean isAsymmetricKey(byte[] recordBytes) {
			// Null or empty records never count as asymmetric. Both sides sign-extend, so only a
			// first byte with both the 0x80 and 0x10 bits set fails. For example, 0x90 and 0xF0
			// are rejected, while 0x80 and 0x10 are accepted.
			return !(recordBytes == null || recordBytes.length == 0) && (recordBytes[0] & ~0x6F) != (byte)0x90;
		}
	};
	final static private Log LOG = LogFactory.getLog(SECCOS.class);
    
	@Override
	public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
		LOG.debug("info: " + _info);
        List<String> result = new ArrayList<String>();
		// only keys for user certificates can sign/decrypt!
		if((_info == null) || (_info.getChainEntry() != OCFCertificateInfo.ChainEntry.USER) || (_info.getKey() == null) || _info.getKey().getType() == null) return result;
		Type type = _info.getKey().getType();
        LOG.debug("type: " + type);
		// Authentication is tested first, so a type with both bits set gets the authentication
		// list. A type with neither bit returns the empty list.
		if((type.getType() & CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getTypeValue()) == CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getTypeValue()) {
            LOG.debug("authentication");
            result = siggAnalyzer.getListAlgAut(); // Authentication Key
		} else if((type.getType() & CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getTypeValue()) == CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getTypeValue()) {
            LOG.debug("signature");
            result = siggAnalyzer.getListAlgSig(); // Signature Key
		}

        return result;
	}
    
    private List<String> getAlgorithmIDs(Map<String, String> mapAlgorithms, List<String> listAlgorithms) {
        List<String> result = new ArrayList<String>();
        for(String algorithm :listAlgorithms) {
            // The result has the same size and order as listAlgorithms, with null for names
            // missing from the map, so it stays parallel to the name list passed next to it.
            result.add(getAlgorithmID(mapAlgorithms, algorithm));
        }
          
        return result;
    }
    
    private String getAlgorithmID(Map<String, String> mapAlgorithms, String algorithm) {
        for(Map.Entry<String, String> e : mapAlgorithms.entrySet()) {
            if(e.getValue().equals(algorithm)) {
                String k = e.getKey();
                // Returns the text after the first "8903" in the matching key, so "b6058903132330"
                // yields "132330". Returns null when no value matches.
                return k.substring(k.indexOf(ASN1_ALGORITHM_ID_TAG_LENGTH) + ASN1_ALGORITHM_ID_TAG_LENGTH.length());
            }
        }
          
    	return null;
    }
	
    
	/**
	 * reads the type definitions for the signature key of the active application and creates a matching AlgorithmProvider instance
	 *
	 * @return AlgorithmProvider instance
	 */
	protected final AlgorithmProvider<OCFPrivateKey> createDefaultAlgorithmProviderSignature() {
		List<UsageRelated.Usage> usageList01 = Arrays.asList(UsageRelated.Usage.SIGNATURE);
		List<Algorithm<OCFPrivateKey, ?>> listKeyAlgorithms01 = new ArrayList<Algorithm<OCFPrivateKey, ?>>();
        try {
            // get list of supported signature algorithm
            List<String> listAlgSigPKCS1V15 = siggAnalyzer.getListAlgSigPKCS1V15();
            List<String> listAlgSigPKCS1PSS = siggAnalyzer.getListAlgSigPKCS1PSS();
            List<String> listAlgSigDINSIG 	= siggAnalyzer.getListAlgSigDINSIG();
            // add ASN1 identifiable Dinsig Signatures
            for(String algorithm : listAlgSigDINSIG) {
                // Each DINSIG algorithm is registered twice, once per separator form of its name.
                for (String separator : new String[] {"with", "hashedWith"}) {
					listKeyAlgorithms01.add(DefaultBaseAlgorithmProviderBuilder.createAlgorithm(
							usageList01,
							"",
							"/DINSIG",
							algorithm,
							false,
							getAlgorithmID(MAP_SIG_ALGORITHM_DINSIG, algorithm), separator));
				}
            }
			// add/generate Algorithms for RSA PKCS1 Signatures
			listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPKCS1Algorithms(
					listAlgSigPKCS1V15,
					DefaultBaseAlgorithmProviderBuilder.createDigestInfoUsages(listAlgSigPKCS1V15.size(), false),
					getAlgorithmIDs(MAP_SIG_ALGORITHM_PKCS1V15, listAlgSigPKCS1V15),
					usageList01
			));
			// add/generate Algorithms for RSA PKCS1 PSS Signatures
			listKeyAlgorithms01.addAll(DefaultBaseAlgorithmProviderBuilder.createSignatureAuthenticationRSAPSSAlgorithms(
					listAlgSigPKCS1PSS,
					DefaultBaseAlgorithmProviderBuilder.createDigestInfoUsages(listAlgSigPKCS1PSS.size(), false),
					getAlgorithmIDs(MAP_SIG_ALGORITHM_PKCS1PSS, listAlgSigPKCS1PSS),
					usageList01
			));
        } catch (Exception e) {
            // Any failure is logged at error level. The provider is then built from whatever
            // algorithms were added before it, which may be none.
            LOG.error("Reading or building the signature algorithms failed", e);
        }
		// reverse for return, so best (SHA256) is first..
		Collections.reverse(listKeyAlgorithms01);
		return createAlgorithmProvider(listKeyAlgorithms01);
	}

	/**
	 * Instance of Analyzer
	 */
	protected final CardHelper.CheckAlgAnalyzer siggAnalyzer = new CardHelper.CheckAlgAnalyzer(this, "D2 76 00 00 66 01".replaceAll(" ", ""), MAP_SIG_ALGORITHM_PKCS1V15, MAP_SIG_ALGORITHM_PKCS1PSS,  MAP_SIG_ALGORITHM_DINSIG, MAP_AUT_ALGORITHM, null, ASYMMETRIC_KEY_IDENTIFIER);

	public final static String ASN1_ALGORITHM_ID_TAG_LENGTH	= "8903";

	public final static Map<String, String> MAP_SIG_ALGORITHM_PKCS1V15;
	static
	{
		// A LinkedHashMap keeps the order written here. Each value appears once, so the first
		// match in getAlgorithmID is the only one.
		Map<String, String> tmp = new LinkedHashMap<String, String>();
		tmp.put("b6058903132310", "SHA1");
        tmp.put("b6058903132320", "RIPEMD160");
        tmp.put("b6058903132360", "SHA224");
        tmp.put("b6058903132340", "SHA384");
		tmp.put("b6058903132350", "SHA512");
		tmp.put("b6058903132330", "SHA256");
		MAP_SIG_ALGORITHM_PKCS1V15 = Collections.unmodifiableMap(tmp);
	}

	public final static Map<String, String> MAP_SIG_ALGORITHM_PKCS1PSS;
	static
	{
		Map<String, String> tmp = new LinkedHashMap<String, String>();
        tmp.put("b6058903133310", "SHA1");
        tmp.put("b6058903133320", "RIPEMD160");
        tmp.put("b6058903133360", "SHA224");
        tmp.put("b6058903133340", "SHA384");
		tmp.put("b6058903133350", "SHA512");
		tmp.put("b6058903133330", "SHA256");
		MAP_SIG_ALGORITHM_PKCS1PSS = Collections.unmodifiableMap(tmp);
	}

	public final static Map<String, String> MAP_SIG_ALGORITHM_DINSIG;
	static
	{
		Map<String, String> tmp = new LinkedHashMap<String, String>();
        tmp.put("b6058903131310", "SHA1");
        tmp.put("b6058903131320", "RIPEMD160");
        tmp.put("b6058903131360", "SHA224");
        tmp.put("b6058903131340", "SHA384");
		tmp.put("b6058903131350", "SHA512");
		tmp.put("b6058903131330", "SHA256");
		MAP_SIG_ALGORITHM_DINSIG = Collections.unmodifiableMap(tmp);
	}

	public final static Map<String, String> MAP_AUT_ALGORITHM;
	static
	{
		Map<String, String> tmp = new LinkedHashMap<String, String>();
		tmp.put("a4058903235310", "SHA1");
        tmp.put("a4058903235320", "RIPEMD160");
		tmp.put("a4058903235360", "SHA224");
        tmp.put("a4058903235340", "SHA384");
		tmp.put("a4058903235350", "SHA512");
		tmp.put("a4058903235330", "SHA256");
		MAP_AUT_ALGORITHM = Collections.unmodifiableMap(tmp);
	}

	@Override
	public String getOSName() {
		return "SECCOS";
	}

	@Override
	protected boolean historicalsEquals(byte[] _historicals) {
		// Matches only when the whole historical byte arrays are identical.
		return Arrays.equals(getHistoricals(), _historicals);
	}

	@Override
	protected boolean usesASN1HeaderWithSignHash() {
		return false;
	}

    
	@Override
	public int getMinPINLength(OCFCertificateInfo _info) {
		return 4;
	}

	@Override
	public int getMaxPINLength(OCFCertificateInfo _info) {
		return 12;
	}
    
    
    protected byte[] get2BlockPin(OCFCertificateInfo _info, char _pin[]) {
        byte result[] = new byte[getPasswordBlockLength(_info)];
        Arrays.fill(result, getPasswordBlockFiller(_info));
        // fill first byte with length of PIN
        result[0] = (byte)(0x20 | (_pin == null ? 0x0F : _pin.length));
        // fill the following bytes with PIN digits, two digits per byte,
        // an odd last digit is padded with 0xF
        if(_pin != null) {
            char pin[] = new char[_pin.length];
            System.arraycopy(_pin, 0, pin, 0, pin.length);
            int j = 0;
            // Digits that do not fit into the block are dropped. Each char contributes only its
            // low nibble, so '7' (0x37) becomes 7.
            for(int i = 1; (i < result.length) && (j < pin.length); i++) {
                result[i] = (byte)((pin[j++] & 0x0F) << 4);
                if(j < pin.length) result[i] |= pin[j++] & 0x0F;
                else result[i] |= 0x0F;
            }
            // Only the working copy is wiped, and the caller's array is left unchanged.
            Arrays.fill(pin, (char) 0);
        }
        
        return result;
    }
    
    @Override
    public int getPasswordBlockLength(OCFCertificateInfo _info) {
        // keyUsage[1] is the X.509 nonRepudiation bit, and it selects the 8 byte format 2 PIN
        // block. This method, getPaddedPIN and getPinEncoder must test the same condition. A
        // certificate without a key usage extension is not handled here.
        if(_info.getX509Certificate().getKeyUsage()[1]) return 8;
        else return super.getPasswordBlockLength(_info);
    }
    
    @Override
    protected byte[] getPaddedPIN(OCFCertificateInfo _info, char _pin[]) {
        if(_info.getX509Certificate().getKeyUsage()[1]) return get2BlockPin(_info, _pin);
        else return super.getPaddedPIN(_info, _pin);
    }
    
    
    @Override
    public PinEncoder getPinEncoder(OCFCertificateInfo _info) {
        if(_info.getX509Certificate().getKeyUsage()[1]) return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK; // 2 block
        else return super.getPinEncoder(_info);
    }
    
    
    /**
     * puts the given hash value into the hash buffer of the card and signs it afterwards.
     *
     * @param _channel CardChannel to communicate (must be connected to a card and a matching applet must be already selected!)
     * @param _info Certificate information for the file to use.
     * @param _hashValue the hash value to sign.
     * @param _hashAlgorithm the algorithm to use
     * @return the signature
     */
    @Override
    protected final ResultObject signHash(CardChannel _channel, OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException, OperationCancelledException {

  		// PERFORM SECURITY OPERATION with P1/P2 0x90 0xA0 and data 0x90 plus length plus hash. Lc
  		// counts the two tag bytes, so a 32 byte hash gives a 39 byte APDU with Lc 0x22. Lc is a
  		// single byte, so the hash must not exceed 253 bytes.
  		byte[] buffer = new byte[7 + _hashValue.length];
          buffer[0] = 0x00; buffer[1] = 0x2A; buffer[2] = (byte)0x90; buffer[3] = (byte)0xA0; buffer[4] = (byte)(_hashValue.length + 2);
          buffer[5] = (byte)0x90; buffer[6] = (byte)_hashValue.length;
          System.arraycopy(_hashValue, 0, buffer, 7, _hashValue.length);
          CommandAPDU cmd = new CommandAPDU(buffer);
          
          LOG.debug("PUT HASH CMD : " + HexString.hexify(cmd.getBuffer(), false));
          ResponseAPDU res = _channel.sendCommandAPDU(cmd);
          if(res == null) throw new ResponseCodeException(resources.getString("no_response"));
          LOG.debug("PUT HASH RES  : " + HexString.hexify(res.getBuffer(), false));

        if (OCFProvider.Settings.getInstance().isServerEnvironmentActive()) {
            // Server environment only. A 0x6A80 answer to PUT HASH for an MGF1 algorithm restores
            // the environment, sends a fresh signing MSE (none where createMSECommand gives none for
            // signing, as SECCOS itself does) and resends the same PUT HASH once. The responses of
            // the setup commands are not checked. algorithmParameters is dereferenced only on this
            // path.
            if (res.sw() == INVALID_DATAFIELD && algorithmParameters.getAlgorithm().endsWith("andMGF1")) {
                _channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("0022f301")));
                CommandAPDU mse = createMSECommand(_channel, _info, SE_SIGN_HASH, _hashAlgorithm, algorithmParameters);
                if (mse != null) _channel.sendCommandAPDU(mse);
                res = _channel.sendCommandAPDU(cmd);
            }
        }
        if(res == null) throw new ResponseCodeException(resources.getString("no_response"));
        if(res.sw() != NO_ERROR) throw new ResponseCodeException("PUT HASH failed: " + HexString.hexify(res.getBuffer(), false));
		// the first APDU command fills the hash buffer of the card
		// the second SIGN command without given hash value signs the hash value in the buffer
		if("RIPEMD160".equals(_hashAlgorithm)) {
			// RIPEMD160 alone needs this extra MSE SET before SIGN.
			cmd = new CommandAPDU(HexString.parseHexString("00 22 41 b6 03 80 01 21"));
			LOG.debug("MSE SET CMD : " + HexString.hexify(cmd.getBuffer(), false));
			res = _channel.sendCommandAPDU(cmd);
			if(res == null) throw new ResponseCodeException(resources.getString("no_response"));
			LOG.debug("MSE SET RES  : " + HexString.hexify(res.getBuffer(), false));
		}

		return super.signHash(_channel, _info, null, _hashAlgorithm, algorithmParameters);
	}

	@Override
	protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws NotYetInitializedException, RetryCounterExpiredException, InvalidCardChannelException, CardTerminalException, ResponseCodeException {

		// check informations:
		String pinName = getPinNameForInfo(_info);
		selectMasterFile(_channel);
		// A PIN ID with high nibble 0x8 has its PIN file in the key's subdirectory. Any other ID
		// reads it from the master file.
		if((_info.getPinID() & 0xF0) == 0x80) selectSubDirectory(_channel, _info.getDirectory());

		int recordIndex = 1;

		selectFile(_channel, new FileReference(SELECT_P1_CHILD_FILE, "0016"));
		CommandAPDU cmd = APDUCommands.createReadRecordCommand(recordIndex);
		LOG.debug("RR CMD : " + HexString.hexify(cmd.getBuffer(), false));
		ResponseAPDU res = _channel.sendCommandAPDU(cmd);
		if(res == null) throw new ResponseCodeException(resources.getString("no_response"));
		LOG.debug("RR RES : " + HexString.hexify(res.getBuffer(), false));
		// Only 0x6110 exactly triggers GET RESPONSE. Other 61xx codes fall through and give -1.
		if(res.sw() == 0x6110) {
			// get response call if necessary:
			cmd = new CommandAPDU(HexString.parseHexString("00c0000000"));
			LOG.debug("GET CMD : " + HexString.hexify(cmd.getBuffer(), false));
			res = _channel.sendCommandAPDU(cmd);
			if(res == null) throw new ResponseCodeException(resources.getString("no_response"));
			LOG.debug("GET RES : " + HexString.hexify(res.getBuffer(), false));
		}

		int resultCode = res.sw();
		if(resultCode == PASSWORD_COUNTER_EXPIRED) throw new RetryCounterExpiredException(pinName, resultCode, APDUCommands.getVerifyErrorMsg(resultCode));
		if(resultCode == 0x6985) throw new NotYetInitializedException(pinName, resultCode, APDUCommands.getVerifyErrorMsg(resultCode));

		// The result stays -1 unless the status is 0x9000 and exactly two data bytes came back.
		int result = -1;

		if(resultCode == NO_ERROR) {
			byte[] data = res.data();
			// The counter is the second byte. A byte of 0x80 or above comes out negative.
			if(data.length == 2) result = data[1];
		}

		// Reached only without an exception, and it leaves the card in the key's subdirectory for
		// the commands that follow.
		selectSubDirectory(_channel, _info.getDirectory());
		return result;
	}

	/**
	 * Creates a MSE command according to the card type.
	 *
	 * @param _channel CardChannel to communicate (must be connected to a card and a matching applet must be already selected!)
	 * @param _info Certificate information for the MSE command.
	 * @param _type the type of MSE command (0 - Signing, 1 - Decryption)
     * @param algorithmParameters
     *
	 * @return the MSE command, or null if the type is not supported
	 */
	@Override
	protected CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm, AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
		// Types 1 and 2 both build the decryption MSE. Signing (type 0) and any other value return
		// null.
		switch(_type) {
			case SE_DECRYPT:
			case SE_AUTHENTIFY: 
				return APDUCommands.createMSEforDecryption(_info.getKeyID().getID());
			default : return null;
		}
	}
}
