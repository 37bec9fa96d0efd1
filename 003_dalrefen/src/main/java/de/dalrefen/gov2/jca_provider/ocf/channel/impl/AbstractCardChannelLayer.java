package de.dalrefen.gov2.jca_provider.ocf.channel.impl;

import de.dalrefen.gov2.jca_provider.ocf.channel.CardChannelLayer;
import de.dalrefen.gov2.jca_provider.ocf.channel.CardCommunication;

import opencard.core.service.CHVDialog;
import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public abstract class AbstractCardChannelLayer<T> implements CardChannelLayer<T>
{
	protected T layerData = null;
	protected boolean layerDataRequired = false;
	
	/**
	 * @param layerDataRequired false if no layer specific data is 
	 * 		required for this layer (layer should be static regarding
	 * 		its functionality), true if layer specific data has to
	 * 		be set
	 */
	protected AbstractCardChannelLayer(boolean layerDataRequired)
	{
		this.layerDataRequired = layerDataRequired;
	}
	
	/**
	 * @param layerData layer specific data
	 * @throws IllegalArgumentException if the given layerData is null or illegal
	 * @see CardChannelLayer#setLayerData(Object)
	 */
	public AbstractCardChannelLayer(T layerData) throws IllegalArgumentException
	{
		//layer data is required
		this.layerDataRequired = true;
		//set layer data
		setLayerData(layerData);
	}
	
	/**
	 * Check the card communication is in a state this layer can process.
	 * If the card communication is null an IllegalArgumentException is thrown.
	 * If required layer data is not set, the card communication is not in the
	 * expected phase or finished state, the commands are null, empty or incomplete,
	 * or at post phase response and throwable are both null, the card communication
	 * is ended with the error set as its throwable, marked finished and set to
	 * {@link CardCommunication#PHASE_POST}.
	 * 
	 * @param cardCommunication the card communication to check
	 * @param finishedCheck
	 * 		true if the phase has to be finished
	 * 		false if the phase has to be not finished 
	 * 		null if the state of finished is not relevant
	 * @param phase the expected phase
	 * @return true if the card communication has not to be processed
	 * 		false if the card communication has to be processed
	 * 		The process should continue by processing the card communication depending
	 * 		on the given phase and the state of finished.
	 */
	private boolean checkCardCommunication(CardCommunication cardCommunication, Boolean finishedCheck, int phase)
	{
		//communication not permitted to check as null
		if(cardCommunication == null)
			throw new IllegalArgumentException("card communication not permitted as null");
		//layer specific data (requested by layer and) not set / initialized
		if(layerDataRequired && layerData == null)
			return endWithError(cardCommunication, new IllegalStateException("layer in illegal state, required layer data not present"));
		//illegal phase
		if(cardCommunication.getPhase() != phase)
			return endWithError(cardCommunication, new IllegalArgumentException("card communication not in expected phase"));
		//illegal finish state
		if(finishedCheck != null && cardCommunication.isFinished() != finishedCheck.booleanValue())
			return endWithError(cardCommunication, new IllegalArgumentException("card communication not at expected finished state"));
		//check maintaining of card communication state for expected phase
		if(phase == CardCommunication.PHASE_PREPARE)
			return checkCardCommunicationPreparePhase(cardCommunication);
		else
			return checkCardCommunicationPostPhase(cardCommunication);
	}

	/**
	 * Always returns true so checks can end with return endWithError(...). Any earlier throwable
	 * is overwritten.
	 */
	private boolean endWithError(CardCommunication cardCommunication, Throwable throwable)
	{
		//return communication with the current exception without running the card communication
		cardCommunication.setThrowable(throwable);
		cardCommunication.setFinished(true);
		//throwable can only target response phase, so set to post phase
		cardCommunication.setPhase(CardCommunication.PHASE_POST);
		return true;
	}
	
	private boolean checkCardCommunicationPostPhase(CardCommunication cardCommunication)
	{
		//check illegal response and throwable is both null
		ResponseAPDU response = cardCommunication.getResponse();
		Throwable throwable = cardCommunication.getThrowable();
		// In post the outcome must be a response or a failure; with neither there is nothing to
		// pass back.
		if(response == null && throwable == null)
			return endWithError(cardCommunication, new IllegalArgumentException("response and throwable cannot be both null at post phase"));
		//check the commands as in prepare phase
		return checkCardCommunicationPreparePhase(cardCommunication);
	}
	
	private boolean checkCardCommunicationPreparePhase(CardCommunication cardCommunication)
	{
		//check illegal commands
		CommandAPDU[] commands = cardCommunication.getCommands();
		if(commands == null)
			return endWithError(cardCommunication, new IllegalArgumentException("commands of card communication not permitted as null"));
		if(commands.length<1)
			return endWithError(cardCommunication, new IllegalArgumentException("commands of card communication not permitted as empty array"));
		for (int i = 0; i < commands.length; i++)
		{
			if (commands[i] == null)
				return endWithError(cardCommunication, new IllegalArgumentException("commands of card communication not permitted as null"));
			// Four bytes is the CLA INS P1 P2 header every command APDU carries.
			if (commands[i].getLength() < 4)
				return endWithError(cardCommunication, new IllegalArgumentException("commands of card communication not permitted as incomplete commands, at least 4 byte commands expected"));
		}
		//check normal call states set
		return false;
	}
	
	/**
	 * Check the layer data to set is valid for the use
	 * of this as layer specific data for the inheriting
	 * layer implementation.
	 * If the given layer specific data object is not
	 * valid or cannot be set, an IllegalArgumentException
	 * should be thrown.
	 * 
	 * An overwriting of the layer specific data using 
	 * the same interface is not allowed.
	 * 
	 * The layer specific data is checked and set when
	 * either the layer specific data is given to the
	 * constructor or when the layer specific data is
	 * set with {@link #setLayerData(Object)}.
	 * 
	 * 
	 * @param layerData the layer data to set
	 * @throws IllegalArgumentException
	 * 		if the given layer data is null or invalid
	 */
	protected abstract void checkLayerDataValid(T layerData) throws IllegalArgumentException;
	
	/**
	 * @param cardCommunication the card communication at post phase
	 * @throws IllegalArgumentException
	 * 		if the given card communication is illegal
	 * 		this is possible if the commands are illegal
	 * 		or the phase, finished state and response state
	 * 		miss match
	 * @see CardChannelLayer#fromCard(CardCommunication)
	 */
	protected abstract void fromCardInt(CardCommunication cardCommunication);

	/**
	 * @param cardCommunication the card communication at prepare phase
	 * @throws IllegalArgumentException
	 * 		if the given card communication is illegal
	 * 		this is possible if the commands are illegal
	 * 		or the phase, finished state and response state
	 * 		miss match
	 * @see CardChannelLayer#toCard(CardCommunication)
	 */
	protected abstract void toCardInt(CardCommunication cardCommunication);
		
	/**
	 * @param cardCommunication the card communication at prepare phase
	 * @param chvControl chv control {@link #toCard(CardCommunication)}. @see {@link #toCard(CardCommunication)}.
	 * @param chvDialog chv dialog {@link #toCard(CardCommunication)}. @see {@link #toCard(CardCommunication)}.
	 * @throws IllegalArgumentException
	 * 		if the given card communication is illegal
	 * 		this is possible if the commands are illegal
	 * 		or the phase, finished state and response state
	 * 		miss match
	 * @see CardChannelLayer#toCardVerified(CardCommunication, CHVControl, CHVDialog)
	 */
	protected abstract void toCardVerifiedInt(CardCommunication cardCommunication, CHVControl chvControl, CHVDialog chvDialog);
	
	/**
	 * An already finished communication is not skipped quietly: its throwable is replaced by an
	 * IllegalArgumentException.
	 */
	@Override
	public final void fromCard(CardCommunication cardCommunication) throws IllegalArgumentException
	{
		//check the given arguments
		if(checkCardCommunication(cardCommunication, false, CardCommunication.PHASE_POST))
			//layer already finished / has thrown an exception
			return;
		//process layer
		try
		{
			// Errors are caught as well. Any failure becomes finished, post and throwable, so the
			// caller's loop stops instead of unwinding.
			fromCardInt(cardCommunication);
		}
		catch(Throwable t)
		{
			cardCommunication.setFinished(true);
			cardCommunication.setThrowable(t);
			cardCommunication.setPhase(CardCommunication.PHASE_POST);
		}
	}
	
	@Override
	public T getLayerData()
	{
		return layerData;
	}
	
	/**
	 * synchronized so that of two concurrent first calls only one stores its data and the other
	 * gets IllegalStateException.
	 */
	@Override
	public final synchronized void setLayerData(T layerData) throws IllegalArgumentException, IllegalStateException
	{
		//check
		if(layerData == null)
			throw new IllegalArgumentException("layer data not permitted as null");
		// Once set, layer data stays for the life of the layer.
		if(this.layerData != null)
			//layer data was already set, cannot be cancelled
			throw new IllegalStateException("layer data already set");
		//layer specific checks, if layer data is valid
		checkLayerDataValid(layerData);
		//set
		this.layerData = layerData;
	}
	
	@Override
	public final void toCard(CardCommunication cardCommunication) throws IllegalArgumentException
	{
		//check the given arguments
		if(checkCardCommunication(cardCommunication, false, CardCommunication.PHASE_PREPARE))
			//layer already finished / has thrown an exception on post phase
			//or prior layer already finished / has thrown an exception on prepase phase (-> should switch prepare to post)
			return;
		//process layer
		try
		{
			// Same conversion of failures as in fromCard.
			toCardInt(cardCommunication);
		}
		catch(Throwable t)
		{
			cardCommunication.setFinished(true);
			cardCommunication.setThrowable(t);
			cardCommunication.setPhase(CardCommunication.PHASE_POST);
		}
	}

	@Override
	public final void toCardVerified(CardCommunication cardCommunication, CHVControl chvControl, CHVDialog chvDialog) throws IllegalArgumentException
	{
		//check the given arguments
		if(checkCardCommunication(cardCommunication, false, CardCommunication.PHASE_PREPARE))
			//layer already finished / has thrown an exception on post phase
			//or prior layer already finished / has thrown an exception on prepase phase (-> should switch prepare to post)
			return;
		//process layer
		try
		{
			toCardVerifiedInt(cardCommunication, chvControl, chvDialog);
		}
		catch(Throwable t)
		{
			cardCommunication.setFinished(true);
			cardCommunication.setThrowable(t);
			cardCommunication.setPhase(CardCommunication.PHASE_POST);
		}
	}

	@Override
	public final String toString()
	{
		return super.toString()+"(LayerDataRequired: "+this.layerDataRequired+", LayerData: "+this.layerData+")";
	}
	
	@Override
	public boolean isLayerDataRequired()
	{
		return this.layerDataRequired; 
	}
	
	
	
}
