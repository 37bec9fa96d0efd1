/*
 * Immutable message record of four strings. Only the component has a getter; the other three show
 * up through toString.
 */
package de.dalrefen.gov2.server.monitoring;

import java.io.Serializable;

/**
 * A message of a component, sent to its monitoring MBean (operation receiveErrorMsg).
 */
public class MsgDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String component;
	private final String subComponent;
	private final String msgCode;
	private final String text;

	public MsgDTO(final String component, final String subComponent, final String msgCode, final String text) {
		this.component = component;
		this.subComponent = subComponent;
		this.msgCode = msgCode;
		this.text = text;
	}

	public String getComponent() {
		return component;
	}

	@Override
	public String toString() {
		// For example, component A, sub-component B, code 42 and text x give "A/B 42: x". A null
		// part prints as "null".
		return component + "/" + subComponent + " " + msgCode + ": " + text;
	}
}
