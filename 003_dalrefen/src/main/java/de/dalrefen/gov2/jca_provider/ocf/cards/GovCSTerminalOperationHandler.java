/*
 * Carries out PIN verification and PIN change for a card terminal by one of three routes. When the
 * PC/SC 2.0 feature set advertises a verify or modify feature, the work goes to an inner
 * Pcsc20TerminalOperationHandler, and an IllegalArgumentException from it falls through to the
 * local routes. For a BCS class 3 terminal, a plain VERIFY APDU is sent through the card channel
 * with a GovCHVControl. Otherwise a VERIFY or CHANGE APDU is wrapped in an outer terminal command
 * with an optional display text and sent via TerminalOperationHandler.Util.sendTerminalCMD. update
 * must run first, since it sets the features and terminal that verifyPassword and modifyPassword
 * read.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.dialog.BTerminalDialog;
import de.dalrefen.basecard.common.pin.PinVerifyParameters;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.basecard.terminal.TerminalParameters;
import de.dalrefen.basecard.terminal.impl.TerminalParametersImpl;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Constants;
import de.dalrefen.basecard.terminal.pcsc.Pcsc20Features;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.OperationCancelledException;
import de.dalrefen.gov2.jca_provider.ocf.ResponseCodeException;
import de.dalrefen.gov2.jca_provider.ocf.RetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.ocf.cards.util.BaseCardUtil;
import de.dalrefen.opencard.terminal.bcs.OCFBCSClass3Terminal;
import de.dalrefen.opencard.terminal.pcsc.PCSCCardTerminal;

import opencard.core.service.CHVDialog;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalIOControl;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GovCSTerminalOperationHandler implements TerminalOperationHandler, Pcsc20Constants, APDUConstants, APDUErrorConstants 
{

	private static final Log LOG = LogFactory.getLog(GovCSTerminalOperationHandler.class);

	/**
	 * Inner handler for readers with PC/SC 2.0 PIN features. It is created here but gets its
	 * terminal, features and name only through update. The two raw terminal-command methods at the
	 * end forward to it unchanged.
	 */
	private Pcsc20TerminalOperationHandler terminalHandler = new Pcsc20TerminalOperationHandler();
	/**
	 * Both stay null until update runs; verifyPassword and modifyPassword dereference
	 * pcsc20Features without a check, so calling them first throws NullPointerException.
	 */
	private Pcsc20Features pcsc20Features = null ; 
	private CardTerminal cardTerminal = null ; 

	@Override
	public void update(CardTerminal cardTerminal, Pcsc20Features pcsc20features, String terminalName) 
	{
		// A PCSCCardTerminal supplies its own feature set, and the pcsc20features argument is then
		// ignored. For any other terminal the argument is kept. The chosen set is also handed to
		// the inner handler.
		this.pcsc20Features = PCSCCardTerminal.class.isInstance(cardTerminal) ?
				((PCSCCardTerminal) cardTerminal ).getPcsc20Features() :
					pcsc20features ;  
				terminalHandler.update( cardTerminal, pcsc20Features, terminalName);
				this.cardTerminal = cardTerminal ;
	}

	@Override
	public ResponseAPDU verifyPassword(OCFCertificateInfo certInfo, GovCHVDialog dialog,
			PinInformationProvider pip) throws CardTerminalException,
			OperationCancelledException {

		ResponseAPDU res = null ;

		// A non-zero value for either the direct or the start feature makes the inner handler try
		// first. If it throws IllegalArgumentException, the exception is logged and control falls
		// through to the terminal-specific routes below; other exceptions propagate.
		if ( pcsc20Features.getVerifyPINDirect().valueAsNumber().intValue() != 0 ||
				pcsc20Features.getVerifyPINStart().valueAsNumber().intValue() != 0 )  {
			try {
				LOG.debug( "verifyPassword GovCSTerminalOperationHandler: " + terminalHandler.getClass().getSimpleName() );
				res = terminalHandler.verifyPassword(certInfo, dialog, pip);
				return res ;
			}
			catch( IllegalArgumentException e )
			{
				res = null ;
				LOG.debug( e );
			}

		}

		// Only the local routes use this prompt. The BCS branch turns its newlines into CR LF, and
		// the generic branch puts it unchanged into the display tag of the wrapped command.
		String prompt = dialog.getPrompt(certInfo.getUsage(), BTerminalDialog.Type.CUR_PIN);

		if ( OCFBCSClass3Terminal.class.isInstance( cardTerminal ) ) 
		{
			/* Pin verification on smart card terminal controlled keyboard
			 */
			final CardTerminalIOControl terminalControl =  new CardTerminalIOControl( 
					0,
					60,                                        /* Timeout value in seconds */
					"0123456789",                              /* Permitted input characters */
					"\n"
					); 
			String encoding  = null ;

			// The VERIFY body holds whatever padPin returns when given a null PIN.
			CommandAPDU c = createVerifyPlainPasswordCommandAlternative( certInfo, pip);

			/**
			 * OCF CHV Encoding:
			 */
			if ( pip.getPinEncoder( certInfo ) == PinEncoder.ENCODER_T50 ) {
				encoding = "T.50 Encoding" ;
			}
			else if ( pip.getPinEncoder( certInfo ) == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK ) {
				encoding = "Format 2 Pin Block Encoding" ;
			}
			else {
				throw new CardTerminalException("not supported pin encoding" );

			}
			// A reported maximum PIN length of 0 is read as unset and replaced by 12; any other
			// value, e.g. 8, is used as is.
			int maxL = pip.getMaxPINLength(certInfo) == 0 ? 12 : pip.getMaxPINLength(certInfo) ;

			PinVerifyParameters pvp = BaseCardUtil.createVerifyParameters(
					certInfo, 
					pip, 
					false,
					maxL);

			TerminalParameters tp = new TerminalParametersImpl( dialog, pvp , prompt.replaceAll( "\n" , "\r\n"));

			final  CHVControl control = new GovCHVControl( 
					prompt.replaceAll( "\n" , "\r\n"),
					pip.getPinID( certInfo ), 
					encoding, 
					6, 
					terminalControl,
					tp 
					) ;

			final CHVDialog chvDialog = new CHVDialog() {
				@Override
				public char[] getCHV(int chvNumber) {
					/* the PIN is entered at the terminal, so the application
					 *  never supplies it
					 */
					throw new RuntimeException( "pin verification with BCS Class 3 terminal failed");
				}
			}; 

			// The cast requires pip to be a GovCS; any other PinInformationProvider throws
			// ClassCastException before anything is sent.
			return ((GovCS) pip).getCardChannel().sendVerifiedAPDU( c, control, chvDialog  );
		}
		else {

			// Without _useLC the wrapped VERIFY ends after the PIN block. Unlike modifyPassword,
			// this path has no retry on a 0x6700 status.
			CommandAPDU cmd = createVerifyPasswordCommandAlternative(prompt, certInfo, false, pip);

			// For a PCSCCardTerminal the feature set is read from the terminal again at send time.
			// The reply, null or not, is returned as is.
			res =  TerminalOperationHandler.Util.sendTerminalCMD(
					cardTerminal,
					cmd,
					dialog,
					true, 
					pip, 
					PCSCCardTerminal.class.isInstance( cardTerminal ) ?
							((PCSCCardTerminal) cardTerminal ).getPcsc20Features() :
								pcsc20Features );

			return res ;
		}		
	}

	@Override
	public ResponseAPDU modifyPassword(OCFCertificateInfo certInfo,
			GovCHVDialog dialog, PinInformationProvider pip, byte[] firstPin,
			boolean init) throws CardTerminalException,
			InvalidCardChannelException, RetryCounterExpiredException,
			ResponseCodeException 
			{

		ResponseAPDU res = null ;

		// This is the same hand-off as in verifyPassword, keyed on the modify features. Here an
		// IllegalArgumentException is dropped without logging.
		if ( pcsc20Features.getModifyPINDirect().valueAsNumber().intValue() != 0 ||
				pcsc20Features.getModifyPINStart().valueAsNumber().intValue() != 0 )  {
			try {
				LOG.debug( "modifyPassword GovCSTerminalOperationHandler: " + terminalHandler.getClass().getSimpleName() );
				res = terminalHandler.modifyPassword( certInfo, dialog, pip, firstPin, init);
				return res ;
			}
			catch( IllegalArgumentException e )
			{
				res = null ;
			}

		}

		// The local route applies only when no first PIN was supplied and pip.isCyberJack() is
		// true. Every other call that reaches this point returns null.
		if ( firstPin == null && pip.isCyberJack() ) 
		{
			String prompt = dialog.getPrompt(certInfo.getUsage(), BTerminalDialog.Type.CUR_PIN);

			CommandAPDU cmd = createChangePasswordCommandAlternative(prompt, certInfo, false, pip);
			LOG.debug( "CHANGE R CMD : " + HexString.hexify( cmd.getBuffer(), false ));

			res = TerminalOperationHandler.Util.sendTerminalCMD(
					cardTerminal, 
					cmd,
					dialog,
					false, 
					true, 
					pip, 
					PCSCCardTerminal.class.isInstance( cardTerminal ) ?
							((PCSCCardTerminal) cardTerminal ).getPcsc20Features() :
								pcsc20Features );					

			// A null reply becomes a ResponseCodeException with the localized no_response text.
			if (res == null)  {
				throw new ResponseCodeException( GovCS.resources.getString( "no_response" ) );
			}

			// wrong length: retry with the LC variant
			if ( res.sw() == 0x6700 ) {
				LOG.debug( "CHANGE R RES : " + HexString.hexify( res.getBuffer(), false ) );
				// The second attempt differs only by one extra zero byte at the end of the inner
				// structure, and its reply replaces the first.
				cmd = createChangePasswordCommandAlternative(prompt, certInfo, true, pip);
				LOG.debug( "CHANGE R CMD : " + HexString.hexify( cmd.getBuffer(), false ));
				res = TerminalOperationHandler.Util.sendTerminalCMD(
						cardTerminal, 
						cmd,
						dialog,
						false, 
						true, 
						pip, 
						PCSCCardTerminal.class.isInstance( cardTerminal ) ?
								((PCSCCardTerminal) cardTerminal ).getPcsc20Features() :
									pcsc20Features );					
			}

			// These lines only log. The status word goes back to the caller, which must decide
			// whether it means success.
			LOG.debug( "CHANGE R RES : " + HexString.hexify( res.getBuffer(), false ) );
			LOG.debug( "CHANGE R RES : " +  APDUCommands.getVerifyErrorMsg( res.sw() ));
		}

		return res;
			}

	/**
	 * Builds an ISO 7816 VERIFY APDU with CLA 00, INS 20, P1 00 and the PIN reference as P2,
	 * followed by Lc and the padded block. With an 8-byte block the array is 4 + 9 = 13 bytes;
	 * with a null block it is only the 4-byte header.
	 */
	private CommandAPDU createVerifyPlainPasswordCommandAlternative (OCFCertificateInfo _info,
			PinInformationProvider pip) 
	{
		PinEncoder _encoder = pip.getPinEncoder( _info );
		byte[] pinBlock = pip.padPin( _info, null );

		LOG.debug("_key : " + HexString.hexify( _info.getPinID() ) );
		LOG.debug("_pinBlockLength : " + (pinBlock == null ? -1: pinBlock.length) );
		LOG.debug("_pinBlockFiller : " + pip.getPasswordBlockFiller( _info ) );
		LOG.debug("_encoding : " + _encoder );

		byte[] commandToPerform = new byte[ 4 + (pinBlock == null ?  0 : (pinBlock.length+1)) ];

		commandToPerform[0] = 0x00;
		commandToPerform[1] = 0x20;
		commandToPerform[2] = 0x00;
		commandToPerform[3] = _info.getPinID();

		if (pinBlock != null) {

			commandToPerform[4] = (byte) pinBlock.length;

			LOG.debug("commandToPerform : " + HexString.hexify( commandToPerform, true, false ) );
			LOG.debug("       pinBlock  : " + HexString.hexify( pinBlock, true, false ) );

			System.arraycopy( pinBlock, 0, commandToPerform, 5, pinBlock.length);
		}

		return new CommandAPDU( commandToPerform );
	}

	/**
	 * Wraps a VERIFY for the PIN reference in an outer command with CLA 0x20, INS 0x18, P1 1 and
	 * P2 0. The outer body is an optional 0x50 tag with the prompt bytes, then an inner 0x52
	 * structure. That structure holds its own remaining length, two encoder-dependent bytes, the
	 * VERIFY header and the PIN block.
	 */
	private CommandAPDU createVerifyPasswordCommandAlternative(String _prompt,
			OCFCertificateInfo _info, boolean _useLC, PinInformationProvider pip) 
	{
		PinEncoder _encoder = pip.getPinEncoder( _info );
		byte[] pinBlock = pip.padPin( _info, null );

		LOG.debug("_prompt : " + _prompt );
		LOG.debug("_key : " + HexString.hexify( _info.getPinID() ) );
		LOG.debug("_pinBlockLength : " + (pinBlock == null ? -1: pinBlock.length) );
		LOG.debug("_pinBlockFiller : " + pip.getPasswordBlockFiller( _info ) );
		LOG.debug("_encoding : " + _encoder );

		byte[] displayTag = null;
		if (_prompt != null && _prompt.length() > 0) {
			// The tag length counts the bytes of _prompt.getBytes(), which is what is appended.
			displayTag = new byte[] { (byte) 0x50, (byte) _prompt.getBytes().length };
		}

		// With an 8-byte block and _useLC false, the inner structure is 8 + 9 = 17 bytes and byte
		// 1 holds 15. _useLC adds one trailing zero byte, giving 18 and 16. A null block leaves
		// only the 8-byte header, with byte 1 holding 6.
		byte[] commandToPerform = new byte[8 + (pinBlock == null ?  0 : (pinBlock.length+1)) + (_useLC ? 1: 0) ];

		commandToPerform[0] = (byte) 0x52 ;
		commandToPerform[1] = (byte) (commandToPerform.length - 2) ;
		// Format 1 and format 2 PIN blocks put 2 and 7 into these two bytes; every other encoder
		// puts 1 and 6.
		commandToPerform[2] = (byte) ( 
				( _encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK ||
				_encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK ) ?
						2 :
							1 );
		commandToPerform[3] = (byte) ( 
				( _encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK ||
				_encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK )  
				?  7 :                
					6 );

		commandToPerform[4] = 0x00; // class
		commandToPerform[5] = 0x20;
		commandToPerform[6] = 0x00;
		commandToPerform[7] = _info.getPinID();

		if (pinBlock != null) {

			commandToPerform[8] = (byte) pinBlock.length;

			LOG.debug("commandToPerform : " + HexString.hexify( commandToPerform, true, false ) );
			LOG.debug("       pinBlock  : " + HexString.hexify( pinBlock, true, false ) );

			System.arraycopy( pinBlock, 0, commandToPerform, 9, pinBlock.length);
		}

		// Lc counts the tag, the prompt bytes and the inner structure. For the 9-byte prompt
		// "Enter PIN" and the 17-byte structure above, Lc is 2 + 9 + 17 = 28, and the APDU is
		// sized 5 + 28 = 33. Lc is a single byte, so the body must stay within 255 bytes. getBytes
		// uses the platform default charset for both the tag length and the appended text.
		int lcByte = (displayTag == null ? 0 : displayTag.length + _prompt.getBytes().length) + commandToPerform.length; 

		byte[] mktCommand = { 
				32, /* 0x20 class    */
				(byte)24, /* 0x18 ins */
				01, /* p1 */
				00, /* p2 */
				(byte) lcByte /* lc */ };

		CommandAPDU result = new CommandAPDU(mktCommand.length + lcByte);		
		result.append(mktCommand);
		if (displayTag != null) {
			result.append(displayTag);
			result.append(_prompt.getBytes());
		}
		result.append(commandToPerform);

		return result;
	}

	/**
	 * Wraps a CHANGE REFERENCE DATA (INS 0x24) for the PIN reference in an outer command with CLA
	 * 0x20 and INS 0x19. The layout follows the verify variant, with room for the PIN block twice
	 * and an extra byte after the encoder bytes that holds the block length plus 6.
	 */
	private  CommandAPDU createChangePasswordCommandAlternative(String _prompt,
			OCFCertificateInfo _info, boolean _useLC, PinInformationProvider pip) {

		byte[] pinBlock = pip.padPin( _info, null );
		PinEncoder _encoder = pip.getPinEncoder( _info );

		LOG.debug("_prompt : " + _prompt );
		LOG.debug("_key : " + HexString.hexify( _info.getPinID() ) );
		LOG.debug("_pinBlockLength : " + (pinBlock == null ? -1: pinBlock.length) );
		LOG.debug("_pinBlockFiller : " + pip.getPasswordBlockFiller( _info ) );
		LOG.debug("_encoding : " + _encoder );

		byte[] displayTag = null;
		if (_prompt != null && _prompt.length() > 0) {
			displayTag = new byte[] { (byte) 0x50, (byte) _prompt.getBytes().length};
		}

		// With an 8-byte block and _useLC false, the array is 9 + 2 × 9 = 27 bytes. Byte 1 holds
		// 25 and byte 4 holds 14. The CHANGE header sits at 5 to 8, byte 9 holds 16, and the two
		// copies fill 10 to 17 and 18 to 25. Bytes not written stay zero.
		byte[] commandToPerform = new byte[9 + 2 * (pinBlock == null ?  0 : (pinBlock.length+1))  + (_useLC ? 1: 0) ];

		int index = 0;
		commandToPerform[ index++ ] = (byte) 0x52;
		commandToPerform[ index++ ] = (byte) (commandToPerform.length - 2) ;

		commandToPerform[ index++ ] = (byte)   ( 
				( _encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK ||
				_encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK ) ?
						2 :
							1 );
		commandToPerform[ index++ ] = (byte) ( 
				( _encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK ||
				_encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK )  
				?  7 :                
					6 );
		commandToPerform[ index++ ] = (byte)   (pinBlock == null ? 0 : (pinBlock.length+6 )) ;
		commandToPerform[ index++ ] = 0x00; // class
		commandToPerform[ index++ ] = 0x24;
		commandToPerform[ index++ ] = 0x00;
		commandToPerform[ index++ ] = _info.getPinID();

		if (pinBlock != null) {
			// The inner Lc counts both copies of the block, e.g. 2 × 8 = 16.
			commandToPerform[ index++ ] = (byte) (pinBlock.length * 2);

			LOG.debug("commandToPerform : " + HexString.hexify( commandToPerform, true, false ) );
			LOG.debug("       pinBlock  : " + HexString.hexify( pinBlock, true, false ) );

			System.arraycopy( pinBlock, 0, commandToPerform, index, pinBlock.length);			
			index += pinBlock.length ;
			System.arraycopy( pinBlock, 0, commandToPerform, index, pinBlock.length);
		}

		// Lc is built as in the verify variant, e.g. 2 + 9 + 27 = 38 for the example above, and is
		// likewise limited to one byte.
		int lcByte = (displayTag == null ? 0 : displayTag.length + _prompt.getBytes().length) + commandToPerform.length; 

		byte[] mktCommand = { 32 /* 0x20 class */, 
				25 /* 0x19 ins */,
				1 /* p1 */,
				0 /* p2 */,
				(byte)(lcByte) /* lc */ };

		CommandAPDU result = new CommandAPDU( mktCommand.length + lcByte);		
		result.append(mktCommand);
		if (displayTag != null) {
			result.append(displayTag);
			result.append(_prompt.getBytes());
		}
		result.append(commandToPerform);

		return result;
	}

	/**
	 * Raw control codes go to the inner PC/SC 2.0 handler; this class adds nothing to this call or
	 * the next.
	 */
	@Override
	public byte[] sendTerminalCommand(int controlCode,
			byte[] controlStructure) throws IllegalArgumentException, CardTerminalException {
		return terminalHandler.sendTerminalCommand(controlCode, controlStructure);
	}

	@Override
	public boolean isStructureForFeatureValid(int controlCode,
			byte[] controlStructure) throws IllegalArgumentException {
		return terminalHandler.isStructureForFeatureValid(controlCode, controlStructure);
	}



}
