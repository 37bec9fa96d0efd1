/*
 * Sends command APDUs to an OpenCard CardChannel while passing each exchange through an ordered
 * list of channel layers. Each send builds a CardCommunication and runs it forward through the
 * layers' toCard hooks in list order. Unless a layer moves it to post phase, the resulting
 * commands are then transmitted. Finally it runs back through the same layers' fromCard hooks in
 * reverse order, and the last response is returned or the recorded Throwable thrown. Both send
 * methods share the one layer list, which add, set, remove and clearLayer edit.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel;

import de.dalrefen.gov2.jca_provider.ocf.channel.impl.CardCommunicationImpl;

import java.util.List;
import java.util.Vector;

import opencard.core.service.CHVDialog;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceInvalidCredentialException;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class ChannelCommunicationModifier
{
	private CardChannel channel = null;
	/**
	 * Layer order matters: index 0 sees outgoing commands first and incoming responses last.
	 */
	private List<CardChannelLayer<?>> layerList = null;
	
	public ChannelCommunicationModifier(CardChannel channel)
	{
		this.channel = channel;
		layerList = new Vector<CardChannelLayer<?>>();
	}

	public ResponseAPDU sendCommandAPDU(CommandAPDU cmdAPDU) throws InvalidCardChannelException, CardTerminalException
	{
		CardCommunication cc = new CardCommunicationImpl(cmdAPDU);
		
		//toCard
		int i = 0;
		// The loop stops as soon as a layer finishes the communication or moves it to post phase,
		// so i ends as the count of layers whose toCard ran; e.g. with three layers where the
		// second switches to post phase, i is 2 and fromCard later runs on layers 1 and 0.
		for(i=0;!cc.isFinished() && cc.getPhase() == CardCommunication.PHASE_PREPARE && i<layerList.size();i++)
			layerList.get(i).toCard(cc);
		
		// Commands reach the card only if no layer moved the communication to post phase.
		if(cc.getPhase() == CardCommunication.PHASE_PREPARE)
		{
			CommandAPDU[] commands = cc.getCommands();
			// Chained commands are sent in array order, each response being handed to setResponse.
			for(int j=0;j<commands.length;j++)
			{
				try
				{
					ResponseAPDU response = channel.sendCommandAPDU(commands[j]);
					cc.setResponse(response);
				}
				catch(Throwable t)
				{
					// The first failure is recorded and the remaining commands are not sent.
					cc.setThrowable(t);
					break;
				}
			}
			// The layers' fromCard accepts only a communication that is unfinished and in post
			// phase, so both are set here for the reverse pass to run.
			cc.setFinished(false);
			cc.setPhase(CardCommunication.PHASE_POST);
		}
		
		//fromCard
		if (!cc.isFinished() && (cc.getResponse() != null || cc.getThrowable() != null))
		{
			//use for number of processed layers for reverse processing of response
			for (int j = i - 1; !cc.isFinished() && j >= 0; j--)
				layerList.get(j).fromCard(cc);
			//respond throwable, if occured
			if (cc.getThrowable() != null)
			{
				Throwable t = cc.getThrowable();
				// InvalidCardChannelException and CardTerminalException are rethrown unchanged;
				// any other Throwable becomes the cause of a new CardTerminalException.
				if (InvalidCardChannelException.class.isInstance(t))
					throw (InvalidCardChannelException) t;
				else if (CardTerminalException.class.isInstance(t))
					throw (CardTerminalException) t;
				else
				{
					CardTerminalException cte = new CardTerminalException("communication failed");
					cte.initCause(t);
					throw cte;
				}
			}
			//there has been not throwable to prepase communication data, so return response
			return cc.getResponse();
		}
		// Reached when a layer marked the communication finished, or when it holds neither a
		// response nor a Throwable.
		throw new CardTerminalException("communication failed - unknown internal implementation error, communication finished and result is null");
	}
	
	/**
	 * Same flow as sendCommandAPDU, except that layers get toCardVerified with the CHV control and
	 * dialog, commands go through sendVerifiedAPDU, and CardServiceInvalidCredentialException is
	 * also rethrown unchanged.
	 */
	public final ResponseAPDU sendVerifiedAPDU(CommandAPDU command, CHVControl chvControl, CHVDialog chvDialog) throws InvalidCardChannelException, CardTerminalException, CardServiceInvalidCredentialException
	{
		CardCommunication cc = new CardCommunicationImpl(command);

		//toCardVerified
		int i = 0;
		for (i = 0; !cc.isFinished() && cc.getPhase() == CardCommunication.PHASE_PREPARE && i < layerList.size(); i++)
			layerList.get(i).toCardVerified(cc, chvControl, chvDialog);
		
		if(cc.getPhase() == CardCommunication.PHASE_PREPARE)
		{
			CommandAPDU[] commands = cc.getCommands();
			for(int j=0;j<commands.length;j++)
			{
				try
				{
					ResponseAPDU response = channel.sendVerifiedAPDU(commands[j], chvControl, chvDialog);
					cc.setResponse(response);
				}
				catch(Throwable t)
				{
					cc.setThrowable(t);
					break;
				}
			}
			cc.setFinished(false);
			cc.setPhase(CardCommunication.PHASE_POST);
		}
		
		//fromCard
		if (!cc.isFinished() && (cc.getResponse() != null || cc.getThrowable() != null))
		{
			//use for number of processed layers for reverse processing of response
			for (int j = i - 1; !cc.isFinished() && j >= 0; j--)
				layerList.get(j).fromCard(cc);
			//respond throwable, if occured
			if (cc.getThrowable() != null)
			{
				Throwable t = cc.getThrowable();
				if (InvalidCardChannelException.class.isInstance(t))
					throw (InvalidCardChannelException) t;
				else if (CardTerminalException.class.isInstance(t))
					throw (CardTerminalException) t;
				else if (CardServiceInvalidCredentialException.class.isInstance(t))
					throw (CardServiceInvalidCredentialException) t;
				else
				{
					CardTerminalException cte = new CardTerminalException("communication failed");
					cte.initCause(t);
					throw cte;
				}
			}
			//there has been not throwable to prepase communication data, so return response
			return cc.getResponse();
		}
		throw new CardTerminalException("communication failed - unknown internal implementation error, communication finished and result is null");
	}

	public boolean add(CardChannelLayer<?> layer) throws IllegalArgumentException
	{
		//check
		if(layer == null)
			throw new IllegalArgumentException("null not permitted");
		//execute
		return layerList.add(layer);
	}

	public void add(int index, CardChannelLayer<?> layer) throws IllegalArgumentException
	{
		//check
		if(layer == null)
			throw new IllegalArgumentException("null not permitted");
		if(index<0)
			throw new IllegalArgumentException("illegal index - index greater equals 0 permitted only");
		// An index equal to the layer count is allowed and appends the layer at the end.
		if(index>layerList.size())
			throw new IllegalArgumentException("illegal index - index exceeds count of present layers");
		//execute
		layerList.add(index, layer);
	}
	
	public void clearLayer()
	{
		layerList.clear();
	}
	
	public boolean hasLayer()
	{
		return !layerList.isEmpty();
	}
	
	public boolean remove(CardChannelLayer<?> layer)
	{
		return layerList.remove(layer);
	}
	
	public CardChannelLayer<?> set(int index, CardChannelLayer<?> layer) throws IllegalArgumentException
	{
		//check
		if(index<0)
			throw new IllegalArgumentException("illegal index - index greater equals 0 permitted only");
		// Unlike add, set only replaces an existing slot, so the index must be below the layer
		// count.
		if(index>=layerList.size())
			throw new IllegalArgumentException("illegal index - index exceeds count of present layers");
		//execute
		return layerList.set(index, layer);
	}
	
	public int getLayerCount()
	{
		return layerList.size();
	}
}
