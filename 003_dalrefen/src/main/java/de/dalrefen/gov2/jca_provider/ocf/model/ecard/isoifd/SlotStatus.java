/*
 * Per-slot status: its index, whether a card is present, and that card's ATR or ATS bytes.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface SlotStatus {
	public int getIndex();
	public boolean isCardAvailable();
	public byte[] getATRorATS();
}
