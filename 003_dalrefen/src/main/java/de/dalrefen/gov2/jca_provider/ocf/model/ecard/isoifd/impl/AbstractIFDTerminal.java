package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.AssertUtil;
import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.IFDTerminal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import opencard.core.terminal.CardTerminal;

/**
 * Abstract implementation of the IFDTerminal abstract Class for different
 * CardTerminal implementations
 * 
 * 
 */
public abstract class AbstractIFDTerminal<T extends CardTerminal> implements
	IFDTerminal {

    /**
     * Keys are lowercase and String lookup is case-sensitive, so a name must match exactly or get
     * returns null. The map is unmodifiable, so put throws UnsupportedOperationException.
     */
    public static final Map<String, PinEncoder> IFD_ENCODING_MAPPING;

    protected T terminal = null;

    static {
	// mapping for PIN encoding from IFD PIN encoding to
	// PinEncoder class.
	Map<String, PinEncoder> tmp = new HashMap<String, PinEncoder>();
	// Each encoding name maps to one shared PinEncoder constant, not to a new instance per
	// terminal.
	tmp.put("ascii", PinEncoder.ENCODER_T50);
	tmp.put("format 2 pin block", PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK);
	IFD_ENCODING_MAPPING = Collections.unmodifiableMap(tmp);
    }

    /**
     * Constructor
     * 
     * @param cardTerminal
     *                The underlying CardTerminal. Must not be null.
     */
    AbstractIFDTerminal(T cardTerminal) {
	// The check runs before assignment, so terminal is non-null once construction finishes. The
	// constructor is package-private, so only subclasses in this package can call it.
	AssertUtil.notNull(cardTerminal, "terminal");
	this.terminal = cardTerminal;
    }
}
