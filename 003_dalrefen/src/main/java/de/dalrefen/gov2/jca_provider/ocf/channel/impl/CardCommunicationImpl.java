/*
 * Holds one exchange as it passes through channel layers. Layers may swap the commands during
 * preparation. Responses then build up in arrival order, or a throwable records the failure. The
 * phase moves one way, from prepare to post. The finished flag and the throwable are set
 * independently of the phase.
 */
package de.dalrefen.gov2.jca_provider.ocf.channel.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dalrefen.gov2.jca_provider.ocf.channel.CardCommunication;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * One exchange with the card as it passes the channel layers: the commands to send (layers may
 * replace them while preparing), the responses received in order, or the throwable that ended it.
 */
public class CardCommunicationImpl implements CardCommunication
{
	private CommandAPDU[] commands;

	private final List<ResponseAPDU> responses = new ArrayList<ResponseAPDU>();

	private Throwable throwable = null;

	private int phase = PHASE_PREPARE;

	private boolean finished = false;

	public CardCommunicationImpl(CommandAPDU command)
	{
		// The setters validate even in construction, so commands is never null, empty or holding
		// null.
		setCommand(command);
	}

	public CardCommunicationImpl(CommandAPDU[] commands)
	{
		setCommands(commands);
	}

	@Override
	public void setThrowable(Throwable throwable)
	{
		this.throwable = throwable;
	}

	@Override
	public Throwable getThrowable()
	{
		return throwable;
	}

	@Override
	public void setCommand(CommandAPDU commandAPDU) throws IllegalArgumentException
	{
		if (commandAPDU == null)
		{
			throw new IllegalArgumentException("command expected but null");
		}
		setCommands(new CommandAPDU[] { commandAPDU });
	}

	@Override
	public void setCommands(CommandAPDU[] commandAPDUs) throws IllegalArgumentException
	{
		if (commandAPDUs == null || commandAPDUs.length == 0 || Arrays.asList(commandAPDUs).contains(null))
		{
			throw new IllegalArgumentException("commands expected but null or empty");
		}
		// The array is copied here and in getCommands, so callers cannot change it in place; the
		// APDU objects are shared.
		this.commands = commandAPDUs.clone();
	}

	@Override
	public CommandAPDU[] getCommands()
	{
		return commands.clone();
	}

	/**
	 * Adds a response to those received.
	 */
	@Override
	public void setResponse(ResponseAPDU responseAPDU) throws IllegalArgumentException
	{
		if (responseAPDU == null)
		{
			throw new IllegalArgumentException("response expected but null");
		}
		// Responses accumulate; getResponse returns the newest.
		responses.add(responseAPDU);
	}

	/**
	 * Replaces the responses received.
	 */
	@Override
	public void setResponses(ResponseAPDU[] responseAPDUs) throws IllegalArgumentException
	{
		if (responseAPDUs == null || Arrays.asList(responseAPDUs).contains(null))
		{
			throw new IllegalArgumentException("responses expected but null");
		}
		// An empty array is accepted and leaves no responses.
		responses.clear();
		responses.addAll(Arrays.asList(responseAPDUs));
	}

	@Override
	public ResponseAPDU[] getResponses()
	{
		return responses.toArray(new ResponseAPDU[0]);
	}

	/**
	 * @return the last response received, null if none
	 */
	@Override
	public ResponseAPDU getResponse()
	{
		return responses.isEmpty() ? null : responses.get(responses.size() - 1);
	}

	@Override
	public void setPhase(int phase) throws IllegalArgumentException, IllegalStateException
	{
		if (phase != PHASE_PREPARE && phase != PHASE_POST)
		{
			throw new IllegalArgumentException("unknown phase: " + phase);
		}
		// Only prepare to post is allowed; setting the current phase again is permitted.
		if (this.phase == PHASE_POST && phase == PHASE_PREPARE)
		{
			throw new IllegalStateException("communication already in post phase");
		}
		this.phase = phase;
	}

	@Override
	public int getPhase()
	{
		return phase;
	}

	@Override
	public void setFinished(boolean finished)
	{
		// The flag does not depend on the phase or the throwable.
		this.finished = finished;
	}

	@Override
	public boolean isFinished()
	{
		return finished;
	}
}
