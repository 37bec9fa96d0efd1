/*
 * Adapts a PCSCCardTerminal to the IFDTerminal interface. Context, connect, transaction, transmit
 * and control calls are passed straight to the wrapped terminal. Capability and status answers are
 * built from the terminal's PC/SC 2.0 feature list and its property replies. PIN verification and
 * PIN change both turn the PasswordAttributes of a PinInput into an anonymous
 * PinInformationProvider, build a reader-specific PIN structure through a handler chosen by
 * terminal name, set up a dialog and send the encoded structure through TerminalOperationHandler.
 * A context handle from establishContext feeds connect and getStatus, and the slot handle returned
 * by connect feeds transmit, the transaction calls and disconnect.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.basecard.common.pin.PinModifyParameters;
import de.dalrefen.basecard.common.pin.PinVerifyParameters;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Features;
import de.dalrefen.basecard.terminal.pcsc.TLVProperty;
import de.dalrefen.basecard.terminal.pcsc.handler.Pcsc20PinStructureHandler;
import de.dalrefen.basecard.terminal.pcsc.handler.impl.Pcsc20PinStructureHandlerFactory;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.AbstractPinStructure;
import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.CharUtil;
import de.dalrefen.common.CollectionUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.system.LanguageEnum;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVConfiguration;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVDialog;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCHVDialogProvider;
import de.dalrefen.gov2.jca_provider.ocf.cards.PinInformationProvider;
import de.dalrefen.gov2.jca_provider.ocf.cards.TerminalOperationHandler;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.BioSensorCapability;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.DisplayCapability;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.DisplayStatus;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDCapabilities;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDStatus;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDTerminal;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.InputUnit;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.KeyPadCapability;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.KeyPadStatus;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.ModifyVerificationDataParameter;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PasswordAttributes;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.PinInput;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.SlotCapability;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.SlotStatus;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.VerifyUserParameter;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.jni.pcsc.PCSCReaderState;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Every method works on the inherited terminal field, and only one slot, index 0, is ever reported
 * in capabilities or status.
 */
public class PcscIFDTerminalImpl extends AbstractIFDTerminal<PCSCCardTerminal> implements  IFDTerminal{
	
	/** the empty string: */
	public static final String EMPTY_STRING  = "";
	
	/** the operation system - name is stored in the system property with this key: */
	public static final String SYSTEM_PROPERTY_KEY_OS_NAME = "os.name";
	
	/** the OS name "linux": */
	public static final String OS_NAME_LINUX = "linux";

	/**
	 * allowed constructor
	 * @param _pcscTerminal
	 */
	PcscIFDTerminalImpl(PCSCCardTerminal _pcscTerminal){
		super(_pcscTerminal);
	}

	/**
	 * Sends up to three property requests to the reader, then turns their replies into slot,
	 * display and keypad capabilities; the context handle and IFD name arguments are not read
	 * here.
	 */
	@Override
	public IFDCapabilities getCapabilities(long _contextHandle,String _ifdName) throws Exception {

		Pcsc20Features features = terminal.getPcsc20Features();
		byte[] tlvProperties = null;
		Map<TLVProperty, ASN1> tlvPropertyMap = null;
		// Each request is sent only when its feature number is reported, so tlvProperties,
		// tlvPropertyMap, keypadProperties and displayProperties stay null otherwise; every later
		// check therefore uses isNullOrEmpty rather than plain access.
		if(features.isFeatureSupported(18)){
			tlvProperties = terminal.sendTerminalCommand(features.getGetTLVProperties().valueAsNumber().intValue(), new byte[0]);
			tlvPropertyMap = TLVProperty.parse(tlvProperties);			
		}
		
		byte[] keypadProperties = null;
		if(features.isFeatureSupported(10)){
			keypadProperties = terminal.sendTerminalCommand(features.getIFDPINProperties().valueAsNumber().intValue(), new byte[0]);
		}
		byte[] displayProperties = null;
		if(features.isFeatureSupported(17)){
			displayProperties = terminal.sendTerminalCommand(features.getIfdDisplayProperties().valueAsNumber().intValue(), new byte[0]);
		}
		
		List<SlotCapability> slotCapabilitiesList = new ArrayList<SlotCapability>();
		List<DisplayCapability> displayCapabilitiesList = new ArrayList<DisplayCapability>();
		List<KeyPadCapability> keypadCapabilitiesList = new ArrayList<KeyPadCapability>();
		List<BioSensorCapability> bioSensorCapabilityList = new ArrayList<BioSensorCapability>();
		
		// we simulate a ISO FU
		List<String> protocolList = Arrays.asList(new String[]{"0","1"});
		// Slot 0 is always advertised with the protocol list "0" and "1", whatever the reader
		// actually returned.
		SlotCapabilityImpl slotCapability = new SlotCapabilityImpl(0,protocolList);
		slotCapabilitiesList.add(slotCapability);

		// in case that display properties are known we add a display
		if(!ArrayUtil.isNullOrEmpty(displayProperties) || 
				(!CollectionUtil.isNullOrEmpty(tlvPropertyMap) && tlvPropertyMap.containsKey(TLVProperty.DISPLAY_LAYOUT))
		){

			int lines = -1;
			int columns = -1;
			if(!ArrayUtil.isNullOrEmpty(displayProperties)){
				// The display reply is split with ByteUtil.split(…, 2); the first part is read as
				// the column count and the second part as the line count, and a missing or empty
				// part falls back to 16 columns or 1 line.
				byte[][]splittedDisplaysProperties = ByteUtil.split(displayProperties, 2);
				if(!ArrayUtil.isNullOrEmpty(splittedDisplaysProperties) && splittedDisplaysProperties.length>=1 && !ArrayUtil.isNullOrEmpty(splittedDisplaysProperties[0])){
					// BigInteger reads the bytes as a signed big-endian number, so {0x00,0x14}
					// gives 20 columns, while a single byte 0xFF would give -1.
					columns = new BigInteger(splittedDisplaysProperties[0]).intValue();
				}else{
					// fallback value
					columns = 16;
				}
				if(!ArrayUtil.isNullOrEmpty(splittedDisplaysProperties) && splittedDisplaysProperties.length>=2 && !ArrayUtil.isNullOrEmpty(splittedDisplaysProperties[1])){
					lines = new BigInteger(splittedDisplaysProperties[1]).intValue();
				}else{
					// fallback value
					lines = 1;
				}
			}else{
				
				// display properties are empty, so check and read tlv properties:
				ASN1 maxCharLine =  tlvPropertyMap.get(TLVProperty.DISPLAY_MAX_CHARACTERS_PER_LINE);
				if(maxCharLine!=null){
					// The TLV value bytes are converted the same signed way; a missing
					// max-characters or max-lines entry falls back to 16 columns or 1 line, as in
					// the byte-reply branch.
					columns = new BigInteger(maxCharLine.getValue()).intValue();
				}else{
					columns = 16;
				}
				ASN1 maxLines =  tlvPropertyMap.get(TLVProperty.DISPLAY_MAX_LINES);
				if(maxLines!=null){
					lines = new BigInteger(maxLines.getValue()).intValue();
				}else{
					lines = 1;
				}
			}
			DisplayCapabilityImpl displayCapability = new DisplayCapabilityImpl(0,lines,columns);
			displayCapabilitiesList.add(displayCapability);
		}
		
		// A keypad is reported when the PIN properties reply is non-empty or the TLV map has a min
		// or max PIN size; failing that, when feature 6 or 1 is supported. Both paths add the same
		// KeyPadCapabilityImpl(0,16).
		if(!ArrayUtil.isNullOrEmpty(keypadProperties) || (!CollectionUtil.isNullOrEmpty(tlvPropertyMap) &&
				(tlvPropertyMap.containsKey(TLVProperty.PINPAD_MIN_PIN_SIZE) ||  tlvPropertyMap.containsKey(TLVProperty.PINPAD_MAX_PIN_SIZE))
		)){
			KeyPadCapabilityImpl keypadCapability = new KeyPadCapabilityImpl(0,16);
			keypadCapabilitiesList.add(keypadCapability);
		}else{
			// without keypad properties a keypad is assumed if a PIN verification feature is supported:
			if(features.isFeatureSupported(6) ||
					features.isFeatureSupported(1)
			){
				KeyPadCapabilityImpl keypadCapability = new KeyPadCapabilityImpl(0, 16);
				keypadCapabilitiesList.add(keypadCapability);
			}
		}
		
		// Each optional list is set only if it has entries; the bio sensor list is never filled,
		// so it is never set.
		IFDCapabilitiesImpl result = new IFDCapabilitiesImpl(null);
		result.setSlotCapabilityList(slotCapabilitiesList);

		if(!CollectionUtil.isEmpty(displayCapabilitiesList))
			result.setDisplayCapabilityList(displayCapabilitiesList);

		if(!CollectionUtil.isEmpty(keypadCapabilitiesList))
			result.setKeyPadCapabilityList(keypadCapabilitiesList);
		
		if(!CollectionUtil.isEmpty(bioSensorCapabilityList))
			result.setBioSensorCapabilityList(bioSensorCapabilityList);
		
		// no optical or acoustical signal units are reported
		result.setOpticalSignalUnitAvailable(false);
		result.setAcousticalSignalUnitAvailable(false);
		
		return result;
	}

	/**
	 * Builds exactly one IFDStatus, named after the reader state returned for reader 0 under the
	 * given context.
	 */
	@Override
	public List<IFDStatus> getStatus(long _contextHandle) throws Exception {
		PCSCReaderState readerState = terminal.getStatus(_contextHandle, 0);
		boolean connected = terminal.isConnected();
		IFDStatusImpl result = new IFDStatusImpl(readerState.getName());
		result.setConnected(connected);
		
		List<SlotStatus> slotStatusList = new ArrayList<SlotStatus>();
		// Bit 0x20 of the reader's event state becomes the slot's boolean flag, and the ATR from
		// the same state object is passed along unchanged.
		SlotStatusImpl	slotStatusImpl = new SlotStatusImpl(0,(readerState.getEventState()&0x00000020)!=0,readerState.getATR());
		slotStatusList.add(slotStatusImpl);

		result.setSlotStatusList(slotStatusList);
		
		Pcsc20Features features = terminal.getPcsc20Features();
		
		// in case that PIN verification is supported -> set display- and keypad status:
		if(features.isFeatureSupported(6)||
				features.isFeatureSupported(1)
		){
			if(features.isFeatureSupported(17)){
				List<DisplayStatus> displayStatusList = new ArrayList<DisplayStatus>();
				DisplayStatusImpl displayStatusImpl = new DisplayStatusImpl(0, true);
				displayStatusList.add(displayStatusImpl);
				result.setDisplayStatusList(displayStatusList);				
			}
			List<KeyPadStatus> keyPadStatusList = new ArrayList<KeyPadStatus>();
			KeyPadStatusImpl keyPadStatusImpl = new KeyPadStatusImpl(0, true);
			keyPadStatusList.add(keyPadStatusImpl);
			result.setKeyPadStatusList(keyPadStatusList);
		}
		return Arrays.asList(new IFDStatus[]{result});
	}

	@Override
	public long establishContext() throws Exception {
		return terminal.establishContext();
	}

	@Override
	public void releaseContext(long _contextHandle) throws Exception {
		terminal.releaseContext(_contextHandle);
	}

	@Override
	public long connect(long _contextHandle, int _slotID,boolean _exclusive) throws Exception {
		// Passes a null protocol; the four-argument overload below lets the caller choose one.
		return terminal.connect(_contextHandle, _slotID, _exclusive, null);
	}

	@Override
	public long connect(long _contextHandle, int _slotID,boolean _exclusive,Protocol _protocol) throws Exception {
		return terminal.connect(_contextHandle, _slotID, _exclusive, _protocol);
	}

	@Override
	public void disconnect(long _slotHandle, int _action) throws Exception {
		terminal.disconnect(_slotHandle, _action);
	}

	@Override
	public boolean beginTransaction(long _slotHandle,long _timeout) throws Exception {
		return terminal.beginTransaction(_slotHandle, _timeout);
	}

	@Override
	public void endTransaction(long _slotHandle) throws Exception {
		terminal.endTransaction(_slotHandle);
	}

	@Override
	public byte[] transmit(long _slotHandle,byte[] _command) throws Exception {
		// The raw command bytes are wrapped in a CommandAPDU for the slot handle, and the complete
		// response bytes are returned to the caller.
		ResponseAPDU responseAPDU = terminal.transmit(_slotHandle, 0, new CommandAPDU(_command), -1);
		return responseAPDU.getBytes();
	}

	
	@Override
	public byte[] controlIFD(long _contextHandle, byte[] _command) throws Exception {
		// The command is handed unchanged to the one-argument sendTerminalCommand of the wrapped
		// terminal, and the reader's reply is returned as is.
		return terminal.sendTerminalCommand(_command);
	}
	
	@Override
	public void output(long _contextHandle,long _timeout,int _displayIndex,String _message,boolean _acousticalSignal,boolean _opticalSignal) throws Exception{
		// Always throws, whatever the arguments.
		throw new UnsupportedOperationException("for any card reader the may be a service, but all these services for any reader must be known and supported, nothing can be done in one life or at least with very much invest of time");
	}
	
	/**
	 * True only when the lower-cased os.name contains "linux" and the terminal name starts with
	 * "*"; for example "Linux" with "*Reader" gives true, and "Windows 10" gives false. An unset
	 * property becomes the empty string, which gives false.
	 */
	private boolean usesCCID(String terminalName) {
		String currentOSName = System.getProperty(SYSTEM_PROPERTY_KEY_OS_NAME, EMPTY_STRING).toLowerCase();
		boolean usesCCID = currentOSName.contains(OS_NAME_LINUX) && terminalName.startsWith("*");
		return usesCCID;
	}
	
	/**
	 * Reads the length, stored-length, pad and encoding settings from a PinInput's
	 * PasswordAttributes once and serves them through a PinInformationProvider for the verify and
	 * modify paths.
	 */
	private PinInformationProvider createPinInformationProvider(final InputUnit _inputUnit,final char []_oldReferenceData,final int _retryCounter){
		// extract pin parameters:
		int tmpMaxPinLength = 0;
		int tmpMinPinLength = 0;
		int tmpPasswordBlockLength = 0;
		byte tmpPasswordBlockFiller = 0x00;
		PinEncoder tmpEncoder = null;
		// Every failure inside this block is rethrown as the same
		// IllegalArgumentException("parameters not usable"): a null unit, a unit that is not a
		// PinInput, null attributes, or a null pad char. The more specific message is lost.
		try{
			AssertUtil.notNull(_inputUnit, "input unit");
			if(!PinInput.class.isInstance(_inputUnit)){
				throw new IllegalArgumentException("not supported type of input unit type: "+_inputUnit+", only PinInput supported");
			}
			PinInput tmpPinInput = (PinInput)_inputUnit;
			PasswordAttributes tmpPasswordAttributes = tmpPinInput.getPasswordAttributes();
			AssertUtil.notNull(tmpPasswordAttributes, "pin attributes flags");
			tmpMaxPinLength = tmpPasswordAttributes.getMaxLength();
			tmpMinPinLength  = tmpPasswordAttributes.getMinLength();
			tmpPasswordBlockLength = tmpPasswordAttributes.getStoredLength();
			// The cast to byte keeps only the low 8 bits of the pad char, so 'F' (0x46) stays
			// 0x46.
			tmpPasswordBlockFiller = (byte)tmpPasswordAttributes.getPadChar().charValue();
			// A password type with no entry in IFD_ENCODING_MAPPING yields a null encoder, which
			// then reaches PinVerifyParameters or PinModifyParameters unchanged.
			tmpEncoder = IFD_ENCODING_MAPPING.get(tmpPasswordAttributes.getPwdType());
		}catch (Throwable t) {
			throw new IllegalArgumentException("parameters not usable");
		}
		// The temporaries are copied into final locals so that the anonymous provider below can
		// capture them.
		final int maxPINLength = tmpMaxPinLength;
		final int minPINLength = tmpMinPinLength;
		final int passwordBlockLength = tmpPasswordBlockLength;
		final byte passwordBlockFiller = tmpPasswordBlockFiller;
		final PinEncoder encoder = tmpEncoder;
			
		// None of the methods reads its OCFCertificateInfo argument. padPin, getPinID and
		// isCyberJack throw UnsupportedOperationException, and the init-length getters return
		// null.
		return new PinInformationProvider(){
			
			@Override
			public int getMaxPINLength(OCFCertificateInfo _info) {
				return maxPINLength;
			}
			
			@Override
			public int getMinPINLength(OCFCertificateInfo _info) {
				return minPINLength;
			}
			
			@Override
			public PinEncoder getPinEncoder(OCFCertificateInfo _info){
				return encoder;
			}

			@Override
			public byte getPasswordBlockFiller(OCFCertificateInfo _info){
				return passwordBlockFiller;
			}
			
			@Override
			public int getPasswordBlockLength(OCFCertificateInfo _info) {
				return passwordBlockLength;
			}
			
			@Override
			public boolean isCyberJack(){
				throw new UnsupportedOperationException();
			}
			
			@Override
			public byte[] padPin(OCFCertificateInfo _info, char[] _pin) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public byte getPinID(OCFCertificateInfo _info) {
				throw new UnsupportedOperationException();
			}

			@Override
			public char[] getInitPin(OCFCertificateInfo _info) {
				// Returns the old reference data given to the factory method: null for verifyUser,
				// or the converted old PIN for modificationVerificationData.
				return _oldReferenceData;
			}

			@Override
			public int getRetryCount(OCFCertificateInfo _info) {
				return _retryCounter;
			}

			@Override
			public boolean isInitialized(OCFCertificateInfo _info) {
				return true;
			}

			@Override
			public boolean usesNullPin(OCFCertificateInfo _info) {
				return false;
			}

			@Override
			public Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
				return null;
			}

			@Override
			public Integer getMinPINLengthInit(OCFCertificateInfo _info) {
				return null;
			}
		};
	}
	
	/**
	 * Asks the reader to collect and verify a PIN on its own keypad, sending the template through
	 * a reader-specific PIN verify structure, and returns the raw response bytes.
	 */
	@Override
	public byte[] verifyUser(VerifyUserParameter _parameter) throws Exception {

		// get/extract the template, timeout1, timeout2
		byte[]template = null;
		// Any exception while getting the template is rethrown as an IllegalArgumentException.
		try{
			template = _parameter.getTemplate();
		}catch (Throwable t) {
			throw new IllegalArgumentException("template expected as byte-array");
		}
		// The template must be non-null and non-empty before any timeout or PIN setting is read.
		AssertUtil.notNullOrEmpty(template, "template");
		int timeout1 = 30;
		int timeout2 = 5;
		try{
			// A null timeout falls back to 30 for the first key and 5 after it; an exception
			// thrown by either getter becomes an IllegalArgumentException naming that timeout.
			timeout1 = _parameter.getTimeoutUntilFirstKey()==null ? 30:_parameter.getTimeoutUntilFirstKey();
			timeout2 = 5;
		}catch (Throwable t) {
			throw new IllegalArgumentException("timeout1 expected as integer");
		}
		try{
			timeout2 = _parameter.getTimeoutAfterFirstKey()==null ? 5:_parameter.getTimeoutAfterFirstKey();
		}catch (Throwable t) {
			throw new IllegalArgumentException("timeout2 expected as integer");
		}
		
		// Verification has no old PIN, so null and a retry count of -1 are passed.
		PinInformationProvider pip = createPinInformationProvider(_parameter.getInputUnit(), null, -1);
		String terminalName = terminal.getName();
		
		// build the parameter for verify/change usage:
		boolean usesCCID = usesCCID(terminalName);
		// The structure handler is looked up by the lower-cased terminal name, so it can differ
		// from reader to reader.
		Pcsc20PinStructureHandler handler = Pcsc20PinStructureHandlerFactory.getHandler(terminalName.toLowerCase());
		PinEncoder encoder = pip.getPinEncoder(null);
		// A max length of 0 is replaced by 12, and the format-2 encoder forces 12 in any case: a
		// max of 8 stays 8 with format 1 but becomes 12 with format 2.
		int maxL = pip.getMaxPINLength(null) == 0 ? 12 : pip.getMaxPINLength(null);
		if (PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK == encoder) {
			maxL = 12;
		}
		
		// The boolean is true only for the format-1 and format-2 PIN block encoders, the min
		// length is raised to at least 4 (0 becomes 4, 6 stays 6), and the language is always
		// GERMAN.
		PinVerifyParameters pvp = new PinVerifyParameters(
				template, 
				encoder,
				pip.getPasswordBlockLength(null),
				pip.getPasswordBlockFiller(null),
				(
						encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK
						|| encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK
				),
				Math.max(pip.getMinPINLength(null), 4),
				maxL, timeout1, timeout2, LanguageEnum.GERMAN, usesCCID);

		AbstractPinStructure pvs = handler.buildPinOperationStructure(pvp);
		
			// The dialog class comes from GovCHVDialogProvider and is instantiated by reflection.
			// Its configuration receives the unadjusted min and max lengths from the provider, so
			// a max of 0 stays 0 there even though the PIN structure uses 12.
			GovCHVDialog chvDialog = (GovCHVDialog) GovCHVDialogProvider.getInstance().getDialogClass().newInstance();
				// set configuration to display context help
				// get usages:
				boolean[] usages =  new boolean[]{true,true,false,true,false,false,false,false};
				OCFCertificateInfo info = new OCFCertificateInfo();
				info.setUsages(usages);
				GovCHVConfiguration configuration = new GovCHVConfiguration(-1, BDialogMode.CARD_VERIFY, 
						pip.getMinPINLength(null), pip.getMaxPINLength(null), 
						info, terminalName, null, null, null, null);
				chvDialog.setConfiguration(configuration);
		
		CommandAPDU cmd = new CommandAPDU(pvs.getEncoded());
		// Verify passes true as the fourth argument, while modificationVerificationData passes
		// false; the reader's PC/SC features go along for the handler's use.
		ResponseAPDU response = TerminalOperationHandler.Util.sendTerminalCMD(terminal, cmd ,chvDialog, true, pip, terminal.getPcsc20Features());
		// A null response becomes a CardTerminalException; otherwise the full response bytes are
		// returned.
		if (response == null) throw new CardTerminalException("no response received");
		return response.getBytes();
	}
	
	/**
	 * Follows the same steps as verifyUser, but builds a PIN modify structure, runs the dialog in
	 * CARD_CHANGE mode and passes false to sendTerminalCMD.
	 */
	@Override
	public byte[] modificationVerificationData(ModifyVerificationDataParameter _parameter) throws Exception {

		// get/extract the template, timeout1, timeout2
		byte[]template = null;
		try{
			template = _parameter.getTemplate();
		}catch (Throwable t) {
			throw new IllegalArgumentException("template expected as byte-array");
		}
		AssertUtil.notNullOrEmpty(template, "template");
		int timeout1 = 30;
		int timeout2 = 5;
		try{
			timeout1 = _parameter.getTimeoutUntilFirstKey()==null ? 30:_parameter.getTimeoutUntilFirstKey();
			timeout2 = 5;
		}catch (Throwable t) {
			throw new IllegalArgumentException("timeout1 expected as integer");
		}
		try{
			timeout2 = _parameter.getTimeoutAfterFirstKey()==null ? 5:_parameter.getTimeoutAfterFirstKey();
		}catch (Throwable t) {
			throw new IllegalArgumentException("timeout2 expected as integer");
		}
		
		
		// Old reference data, when present, is converted to chars through CharUtil.convert and
		// exposed as getInitPin; if absent, null is passed.
		PinInformationProvider pip = createPinInformationProvider(_parameter.getInputUnit(),_parameter.getOldReferenceData()!=null ? CharUtil.convert(_parameter.getOldReferenceData()) :null, -1);
		
		String terminalName = terminal.getName();
		
		// build the parameter for verify/change usage:
		boolean usesCCID = usesCCID(terminalName);
		Pcsc20PinStructureHandler handler = Pcsc20PinStructureHandlerFactory.getHandler(terminalName.toLowerCase());
		PinEncoder encoder = pip.getPinEncoder(null);
		// Same length rules as in verifyUser: 0 becomes 12, and the format-2 encoder always forces
		// 12.
		int maxL = pip.getMaxPINLength(null) == 0 ? 12 : pip.getMaxPINLength(null);
		if (PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK == encoder) {
			maxL = 12;
		}
		
		// Uses the same arguments as the verify parameters, plus a trailing null.
		PinModifyParameters pmp = new PinModifyParameters(
				template, 
				encoder,
				pip.getPasswordBlockLength(null),
				pip.getPasswordBlockFiller(null),
				(
						encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK
						|| encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK
				),
				Math.max(pip.getMinPINLength(null), 4),
				maxL, timeout1, timeout2, LanguageEnum.GERMAN, usesCCID,null);

		AbstractPinStructure pms = handler.buildPinOperationStructure(pmp);
		
		GovCHVDialog chvDialog = (GovCHVDialog) GovCHVDialogProvider.getInstance().getDialogClass().newInstance();
			// set configuration to display context help
		// get usages:
		boolean[] usages =  new boolean[]{true,true,false,true,false,false,false,false};
		OCFCertificateInfo info = new OCFCertificateInfo();
		info.setUsages(usages);
			GovCHVConfiguration configuration = new GovCHVConfiguration(-1, BDialogMode.CARD_CHANGE, 
					pip.getMinPINLength(null), pip.getMaxPINLength(null), 
					info, terminalName, null, null, null, null);
			chvDialog.setConfiguration(configuration);
		
		CommandAPDU cmd = new CommandAPDU(pms.getEncoded());
		ResponseAPDU response = TerminalOperationHandler.Util.sendTerminalCMD(terminal, cmd, chvDialog, false, pip, terminal.getPcsc20Features());
		// As in verifyUser, a null response becomes a CardTerminalException.
		if (response == null) throw new CardTerminalException("no response received");
		return response.getBytes();
	}

	
	/**
	 * Does nothing and returns at once.
	 */
	@Override
	public void cancel() throws Exception {
	}

	/**
	 * Does nothing and returns at once.
	 */
	@Override
	public void waitFor() throws Exception {
	}
}
