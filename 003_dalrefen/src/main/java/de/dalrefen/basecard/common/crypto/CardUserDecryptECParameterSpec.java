package de.dalrefen.basecard.common.crypto;

/**
 * User side parameters of the card execution described by CardExecutionDecryptECParameterSpec.
 */
public class CardUserDecryptECParameterSpec extends CardUserParameterSpec {
}
