package de.dalrefen.gov2.jca_provider.ocf.channel;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Mutable state of one command exchange, created per send by ChannelCommunicationModifier and
 * handed to each layer in turn. During sending, setResponse is called once per command. After a
 * chain of several commands, getResponse therefore holds the response to the last command sent.
 * When a send fails, the throwable is set and the remaining commands are not sent, so an earlier
 * response may sit next to the throwable. The modifier rethrows any non-null throwable after the
 * fromCard pass and ignores the response in that case. A layer that wants to turn a failure into a
 * result must set the throwable back to null. Marking the state finished together with PHASE_POST
 * before sending suppresses the fromCard pass entirely, and the caller then receives a generic
 * CardTerminalException.
 */
public interface CardCommunication
{
	/**
	 * Constant: prepare-phase of the card communication.
	 * Assigned value: 0
	 */
	public static final int PHASE_PREPARE = 0;
	
	/**
	 * Constant: post-phase of the card communication.
	 * Assigned value: 1
	 */
	public static final int PHASE_POST = 1;
	
	/**
	 * Set the information for the current Throwable state.
	 * This value is set to null if no Throwable occured.
	 * The data is not checked for collide with
	 * other values (the result could be:
	 * 		If throwable is null and response is null, the result of
	 * 			the card communication is undefined</br>
	 * 		If throwable is not null and response is valid, the result
	 * 			of the card communication ist undefined
	 * ).
	 * 
	 * @param throwable Throwable information for the current card
	 * 		communication state
	 */
	public void setThrowable(Throwable throwable);

	/**
	 * Get the information for the current Throwable state.
	 * This value is null if no Throwable occured.
	 * 
	 * @return Throwable information for the current card communication
	 * 		state
	 */
	public Throwable getThrowable();
	
	/**
	 * Set the current CommandAPDU to send to the card.<p>
	 * 
	 * Useful for all card commands not using the command chaining mechanism. 
	 * Otherwise {@link #setCommands(CommandAPDU[])} should be used for all others.
	 * 
	 * @param commandAPDU current CommandAPDU to send to the card
	 * @throws IllegalArgumentException if the command-apdu is null
	 */
	public void setCommand(CommandAPDU commandAPDU) throws IllegalArgumentException;
	
	/**
	 * Set the current command-apdu(s)s to send to the card.<p>
	 * 
	 * Useful for all card commands using the command chaining mechanism. Otherwise
	 * {@link #setCommand(CommandAPDU)} should be used.
	 * 
	 * @param commandAPDU current CommandAPDUs to send to the card
	 * @throws IllegalArgumentException if the given array is null or contains a 
	 * null reference or the given array is empty
	 */
	public void setCommands(CommandAPDU[] commandAPDU) throws IllegalArgumentException;
	
	/**
	 * Get the current CommandAPDUs to send to the card.
	 * 
	 * @return the array of current CommandAPDUs to send to the card
	 */
	public CommandAPDU[] getCommands();
	
	/**
	 * Set the current ResponseAPDU from the card.
	 * 
	 * During the preparation to send card commands, this entry is set to null
	 * or with previously received response.
	 * 
	 * @param responseAPDU current ResponseAPDU from the card
	 * @throws IllegalArgumentException if the given response-apdu is illegal
	 */
	public void setResponse(ResponseAPDU responseAPDU) throws IllegalArgumentException;
	
	/**
	 * Set the current ResponseAPDUs from the card.
	 * 
	 * During the preparation to send card commands, this entry is set to null
	 * or with previously received response.
	 * 
	 * @param responseAPDUs current ResponseAPDUs from the card
	 * @throws IllegalArgumentException if the given array is null
	 * or contains null entries or is empty
	 */
	public void setResponses(ResponseAPDU[] responseAPDUs) throws IllegalArgumentException;
	
	/**
	 * Get the last ResponseAPDUs from the card.
	 * 
	 * The hole CommandAPDU last send to the card did use the command 
	 * chaining mechanism. So each single ResponseAPDU to the card can be 
	 * received for the command chain. If the CommandAPDU
	 * last send to the card did not use the command chaining 
	 * mechanism, {@link #getResponse()} should be used.
	 * 
	 * During the preparation to send card ommands, this entry is set to null
	 * or with previously received responses.
	 * 
	 * @return all ResponseAPDUs from the card for a command chain
	 */
	public ResponseAPDU[] getResponses();
	
	/**
	 * Get the last ResponseAPDU from the card.
	 * 
	 * The hole CommandAPDU last send to the card did not use the command 
	 * chaining mechanism. This API method should be used for using such a
	 * CommandAPDU. For command chaining see {@link #getResponses()}.
	 * 
	 * During the preparation to send card ommands, this entry is set to null
	 * or with previously received responses.
	 * 
	 * @return last ResponseAPDU from the card
	 */
	public ResponseAPDU getResponse();
	
	/**
	 * Set the current type of processing.
	 * Allowed values are 
	 * 
	 * {@link #PHASE_PREPARE} 
	 * define the card communication in preparation phase (first 
	 * phase - prepare the card communication)
	 * 
	 * and
	 * 
	 * {@link #PHASE_POST} 
	 * define the card communication in post phase (second phase -
	 * after receiving the response from card and post processing)
	 * 
	 * @param phase current type of processing
	 * @throws IllegalArgumentException if a illegal constant is given or
	 * 		the current state of the card communication is not able to set
	 * 		the phase (if there are missmatches on the phase and the other
	 * 		entries of this interface) 
	 */
	public void setPhase(int phase) throws IllegalArgumentException, IllegalStateException;
	
	/**
	 * Get the type of the current type of processing.
	 * 
	 * allowed values are 
	 * 
	 * {@link #PHASE_PREPARE} 
	 * define the card communication in preparation phase (first 
	 * phase - prepare the card communication)
	 * 
	 * and
	 * 
	 * {@link #PHASE_POST} 
	 * define the card communication in post phase (second phase -
	 * after receiving the response from card and post processing)
	 * 
	 * @return current type of processing
	 */
	public int getPhase();
	
	/**
	 * Set the flag defining the card communication finished.
	 * If the card communication will not be finished this methode has
	 * not to be set to false.
	 * 
	 * @param finished the current phase finished
	 */
	public void setFinished(boolean finished);
	
	/**
	 * Get the flag defining the card communication finished.
	 * 
	 * @return the current phase finished
	 */
	public boolean isFinished();
}
