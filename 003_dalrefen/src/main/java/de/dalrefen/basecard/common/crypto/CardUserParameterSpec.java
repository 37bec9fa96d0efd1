package de.dalrefen.basecard.common.crypto;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters prepared for the user of a card execution; they are not set from outside.
 */
public abstract class CardUserParameterSpec implements AlgorithmParameterSpec {
}
