/*
 * Reads a card file by building one command APDU and sending it through the TransmitAPDU function
 * given to the constructor, returning the response data wrapped in a ReadResult. In the direct
 * path, executeInt builds the command with create, transmits it and takes the data of the first
 * response, or wraps the reported throwable. In the split path, parameterStep builds the command
 * and passes it through the transmitter's step 0, and later resultStep runs the returned
 * TransmitAPDUResult through the transmitter's result step 0 and then evaluate. executeStep is not
 * supported, and evaluate is bounded to exactly one response.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.read;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.HexUtil;
import de.dalrefen.gov2.jca_provider.ocf.TransmitCommand;
import de.dalrefen.gov2.jca_provider.ocf.apdu.GISOCommandAPDU;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.ServerStep;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.Function;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.TransmitCommandCreator;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.TransmitResultEvaluator;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.impl.AbstractFunction;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.TransmitAPDU;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.TransmitAPDUParameter;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.TransmitAPDUResult;

import java.util.List;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class Read
       extends AbstractFunction<byte[], ReadParameter, ReadResult>
       implements Function<byte[], ReadParameter, ReadResult>
                , ServerStep<TransmitAPDUParameter, ReadResult>
                , TransmitCommandCreator<ReadParameter>
                , TransmitResultEvaluator<ReadResult> {

	/**
	 * Set only by the constructor; executeInt and resultStep assert it is non-null before use, and
	 * parameterStep calls it directly.
	 */
	private TransmitAPDU transmit = null;
	
	
	
	/**
	 * constructor
	 * 
	 * @param transmit the TransmitAPDU function to use for transmitting command APDUs
	 */
	public Read(TransmitAPDU transmit)
		   throws IllegalArgumentException {
		this.transmit = transmit;
	} // constructor
	
	
	
	@Override
	public ReadResult executeInt(ReadParameter parameter)
			throws Throwable {
		// Fails before any command is built when no transmitter was supplied.
		AssertUtil.notNull (transmit, "TransmitAPDU");
		TransmitAPDUParameter transmitParameter = null;
		TransmitAPDUResult result = null;
		
		// A null accepted-response list is forwarded to TransmitCommand.create unchanged.
		transmitParameter = new TransmitAPDUParameter (create (parameter, null));
		
		result = transmit.execute (transmitParameter);

		// On a reported failure the response list is not read, so a failed transmit never reaches
		// the get(0) below.
		if (result.getThrowable() != null) {
			return new ReadResult (result.getThrowable());
		} // if
		// Exactly one command was sent, so only the first response's data becomes the file
		// content.
		return new ReadResult (result.getResponseList().get (0).data());
	} // executeInt



	@Override
	public ReadResult createResult(Throwable throwable) {
		return new ReadResult (throwable);
	} // createResult



	@Override
	public <P extends TransmitAPDUParameter,
	        Q extends ReadResult>
	P executeStep(int stepSelect,
			      Class<Q> resultClass,
			      Q result,
			      Class<P> parameterClass,
			      P parameter,
			      Object... additionalParameters)
		   throws IllegalArgumentException,
                  InternalError {
		// Combined stepping is rejected; callers must use parameterStep followed by resultStep.
		throw new UnsupportedOperationException();
	} // executeStep



	@Override
	/**
	 * Calling parameterStep with not-null parameter (batch use) or additional parameters (CommandAPDU list and last response object)
	 * results in IllegalArgumentException.
	 */
	public <Q extends TransmitAPDUParameter>
	Q parameterStep(
			      int stepSelect,
			      Class<Q> parameterClass,
			      Q parameter,
			      Object... additionalParameters) throws IllegalArgumentException, InternalError {
		// Uses exact class equality, so subclasses of TransmitAPDUParameter are rejected too.
		if (! TransmitAPDUParameter.class.equals (parameterClass)) {
			throw new IllegalArgumentException ("only TransmitAPDUParameter.class supported");
		}
		if ( parameter != null ) {
			throw new IllegalArgumentException ("parameter only expected as null");
		}
		// Together with the null check above, only a call with no caller-supplied parameter and no
		// additional parameters gets past this point.
		if (! de.dalrefen.common.ArrayUtil.isNullOrEmpty (additionalParameters)) {
			throw new IllegalArgumentException ("additionalParameters only expected as null or empty array");

		}

		// Because the guard above leaves additionalParameters empty, the block below is skipped,
		// readParameter stays null and create builds the fixed command.
		ReadParameter readParameter = null;

		if (! de.dalrefen.common.ArrayUtil.isNullOrEmpty (additionalParameters)) {
			if (((additionalParameters.length != 1) || (! ReadParameter.class.isInstance (additionalParameters[0])))) {
				throw new IllegalArgumentException ("exactly one additional parameter expected containing ReadParameter for batch execution");
			}
			readParameter = (ReadParameter) additionalParameters[0];
			if (readParameter == null) {
				return parameterClass.cast (new TransmitAPDUParameter());
			}
		}

		TransmitAPDUParameter transmitParameter = new TransmitAPDUParameter (create(readParameter, null));
		// The transmitter's step 0 turns the plain command into the parameter that is actually
		// returned to the caller for sending.
		TransmitAPDUParameter securedTransmitParameter= transmit.parameterStep (0, TransmitAPDUParameter.class, transmitParameter, null);
		return parameterClass.cast (securedTransmitParameter);
	} // parameterStep



	@Override
	public <Q extends ReadResult>
	Q resultStep(int stepSelect,
				   Class<Q> resultClass,
				   Q result,
				   Object... additionalParameters) throws IllegalArgumentException, InternalError {
		AssertUtil.notNull (transmit, "TransmitAPDU");
		TransmitAPDUResult unsecuredResult;

		// Exact class equality, as in parameterStep.
		if (! ReadResult.class.equals (resultClass)) {
			throw new IllegalArgumentException ("only ReadResult.class supported");
		} // if
		// At least one additional parameter is required; the single TransmitAPDUResult from the
		// transmit is expected here.
		AssertUtil.notNullOrEmpty (additionalParameters, "additionalParameters");

		if ((additionalParameters.length == 1) && (TransmitAPDUResult.class.isInstance (additionalParameters[0]))) {
			// The raw result goes through the transmitter's result step 0 first, so evaluate sees
			// the processed responses rather than the raw ones.
			unsecuredResult = transmit.resultStep (0, TransmitAPDUResult.class, TransmitAPDUResult.class.cast (additionalParameters[0]), null);
			return evaluate (resultClass, unsecuredResult, null);
		}
		throw new IllegalArgumentException ("exactly one additional parameter expected containing TransmitAPDUResult as result");
	} // resultStep



	@Override
	public List<TransmitCommand> create(ReadParameter parameter) {
		return create (parameter, null);
	} // create



	@Override
	public List<TransmitCommand> create(ReadParameter parameter, List<ResponseAPDU> acceptedResponseList) {
		CommandAPDU command = null;
		
		// A null parameter yields a fixed command parsed from a hex constant instead of one built
		// from length, offset and SFI.
		if (parameter == null) {
			command = new CommandAPDU (HexUtil.parse("00b00000000000"));
		} else {
			// Instruction 0xb0 is ISO 7816-4 READ BINARY; the first argument is true when more
			// than 256 bytes are requested. Without an SFI, offset 300 gives P1 = 300 / 256 = 1
			// and P2 = 300 % 256 = 44; with an SFI, P1 is the SFI byte and P2 is still offset %
			// 256.
			command = new GISOCommandAPDU (parameter.getLength() > 256
										, (byte) 0
										, (byte) 0xb0
										, parameter.getSfi() != null ? parameter.getSfi().byteValue() : (byte) (parameter.getOffset() / 256)
										, (byte) (parameter.getOffset() % 256)
										, null
										, parameter.getLength()
										);
		}
		return TransmitCommand.create (command, acceptedResponseList);
	} // create



	@Override
	public <Q extends ReadResult>
	Q evaluate(Class<Q> resultClass,
				    de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU.TransmitAPDUResult transmitResult,
				    int[] responseIndices) {
		// The indices returned by checkArguments replace the argument, and their first entry
		// selects the response read below.
		responseIndices = Util.checkArguments(resultClass, transmitResult, responseIndices, getMinimumCount(), getMaximumCount());

		// A failure short-circuits before any response is indexed.
		if (transmitResult.getThrowable() != null) {
			return resultClass.cast (new ReadResult (transmitResult.getThrowable()));
		}
		ReadResult readResult = new ReadResult (transmitResult.getResponseList().get (responseIndices[0]).data()); 

		return resultClass.cast (readResult);
	} // evaluate



	/**
	 * Minimum and maximum are both 1, so evaluate is called with bounds allowing exactly one
	 * response.
	 */
	@Override
	public int getMinimumCount() {
		return 1;
	} // getMinimumCount



	@Override
	public int getMaximumCount() {
		return 1;
	} // getMaximumCount



} // Read
