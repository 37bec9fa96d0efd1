package de.dalrefen.basecard.terminal.bcs;

/**
 * Status of one ICC interface of a CT-BCS terminal (one byte of the ICC status DO): bit 1 set =
 * card present, bit 3 set = card connected (activated), e.g. 00 no card, 01 card present, 05
 * card present and activated.
 */
public class ICCStatusDO {

	private final int icc;
	private final byte status;

	public ICCStatusDO(int icc, byte status) {
		this.icc = icc;
		this.status = status;
	}

	/**
	 * @return number of the ICC interface (1-14)
	 */
	public int getICC() {
		return icc;
	}

	/**
	 * @return the status byte
	 */
	public byte getStatus() {
		return status;
	}

	public boolean isCardPresent() {
		return (status & 0x01) != 0;
	}

	public boolean isCardConnected() {
		return (status & 0x04) != 0;
	}

	@Override
	public String toString() {
		return "ICC " + icc + ": " + (isCardPresent() ? isCardConnected() ? "card activated" : "card present" : "no card");
	}
}
