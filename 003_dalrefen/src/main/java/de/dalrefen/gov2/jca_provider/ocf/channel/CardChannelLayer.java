package de.dalrefen.gov2.jca_provider.ocf.channel;

import opencard.core.service.CHVDialog;
import opencard.core.terminal.CHVControl;

/**
 * One stage in the chain run by ChannelCommunicationModifier. Every call changes the one
 * CardCommunication passed in and returns nothing, so results travel only through that object.
 * toCard or toCardVerified runs in list order while the phase is PHASE_PREPARE. fromCard runs
 * afterwards in reverse order, and only on layers whose prepare hook was called. A layer that
 * switches to PHASE_POST during prepare stops the chain, and the commands are then not sent. It
 * must leave a response or a throwable, or the caller gets a generic CardTerminalException.
 * Setting finished during prepare only skips the remaining prepare hooks: the commands are still
 * sent and the flag is cleared. During post it skips the remaining fromCard hooks. Layer data is
 * write-once. AbstractCardChannelLayer ends every communication with an IllegalStateException
 * while required data is missing.
 */
public interface CardChannelLayer<T>
{
	/**
	 * Set layer specific data.
	 * 
	 * The data set by this methode cannot be overwritten or deleted.
	 * Further only data valid at the individual layer implementation can
	 * be set.
	 * 
	 * Only one instance of the layer specific data can be set on an instance
	 * of this interface.
	 * 
	 * @param layerData layer specific data
	 * @throws IllegalArgumentException if the given layerData is null or illegal
	 * @throws IllegalStateException if a instance of the layer specific data 
	 * is already set for this interface
	 */
	public void setLayerData(T layerData) throws IllegalArgumentException, IllegalStateException;
	
	/**
	 * Get layer specific data.
	 * 
	 * @return layer specific data, if already set otherwise null
	 */
	public T getLayerData();
	
	/**
	 * The card communication is just about to be called.
	 * In this methode state of the card before the card communication and
	 * the aimed card communication can be checked/processed.
	 * 
	 * @param cardCommunication the whole card communication state 
	 * initialized with the to send command-apdu(s) prepared for preprocessing 
	 * the CommandAPDU with the given layer of this interface
	 * @param chvControl chv control {@link #toCard(CardCommunication)}. @see {@link #toCard(CardCommunication)}.
	 * @param chvDialog chv dialog {@link #toCard(CardCommunication)}. @see {@link #toCard(CardCommunication)}.
	 * Be sure to process card communication only if the preferend phase of
	 * the given card communication is set to {@link CardCommunication#PHASE_PREPARE}.
	 * During preprocessing the card communication state (target card) would 
	 * have to be maintained or the command-apdu would have to be maintained.
	 * The card communication state could be changed in the following way:<p>
	 * <ul>
	 * <li>change the phase of the processing to post phase
	 * <li>change throwable if exception occure
	 * <li>change all the command-apdu at even multiple command-apdu
	 * <li>change response(s) to consistent (with other values of the {@link CardCommunication} state) 
	 * values (if set from prioir layer (only really needed if an exception has been thrown 
	 * during at the response of the card))
	 * <li>define a new card state as finished
	 * <li>nothing (return state unchanged)
	 * </ul>
	 * @throws IllegalArgumentException if the given card communication 
	 * is null, in an illegal state, with null or illegal values (commands or response)
	 */
	public void toCardVerified(CardCommunication cardCommunication, CHVControl chvControl, CHVDialog chvDialog) throws IllegalArgumentException;
	
	/**
	 * The card communication is just about to be called.
	 * In this methode state of the card before the card communication and
	 * the aimed card communication can be checked/processed.
	 * 
	 * @param cardCommunication the whole card communication state 
	 * initialized with the to send command-apdu(s) prepared for preprocessing 
	 * the CommandAPDU with the given layer of this interface
	 * Be sure to process card communication only if the preferend phase of
	 * the given card communication is set to {@link CardCommunication#PHASE_PREPARE}.
	 * During preprocessing the card communication state (target card) would 
	 * have to be maintained or the command-apdu would have to be maintained.
	 * The card communication state could be changed in the following way:<p>
	 * <ul>
	 * <li>change the phase of the processing to post phase
	 * <li>change throwable if exception occure
	 * <li>change all the command-apdu at even multiple command-apdu
	 * <li>change response(s) to consistent (with other values of the {@link CardCommunication} state) 
	 * values (only really needed if an exception has been thrown during at the response of the card)
	 * <li>define a new card state as finished
	 * <li>nothing (return state unchanged)
	 * </ul>
	 * @throws IllegalArgumentException if the given card communication 
	 * is null, in an illegal state, with null or illegal values (commands or response)
	 */
	public void toCard(CardCommunication cardCommunication) throws IllegalArgumentException;
	
	/**
	 * The card response has been finished. In this methode state of the card 
	 * communication and the response from card could be checked or 
	 * postprocessed.
	 * 
	 * @param cardCommunication the whole card communication state 
	 * initialized with the responses from the card or exceptions thrown after
	 * sending the commands to the card.
	 * Be sure to process card communication only if the preferend phase of
	 * the given card communication is set to {@link CardCommunication#PHASE_POST}.
	 * During preprocessing the card communication state (target card) would 
	 * have to be maintained or the command-apdu would have to be maintained.
	 * The card communication state could be changed in the following way:<p>
	 * <ul>
	 * <li>change the phase of the processing (should be without effect)
	 * <li>change throwable if exception occure
	 * <li>change all the command-apdu (should be without effect)
	 * <li>change the the last response
	 * <li>define a new card state as finished (should be without effect)
	 * <li>nothing (return state unchanged)
	 * </ul>
	 * @throws IllegalArgumentException if the given card communication 
	 * is null, in an illegal state, with null or illegal values (commands or response)
	 */
	public void fromCard(CardCommunication cardCommunication) throws IllegalArgumentException;
	
	/**
	 * Gives the information if layer specific data is required for this 
	 * card channel layer. If true is returned the layer specific data 
	 * has to be initialized with {@link #setLayerData(Object)}. If false
	 * is returned setting the layer specific data is optional.
	 * 
	 * @return flag if layer specific data is required for this card
	 * 		channel layer
	 */
	public boolean isLayerDataRequired();
}
