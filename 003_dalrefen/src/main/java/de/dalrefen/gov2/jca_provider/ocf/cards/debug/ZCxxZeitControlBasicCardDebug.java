/*
 * Emulates a smart-card service for tests. Most overridden operations first check whether to run
 * the parent GovCS code, then whether a CardMock takes over the whole method, then whether a
 * throwable or result is registered under the method's name. Only after that do they fall back to
 * defaults taken from an XML settings file in the user's home directory or from a software
 * keystore. Signing and decryption defaults use keystore private keys instead of card commands.
 * PIN verify and change run the parent code and then compare the command the debug card reports as
 * last received with one built from the settings. Mock, settings and keystore state is static, so
 * every instance shares it.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.debug;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.basecard.common.pin.coding.impl.PinEncoderFactory;
import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.CharUtil;
import de.dalrefen.common.CollectionUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.common.ListUtil;
import de.dalrefen.common.StringUtil;
import de.dalrefen.common.ThreadUtil;
import de.dalrefen.common.asn1.ASN1;
import de.dalrefen.common.asn1.DigestInfo;
import de.dalrefen.common.asn1.HashAlgorithm;
import de.dalrefen.common.io.FileUtil;
import de.dalrefen.common.system.SystemPropertyUtil;
import de.dalrefen.gov2.jca_provider.ocf.FileEntry;
import de.dalrefen.gov2.jca_provider.ocf.NotYetInitializedException;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinDeactivatedException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTimeoutException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooLongException;
import de.dalrefen.gov2.jca_provider.ocf.PinInputTooShortException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.SecureCard;
import de.dalrefen.gov2.jca_provider.ocf.WrongConfirmedNewPinException;
import de.dalrefen.gov2.jca_provider.ocf.WrongPinException;
import de.dalrefen.gov2.jca_provider.ocf.cards.CardChannelManager;
import de.dalrefen.gov2.jca_provider.ocf.cards.FileReference;
import de.dalrefen.gov2.jca_provider.ocf.cards.GovCS;
import de.dalrefen.gov2.jca_provider.ocf.cards.KeyID;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PaceInputParameters;
import de.dalrefen.gov2.jca_provider.ocf.model.Card;
import de.dalrefen.gov2.jca_provider.ocf.model.CardApplication;
import de.dalrefen.gov2.jca_provider.ocf.model.CardFile;
import de.dalrefen.gov2.jca_provider.ocf.model.CardKey;
import de.dalrefen.gov2.jca_provider.ocf.model.CardObjectManager;
import de.dalrefen.gov2.jca_provider.ocf.model.CardPin;
import de.dalrefen.gov2.jca_provider.ocf.model.Disposeable;
import de.dalrefen.gov2.jca_provider.ocf.model.Terminal;
import de.dalrefen.gov2.jca_provider.ocf.model.Type;
import de.dalrefen.gov2.jca_provider.ocf.model.TypedType;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardApplicationImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardFileImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardKeyImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectManagerImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardObjectRegistryImpl;
import de.dalrefen.gov2.jca_provider.ocf.model.impl.CardPinImpl;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.swing.JDialog;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceInvalidParameterException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jce.provider.JCEECPrivateKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * Debug card service for ZeitControl BasicCards; results and exceptions of most methods can be mocked and PIN
 * commands are checked against the expected commands built from the settings file.
 */
public class ZCxxZeitControlBasicCardDebug extends GovCS implements PropertyConstants, SecureCard {

    private static final Log LOG = LogFactory.getLog(ZCxxZeitControlBasicCardDebug.class);

    /**
     * True only when the setting holds exactly the text "true". A missing key, "TRUE" or any other
     * text gives false. The instance overload reaches this only when no mock answers.
     */
    protected static boolean isPinpadUsableInitCaseForT50PinOfVariableLength(Properties settings) {
	return Boolean.TRUE.toString().equals(settings.getProperty("KEY_PINPAD_USABLE_FOR_INIT_OF_STRING_PIN_WITH_VARIABLE_LENGTH", "false"));
    }

    /**
     * The same exact-"true" test for the change case, used as the unmocked default by the instance
     * overload.
     */
    protected static boolean isPinpadUsableChangeCaseForT50PinOfVariableLength(Properties settings) {
	return Boolean.TRUE.toString().equals(settings.getProperty("KEY_PINPAD_USABLE_FOR_CHANGE_OF_STRING_PIN_WITH_VARIABLE_LENGTH", "false"));
    }

    /**
     * Shows the dispatch order most methods here follow. A CardMock that supports this method name
     * answers alone. Otherwise a registered throwable is thrown, then a registered Boolean is
     * returned, and only then do the settings decide. Runtime throwables pass through unchanged.
     * Any checked throwable becomes an IllegalArgumentException through notPossibleMockThrowable,
     * because this method declares none.
     */
    @Override
    public boolean isPinpadUsableInitCaseForT50PinOfVariableLength() {
	if (useMock()) {
	    return cardMock.isPinpadUsableInitCaseForT50PinOfVariableLength();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	// A registered false is returned as false. Only a missing, null or non-Boolean entry falls
	// through to the settings.
	Boolean result = getMockResult(Boolean.class);
	if (result != null) {
	    return result;
	}

	return isPinpadUsableInitCaseForT50PinOfVariableLength(settings);
    }

    /**
     * Forwards to the channel wrapper that initialize creates. That field stays null until
     * initialize has run, so this must not be called earlier.
     */
    public void setCardChannelMock(CardChannelMock mockCardChannel) {
	mockableCardChannel.setCardChannelMock(mockCardChannel);
    }

    /**
     * Change-case counterpart of the method above, with the same mock order and the settings test
     * as the fallback.
     */
    @Override
    public boolean isPinpadUsableChangeCaseForT50PinOfVariableLength() {
	if (useMock()) {
	    return cardMock.isPinpadUsableChangeCaseForT50PinOfVariableLength();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Boolean result = getMockResult(Boolean.class);
	if (result != null) {
	    return result;
	}

	return isPinpadUsableChangeCaseForT50PinOfVariableLength(settings);
    }

    /**
     * Puts a MockableCardChannel between this service and the real channel. After the parent
     * initialization, the current channel is wrapped and installed with setCardChannel; if there
     * is none, one is allocated first. Commands the service later sends through its card channel
     * then pass the wrapper, which setCardChannelMock can redirect.
     */
    @Override
    protected void initialize(CardServiceScheduler scheduler, SmartCard smartcard, boolean blocking) throws CardServiceException {
	super.initialize(scheduler, smartcard, blocking);

	boolean release = false;
	CardChannel cc = super.getCardChannel();
	if (cc == null) {
	    super.allocateCardChannel();
	    cc = super.getCardChannel();
	}
	mockableCardChannel = new MockableCardChannel(scheduler, cc);
	super.setCardChannel(mockableCardChannel);
	if (release) {
	    super.releaseCardChannel();
	}
    }

    /**
     * Per-instance channel wrapper installed by initialize, unlike the static mock state below it.
     */
    private MockableCardChannel mockableCardChannel = null;

    /**
     * Canned return values keyed by the calling method's name and read by getMockResult. Because
     * the key is a name, all overloads of a method share one entry, and one value serves, for
     * example, every getRetryCount overload.
     */
    private static Map<String, Object> resultMap = new LinkedHashMap<String, Object>();

    /**
     * Throwables keyed the same way. getMockThrowable throws the stored one before a method's
     * default behaviour runs.
     */
    private static Map<String, Throwable> throwableMap = new LinkedHashMap<String, Throwable>();

    /**
     * Expected CHANGE REFERENCE DATA command for a PIN change. createExpectedCommands sets it and
     * changePassword compares against it after success. It is null while KEY_INITIALIZED is
     * "false".
     */
    private static CommandAPDU cmdChange = null;

    /**
     * Whole-method mock. useMock asks it whether it supports the calling method's name. A few
     * methods delegate to it whenever it is non-null.
     */
    private static CardMock cardMock = null;

    /**
     * Names of methods that must run the parent GovCS implementation. useGovCSMethod checks this
     * list before any mock is consulted.
     */
    private static List<String> useGovCSMethods = null;

    /**
     * Expected command for PIN initialization, built with the init PIN or null PIN as the old
     * value. It is null while KEY_INITIALIZED is "true".
     */
    private static CommandAPDU cmdInit = null;

    /**
     * Expected VERIFY command, compared after a successful verify. It is null when KEY_INITIALIZED
     * is "false".
     */
    private static CommandAPDU cmdVerify = null;

    /**
     * When true, debugPinOperation throws if it cannot compare commands, instead of only logging
     * the outcome.
     */
    private static boolean DEBUG = false;

    /**
     * Used when KEY_PIN_CURRENT is not set, both for the expected commands and for padding a null
     * PIN.
     */
    private static final String DEFAULT_CURRENT_PIN = "111111";

    /**
     * Used when KEY_PIN_NEW is not set, in the expected change and init commands.
     */
    private static final String DEFAULT_NEW_PIN = "222222";

    /**
     * Settings dialog shared by all instances. resetProperties creates, shows, hides or disposes
     * it depending on instanceCounter and KEY_DIALOG.
     */
    private static JDialog dialog = null;

    /**
     * Certificate bytes used by getBaseCertificateBytes when the configured certificate file
     * cannot be read. By default every file read returns them.
     */
    private static final String FALLBACK_CERTIFICATE_HEXSTRING = "30820643308205aca00302010202023c23300d06092a864886f70d0101050500305c310b300906035504061302444531293027060355040a0c2044657574736368652052656e74656e766572736963686572756e672042756e6431223020060355040b0c194e51203730204d6974617262656974657220546573742d4341301e170d3036303630323039313233395a170d3039303630323039313233395a3076310b300906035504061302444531293027060355040a0c2044657574736368652052656e74656e766572736963686572756e672042756e643115301306035504030c0c54657374322047444f3a504e3112301006035504040c0950736575646f6e796d3111300f0603550405130830303038333033343081a0300d06092a864886f70d010101050003818e0030818a02818100ab5da061cb3e59ab2f0dc1bf3d924e2114ffa003d14acb716d5cd29672512b0f9859a06e75d7698add8f220ec57dbd3cdb133baab88ac191f90f320d00d47edef2f2f44119cdc47c1e68dcf54ba15cc7184973f8d7a8825b99be3c9eb8868d82619b82fc53fc69d2b65e5402fcc66d581217571f7997333666a7c5c8aa7dee850204029fb681a38203f7308203f330130603551d23040c300a80084782e9974089dcee304e06082b0601050507010104423040303e06082b060105050730018632687474703a2f2f6f6373702d37302e717374632e64657574736368652d72656e74656e766572736963686572756e672e646530770603551d200470306e306c060d2b0601040181ad3c0108020202305b305906082b06010505070201164d687474703a2f2f7777772e64657574736368652d72656e74656e766572736963686572756e672d62756e642e64652f7374617469632f747275737463656e7465722f706f6c6963792e68746d6c308201740603551d1f0482016b308201673081a0a0819da0819a8681976c6461703a2f2f6469722e717374632e64657574736368652d72656e74656e766572736963686572756e672e64652f6f752533444e5125323037302532304d69746172626569746572253230546573742d4341253243636e2533445075626c69632532436f2533444452562532436325334444453f617474726e616d653d63657274696669636174655265766f636174696f6e4c6973743081c1a081bea081bb8681b8687474703a2f2f6469722e717374632e64657574736368652d72656e74656e766572736963686572756e672e64653a383038392f736572766c65742f446972587765622f43612f782e63726c3f646e3d6f752533444e5125323037302532304d69746172626569746572253230546573742d4341253243636e2533445075626c69632532436f25334444525625324363253344444526617474726e616d653d63657274696669636174655265766f636174696f6e4c697374300e0603551d0f0101ff040403020780301506052b24080308040c0c0a546573747a7765636b65308201640603551d120482015b308201578681986c6461703a2f2f6469722e717374632e64657574736368652d72656e74656e766572736963686572756e672e64652f636e25334431303534372532436f752533444e5125323037302532304d69746172626569746572253230546573742d4341253243636e2533445075626c69632532436f2533444452562532436325334444453f617474726e616d653d634143657274696669636174658681b9687474703a2f2f6469722e717374632e64657574736368652d72656e74656e766572736963686572756e672e64653a383038392f736572766c65742f446972587765622f43612f782e6365723f646e3d636e25334431303534372532436f752533444e5125323037302532304d69746172626569746572253230546573742d4341253243636e2533445075626c69632532436f25334444525625324363253344444526617474726e616d653d63414365727469666963617465300c0603551d130101ff04023000300d06092a864886f70d01010505000381810080ccf143419a2a12e388c8c5eaa905ab493b3c98709a68debf364e15dec62f321efda636190f3104f5305cbd3ab458b6d0072624fc95bca0643027ff42549242f0294810b95ca10a947cea6d48a7c19d57c3358bef3f762dcbb929fa4bc14c00af905bed6c32391c0748b6bd99ea508008e028909afa5c7085643a98255c22a8";

    /**
     * Incremented by each constructor and decremented by reset. resetProperties shows the dialog
     * only while the count is above one.
     */
    private static int instanceCounter = 0;

    /**
     * Returned by getIssuerConstant, and by readIssuer when the card gives the expected answer.
     */
    private static final String ISSUER = "BOS_DEBUG";

    /**
     * Settings shared by every instance and filled from the XML file. Keys such as
     * KEY_PIN_CURRENT, KEY_INITIALIZED, KEY_PIN_FORMAT and KEY_STORE_FILE drive the defaults of
     * most methods.
     */
    private static final Properties settings = new Properties();

    static boolean update = true;

    /**
     * Builds the three commands the debug card should receive (verify, change, init) and stores
     * them in the static fields that debugPinOperation compares against. Returns their hex forms
     * in that order, with "" for a null command. With KEY_INITIALIZED "true" the init entry is
     * empty; with "false" both verify and change are empty; with the key absent all three are
     * built. Call it after resetProperties so the commands reflect the current settings.
     */
    public static String[] createExpectedCommands(OCFCertificateInfo info, Properties settings) {
	String[] result = new String[3];
	cmdVerify = createVerifyPasswordCommand(info, settings);
	// When the settings mark the PIN as uninitialized, no verify command is expected, so the one
	// just built is discarded.
	if (Boolean.FALSE.toString().equals(settings.getProperty("KEY_INITIALIZED")))
	    cmdVerify = null;
	result[0] = cmdVerify != null ? HexUtil.hexify(cmdVerify.getBytes()) : "";
	LOG.debug("\n\n\n==============================\nverify: " + result[0]);

	cmdChange = createChangePasswordCommand(settings, true);
	result[1] = cmdChange != null ? HexUtil.hexify(cmdChange.getBytes()) : "";
	LOG.debug("change: " + result[1]);

	cmdInit = createChangePasswordCommand(settings, false);
	result[2] = cmdInit != null ? HexUtil.hexify(cmdInit.getBytes()) : "";
	LOG.debug("init: " + result[2]);
	return result;
    }

    /**
     * Looks up the entry stored under the calling method's name, as
     * ThreadUtil.getCallerMethodName(0) reports it. Returns null when no entry exists, when the
     * entry is null, or when it is not an instance of resultClass (that case is logged). Callers
     * treat null as "not mocked" and use their default. Example: an Integer stored for
     * getMaxPINLength is returned as is; a String stored there is logged and ignored, so the
     * settings value of 12 applies.
     */
    public static <T> T getMockResult(Class<T> resultClass) {
	String methodName = ThreadUtil.getCallerMethodName(0);
	Object result = resultMap.get(methodName);
	if (result == null && !resultMap.containsKey(methodName)) {
	    return null;
	}
	if (!resultClass.isInstance(result)) {
	    LOG.debug("incompatible result for " + methodName + ": " + result + ", possible only: " + resultClass);
	    return null;
	}
	return resultClass.cast(result);
    }

    /**
     * Throws the throwable registered for the calling method and otherwise returns normally. It is
     * declared as throwing Throwable, so each caller sorts out what it may rethrow and converts
     * the rest.
     */
    public static void getMockThrowable() throws Throwable {
	String methodName = ThreadUtil.getCallerMethodName(0);
	Throwable t = throwableMap.get(methodName);
	if (t != null)
	    throw t;
    }

    /**
     * Location of the XML settings file, resolved against the user home each time. resetProperties
     * reads it and the settings dialog receives it.
     */
    public static File getSettingsFile() {
	return new File(SystemPropertyUtil.getUserHome() + "/zeitControlSettings.xml");
    }

    public static void main(String[] args) throws Exception {
    }

    /**
     * Sets the static flag that decides whether a PIN check without a comparable command fails
     * with an exception.
     */
    public static final void setDEBUG(boolean debug) {
	DEBUG = debug;
    }

    /**
     * Builds a VERIFY APDU: CLA 00, INS 20, P1 00, and P2 from the info's PIN ID, or 0x81 when
     * there is no info. Lc and the padded current PIN follow. With the default PIN "111111", block
     * length 0 and one byte per character, Lc is 6 and the command has 11 bytes. Any failure while
     * building is swallowed and gives null, which createExpectedCommands reports as "".
     */
    private static CommandAPDU createVerifyPasswordCommand(OCFCertificateInfo info, Properties settings) {
	try {
	    char[] _pin = settings.getProperty("KEY_PIN_CURRENT", DEFAULT_CURRENT_PIN).toCharArray();
	    byte[] pin = getPaddedPIN(settings, _pin);
	    // Cla 00 verify command
	    byte[] commandBytes = new byte[4 + (pin == null ? 0 : (1 + pin.length))];
	    int index = 0;
	    commandBytes[index++] = 0;
	    // INS verify password
	    commandBytes[index++] = 0x20;
	    // P1 - param not needed
	    commandBytes[index++] = 0x00;
	    // P2 - pin reference
	    commandBytes[index++] = (info != null ? info.getPinID() : (byte) 0x81);
	    // Without PIN bytes the command stays the four-byte header, as the size computed above
	    // allows.
	    if (pin != null) {
		commandBytes[index++] = (byte) pin.length;
		System.arraycopy(pin, 0, commandBytes, index, pin.length);
	    }
	    return new CommandAPDU(commandBytes);
	} catch (Throwable t) {
	}
	return null;
    }

    /**
     * Encodes a PIN as the settings describe. Block length 0 (the default) or -1 means no block,
     * so the characters are converted directly. Any other length uses the PinEncoderFactory
     * encoding named by KEY_PIN_FORMAT, default "T.50 Encoding". A filler byte is passed only for
     * positive lengths, so other negative lengths are encoded without one.
     */
    private static byte[] getPaddedPIN(Properties settings, char[] _pin) {
	String name = settings.getProperty("KEY_PIN_FORMAT", "T.50 Encoding");
	PinEncoderFactory pef = PinEncoderFactory.getInstance();
	int padLength = getPasswordBlockLength(settings);
	if (padLength == 0 || padLength == -1) {
	    return CharUtil.convert(_pin);
	}
	byte pad = getPasswordBlockFiller(settings);
	return pef.encode(name, _pin != null ? CharUtil.convert(_pin) : null, padLength, padLength > 0 ? Byte.valueOf(pad) : null);
    }

    /**
     * Parses KEY_PIN_BLOCK_FILLER as hex and returns the first byte. An odd number of digits gets
     * a leading zero, so "F" gives 0x0F, while "FF00" gives 0xFF. The default "00" gives 0x00.
     */
    private static byte getPasswordBlockFiller(Properties settings) {
	String fillerHex = settings.getProperty("KEY_PIN_BLOCK_FILLER", "00");
	if (fillerHex.length() % 2 == 1)
	    fillerHex = "0" + fillerHex;
	return HexUtil.parse(fillerHex)[0];
    }

    /**
     * A missing key gives 0. Non-numeric text throws NumberFormatException to the caller.
     */
    private static int getPasswordBlockLength(Properties settings) {
	return Integer.valueOf(settings.getProperty("KEY_PIN_BLOCK_LENGTH", "0"));
    }

    /**
     * Brings the static settings in line with the file, then rebuilds the keystore and updates the
     * dialog. While the settings are still empty, the whole file is loaded. Later calls reload
     * only when the file's KEY_DIALOG differs from the value in memory, so other edits are picked
     * up only together with a change of that flag. A missing or malformed file is only logged.
     */
    private synchronized static void resetProperties() {
	if (settings.size() == 0) {
	    try {
		// If this load fails, the settings stay empty, so the next call takes this branch again.
		settings.loadFromXML(new FileInputStream(getSettingsFile()));
	    } catch (Exception e) {
		LOG.debug("reading ZC39Debug settings - loading properties failed...");
	    }
	} else {
	    // Read into a separate Properties object so the comparison below sees the file's values
	    // without touching the shared settings.
	    Properties fileSettings = new Properties();
	    try {
		fileSettings.loadFromXML(new FileInputStream(getSettingsFile()));
	    } catch (Exception e) {
		System.err.println("reading ZCxxDebug settings for update check - loading properties failed...");
	    }

	    // Reloads when KEY_DIALOG differs between file and memory, each side defaulting to
	    // "false". loadFromXML adds entries to the existing ones, so a key deleted from the file
	    // keeps its old value in memory.
	    if (fileSettings.getProperty("KEY_DIALOG", "false") != null && !fileSettings.getProperty("KEY_DIALOG", "false").equals(settings.getProperty("KEY_DIALOG", "false"))) {
		try {
		    settings.loadFromXML(new FileInputStream(getSettingsFile()));
		} catch (Exception e) {
		    LOG.debug("updating ZCxxDebug settings - loading properties failed...");
		}
	    }
	}
	// Runs on every call, so changes to the keystore path, type or password take effect at once
	// and earlier keys are dropped.
	resetKeyStore();
	// With at most one live instance, a visible dialog is hidden but not disposed. With more
	// instances KEY_DIALOG decides: an existing dialog is shown, a missing one is created and
	// shown, and a switched-off one is hidden and disposed.
	if (instanceCounter <= 1) {
	    if (dialog != null && dialog.isVisible()) {
		dialog.setVisible(false);
	    }
	} else {
	    if (dialog != null && Boolean.valueOf(settings.getProperty("KEY_DIALOG", "false"))) {
		dialog.setVisible(true);
	    } else if (dialog == null && Boolean.valueOf(settings.getProperty("KEY_DIALOG", "false"))) {
		dialog = new PropertyDialog((Frame) null, "ZC X.X ZeitControl BasicCard (Debug) - Settings", settings, getSettingsFile());
		dialog.setVisible(true);
	    } else if (dialog != null && !Boolean.valueOf(settings.getProperty("KEY_DIALOG", "false"))) {
		dialog.setVisible(false);
		dialog.dispose();
		dialog = null;
	    }
	}
    }

    /**
     * Optional software keystore loaded from the settings. Its private keys back the default
     * signing and decryption, and its entries become the keystore application in createCardInt. It
     * is null when unconfigured or unloadable.
     */
    private static KeyStore keyStore = null;

    /**
     * Aliases of keyStore, captured when it loads. Null whenever keyStore is null.
     */
    private static List<String> keyStoreAliasList = null;

    /**
     * Drops the old keystore and loads a new one through the "BC" provider. This happens only when
     * KEY_STORE_FILE, KEY_STORE_TYPE and KEY_STORE_PASSWORD are all non-empty and the file is a
     * regular file. On any failure keyStore stays null and a debug line is logged, so later
     * keystore signing returns the 0x6700 result.
     */
    private static void resetKeyStore() {
	String keyStoreFile = settings.getProperty("KEY_STORE_FILE");
	String keyStoreType = settings.getProperty("KEY_STORE_TYPE");
	String keyStorePassword = settings.getProperty("KEY_STORE_PASSWORD");
	if (keyStoreAliasList != null)
	    keyStoreAliasList.clear();
	keyStore = null;
	keyStoreAliasList = null;

	if (!StringUtil.isNullOrEmpty(keyStoreFile) && //
	    !StringUtil.isNullOrEmpty(keyStoreType) && //
	    !StringUtil.isNullOrEmpty(keyStorePassword)) {
	    File f = new File(keyStoreFile);
	    if (f.exists() && f.isFile()) {
		try {
		    KeyStore ks = KeyStore.getInstance(keyStoreType, "BC");
		    try (InputStream is = new FileInputStream(f);) {
			ks.load(is, keyStorePassword.toCharArray());
		    }
		    LOG.debug("loaded keystore from: " + f.getAbsolutePath());
		    // Both fields are assigned only after a successful load, so a failure never leaves a
		    // keystore without its alias list.
		    keyStore = ks;
		    keyStoreAliasList = Collections.list(keyStore.aliases());
		} catch (Throwable e) {
		    LOG.debug("loading keystore failed: " + f.getAbsolutePath());
		}
	    }
	}
    }

    /**
     * Builds an expected CHANGE REFERENCE DATA APDU: CLA 00, INS 24, P1 00, P2 fixed at 0x81,
     * unlike the verify command. The data is the padded old PIN followed by the padded new PIN.
     * change=true uses KEY_PIN_CURRENT as the old value. Initialization uses six '\0' characters
     * when KEY_USES_NULL_PIN is "true", otherwise the KEY_PIN_INIT value, keeping the current PIN
     * when that is empty. With unpadded defaults and one byte per character, Lc is 6 + 6 = 12 and
     * the command has 17 bytes.
     */
    protected static CommandAPDU createChangePasswordCommand(Properties settings, boolean change) {
	char[] _pin = settings.getProperty("KEY_PIN_CURRENT", DEFAULT_CURRENT_PIN).toCharArray();
	// Returns null for the case the settings rule out: no init command once KEY_INITIALIZED is
	// "true", and no change command while it is "false". With the key absent, both are built.
	if ((!change && Boolean.TRUE.toString().equals(settings.getProperty("KEY_INITIALIZED")))
		|| (change && Boolean.FALSE.toString().equals(settings.getProperty("KEY_INITIALIZED")))) {
	    return null;
	}
	if (!change) {
	    char[] init_pin = null;
	    LOG.debug("nullPin: " + usesNullPIN(settings));
	    if (usesNullPIN(settings)) {
		init_pin = new char[6];
		Arrays.fill(init_pin, '\0');
	    } else {
		try {
		    LOG.debug(getInitPIN(settings));
		    LOG.debug("initPin set: " + !ArrayUtil.isNullOrEmpty(getInitPIN(settings)));
		    init_pin = getInitPIN(settings);
		} catch (Throwable t) {
		    t.printStackTrace();
		}
	    }
	    // An empty or null init PIN, from the "null" default or unparsable hex, leaves the current
	    // PIN as the old value.
	    if (!ArrayUtil.isNullOrEmpty(init_pin)) {
		_pin = init_pin;
	    }
	}
	byte[] oldPIN = getPaddedPIN(settings, _pin);
	// A null padded old PIN is replaced by six zero bytes, so the command still carries a data
	// part.
	if (oldPIN == null)
	    oldPIN = new byte[6];
	byte[] newPIN = getPaddedPIN(settings, settings.getProperty("KEY_PIN_NEW", DEFAULT_NEW_PIN).toCharArray());
	byte[] commandBytes = new byte[4 + ((oldPIN == null || newPIN == null) ? 0 : (1 + oldPIN.length + newPIN.length))];

	int index = 0;
	// Cla
	commandBytes[index++] = 0;
	// INS change reference data
	commandBytes[index++] = 0x24;
	// P1
	commandBytes[index++] = 0x00;
	// P2
	commandBytes[index++] = (byte) 0x81;
	if (oldPIN != null && newPIN != null) { // PIN needed
	    // Lc
	    commandBytes[index++] = (byte) (oldPIN.length + newPIN.length);
	    // old pin
	    System.arraycopy(oldPIN, 0, commandBytes, index, oldPIN.length);
	    index += oldPIN.length;
	    // new pin
	    System.arraycopy(newPIN, 0, commandBytes, index, newPIN.length);
	}
	// no Le needed
	return new CommandAPDU(commandBytes);
    }

    /**
     * Parses KEY_PIN_INIT as hex and converts the bytes to characters. The literal default "null"
     * and unparsable hex both give an empty array, while hex that parses to no bytes gives null.
     * Callers therefore test with isNullOrEmpty.
     */
    protected static char[] getInitPIN(Properties settings) {
	String initPIN = settings.getProperty("KEY_PIN_INIT", "null");
	if ("null".equals(initPIN)) {
	    return new char[0];
	}
	try {
	    byte[] initPinBytes = HexUtil.parse(initPIN);
	    return ArrayUtil.isNullOrEmpty(initPinBytes) ? null : CharUtil.convert(initPinBytes);
	} catch (Throwable t) {
	    return new char[0];
	}
    }

    /**
     * Exactly "true" in KEY_USES_NULL_PIN selects the all-'\0' initial PIN for the expected init
     * command.
     */
    protected static boolean usesNullPIN(Properties settings) {
	return Boolean.TRUE.toString().equals(settings.getProperty("KEY_USES_NULL_PIN", "false"));
    }

    /**
     * Set by allocateSecureContext and reset to NONE by releaseSecureContext. isSecure and
     * getSecurityProtocol report it.
     */
    private SecurityProtocol currentSecurityProtocol = SecurityProtocol.NONE;

    /**
     * Cached once the card's historical bytes match one of the two sequences getDisplayName knows.
     */
    private String displayName = null;

    /**
     * The only protocols allocateSecureContext accepts, and the default answer of
     * getSupportedSecurityProtocols.
     */
    private final List<SecurityProtocol> supportedProtocols = Arrays.asList(SecurityProtocol.EAC2_PACEPLUS, SecurityProtocol.EAC2_TERMINAL_AUTHENTICATION,
	    SecurityProtocol.EAC2_CHIP_AUTHENTICATION);

    /**
     * constructor for ZeitControl BasicCard
     */
    public ZCxxZeitControlBasicCardDebug() {
	super();
	// Every construction counts up and reloads the shared settings. Once more than one instance
	// exists, that can open the settings dialog.
	instanceCounter += 1;
	resetProperties();
    }

    /**
     * Simulates allocating a secure context without card traffic. After the mock steps it rejects
     * protocols outside supportedProtocols and requires PaceInputParameters for protocol number 4.
     * It then records the protocol and returns a successful result. The context label feeds only
     * the log line. Here registered CardServiceException and CardTerminalException pass through
     * unchanged, not just runtime throwables.
     */
    @Override
    public synchronized SecurityProtocolResult<?> allocateSecureContext(SecurityProtocol securityProtocol, SecurityProtocolParameter securityParameters)
	    throws IllegalArgumentException, CardServiceException, CardTerminalException {
	if (useMock()) {
	    return cardMock.allocateSecureContext(securityProtocol, securityParameters);
	}
	try {
	    getMockThrowable();
	} catch (IllegalArgumentException e) {
	    throw e;
	} catch (CardServiceException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	@SuppressWarnings("unchecked")
	SecurityProtocolResult<?> mockResult = getMockResult(SecurityProtocolResult.class);
	if (mockResult != null) {
	    return mockResult;
	}

	if (!supportedProtocols.contains(securityProtocol)) {
	    throw new IllegalArgumentException("not supported protocol, supported protocols: " + supportedProtocols);
	}

	String context = "";
	switch (securityProtocol.getProtocol()) {
	case 1:
	    context = "TerminalAuthentication";
	    break;
	case 2:
	    context = "ChipAuthentication";
	    break;
	case 3:
	    context = "RestrictedIdentification";
	    break;
	case 4:
	    if (!PaceInputParameters.class.isInstance(securityParameters)) {
		throw new IllegalArgumentException("invalid PACE parameters, expected instance of " + PaceInputParameters.class.getName());
	    }
	    context = "Pace";
	    break;
	}
	LOG.debug("secure context allocated (just switching security status): " + context);
	// Only the recorded status changes. isSecure returns true from now until releaseSecureContext.
	currentSecurityProtocol = securityProtocol;
	@SuppressWarnings({ "rawtypes", "unchecked" })
	SecurityProtocolResult result = new SimpleSecurityProtocolResult(true);
	return result;
    }

    /**
     * Unlike most methods, any non-null CardMock takes over here, whether or not it claims support
     * for this name. Only RetryCounterExpiredException, NotYetInitializedException and runtime
     * throwables are rethrown. Any other registered throwable is logged and replaced by
     * IllegalArgumentException. Without a mocked Integer the result is -1.
     */
    @Override
    public synchronized int getRetryCount(CardPin _pin) throws NotYetInitializedException, RetryCounterExpiredException, PinDeactivatedException {
	if (useGovCSMethod()) {
	    return super.getRetryCount(_pin);
	}
	if (cardMock != null) {
	    return cardMock.getRetryCount(_pin);
	}
	try {
	    getMockThrowable();
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    LOG.debug("incompatible throwable with getRetryCount", e);
	    throw new IllegalArgumentException();
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return -1;
    }

    /**
     * Same handling as the CardPin overload. Both share one method name, so one registered result
     * or throwable serves both.
     */
    @Override
    public synchronized int getRetryCount(OCFCertificateInfo _info) throws NotYetInitializedException, RetryCounterExpiredException, PinDeactivatedException {
	if (useGovCSMethod()) {
	    return super.getRetryCount(_info);
	}
	if (cardMock != null) {
	    return cardMock.getRetryCount(_info);
	}
	try {
	    getMockThrowable();
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    LOG.debug("incompatible throwable with getRetryCount", e);
	    throw new IllegalArgumentException();
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return -1;
    }

    /**
     * Notified at the end of every getAllCertificates call, whether it returned normally, was
     * mocked or threw.
     */
    private static CertificateReadListener listener = null;

    /**
     * Returns the inherited certificates list as an array, filling it on first use while holding
     * that list's lock. The first fill takes infos from getOCFCertificateInfos and one base
     * certificate. Entry 0 gets a wrapper with only the second of nine flags set and alias
     * "siggy"; entry 1 gets flags one, three and four and alias "ency_auty". Later entries are
     * added without a certificate. A parse failure is swallowed; if nothing was added, the next
     * call tries again.
     */
    @Override
    public OCFCertificateInfo[] getAllCertificates() {
	try {
	    synchronized (certificates) {
		if (useMock()) {
		    return cardMock.getAllCertificates();
		}
		try {
		    getMockThrowable();
		} catch (RuntimeException e) {
		    throw e;
		} catch (Throwable e) {
		    notPossibleMockThrowable(e);
		}
		OCFCertificateInfo[] result = getMockResult(OCFCertificateInfo[].class);
		if (result != null) {
		    return result;
		}
		if (certificates.isEmpty()) {
		    OCFCertificateInfo[] infos = getOCFCertificateInfos();
		    byte[] baseCertBytes = getBaseCertificateBytes();
		    X509Certificate baseCert;
		    try {
			baseCert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(baseCertBytes));
			for (int i = 0; i < infos.length; i++) {
			    if (i == 0) {
				SEX509Certificate sigCert = new SEX509Certificate(baseCert, new boolean[] { false, true, false, false, false, false, false, false,
					false });
				infos[i].setX509Certificate(sigCert);
				infos[i].setAlias("siggy");
			    } else if (i == 1) {
				SEX509Certificate encAutCert = new SEX509Certificate(baseCert, new boolean[] { true, false, true, true, false, false, false, false,
					false });
				infos[i].setX509Certificate(encAutCert);
				infos[i].setAlias("ency_auty");
			    }
			    certificates.add(infos[i]);
			}
		    } catch (Exception e) {
		    }
		}
		result = new OCFCertificateInfo[certificates.size()];
		return certificates.toArray(result);
	    }
	} finally {
	    // Because this sits in finally, the listener fires even for mocked results and exceptions.
	    if (listener != null) {
		listener.readCertificatesFinished();
	    }
	}
    }

    @Override
    public List<String> getAvailableHashAlgorithmNames(OCFCertificateInfo _info) {
	if (useMock()) {
	    return cardMock.getAvailableHashAlgorithmNames(_info);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	@SuppressWarnings("unchecked")
	List<String> result = getMockResult(List.class);
	if (result != null) {
	    return result;
	}
	return Arrays.asList("RIPEMD160", "SHA1", "SHA224", "SHA384", "SHA256", "SHA512", "WHIRLPOOL");
    }

    /**
     * True only when a CardMock is set and supports the name of the method that called useMock,
     * taken from the call stack at depth 1. The lookup therefore has to be called directly from
     * the mocked method. Because support is checked by name, it covers every overload of that
     * name.
     */
    private static boolean useMock() {
	return cardMock != null && cardMock.supportsMethod(ThreadUtil.getCallerMethodName(1));
    }

    /**
     * The same name-based test against the list from setUseGovCSMethods. It stays false until that
     * setter has run.
     */
    private static boolean useGovCSMethod() {
	return useGovCSMethods != null && useGovCSMethods.contains(ThreadUtil.getCallerMethodName(1));
    }

    /**
     * Replaces, for all instances, the list of method names that go to the parent implementation.
     */
    public static void setUseGovCSMethods(List<String> methodList) {
	useGovCSMethods = ListUtil.createUnmodifableCopy(methodList);
    }

    /**
     * Derives the name from the card's historical bytes. Two fixed byte sequences set a version,
     * one also a detail text, and the full name is then cached. Any other card, or no card yet,
     * gets a name with an empty version, rebuilt on each call.
     */
    @Override
    public String getDisplayName() {
	if (useMock()) {
	    return cardMock.getDisplayName();
	}
	String version = "";
	String detail = null;
	if (displayName == null && super.getCard() != null && super.getCard().getCardID() != null) {
	    byte[] _historicals = super.getCard().getCardID().getHistoricals();
	    if (Arrays.equals(HexUtil.parse("5a 43 37 2e 35 20 52 45 56 20 41"), _historicals)) {
		version = "7.5";
		detail = "CombiCard incl. RFID";
		displayName = "ZC " + version + " ZeitControl BasicCard (Debug, " + detail + ")";
	    } else if (Arrays.equals(HexUtil.parse("42 61 73 69 63 43 61 72 64 20 5A 43 33 2E 39"), _historicals)) {
		version = "3.9";
		displayName = "ZC " + version + " ZeitControl BasicCard (Debug)";
	    }
	}
	return (displayName != null) ? displayName : ("ZC " + version + " ZeitControl BasicCard (Debug" + ((detail != null) ? (", " + detail) : "") + ")");
    }

    /**
     * Sends a fixed command (INS 05) over a fresh channel from CardChannelManager; the channel
     * argument is not used. Returns the response data parsed as a CommandAPDU, which
     * debugPinOperation treats as the command the card last received. Only status NO_ERROR or SW1
     * 0x61 with non-empty data counts; anything else gives null. The manager is destroyed in
     * finally, even when sending throws.
     */
    public CommandAPDU getLastCommandAPDUfromDebugCard(CardChannel channel) throws CardTerminalException {
	CommandAPDU command = new CommandAPDU(HexString.parseHexString("00 05 00 00 00"));
	// command check
	if (command == null)
	    throw new CardServiceInvalidParameterException("command = null");
	ResponseAPDU response = null;
	CardChannelManager cardChannelManager = new CardChannelManager();
	try {
	    CardChannel lchannel = cardChannelManager.init(this);
	    // try to establish command apdu and get card response
	    response = lchannel.sendCommandAPDU(command);
	} finally {
	    cardChannelManager.destroy();
	}
	return (response.sw() != NO_ERROR && response.sw1() != 0x61) || response.data() == null || response.data().length <= 0 ? null : new CommandAPDU(response
		.data());
    }

    /**
     * Default from KEY_PIN_MAX_LENGTH, 12 when unset. Non-numeric text throws
     * NumberFormatException.
     */
    @Override
    public int getMaxPINLength(OCFCertificateInfo _info) {
	if (useMock()) {
	    return cardMock.getMaxPINLength(_info);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return Integer.valueOf(settings.getProperty("KEY_PIN_MAX_LENGTH", "12"));
    }

    /**
     * Default from KEY_PIN_MIN_LENGTH, 6 when unset. Non-numeric text throws
     * NumberFormatException.
     */
    @Override
    public int getMinPINLength(OCFCertificateInfo _info) {
	if (useMock()) {
	    return cardMock.getMinPINLength(_info);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return Integer.valueOf(settings.getProperty("KEY_PIN_MIN_LENGTH", "6"));
    }

    /**
     * The unmocked value comes from the static settings helper of the same name, so the info
     * argument has no effect on it.
     */
    @Override
    public byte getPasswordBlockFiller(OCFCertificateInfo _info) {
	if (useMock()) {
	    return cardMock.getPasswordBlockFiller(_info);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Byte result = getMockResult(Byte.class);
	if (result != null) {
	    return result;
	}
	return getPasswordBlockFiller(settings);
    }

    /**
     * Only the mock and throwable steps apply, with no result lookup. Without a CardMock the
     * parent decides.
     */
    @Override
    public boolean useKeyboard() {
	if (useMock()) {
	    return cardMock.useKeyboard();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	return super.useKeyboard();
    }

    /**
     * The unmocked value is KEY_PIN_BLOCK_LENGTH, 0 when unset. get2BlockPin sizes its block from
     * this.
     */
    @Override
    public int getPasswordBlockLength(OCFCertificateInfo _info) {
	if (useMock()) {
	    return cardMock.getPasswordBlockLength(_info);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return getPasswordBlockLength(settings);
    }

    /**
     * Maps KEY_PIN_FORMAT to one of four encoder constants by exact name; an unknown name returns
     * null. The CardMock is asked about support under this method's name but answers through
     * getPINEncoding.
     */
    @Override
    public PinEncoder getPinEncoder(OCFCertificateInfo _info) {
	if (useMock()) {
	    return cardMock.getPINEncoding(_info);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	PinEncoder result = getMockResult(PinEncoder.class);
	if (result != null) {
	    return result;
	}
	String name = settings.getProperty("KEY_PIN_FORMAT", "T.50 Encoding");
	if ("BCD Encoding".equals(name)) {
	    return PinEncoder.ENCODER_BCD;
	} else if ("Format 1 Pin Block Encoding".equals(name)) {
	    return PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK;
	} else if ("Format 2 Pin Block Encoding".equals(name)) {
	    return PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK;
	} else if ("T.50 Encoding".equals(name)) {
	    return PinEncoder.ENCODER_T50;
	}
	return null;
    }

    /**
     * @see de.dalrefen.gov2.jca_provider.ocf.SecureCard#getSecurityProtocol()
     */
    @Override
    public synchronized SecurityProtocol getSecurityProtocol() {
	if (useMock()) {
	    return cardMock.getSecurityProtocol();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	SecurityProtocol result = getMockResult(SecurityProtocol.class);
	if (result != null) {
	    return result;
	}
	// NONE until allocateSecureContext has recorded a protocol.
	return currentSecurityProtocol;
    }

    /**
     * @see de.dalrefen.gov2.jca_provider.ocf.SecureCard#getSupportedSecurityProtocols()
     */
    @Override
    public List<SecurityProtocol> getSupportedSecurityProtocols() {
	if (useMock()) {
	    return cardMock.getSupportedSecurityProtocols();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	@SuppressWarnings("unchecked")
	List<SecurityProtocol> result = getMockResult(List.class);
	if (result != null) {
	    return result;
	}
	// Returns the same fixed-size list from Arrays.asList each time, so callers cannot add or
	// remove elements.
	return supportedProtocols;
    }

    /**
     * Secure means any protocol other than NONE has been recorded. No card state is checked.
     */
    @Override
    public synchronized boolean isSecure() {
	if (useMock()) {
	    return cardMock.isSecure();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Boolean result = getMockResult(Boolean.class);
	if (result != null) {
	    return result;
	}
	return SecurityProtocol.NONE != currentSecurityProtocol;
    }

    /**
     * Uses the parent padding but turns an empty result into null, so callers see null when there
     * are no PIN bytes.
     */
    @Override
    public byte[] padPin(OCFCertificateInfo _info, char[] _pin) {
	if (useMock()) {
	    return cardMock.padPin(_info, _pin);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	byte[] mockResult = getMockResult(byte[].class);
	if (mockResult != null) {
	    return mockResult;
	}
	byte[] result = super.padPin(_info, _pin);
	return ArrayUtil.isEmpty(result) ? null : result;
    }

    /**
     * Always false; this service prepares no signature terminal.
     */
    @Override
    public boolean prepareSignatureTerminal(boolean initMode) {
	return false;
    }

    /**
     * @see de.dalrefen.gov2.jca_provider.ocf.SecureCard#releaseSecureContext()
     */
    @Override
    public synchronized boolean releaseSecureContext() throws CardServiceException, CardTerminalException {
	if (useMock()) {
	    return cardMock.releaseSecureContext();
	}
	try {
	    getMockThrowable();
	} catch (CardServiceException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Boolean result = getMockResult(Boolean.class);
	if (result != null) {
	    return result;
	}
	// Only the recorded protocol is reset. Success is reported without card traffic.
	currentSecurityProtocol = SecurityProtocol.NONE;
	return true;
    }

    /**
     * Counts this instance down and reloads the settings before the parent reset, so the dialog
     * can close once at most one instance remains. The parent reset is skipped when no card is
     * present. A supporting CardMock replaces all of this, including the counter change.
     */
    @Override
    public void reset() {
	if (useMock()) {
	    cardMock.reset();
	    return;
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	instanceCounter -= 1;
	resetProperties();
	if (!super.isCardPresent()) {
	    return;
	}
	super.reset();
    }

    /**
     * Signs with the shared dispatch: a GovCS-routed name runs the parent card code, then a
     * CardMock, a registered throwable or a ResultObject may answer. Otherwise the key's
     * certificate info selects a keystore entry for a software signature. The keystore path uses
     * neither the PIN nor the algorithm parameters.
     */
    @Override
    public synchronized ResultObject authentify(CardKey _key, byte[] value, char[] _pin, String algorithm, AlgorithmParameters algorithmParameters)
	    throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
	    PinInputCancelledException, PinInputTooShortException, PinInputTooLongException,
	    PinInputTimeoutException, CardTerminalException, OperationCancelledException {
	if (useGovCSMethod()) {
	    return super.authentify(_key, value, _pin, algorithm, algorithmParameters);
	}

	if (useMock()) {
	    return cardMock.authentify(_key, value, _pin, algorithm, algorithmParameters);
	}

	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	ResultObject ro = getMockResult(ResultObject.class);
	if (ro != null) {
	    return ro;
	}
	// The key's certificate info carries the alias that selects the private key in the keystore.
	return signWithKeyStore(_key.getInfo(), value, algorithm);
    }

    /**
     * Overridden with an empty body, so this service makes no padding adjustment to the result.
     */
    @Override
    protected void adjustForPaddingByte(ResultObject _ro) {
    }

    /**
     * Channel-level variant. Unless it is routed to GovCS, it always signs with the keystore and
     * ignores the channel. Registered mocks do not apply at this level.
     */
    @Override
    protected ResultObject authentify(CardChannel _channel, OCFCertificateInfo _info, byte[] value, String algorithm, AlgorithmParameters algorithmParameters)
	    throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
	if (useGovCSMethod()) {
	    return super.authentify(_channel, _info, value, algorithm, algorithmParameters);
	}
	return signWithKeyStore(_info, value, algorithm);
    }

    /**
     * Certificate-info overload with the same order as the CardKey overload. The info goes
     * straight to the keystore signer.
     */
    @Override
    public synchronized ResultObject authentify(OCFCertificateInfo _info, byte[] value, char[] _pin, String algorithm, AlgorithmParameters algorithmParameters)
	    throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
	    PinInputCancelledException, PinInputTooShortException, PinInputTooLongException,
	    PinInputTimeoutException, OperationCancelledException, CardTerminalException {
	if (useGovCSMethod()) {
	    return super.authentify(_info, value, _pin, algorithm, algorithmParameters);
	}

	if (useMock()) {
	    return cardMock.authentify(_info, value, _pin, algorithm, algorithmParameters);
	}

	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	ResultObject ro = getMockResult(ResultObject.class);
	if (ro != null) {
	    return ro;
	}

	return signWithKeyStore(_info, value, algorithm);
    }

    /**
     * Channel-level decryption goes to the keystore unless routed to GovCS. No mock lookup happens
     * here.
     */
    @Override
    protected ResultObject decrypt(CardChannel _channel, OCFCertificateInfo _info, byte[] _encryptedBytes, AlgorithmParameters algorithmParameters)
	    throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException, OperationCancelledException {
	if (useGovCSMethod()) {
	    return super.decrypt(_channel, _info, _encryptedBytes, algorithmParameters);
	}

	return decryptWithKeyStore(_info, _encryptedBytes);
    }

    /**
     * Decrypts with the same dispatch order as the sign methods; the fallback uses the keystore
     * key named by the info's alias. CardTerminalException is not declared here, so a registered
     * one becomes IllegalArgumentException.
     */
    @Override
    public synchronized ResultObject decrypt(OCFCertificateInfo _info, byte[] bytes, char[] _pin, AlgorithmParameters algorithmParameters)
	    throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
	    PinInputCancelledException, PinInputTooShortException, PinInputTooLongException,
	    PinInputTimeoutException, OperationCancelledException {
	if (useGovCSMethod()) {
	    return super.decrypt(_info, bytes, _pin, algorithmParameters);
	}

	if (useMock()) {
	    return cardMock.decrypt(_info, bytes, _pin, algorithmParameters);
	}

	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	ResultObject ro = getMockResult(ResultObject.class);
	if (ro != null) {
	    return ro;
	}

	return decryptWithKeyStore(_info, bytes);
    }

    /**
     * Only ResponseCodeException and CardTerminalException pass through. There is no
     * RuntimeException branch, so even a registered runtime throwable reaches
     * notPossibleMockThrowable and surfaces as IllegalArgumentException.
     */
    @Override
    public synchronized boolean isKeyInitialized(OCFCertificateInfo _info) throws ResponseCodeException, CardTerminalException {
	if (useGovCSMethod()) {
	    return super.isKeyInitialized(_info);
	}

	if (useMock()) {
	    return cardMock.isKeyInitialized(_info);
	}

	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Boolean result = getMockResult(Boolean.class);
	if (result != null) {
	    return result;
	}

	// Falls back to the channel-level check with a null channel. Its settings path reads
	// KEY_INITIALIZED without using the channel. A channel or retry-counter exception counts as
	// initialized.
	try {
	    return isKeyInitialized(null, _info);
	} catch (InvalidCardChannelException | RetryCounterExpiredException e) {
	    return true;
	}
    }

    /**
     * CardKey overload with the same order. The keystore path uses the key's certificate info.
     */
    @Override
    public synchronized ResultObject decrypt(CardKey _key, byte[] bytes, char[] _pin, AlgorithmParameters algorithmParameters) throws ResponseCodeException,
	    WrongPinException, RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException,
	    PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
	if (useGovCSMethod()) {
	    return super.decrypt(_key, bytes, _pin, algorithmParameters);
	}

	if (useMock()) {
	    return cardMock.decrypt(_key, bytes, _pin, algorithmParameters);
	}

	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	ResultObject ro = getMockResult(ResultObject.class);
	if (ro != null) {
	    return ro;
	}

	return decryptWithKeyStore(_key.getInfo(), bytes);
    }

    /**
     * Software RSA decryption with the keystore entry named by the info's alias, fetched with a
     * null password. The result starts as code 0x6700 with no data. It becomes NO_ERROR with the
     * plaintext only on success. A missing keystore, a key that is not private, an EC or DSA key,
     * or any logged exception leaves 0x6700.
     */
    public static ResultObject decryptWithKeyStore(OCFCertificateInfo _info, byte[] value) {
	ResultObject result = new ResultObject();
	result.setResultCode(0x6700);
	result.setResultData(null);
	if (keyStore != null) {
	    try {
		Key key = keyStore.getKey(_info.getAlias(), null);
		if (PrivateKey.class.isInstance(key)) {
		    PrivateKey pk = (PrivateKey) key;
		    String keyAlgorithmName = pk.getAlgorithm();
		    if (keyAlgorithmName.equals("RSA")) {
			// Set before the cipher runs, so if decryption fails the result keeps code 0x6700 but
			// carries the input bytes.
			result.setResultData(value);
			// the PKCS#1 padding is removed, as a card's decipher does
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			c.init(Cipher.DECRYPT_MODE, pk);
			result.setResultData(c.doFinal((byte[]) result.getResultData()));
			result.setResultCode(NO_ERROR);
		    } else if (keyAlgorithmName.equals("EC")) {
			// These exceptions are caught below and end in the 0x6700 result.
			throw new IllegalArgumentException("decryption with keystore for EC not supported");
		    } else if (keyAlgorithmName.equals("DSA")) {
			throw new IllegalArgumentException("decryption with keystore for EC not supported");
		    }
		}
	    } catch (Throwable t) {
		LOG.debug("decrypting with keystore failed", t);
	    }
	}
	return result;
    }

    /**
     * Hash-signing counterpart of authentify with the same dispatch. Declared final, so subclasses
     * cannot change the order. The value is treated as a hash: RSA wraps it in a DigestInfo for
     * the named algorithm, EC signs it directly.
     */
    @Override
    public final synchronized ResultObject signHash(CardKey _key, byte[] value, char[] _pin, String algorithm, AlgorithmParameters algorithmParameters)
	    throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
	    CardTerminalException, OperationCancelledException {
	if (useGovCSMethod()) {
	    return super.signHash(_key, value, _pin, algorithm, algorithmParameters);
	}

	if (useMock()) {
	    return cardMock.signHash(_key, value, _pin, algorithm, algorithmParameters);
	}

	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	ResultObject ro = getMockResult(ResultObject.class);
	if (ro != null) {
	    return ro;
	}

	return signWithKeyStore(_key.getInfo(), value, algorithm);
    }

    /**
     * Logs the throwable under the name of the method that called this helper, then throws
     * IllegalArgumentException. A throwable a method cannot declare therefore surfaces as an
     * unchecked error.
     */
    private void notPossibleMockThrowable(Throwable e) {
	LOG.debug("incompatible throwable with " + ThreadUtil.getCallerMethodName(0), e);
	throw new IllegalArgumentException();
    }

    /**
     * Channel-level hash signing, always through the keystore unless routed to GovCS. The channel
     * is ignored and no mock lookup applies.
     */
    @Override
    protected final ResultObject signHash(CardChannel _channel, OCFCertificateInfo _info, byte[] _hashValue, String _hashAlgorithm,
	    AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException, OperationCancelledException {
	if (useGovCSMethod()) {
	    return super.signHash(_channel, _info, _hashValue, _hashAlgorithm, algorithmParameters);
	}
	return signWithKeyStore(_info, _hashValue, _hashAlgorithm);
    }

    @Override
    public final synchronized ResultObject signHash(OCFCertificateInfo _info, byte[] value, char[] _pin, String algorithm, AlgorithmParameters algorithmParameters)
	    throws ResponseCodeException, WrongPinException, RetryCounterExpiredException, NotYetInitializedException,
	    CardTerminalException, OperationCancelledException {
	if (useGovCSMethod()) {
	    return super.signHash(_info, value, _pin, algorithm, algorithmParameters);
	}

	if (useMock()) {
	    return cardMock.signHash(_info, value, _pin, algorithm, algorithmParameters);
	}

	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	ResultObject ro = getMockResult(ResultObject.class);
	if (ro != null) {
	    return ro;
	}

	return signWithKeyStore(_info, value, algorithm);
    }

    /**
     * Signs value with the keystore key through a JCA Signature named algorithm +
     * "withRAWRSASSA-PSS" from the provider named in the call; for example "SHA256" becomes
     * "SHA256withRAWRSASSA-PSS". Any failure, such as a missing provider or algorithm, is logged
     * and leaves code 0x6700 with no data.
     */
    public static ResultObject signWithKeyStorePSS(OCFCertificateInfo _info, byte[] value, String algorithm) {
	ResultObject result = new ResultObject();
	result.setResultCode(0x6700);
	result.setResultData(null);
	if (keyStore != null) {
	    try {
		Key key = keyStore.getKey(_info.getAlias(), null);
		if (PrivateKey.class.isInstance(key)) {
		    PrivateKey pk = (PrivateKey) key;
		    Signature signature = Signature.getInstance(algorithm + "withRAWRSASSA-PSS", "MCardTestProvider");
		    signature.initSign(pk);
		    signature.update(value);
		    result.setResultData(signature.sign());
		    result.setResultCode(NO_ERROR);
		}
	    } catch (Throwable t) {
		LOG.debug("signing with keystore failed", t);
	    }
	}
	return result;
    }

    /**
     * Returns a raw signature value. For RSA the hash goes into a DigestInfo for the named
     * algorithm. A zeroed block as long as the modulus gets 0x01 at index 1, 0xFF filler from
     * index 2, and the DigestInfo right-aligned; it is then processed with the private key through
     * the "RSA" cipher. Example: a 2048-bit modulus gives 256 bytes, and a 51-byte DigestInfo
     * fills indices 205 to 255 with fill bound 204. EC keys get r||s; DSA and all failures leave
     * 0x6700.
     */
    public static ResultObject signWithKeyStore(OCFCertificateInfo _info, byte[] value, String algorithm) {
	ResultObject result = new ResultObject();
	result.setResultCode(0x6700);
	result.setResultData(null);
	if (keyStore != null) {
	    try {
		Key key = keyStore.getKey(_info.getAlias(), null);
		if (PrivateKey.class.isInstance(key)) {
		    PrivateKey pk = (PrivateKey) key;
		    String keyAlgorithmName = pk.getAlgorithm();
		    if (keyAlgorithmName.equals("RSA")) {
			HashAlgorithm.Algorithm alg = HashAlgorithm.Algorithm.getAlgorithmByName(algorithm);
			DigestInfo di = new DigestInfo(alg, value);
			byte[] divalue = di.getEncoded();
			RSAPrivateKey rk = (RSAPrivateKey) pk;
			int byteLength = rk.getModulus().bitLength() / 8;
			result.setResultData(new byte[byteLength]);
			ByteUtil.fill((byte[]) result.getResultData(), (byte) 0);
			System.arraycopy(divalue, 0, result.getResultData(), byteLength - divalue.length, divalue.length);
			((byte[]) result.getResultData())[1] = (byte) 0x01;
			ByteUtil.fill((byte[]) result.getResultData(), (byte) 0xff, 2, byteLength - divalue.length - 1);
			Cipher c = Cipher.getInstance("RSA", "BC");
			c.init(Cipher.ENCRYPT_MODE, pk);
			result.setResultData(c.doFinal((byte[]) result.getResultData()));
			result.setResultCode(NO_ERROR);
		    } else if (keyAlgorithmName.equals("EC")) {
			result.setResultData(signHashECwithResultAsByteArray(value, key));
			result.setResultCode(NO_ERROR);
		    } else if (keyAlgorithmName.equals("DSA")) {
			// TODO What now?
			LOG.debug("what now DSA................................");
		    }
		}
	    } catch (Throwable t) {
		LOG.debug("signing with keystore failed", t);
	    }
	}
	return result;
    }

    /**
     * Signs the given hash with Bouncy Castle's ECDSA and returns r||s, each part byteLength bytes
     * long. The key must be a Bouncy Castle EC private key (as a BC keystore gives), otherwise the cast fails.
     */
    public static byte[] signHashECwithResultAsByteArray(byte[] value, Key key) throws Exception {
	// The value goes to ECDSASigner.generateSignature as is, so it must already be the hash.
	// Domain parameters and the private scalar come from the key's Bouncy Castle parameter spec.
	LOG.debug(HexUtil.dump(value));
	ECDSASigner signer = new ECDSASigner();
	org.bouncycastle.jce.interfaces.ECPrivateKey ek = (org.bouncycastle.jce.interfaces.ECPrivateKey) key;
	ECParameterSpec ecp = ek.getParameters();
	ECDomainParameters ecddp = new ECDomainParameters(ecp.getCurve(), ecp.getG(), ecp.getN(), ecp.getH());
	ECPrivateKeyParameters ecpkp = new ECPrivateKeyParameters(ek.getD(), ecddp);
	signer.init(true, ecpkp);
	BigInteger[] sigInt = signer.generateSignature(value);
	// For P-256 the order has 256 bits, so byteLength is 32 and the result is 64 bytes. An odd
	// byteLength is reduced by one before use.
	int byteLength = ecp.getN().bitLength() / 8;
	if (byteLength % 2 == 1)
	    byteLength -= 1;
	byte[] result = new byte[byteLength * 2];
	byte[] b1 = sigInt[0].toByteArray();
	byte[] b2 = sigInt[1].toByteArray();
	// BigInteger.toByteArray() adds a leading 0x00 when the top bit is set, for example 33 bytes
	// for a 32-byte value. The copy then skips that first byte. A shorter value is right-aligned
	// after zero bytes.
	if (b1.length > byteLength)
	    System.arraycopy(b1, b1.length - byteLength, result, 0, byteLength);
	else
	    System.arraycopy(b1, 0, result, byteLength - b1.length, b1.length);
	// Same alignment for s, written into the second half, which starts at byteLength.
	if (b2.length > byteLength)
	    System.arraycopy(b2, b2.length - byteLength, result, byteLength, byteLength);
	else
	    System.arraycopy(b2, 0, result, 2 * byteLength - b2.length, b2.length);

	return result;
    }

    /**
     * Same ECDSA signing as above, but returns an ASN.1 SEQUENCE of two INTEGERs encoded by the
     * project's ASN1 class. BigInteger.toByteArray gives the minimal two's-complement form,
     * keeping a leading zero byte when the top bit is set.
     */
    public static byte[] signHashECwithResultAsASN1(byte[] value, Key key) throws Exception {
	LOG.debug(HexUtil.dump(value));
	ECDSASigner signer = new ECDSASigner();
	org.bouncycastle.jce.interfaces.ECPrivateKey ek = (org.bouncycastle.jce.interfaces.ECPrivateKey) key;
	ECParameterSpec ecp = ek.getParameters();
	ECDomainParameters ecddp = new ECDomainParameters(ecp.getCurve(), ecp.getG(), ecp.getN(), ecp.getH());
	ECPrivateKeyParameters ecpkp = new ECPrivateKeyParameters(ek.getD(), ecddp);
	signer.init(true, ecpkp);
	BigInteger[] sigInt = signer.generateSignature(value);
	// Tag 0x30 with empty content acts as the parent. Each child uses tag 0x02, holding r and then
	// s.
	ASN1 r = new ASN1((byte) 0x30, new byte[0]);
	r.addChildElement(new ASN1((byte) 0x02, sigInt[0].toByteArray()), r);
	r.addChildElement(new ASN1((byte) 0x02, sigInt[1].toByteArray()), r);
	return r.getEncoded();
    }

    /**
     * Builds a signature application selected by name. It holds one PIN (ID 2000001, reference
     * 0x81), one certificate file (child c000) and one signature key (key ID "81") tied to both.
     * All objects are bound to this service instance and the shared registry.
     */
    private CardApplication createApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
	long idOfApplication = 1000001L;
	long idOfPin01 = 2000001L;
	long idOfFile01 = 3000001L;
	long idOfKey01 = 4000001L;
	KeyID k01 = new KeyID("81");
	byte pinID01 = (byte) 0x81;
	FileReference dirRef = new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601");
	FileReference cerRef01 = new FileReference(SELECT_P1_CHILD_FILE, "c000");
	FileEntry fileEntry01 = new FileEntry(dirRef, cerRef01);
	OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

	CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "PIN.SIG.ENC", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication,
		terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), pinID01, idOfKey01);
	CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard,
		idOfApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), idOfKey01);
	CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
		CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
		CardKey.CardKeyTypeEnum.EUROPEAN_QUALIFIED_SIGNATURE.getType(),
		CardKey.CardKeyTypeEnum.QUALIFIED_SIGNATURE.getType(),
		CardKey.CardKeyTypeEnum.ACCREDITED_SIGNATURE_SIGNATURE.getType(),
		CardKey.CardKeyTypeEnum.SIGNATURE.getType()
	}), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), info01,
		idOfFile01, idOfPin01, k01);

	CardObjectManager manager = new CardObjectManagerImpl(idOfApplication);
	CardApplication application = new CardApplicationImpl("d27600006601", idOfApplication,
		TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] { CardApplication.CardApplicationTypeEnum.SIGNATURE.getType() }), fileEntry01, manager, idOfCard,
		idOfMFApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance());

	application.putPin(pin01);
	application.putFile(file01);
	application.putKey(key01);
	return application;
    }

    /**
     * Builds the decryption/encryption/authentication application, with one certificate file and
     * one key addressed by absolute paths. It creates no PIN of its own: the key and its
     * certificate info refer to the PIN ID passed in as idOfPinCH.
     */
    private CardApplication createEncDecAutApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
	long idOfApplication = 1000002L;
	long idOfFile = 3000002L;
	long idOfKey = 4000003L;
	KeyID k = new KeyID("01");
	FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501550724B01");
	FileReference cerRef = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "501543044301");
	FileEntry fileEntry = new FileEntry(dirRefApp, cerRef);
	OCFCertificateInfo info = new OCFCertificateInfo(idOfCard, idOfPinCH, idOfFile, idOfKey, OCFCertificateInfo.ChainEntry.USER, null, null);

	CardFile file = new CardFileImpl(Disposeable.NO_LOCK, "cerEncDecAut", idOfFile, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry, idOfCard,
		idOfApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), idOfKey);
	CardKey key = new CardKeyImpl(Disposeable.NO_LOCK, "EncryptionKey/DecryptionKey/AuthenticationKey", idOfKey, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
		CardKey.CardKeyTypeEnum.DEFAULT_DECRYPTION.getType(),
		CardKey.CardKeyTypeEnum.DEFAULT_ENCRYPTION.getType(),
		CardKey.CardKeyTypeEnum.DEFAULT_AUTHENTICATION.getType(),
		CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
		CardKey.CardKeyTypeEnum.ENCRYPTION.getType(),
		CardKey.CardKeyTypeEnum.AUTHENTICATION.getType(),
		CardKey.CardKeyTypeEnum.AUTHENTICATION_BY_DECRYPTION.getType()
	}), fileEntry, idOfCard, idOfApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), info, idOfFile,
		idOfPinCH, k);

	CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
	CardApplication applicationApp = new CardApplicationImpl("501550724B01", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
		CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
		CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
		CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()
	}), fileEntry, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance());
	applicationApp.putFile(file);
	applicationApp.putKey(key);
	return applicationApp;
    }

    /**
     * Turns the keystore into an application. An alias with a three-certificate chain becomes a
     * user certificate file plus a signature/decryption/authentication key sharing PIN ID 2000003.
     * Any other alias becomes a CA certificate file with -1 as key and PIN ID. IDs count up from
     * 3000002 and 4000003, so the first alias gets 3000003 and 4000004. Without a usable keystore,
     * or on any exception (e.g. an alias without an X.509 certificate), it returns null and
     * createCardInt omits the application.
     */
    private CardApplication createKeyStoreApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
	try {
	    // Loads the keystore if none is present yet. An empty keystore also yields null.
	    if (keyStore == null)
		resetKeyStore();
	    if (keyStore == null || keyStore.size() == 0) {
		return null;
	    }

	    long idOfApplication = 1000003L;
	    long idOfFile = 3000002L;
	    long idOfKey = 4000003L;
	    long idOfPin01 = 2000003L;
	    KeyID k = new KeyID("81");
	    FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "ffffffff");
	    FileReference cerRef = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "ffffffff");
	    FileEntry fileEntry = new FileEntry(dirRefApp, cerRef);
	    CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
	    CardApplication keyStoreApp = new CardApplicationImpl("ffffffff", idOfApplication, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
		    CardApplication.CardApplicationTypeEnum.SIGNATURE.getType(),
		    CardApplication.CardApplicationTypeEnum.DECRYPTION.getType(),
		    CardApplication.CardApplicationTypeEnum.ENCRYPTION.getType(),
		    CardApplication.CardApplicationTypeEnum.AUTHENTICATION.getType()
	    }), fileEntry, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance());

	    byte pinID01 = (byte) 0x81;
	    LOG.debug("key store entries: " + keyStoreAliasList.size());
	    LOG.debug("key store aliases: " + keyStoreAliasList);
	    List<Long> listKeyIDs = new ArrayList<Long>();
	    for (String alias : keyStoreAliasList) {
		Certificate[] chain = keyStore.getCertificateChain(alias);
		// Exactly three certificates mark a user entry. Chains of any other length, and entries
		// with no chain, take the CA branch.
		if (chain != null && chain.length == 3) {
		    idOfFile += 1;
		    idOfKey += 1;
		    LOG.debug("alias: " + alias);
		    LOG.debug("user-certificate-usage: " + ((X509Certificate) chain[0]).getKeyUsage());
		    OCFCertificateInfo info = new OCFCertificateInfo(idOfCard, idOfPin01, idOfFile, idOfKey, OCFCertificateInfo.ChainEntry.USER, null, null);
		    info.setX509Certificate((X509Certificate) chain[0]);
		    // signWithKeyStore and decryptWithKeyStore later look up the private key by this
		    // alias.
		    info.setAlias(alias);
		    info.lockAlias();
		    CardFile file = new CardFileImpl(Disposeable.NO_LOCK, "file" + alias, idOfFile, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry, idOfCard,
			    idOfApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), idOfKey);
		    CardKey key = new CardKeyImpl(Disposeable.NO_LOCK, "key" + alias, idOfKey, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			    CardKey.CardKeyTypeEnum.SIGNATURE.getType(),
			    CardKey.CardKeyTypeEnum.DECRYPTION.getType(),
			    CardKey.CardKeyTypeEnum.AUTHENTICATION.getType()
		    }), fileEntry, idOfCard, idOfApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), info,
			    idOfFile, idOfPin01, k);
		    keyStoreApp.putFile(file);
		    keyStoreApp.putKey(key);
		    listKeyIDs.add(idOfKey);
		} else {
		    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
		    idOfFile += 1;
		    idOfKey += 1;
		    LOG.debug("alias: " + alias);
		    LOG.debug("ca/intermediate-certificate-usage: " + certificate.getKeyUsage());
		    OCFCertificateInfo info = new OCFCertificateInfo(idOfCard, -1L, idOfFile, -1L, OCFCertificateInfo.ChainEntry.CA, null, null);
		    CardFile file = new CardFileImpl(Disposeable.NO_LOCK, "file" + alias, idOfFile, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry, idOfCard,
			    idOfApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), -1L, info);
		    info.setX509Certificate(certificate);
		    info.setAlias(alias);
		    info.lockAlias();
		    keyStoreApp.putFile(file);
		}
	    }
	    if (CollectionUtil.notNullOrEmpty(listKeyIDs)) {
		// Created only when at least one user key exists. The PIN lists every user key ID, so one
		// PIN covers all keystore keys.
		CardPin pin01 = new CardPinImpl(Disposeable.NO_LOCK, "PIN.KS", idOfPin01, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry, idOfCard, idOfApplication,
			terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), pinID01,
			ArrayUtil.to(listKeyIDs.toArray(new Long[listKeyIDs.size()])));
		keyStoreApp.putPin(pin01);
	    }
	    return keyStoreApp;
	} catch (Throwable t) {
	    t.printStackTrace();
	    return null;
	}
    }

    /**
     * Builds the signature application at path 1fff. PIN.SIG (ID 2000002, reference 0x81) is bound
     * to the single signature key with key ID "02", next to one certificate file. It reuses the
     * application, file and key IDs that createApp uses (1000001, 3000001, 4000001).
     */
    private CardApplication createSignApp(Terminal terminal, int slotID, long idOfCard, long idOfMFApplication, long idOfPinCH) {
	long idOfApplication = 1000001L;
	long idOfPin = 2000002L;
	long idOfFile01 = 3000001L;
	long idOfKey01 = 4000001L;
	KeyID k01 = new KeyID("02");
	byte pinID = (byte) 0x81;
	FileReference dirRefApp = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "1fff");
	FileReference cerRef01 = new FileReference(SELECT_P1_VIA_PATH_ABSOLUTE, "5015430443f1");
	FileEntry fileEntry01 = new FileEntry(dirRefApp, cerRef01);
	OCFCertificateInfo info01 = new OCFCertificateInfo(idOfCard, idOfPin, idOfFile01, idOfKey01, OCFCertificateInfo.ChainEntry.USER, null, null);

	CardFile file01 = new CardFileImpl(Disposeable.NO_LOCK, "cerSig1", idOfFile01, CardFile.CardFileTypeEnum.TRANSPARENT.getType(), fileEntry01, idOfCard,
		idOfApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), idOfKey01);
	CardPin pin = new CardPinImpl(Disposeable.NO_LOCK, "PIN.SIG", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntry01, idOfCard, idOfApplication,
		terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), pinID, new long[] { idOfKey01 });
	CardKey key01 = new CardKeyImpl(Disposeable.NO_LOCK, "SignatureKey", idOfKey01, TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
		CardKey.CardKeyTypeEnum.DEFAULT_SIGNATURE.getType(),
		CardKey.CardKeyTypeEnum.SIGNATURE.getType()
	}), fileEntry01, idOfCard, idOfApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), info01,
		idOfFile01, idOfPin, k01);

	CardObjectManager managerApp = new CardObjectManagerImpl(idOfApplication);
	CardApplication applicationApp = new CardApplicationImpl("1fff", idOfApplication,
		TypedType.TypedTypeEnum.BIT.combineTypes(new Type[] {
			CardApplication.CardApplicationTypeEnum.SIGNATURE.getType()
	}), fileEntry01, managerApp, idOfCard, idOfMFApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this,
		CardObjectRegistryImpl.getInstance());
	applicationApp.putFile(file01);
	applicationApp.putPin(pin);
	applicationApp.putKey(key01);

	return applicationApp;
    }

    /**
     * Compares the command the debug card reports as last received with expectedCommand and logs
     * the outcome. A mismatch always throws RuntimeException showing both commands in hex. If
     * either command is missing, the outcome is logged as unsuccessful and an exception follows
     * only when DEBUG is set. A CardTerminalException while reading back is only logged. Callers
     * run this from catch and finally blocks, so a thrown RuntimeException replaces their
     * exception or return value.
     */
    private void debugPinOperation(String msg, CardChannel _channel, CommandAPDU expectedCommand, Throwable t) {
	CommandAPDU lastCommand = null;
	try {
	    lastCommand = getLastCommandAPDUfromDebugCard(_channel);
	    if (expectedCommand != null && lastCommand != null) {
		LOG.debug("\n====================\nPin Operation successful: " + (Arrays.equals(lastCommand.getBytes(), expectedCommand.getBytes()))
			+ "\n====================");
		if (!Arrays.equals(lastCommand.getBytes(), expectedCommand.getBytes())) {
		    throw new RuntimeException("Pin Operation not successful - wrong command: - " + msg + ": " + HexUtil.hexify(lastCommand.getBytes()) + " <> "
			    + HexUtil.hexify(expectedCommand.getBytes()) + " <> ");
		}
	    } else {
		LOG.debug("\n====================\nPin Operation successful: false\n====================");
		if (DEBUG) {
		    throw new RuntimeException("Pin Operation not successful: - " + msg + ": " + (t != null ? t.getMessage() : " --- no throwable---\n")
			    + ((lastCommand != null) ? lastCommand.toString() : " --- no command --- "));
		}
	    }
	    LOG.debug("debugPinOperation - " + msg + ": " + ((lastCommand != null) ? lastCommand.toString() : " --- no command --- "));
	} catch (CardTerminalException e) {
	    LOG.debug("debugPinOperation - " + msg + ": failed" + e.getMessage());
	}
    }

    /**
     * Reads the certificate from KEY_CERTIFICATE_FILE, which has a fixed default path. On
     * IOException the stack trace is printed and the embedded fallback certificate is used.
     */
    private byte[] getBaseCertificateBytes() {
	byte[] result = null;
	try {
	    String filename = settings.getProperty("KEY_CERTIFICATE_FILE", "/home/tester/workspace/mcard/resources/cer_p12/certificate.cer");
	    result = FileUtil.readBytesOfFile(filename);
	} catch (IOException e) {
	    e.printStackTrace();
	    result = HexUtil
		    .parse(FALLBACK_CERTIFICATE_HEXSTRING);
	}
	return result;
    }

    /**
     * Sends a fixed command with INS F0 and returns ISSUER if the card succeeds (NO_ERROR or SW1
     * 0x61) with exactly two data bytes equal to the text "42" in the platform charset. Any other
     * reply, and any exception, gives null.
     */
    private String readIssuer(CardChannel _channel) {
	String result = null;
	try {
	    ResponseAPDU response = _channel.sendCommandAPDU(new CommandAPDU(HexUtil.parse("00f0000000")));
	    // The length check comes first, so longer or shorter answers never reach the text
	    // comparison.
	    if ((response.sw() == NO_ERROR || response.sw1() == 0x61) && response.data() != null && response.data().length == 2) {
		if ("42".equals(new String(response.data()))) {
		    result = ISSUER;
		}
	    }
	} catch (Throwable e) {
	}
	return result;
    }

    /**
     * Wraps the parent's channel-level PIN change with a command check. Each declared failure is
     * checked with no expected command and then rethrown. Any other throwable is checked the same
     * way and swallowed, returning 0. On success, finally compares against the change command, or
     * against the init command when the change command is null.
     */
    @Override
    protected int changePassword(CardChannel _channel, OCFCertificateInfo _info, char[] _pin, char[] _newPin) throws WrongPinException,
	    RetryCounterExpiredException, ResponseCodeException, CardTerminalException, WrongConfirmedNewPinException,
	    NotYetInitializedException, OperationCancelledException {

	resetProperties();
	// Rebuilt on each call because resetProperties may have reloaded the file, so the comparison
	// reflects the current settings.
	createExpectedCommands(_info, settings);

	boolean executed = false;
	try {
	    // executed becomes true only after the parent returns, which lets the finally block tell
	    // success from failure.
	    final int result = super.changePassword(_channel, _info, _pin, _newPin);
	    executed = true;
	    return result;
	} catch (WrongConfirmedNewPinException ex) {
	    debugPinOperation("change_WrongConfirmedNewPinException", _channel, null, ex);
	    throw ex;
	} catch (WrongPinException ex) {
	    debugPinOperation("change_WrongPinException", _channel, null, ex);
	    throw ex;
	} catch (RetryCounterExpiredException ex) {
	    debugPinOperation("change_RetryCounterExpiredException", _channel, null, ex);
	    throw ex;
	} catch (NotYetInitializedException ex) {
	    debugPinOperation("change_NotYetInitializedException", _channel, null, ex);
	    throw ex;
	} catch (PinInputTooShortException ex) {
	    debugPinOperation("change_PinInputTooShortException", _channel, null, ex);
	    throw ex;
	} catch (PinInputTooLongException ex) {
	    debugPinOperation("change_PinInputTooLongException", _channel, null, ex);
	    throw ex;
	} catch (PinInputTimeoutException ex) {
	    debugPinOperation("change_PinInputTimeoutException", _channel, null, ex);
	    throw ex;
	} catch (PinInputCancelledException ex) {
	    debugPinOperation("change_PinInputCancelledException", _channel, null, ex);
	    throw ex;
	} catch (OperationCancelledException ex) {
	    debugPinOperation("change_OperationCancelledException", _channel, null, ex);
	    throw ex;
	} catch (ResponseCodeException ex) {
	    debugPinOperation("change_ResponseCodeException", _channel, null, ex);
	    throw ex;
	} catch (CardTerminalException ex) {
	    debugPinOperation("change_CardTerminalException", _channel, null, ex);
	    throw ex;
	} catch (Throwable t) {
	    debugPinOperation("change_Throwable", _channel, null, t);
	    return 0;
	} finally {
	    // finally also runs after the catch branches. There executed is false, so only a log line
	    // is written and failures are never compared against the expected command.
	    if (executed) {
		debugPinOperation("change", _channel, (cmdChange != null) ? cmdChange : cmdInit, null);
	    } else {
		LOG.debug("change failed");
	    }
	}
    }

    /**
     * Builds the card's object tree unless a mock supplies one. A master-file application (ID
     * 1000000) holds the signature application, the decryption/encryption/authentication
     * application and, if the keystore yields one, the keystore application. The card's name is
     * the display name, "-" and the new card ID from the registry.
     */
    @Override
    protected Card createCardInt(Terminal terminal, int slotID) {
	if (useMock()) {
	    return cardMock.createCardInt(terminal, slotID);
	}

	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Card result = getMockResult(Card.class);
	if (result != null) {
	    return result;
	}

	long idOfCard = CARD_OBJECT_REGISTRY.createNewCardID();
	long idOfPinCH = -1L;
	long idOfMFApplication = 1000000L;
	long idOfPin = 2000001L;
	FileReference dirRefMF = new FileReference(SELECT_P1_MASTER_FILE, "3f00");
	FileEntry fileEntryMF = new FileEntry(dirRefMF, dirRefMF);
	byte pinID = (byte) 0x01;
	// Master-file PIN (ID 2000001, reference 0x01) listing key 4000003, the key createEncDecAutApp
	// creates. Its ID is what the builders receive as idOfPinCH.
	new CardPinImpl(Disposeable.NO_LOCK, "PIN.CH", idOfPin, CardPin.CardPinTypeEnum.PIN.getType(), fileEntryMF, idOfCard, idOfMFApplication,
		terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance(), pinID, new long[] { 4000003L });
	CardApplication applicationSIGN = createSignApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
	CardApplication applicationEncDecAut = createEncDecAutApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
	CardApplication applicationKeyStore = createKeyStoreApp(terminal, slotID, idOfCard, idOfMFApplication, idOfPin);
	CardObjectManager mfManager = new CardObjectManagerImpl(idOfMFApplication);
	mfManager.putApplication(applicationSIGN);
	mfManager.putApplication(applicationEncDecAut);
	if (applicationKeyStore != null) {
	    mfManager.putApplication(applicationKeyStore);
	}
	CardApplication mfApplication = new CardApplicationImpl("MF", idOfMFApplication, CardApplication.CardApplicationTypeEnum.UNKNOWN.getType(), fileEntryMF,
		mfManager, idOfCard, idOfMFApplication, terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance());
	Card card = new CardImpl(getDisplayName() + "-" + String.valueOf(idOfCard), idOfCard, getCardTypeEnum().getType(), super.getCard(), mfApplication,
		terminal.getID(), slotID, ZCxxZeitControlBasicCardDebug.this, CardObjectRegistryImpl.getInstance());
	return card;
    }

    /**
     * By default returns one user certificate info: file c000 under the application selected by
     * name, key ID "81", PIN reference 0x81.
     */
    @Override
    protected OCFCertificateInfo[] createCertificateInfos() {
	if (useMock()) {
	    return cardMock.createCertificateInfos();
	}

	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	OCFCertificateInfo[] result = getMockResult(OCFCertificateInfo[].class);
	if (result != null) {
	    return result;
	}

	return new OCFCertificateInfo[] { new OCFCertificateInfo(new FileReference(SELECT_P1_VIA_FILENAME, "d27600006601"), new FileReference(
		SELECT_P1_CHILD_FILE, "c000"), new KeyID("81"), (byte) 0x81, OCFCertificateInfo.ChainEntry.USER) };
    }

    /**
     * Returns null, so this service builds no MSE command of its own.
     */
    @Override
    protected final CommandAPDU createMSECommand(CardChannel _channel, OCFCertificateInfo _info, int _type, String algorithm,
	    AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, CardTerminalException, ResponseCodeException {
	return null;
    }

    /**
     * Builds a PIN block: byte 0 is 0x20 ORed with the PIN length (15 for a null PIN). Then come
     * two digits per byte from each character's low nibble, 0xF for an unpaired last digit, and
     * the filler for the rest. Example: PIN "1234", block length 8, filler 0xFF gives 24 12 34 FF
     * FF FF FF FF. The block length must be at least 1. Lengths above 15 reach the upper nibble
     * (16 gives 0x30), and digits that do not fit are dropped.
     */
    protected byte[] get2BlockPin(OCFCertificateInfo _info, char[] _pin) {
	byte[] result = new byte[getPasswordBlockLength(_info)];
	Arrays.fill(result, getPasswordBlockFiller(_info));
	result[0] = (byte) (0x20 | (_pin == null ? 15 : _pin.length));
	if (_pin != null) {
	    // A working copy is zeroed after use, leaving the caller's array unchanged.
	    char[] pin = new char[_pin.length];
	    System.arraycopy(_pin, 0, pin, 0, pin.length);
	    for (int i = 1, j = 0; i < result.length && j < pin.length; i++) {
		result[i] = (byte) ((pin[j++] & 0x0f) << 4);
		if (j < pin.length) {
		    result[i] |= (pin[j++] & 0x0f);
		} else {
		    result[i] |= 0x0f;
		}
	    }
	    Arrays.fill(pin, (char) 0);
	}
	return result;
    }

    /**
     * UNKNOWN unless mocked. createCardInt uses it for the type of the card it builds.
     */
    protected Card.CardTypeEnum getCardTypeEnum() {
	if (useMock()) {
	    return cardMock.getCardTypeEnum();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Card.CardTypeEnum result = getMockResult(Card.CardTypeEnum.class);
	if (result != null) {
	    return result;
	}
	return Card.CardTypeEnum.UNKNOWN;
    }

    /**
     * No historical bytes by default; only a CardMock or a mocked result provides them.
     */
    @Override
    protected byte[] getHistoricals() {
	if (useMock()) {
	    return cardMock.getHistoricals();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}

	byte[] result = getMockResult(byte[].class);
	if (result != null) {
	    return result;
	}
	return null;
    }

    /**
     * The unmocked value comes from the static helper, so an unset KEY_PIN_INIT gives an empty
     * array.
     */
    @Override
    protected char[] getInitPIN() {
	if (useMock()) {
	    return cardMock.getInitPIN();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	char[] result = getMockResult(char[].class);
	if (result != null) {
	    return result;
	}
	return getInitPIN(settings);
    }

    @Override
    protected String getIssuerConstant() {
	return ISSUER;
    }

    /**
     * Ignores the info and pads with the settings. A null PIN is replaced by KEY_PIN_CURRENT or
     * its default, so padding never starts from null.
     */
    @Override
    protected byte[] getPaddedPIN(OCFCertificateInfo _info, char[] _pin) {
	return getPaddedPIN(settings, _pin != null ? _pin : settings.getProperty("KEY_PIN_CURRENT", DEFAULT_CURRENT_PIN).toCharArray());
    }

    /**
     * Channel-level retry count. Apart from a supporting CardMock, it only checks
     * isKeyInitialized. If that reports the PIN as uninitialized, it throws
     * NotYetInitializedException with status 0x6985; otherwise it returns -1.
     */
    @Override
    protected int getRetryCount(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException,
	    NotYetInitializedException, InvalidCardChannelException, CardTerminalException, PinDeactivatedException, ResponseCodeException {
	if (useMock()) {
	    return cardMock.getRetryCount(_channel, _info);
	}
	if (!isKeyInitialized(_channel, _info)) {
	    throw new NotYetInitializedException(getPinNameForInfo(_info), 0x6985,
		    "pin not initialized");
	}
	return -1;
    }

    /**
     * Accepts a card whose historical bytes equal one of four fixed sequences, unless a mock
     * answers first.
     */
    @Override
    protected boolean historicalsEquals(byte[] _historicals) {
	if (useMock()) {
	    return cardMock.historicalsEquals(_historicals);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Boolean result = getMockResult(Boolean.class);
	if (result != null) {
	    return result;
	}
	return (Arrays.equals(HexUtil.parse("5a 43 37 2e 35 20 52 45 56 20 41"), _historicals)
		|| Arrays.equals(HexUtil.parse("42 61 73 69 63 43 61 72 64 20 5A 43 33 2E 39"), _historicals) || Arrays
		    .equals(HexUtil.parse("5a 43 37 2e 35"), _historicals)) || Arrays.equals(HexUtil.parse("41 20 00 11 11 e0 5a 43 37 2e 35"), _historicals);
    }

    @Override
    public String getIndentifier() {
	if (useMock()) {
	    return cardMock.getIndentifier();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	String result = getMockResult(String.class);
	if (result != null) {
	    return result;
	}
	return super.getIndentifier();
    }

    @Override
    protected boolean isIssuerReadRequired() {
	return true;
    }

    /**
     * Reads KEY_INITIALIZED with default "true". Boolean.valueOf accepts "true" in any case and
     * treats all other text as false. No mock throwable or result applies at this level.
     */
    @Override
    protected synchronized boolean isKeyInitialized(CardChannel _channel, OCFCertificateInfo _info) throws RetryCounterExpiredException,
	    ResponseCodeException, CardTerminalException, InvalidCardChannelException {
	if (useGovCSMethod()) {
	    return super.isKeyInitialized(_channel, _info);
	}

	if (useMock()) {
	    return cardMock.isKeyInitialized(_channel, _info);
	}

	return Boolean.valueOf(settings.getProperty("KEY_INITIALIZED", "true"));
    }

    /**
     * Both overloads ignore the ATR and the byte count. After the mock steps they query the card
     * through readIssuer.
     */
    @Override
    protected String readIssuerFromATR(CardChannel _channel) {
	if (useMock()) {
	    return cardMock.readIssuerFromATR(_channel);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	String result = getMockResult(String.class);
	if (result != null) {
	    return result;
	}
	return readIssuer(_channel);
    }

    @Override
    protected String readIssuerFromATR(CardChannel _channel, int bytes) {
	if (useMock()) {
	    return cardMock.readIssuerFromATR(_channel, bytes);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	String result = getMockResult(String.class);
	if (result != null) {
	    return result;
	}
	return readIssuer(_channel);
    }

    /**
     * Plain delegation; this overload has no mock steps.
     */
    @Override
    protected void selectFile(CardChannel _channel, FileEntry entry, boolean file) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
	super.selectFile(_channel, entry, file);
    }

    /**
     * The selection methods only add mock steps. Without a mock they select on the real card
     * through the parent.
     */
    @Override
    protected void selectMasterFile(CardChannel _channel) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
	if (useMock()) {
	    cardMock.selectMasterFile(_channel);
	    return;
	}
	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (InvalidCardChannelException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	super.selectMasterFile(_channel);
    }

    @Override
    protected void selectSubDirectory(CardChannel _channel, FileReference _directory) throws ResponseCodeException, InvalidCardChannelException,
	    CardTerminalException {
	if (useMock()) {
	    cardMock.selectSubDirectory(_channel, _directory);
	    return;
	}
	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (InvalidCardChannelException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	super.selectSubDirectory(_channel, _directory);
    }

    @Override
    protected void selectFile(CardChannel _channel, FileReference _file) throws ResponseCodeException, InvalidCardChannelException, CardTerminalException {
	if (useMock()) {
	    cardMock.selectFile(_channel, _file);
	    return;
	}
	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (InvalidCardChannelException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	super.selectFile(_channel, _file);
    }

    /**
     * Without a mock, every read returns the whole base certificate with NO_ERROR, whatever the
     * offset and length, so any file read in this service yields that certificate.
     */
    @Override
    protected ResultObject readSelectedFile(CardChannel _channel, int _offset, int _length) throws ResponseCodeException, InvalidCardChannelException,
	    CardTerminalException {
	if (useMock()) {
	    return cardMock.readSelectedFile(_channel, _offset, _length);
	}
	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (InvalidCardChannelException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	ResultObject mockResult = getMockResult(ResultObject.class);
	if (mockResult != null) {
	    return mockResult;
	}

	byte[] result = getBaseCertificateBytes();
	ResultObject ro = new ResultObject();
	ro.setResultCode(NO_ERROR);
	ro.setResultData(result);
	return ro;
    }

    /**
     * Only runtime throwables pass through; checked ones become IllegalArgumentException.
     */
    @Override
    protected void selectFile(CardChannel _channel, OCFCertificateInfo _info, boolean file) throws ResponseCodeException, InvalidCardChannelException,
	    CardTerminalException {
	if (useMock()) {
	    cardMock.selectFile(_channel, _info, file);
	    return;
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	super.selectFile(_channel, _info, file);
    }

    @Override
    public boolean usesNullPIN() {
	if (useMock()) {
	    return cardMock.usesNullPIN();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Boolean result = getMockResult(Boolean.class);
	if (result != null) {
	    return result;
	}
	return usesNullPIN(settings);
    }

    /**
     * PIN initialization only adds the mock steps; the parent does the actual work.
     */
    @Override
    public synchronized int initPassword(CardPin _pin, char[] _transportPin, char[] _newpin) throws WrongPinException, RetryCounterExpiredException,
	    ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException, PinInputCancelledException,
	    PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, OperationCancelledException {
	if (useMock()) {
	    return cardMock.initPassword(_pin, _transportPin, _newpin);
	}
	try {
	    getMockThrowable();
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongConfirmedNewPinException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return super.initPassword(_pin, _transportPin, _newpin);
    }

    @Override
    public synchronized int changePassword(CardPin _cardPin, char[] _pin, char[] _newpin) throws WrongPinException,
	    RetryCounterExpiredException, ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException,
	    PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException,
	    OperationCancelledException {
	if (useMock()) {
	    return cardMock.changePassword(_cardPin, _pin, _newpin);
	}

	try {
	    getMockThrowable();
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongConfirmedNewPinException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}

	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}

	return super.changePassword(_cardPin, _pin, _newpin);
    }

    @Override
    public boolean isKeybordAllowed() {
	if (useMock()) {
	    return cardMock.isKeybordAllowed();
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	return super.isKeybordAllowed();
    }

    @Override
    public synchronized int changePassword(OCFCertificateInfo _info, char[] _pin, char[] _newpin) throws WrongPinException,
	    RetryCounterExpiredException, ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException,
	    PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException,
	    OperationCancelledException, PinDeactivatedException {

	if (useMock()) {
	    return cardMock.changePassword(_info, _pin, _newpin);
	}

	try {
	    getMockThrowable();
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongConfirmedNewPinException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}

	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return super.changePassword(_info, _pin, _newpin);
    }

    /**
     * The unmocked value is null when KEY_PIN_MIN_LENGTH_INIT is unset or empty, so callers can
     * tell "no separate initialization limit" from a number.
     */
    @Override
    public Integer getMinPINLengthInit(OCFCertificateInfo _info) {
	if (useMock()) {
	    return cardMock.getMinPINLengthInit(_info);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return getMinPINLengthInit(settings);
    }

    @Override
    public Integer getMaxPINLengthInit(OCFCertificateInfo _info) {
	if (useMock()) {
	    return cardMock.getMaxPINLengthInit(_info);
	}
	try {
	    getMockThrowable();
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return getMaxPINLengthInit(settings);
    }

    /**
     * Unset or empty gives null; non-numeric text throws NumberFormatException.
     */
    private Integer getMinPINLengthInit(Properties settings) {
	String s = settings.getProperty("KEY_PIN_MIN_LENGTH_INIT");
	return (s == null || s.length() <= 0) ? null : Integer.valueOf(s);
    }

    private Integer getMaxPINLengthInit(Properties settings) {
	String s = settings.getProperty("KEY_PIN_MAX_LENGTH_INIT");
	return (s == null || s.length() <= 0) ? null : Integer.valueOf(s);
    }

    @Override
    public synchronized int initPassword(OCFCertificateInfo _info, char[] _transportPin, char[] _newpin) throws WrongPinException,
	    RetryCounterExpiredException, ResponseCodeException, WrongConfirmedNewPinException, NotYetInitializedException,
	    PinInputCancelledException, PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException,
	    OperationCancelledException, PinDeactivatedException {
	if (useMock()) {
	    return cardMock.initPassword(_info, _transportPin, _newpin);
	}
	try {
	    getMockThrowable();
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongConfirmedNewPinException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return super.initPassword(_info, _transportPin, _newpin);
    }

    @Override
    public synchronized int verifyPassword(CardPin _cardPin, char[] _pin) throws ResponseCodeException, WrongPinException,
	    RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException,
	    PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, CardTerminalException,
	    OperationCancelledException {

	if (useMock()) {
	    return cardMock.verifyPassword(_cardPin, _pin);
	}

	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}

	return super.verifyPassword(_cardPin, _pin);
    }

    @Override
    public synchronized int verifyPassword(OCFCertificateInfo _info, char[] _pin) throws ResponseCodeException, WrongPinException,
	    RetryCounterExpiredException, NotYetInitializedException, PinInputCancelledException,
	    PinInputTooShortException, PinInputTooLongException, PinInputTimeoutException, CardTerminalException,
	    OperationCancelledException {
	if (useMock()) {
	    return cardMock.verifyPassword(_info, _pin);
	}
	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return super.verifyPassword(_info, _pin);
    }

    /**
     * Adds only the mock steps before the parent. The four-argument overload below performs the
     * command check.
     */
    @Override
    protected int verifyPassword(CardChannel _channel, OCFCertificateInfo _info, char[] _pin) throws ResponseCodeException, WrongPinException,
	    RetryCounterExpiredException, NotYetInitializedException, ResponseCodeException, CardTerminalException,
	    PinInputCancelledException, PinInputTooShortException, PinInputTooLongException,
	    PinInputTimeoutException, OperationCancelledException, PinDeactivatedException {

	if (useMock()) {
	    return cardMock.verifyPassword(_channel, _info, _pin);
	}
	try {
	    getMockThrowable();
	} catch (ResponseCodeException e) {
	    throw e;
	} catch (WrongPinException e) {
	    throw e;
	} catch (RetryCounterExpiredException e) {
	    throw e;
	} catch (NotYetInitializedException e) {
	    throw e;
	} catch (PinInputCancelledException e) {
	    throw e;
	} catch (PinInputTooShortException e) {
	    throw e;
	} catch (PinInputTooLongException e) {
	    throw e;
	} catch (PinInputTimeoutException e) {
	    throw e;
	} catch (OperationCancelledException e) {
	    throw e;
	} catch (CardTerminalException e) {
	    throw e;
	} catch (RuntimeException e) {
	    throw e;
	} catch (Throwable e) {
	    notPossibleMockThrowable(e);
	}
	Integer result = getMockResult(Integer.class);
	if (result != null) {
	    return result;
	}
	return super.verifyPassword(_channel, _info, _pin);
    }

    /**
     * Channel-level verify, wrapped like changePassword. Settings and expected commands are
     * rebuilt first. Declared failures are checked without an expected command and rethrown; other
     * throwables are logged, checked and swallowed as 0. On success the sent command must equal
     * cmdVerify. InvalidCardChannelException is rethrown before any check. When cmdVerify is null
     * (KEY_INITIALIZED "false"), no comparison is possible and an exception follows only in DEBUG
     * mode.
     */
    @Override
    protected int verifyPassword(CardChannel _channel, OCFCertificateInfo _info, char[] _pin, Integer retryCount) throws ResponseCodeException,
	    WrongPinException, RetryCounterExpiredException, NotYetInitializedException, CardTerminalException,
	    OperationCancelledException {
	resetProperties();
	createExpectedCommands(_info, settings);

	boolean executed = false;
	try {
	    final int result = super.verifyPassword(_channel, _info, _pin, retryCount);
	    executed = true;
	    return result;
	} catch (InvalidCardChannelException ex) {
	    throw ex;
	} catch (WrongPinException ex) {
	    debugPinOperation("verify_WrongPinException", _channel, null, ex);
	    throw ex;
	} catch (RetryCounterExpiredException ex) {
	    debugPinOperation("verify_RetryCounterExpiredException", _channel, null, ex);
	    throw ex;
	} catch (NotYetInitializedException ex) {
	    debugPinOperation("verify_NotYetInitializedException", _channel, null, ex);
	    throw ex;
	} catch (PinInputTooShortException ex) {
	    debugPinOperation("verify_PinInputTooShortException", _channel, null, ex);
	    throw ex;
	} catch (PinInputTooLongException ex) {
	    debugPinOperation("verify_PinInputTooLongException", _channel, null, ex);
	    throw ex;
	} catch (PinInputTimeoutException ex) {
	    debugPinOperation("verify_PinInputTimeoutException", _channel, null, ex);
	    throw ex;
	} catch (PinInputCancelledException ex) {
	    debugPinOperation("verify_PinInputCancelledException", _channel, null, ex);
	    throw ex;
	} catch (OperationCancelledException ex) {
	    debugPinOperation("verify_OperationCancelledException", _channel, null, ex);
	    throw ex;
	} catch (ResponseCodeException ex) {
	    debugPinOperation("verify_ResponseCodeException", _channel, null, ex);
	    throw ex;
	} catch (CardTerminalException ex) {
	    LOG.debug("", ex);
	    debugPinOperation("verify_CardTerminalException", _channel, null, ex);
	    throw ex;
	} catch (Throwable t) {
	    // The caller sees 0 instead of this throwable; the log line keeps its stack trace.
	    LOG.debug("", t);
	    debugPinOperation("verify_Throwable", _channel, null, t);
	    return 0;
	} finally {
	    if (executed) {
		debugPinOperation("verify", _channel, cmdVerify, null);
	    } else {
		LOG.debug("verify failed");
	    }
	}

    }

    /**
     * Delegates to a supporting CardMock or to the parent. It is final and has no throwable or
     * result lookup.
     */
    @Override
    protected final ResultObject setSecurityEnvironment(CardChannel _channel, OCFCertificateInfo _info, int _type, String _hashAlgorithm,
	    AlgorithmParameters algorithmParameters) throws InvalidCardChannelException, ResponseCodeException, CardTerminalException, ResponseCodeException {
	if (useMock()) {
	    return cardMock.setSecurityEnvironment(_channel, _info, _type, _hashAlgorithm, algorithmParameters);
	}
	return super.setSecurityEnvironment(_channel, _info, _type, _hashAlgorithm, algorithmParameters);
    }

    public static CardMock getCardMock() {
	return cardMock;
    }

    /**
     * Installs the whole-method mock for all instances; null turns it off. The getRetryCount
     * overloads use any non-null mock, whatever it claims to support.
     */
    public static void setCardMock(CardMock cardMock) {
	ZCxxZeitControlBasicCardDebug.cardMock = cardMock;
    }

    /**
     * The keystore most recently loaded by resetKeyStore, or null.
     */
    public static KeyStore getKeyStore() {
	return keyStore;
    }

    public static CertificateReadListener getListener() {
	return listener;
    }

    /**
     * Sets the listener that getAllCertificates notifies. It is shared by all instances.
     */
    public static void setListener(CertificateReadListener listener) {
	ZCxxZeitControlBasicCardDebug.listener = listener;
    }

    /**
     * Callback run once each getAllCertificates call has finished, in its finally block.
     */
    public interface CertificateReadListener {

	void readCertificatesFinished();

    }

}
