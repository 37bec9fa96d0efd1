/*
 * Stand-in for the OpenCard Framework (an outside library that cannot be had here): written from
 * the calls this project makes, with only the members it uses.
 */
package opencard.core.terminal;

/**
 * A terminal that cannot report card insertion and removal on its own. The registry calls
 * {@link #poll()} at a fixed interval once it is added with {@link CardTerminalRegistry#addPollable(Pollable)}.
 */
public interface Pollable {

	void poll() throws CardTerminalException;
}
