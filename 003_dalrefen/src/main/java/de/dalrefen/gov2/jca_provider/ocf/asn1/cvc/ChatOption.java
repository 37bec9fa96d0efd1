/*
 * Lists the access rights a CHAT can grant. Each right is tied to a terminal type, a category
 * (READ, WRITE or OTHER), a display text, a default-selected flag and one bit, given as a byte
 * index plus a single-bit mask. The static getOptions lookups scan values() in declaration order
 * and filter by terminal type, and optionally by category, so the lists they return follow the
 * order of the constants below. Every constant here belongs to AUTHENTICATION_TERMINAL, whose byte
 * count of 5 covers the indices 0 to 4 used.
 */
package de.dalrefen.gov2.jca_provider.ocf.asn1.cvc;

import java.util.ArrayList;
import java.util.List;

enum ChatOption {
	
	/**
	 * Byte index 3 holds the first eight read rights, with masks rising one bit per constant from
	 * 0x01 to 0x80.
	 */
	AUT_READ_DG01(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read Document Type", true, 3, (byte) 0x01),
	AUT_READ_DG02(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read IssuingState", true, 3, (byte) 0x02),
	AUT_READ_DG03(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read DateOfExpiry", true, 3, (byte) 0x04),
	AUT_READ_DG04(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read GivenNames", true, 3, (byte) 0x08),
	AUT_READ_DG05(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read FamilyNames", true, 3, (byte) 0x10),
	AUT_READ_DG06(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read ReligousAndArtisticNames", true, 3, (byte) 0x20),
	AUT_READ_DG07(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read AcademiceTitle", true, 3, (byte) 0x40),
	AUT_READ_DG08(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read DateOfBirth", true, 3, (byte) 0x80),
	
	/**
	 * Byte index 2 holds the next eight read rights, in the same rising bit order.
	 */
	AUT_READ_DG09(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read PlaceOfBirth", true, 2, (byte) 0x01),
	AUT_READ_DG0A(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read Nationality", true, 2, (byte) 0x02),
	AUT_READ_DG0B(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read Sex", true, 2, (byte) 0x04),
	AUT_READ_DG0C(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read OptionalDataR", true, 2, (byte) 0x08),
	AUT_READ_DG0D(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read RFU1", true, 2, (byte) 0x10),
	AUT_READ_DG0E(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read RFU2", true, 2, (byte) 0x20),
	AUT_READ_DG0F(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read RFU3", true, 2, (byte) 0x40),
	AUT_READ_DG10(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read RFU4", true, 2, (byte) 0x80),

	/**
	 * Byte index 1 uses only its five low bits, 0x01 to 0x10, for the remaining read rights.
	 */
	AUT_READ_DG11(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read PlaceOfResidence", true, 1, (byte) 0x01),
	AUT_READ_DG12(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read CommunityID", true, 1, (byte) 0x02),
	AUT_READ_DG13(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read ResidencePermitI", true, 1, (byte) 0x04),
	AUT_READ_DG14(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read ResidencePermitII", true, 1, (byte) 0x08),
	AUT_READ_DG15(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.READ, "Read OptionalDataRW", true, 1, (byte) 0x10),

	/**
	 * Write rights sit in byte index 0, with masks falling from 0x20 to 0x02, which is the reverse
	 * of the order of the matching read rights.
	 */
	AUT_WRITE_DG11(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.WRITE, "Write DG17 (eID): Place Of Residence", true, 0, (byte) 0x20),
	AUT_WRITE_DG12(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.WRITE, "Write DG18 (eID): Community ID", true, 0, (byte) 0x10),
	AUT_WRITE_DG13(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.WRITE, "Write ResidencePermitI", true, 0, (byte) 0x08),
	AUT_WRITE_DG14(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.WRITE, "Write DG20 (eID): Residence Permit II", true, 0, (byte) 0x04),
	AUT_WRITE_DG15(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.WRITE, "Write DG21 (eID): Optional Data RW", true, 0, (byte) 0x02),

	/**
	 * Byte index 4 holds the other rights. Their masks are listed out of bit order and 0x08 is
	 * left free, so the mask, not the position in this list, fixes each bit.
	 */
	AUT_AGE_VERIFICATION(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.OTHER, "Age Verification", true, 4, (byte) 0x01),
	AUT_COMMUNITY_ID_VERIFICATION(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.OTHER, "Community ID Identification", true, 4, (byte) 0x02),
	AUT_INSTALL_CERTIFICATE(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.OTHER, "Install Certificate", true, 4, (byte) 0x40),
	AUT_INSTALL_QUALIFIED_CERTIFICATE(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.OTHER, "Install Qualified Certificate", true, 4, (byte) 0x80),
	AUT_INSTALL_PIN_MANAGEMENT(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.OTHER, "PIN Management", true, 4, (byte) 0x20),
	AUT_CAN_ALLOWED(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.OTHER, "CAN allowed", true, 4, (byte) 0x10),
	AUT_RESTRICTED_IDENTIFICATION(ChatTerminalType.AUTHENTICATION_TERMINAL, ChatCategory.OTHER, "Restricted Identification", true, 4, (byte) 0x04);

	/**
	 * These fields keep their initial defaults only until the constructor runs, and the
	 * constructor sets all six for every constant.
	 */
	private ChatTerminalType terminalType = null;
	private ChatCategory category = null;
	private String description = null;
	private boolean defaultSelected = false;
	private int byteIndex = -1;
	private byte byteMask = (byte)0;
	
	/**
	 * Every byteIndex and byteMask pair passed here is distinct across the constants, so each
	 * option maps to exactly one bit.
	 */
	ChatOption(ChatTerminalType aterminalType, ChatCategory acategory, String adescription, boolean adefaultSelected, int abyteIndex, byte abyteMask) {
		this.description  = adescription;
		this.terminalType = aterminalType;
		this.category     = acategory;
		this.defaultSelected = adefaultSelected;
		this.byteIndex = abyteIndex;
		this.byteMask  = abyteMask;
	}
	
	/**
     * Get all options for a specific terminal type.
     * @param terminalType terminal type of interest
     * @return list of options for that terminal type
     */
	public static List<ChatOption> getOptions(ChatTerminalType terminalType) {
		// A fresh list is built on each call, so callers may change it without affecting later
		// lookups.
		List<ChatOption> result = new ArrayList<ChatOption>();
		for (ChatOption tmp : ChatOption.values()) {
			// Identity comparison is enough for enum constants. A null or NONE argument matches no
			// constant and yields an empty list.
			if( terminalType == tmp.getTerminalType() ) {
				result.add(tmp);
			}
		}
		return result;
	}

	/**
     * Get all options of a specific category for a specific terminal type.
     * @param terminalType type of interest
     * @param chatCategory category of interest
     * @return list of options matching both parameters
     */
	public static List<ChatOption> getOptions(ChatTerminalType terminalType, ChatCategory chatCategory) {
		List<ChatOption> result = new ArrayList<ChatOption>();
		for (ChatOption tmp : ChatOption.values()) {
			// Both filters must match. For example, AUTHENTICATION_TERMINAL with WRITE returns the
			// five write rights from AUT_WRITE_DG11 to AUT_WRITE_DG15, in that order.
			if( terminalType == tmp.getTerminalType() && chatCategory == tmp.getCategory() ) {
				result.add(tmp);
			}
		}
		return result;
	}

	/**
	 * @return the terminalType
	 */
	public ChatTerminalType getTerminalType() {
		return terminalType;
	}

	/**
	 * @return the category
	 */
	public ChatCategory getCategory() {
		return category;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the defaultSelected
	 */
	public boolean isDefaultSelected() {
		// True for every constant in this enum.
		return defaultSelected;
	}

	/**
	 * @return the byteIndex
	 */
	public int getByteIndex() {
		// Ranges from 0 to 4 here, below the byte count of the authentication terminal type.
		return byteIndex;
	}

	/**
	 * @return the byteMask
	 */
	public byte getByteMask() {
		return byteMask;
	}
}
