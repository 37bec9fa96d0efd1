package de.dalrefen.basecard.common.dialog;

/**
 * What a PIN dialog is asked for: verify, change or initialise the PIN of a card or of a file,
 * or enter the CAN/PUK/initial PIN of an eID card or the CAN of an RFID card.
 */
public enum BDialogMode {
	CARD_VERIFY, CARD_CHANGE, CARD_INIT_2, CARD_INIT_3, FILE_VERIFY, FILE_CHANGE, FILE_INIT, EID_CAN, EID_PUK, EID_INIT, RFID_CAN
}
