package de.dalrefen.basecard.common.crypto;

/**
 * User side parameters of the card execution described by CardExecutionDecryptRSAParameterSpec.
 */
public class CardUserDecryptRSAParameterSpec extends CardUserParameterSpec {
}
