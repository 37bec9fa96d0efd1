package de.dalrefen.basecard.common.crypto;

/**
 * User side parameters of the card execution described by CardExecutionSignAuthenticateParameterSpec.
 */
public class CardUserSignAuthenticateParameterSpec extends CardUserParameterSpec {
}
