/*
 * Secures a list of command APDUs with secure messaging and unwraps the card's responses.
 * executeInt does both in one call: sm.toCard on the commands, then the connector sends them, then
 * sm.fromCard on the responses. parameterStep and resultStep split the same work around the field
 * cc, which the first fills and the second consumes and clears. Calls must alternate, and a call
 * out of order throws IllegalStateException.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.transmitAPDU;

import de.dalrefen.common.ArrayUtil;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.gov2.jca_provider.ocf.TransmitCommand;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.ServerStep;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.Function;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.FunctionConnector;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.server.functions.impl.AbstractFunction;
import de.dalrefen.gov2.jca_provider.ocf.channel.CardCommunication;
import de.dalrefen.gov2.jca_provider.ocf.channel.SecureMessaging;
import de.dalrefen.gov2.jca_provider.ocf.channel.impl.CardCommunicationImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class TransmitAPDU
	extends AbstractFunction<List<ResponseAPDU>, TransmitAPDUParameter, TransmitAPDUResult>
	implements Function<List<ResponseAPDU>, TransmitAPDUParameter, TransmitAPDUResult>,
			   ServerStep<TransmitAPDUParameter, TransmitAPDUResult>{
		
	/**
	 * Shared by executeInt and both step methods; the constructor rejects null.
	 */
	private SecureMessaging<?, ?, ?> sm = null;
	
	public TransmitAPDU(	FunctionConnector<List<ResponseAPDU>, TransmitAPDUParameter, TransmitAPDUResult> fc,
							SecureMessaging<?, ?, ?> sm)
		throws IllegalArgumentException{
		super(fc);
		AssertUtil.notNull(sm, "Secure Messaging");
		this.sm = sm;
	}
	
	/**
	 * Pending exchange between parameterStep and resultStep; it is non-null exactly while a
	 * secured parameter awaits its responses.
	 */
	private CardCommunication cc = null;

	@Override
	public TransmitAPDUResult executeInt(TransmitAPDUParameter parameter) throws Throwable {
		List<CommandAPDU> commands = new ArrayList<>();
		for(TransmitCommand tc : parameter.getCommandList()){
			commands.add(tc.getCommand());
		}
		// A local CardCommunication, not the field, so executeInt does not disturb a pending step
		// exchange.
		CardCommunication cc = new CardCommunicationImpl(commands.toArray(new CommandAPDU[commands.size()]));		
		//sm secure apdu
		sm.toCard(cc);
		
		//configure parameter with secure part
		//execute from sm to next executable function component
		//get result
		TransmitAPDUParameter securedParameter = new TransmitAPDUParameter(TransmitCommand.create(cc.getCommands()));
		TransmitAPDUResult securedResult = connector.execute(securedParameter);
		// A failure from the connector is passed on without calling sm.fromCard, keeping only its
		// throwable.
		if(securedResult.getThrowable() != null){
			return new TransmitAPDUResult(securedResult.getThrowable());
		}
		
		//unwrap result
		cc.setResponses(securedResult.getResponseList().toArray(new ResponseAPDU[securedResult.getResponseList().size()]));
		// The finished flag is reset after the responses are set and before sm.fromCard processes
		// them, in both executeInt and resultStep.
		cc.setFinished(false);
		sm.fromCard(cc);
		
		//rewrap into result class
		return new TransmitAPDUResult(Arrays.asList(cc.getResponses()));
	}

	@Override
	public TransmitAPDUResult createResult(Throwable throwable) {
		return new TransmitAPDUResult(throwable);
	}

	@Override
	public <P extends TransmitAPDUParameter, Q extends TransmitAPDUResult> P executeStep(
		int stepSelect, Class<Q> resultClass, Q result,
		Class<P> parameterClass, P parameter, Object[] additionalParameters)
		throws IllegalArgumentException, InternalError {
		return null;
	}

	@Override
	public synchronized <Q extends TransmitAPDUParameter> Q parameterStep(
		int stepSelect, Class<Q> parameterClass, Q parameter,
		Object[] additionalParameters) throws IllegalArgumentException,
		InternalError {
		
		if(cc != null){
			throw new IllegalStateException("cc already initialized from another parameterStep");
		}
		
		List<CommandAPDU> commands = new ArrayList<>();
		for(TransmitCommand tc : parameter.getCommandList()){
			commands.add(tc.getCommand());
		}
		CardCommunication pending = new CardCommunicationImpl(commands.toArray(new CommandAPDU[commands.size()]));		
		//sm secure apdu
		sm.toCard(pending);
		// Stored only after sm.toCard returns, so a failing toCard leaves cc null and a new
		// parameterStep can still start.
		cc = pending;
		List<TransmitCommand> resultList = new ArrayList<>();
		CommandAPDU[] securedCommands = cc.getCommands();
		if(!ArrayUtil.isNullOrEmpty(securedCommands)){
			for(int i = 0; i < securedCommands.length; i++){
				// The i-th secured command keeps the accepted-response list of the i-th original
				// command, which requires sm.toCard to leave the command count unchanged; with
				// more secured commands than originals, get(i) throws IndexOutOfBoundsException.
				resultList.add(new TransmitCommand(securedCommands[i], parameter.getCommandList().get(i).getAcceptedResponseList()));
			}
		}
		TransmitAPDUParameter securedParameter = new TransmitAPDUParameter(resultList);
		return parameterClass.cast(securedParameter);
	}

	@Override
	public synchronized <Q extends TransmitAPDUResult> Q resultStep(int stepSelect,
																	Class<Q> resultClass, 
																	Q result,
																	Object[] additionalParameters)
		throws IllegalArgumentException, InternalError {
		
		if(cc == null){
			throw new IllegalStateException("cc not initialized from parameterStep");
		}
		
		try{
			cc.setResponses(result.getResponseList().toArray(new ResponseAPDU[result.getResponseList().size()]));
			cc.setFinished(false);
			sm.fromCard(cc);		
			TransmitAPDUResult returnResult = new TransmitAPDUResult(Arrays.asList(cc.getResponses()));
			return resultClass.cast(returnResult);
		}finally{
			// Cleared even when unwrapping fails, so the next parameterStep is not blocked by a
			// stale exchange.
			cc = null;
		}
	}


		
}
