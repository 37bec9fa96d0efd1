package de.dalrefen.basecard.terminal.pcsc.handler.structures.fields;

import de.dalrefen.basecard.terminal.pcsc.handler.structures.AbstractPcscStructure;
import de.dalrefen.basecard.terminal.pcsc.handler.structures.PcscStructure;
import de.dalrefen.common.system.LanguageEnum;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * PCSC messages field, which indicates numbers and indices of PIN dialog messages as well as the language of
 * every message.
 *
 * @see LanguageEnum
 * @see PcscStructure Hierarchy (child element)
 */
public abstract class MessagesField extends AbstractPcscStructure {

	/**
	 * PCSC structure field name.
	 */
	public static final String DEFAULT_NAME = "MessagesField";
	/**
	 * PCSC structure description.
	 */
	public static final String DEFAULT_DESCRIPTION =
			"messages (number of messages to display for PIN verification/modification, language for messages, message index " +
					"for verification or message indices, at least 2, for modification";
	/**
	 * PCSC definition of default position inside messages field (Verify APDU or Modify APDU).
	 */
	public static final int DEFAULT_MESSAGE_FIELD_POSITION = 7;
	/**
	 * PCSC defined message index for PIN insertion prompt.
	 */
	public final static int MESSAGE_IDX_PIN_INSERTION_PROMPT = 1;
	/**
	 * PCSC defined message index for PIN modification prompt.
	 */
	public final static int MESSAGE_IDX_PIN_MODIFICATION_PROMPT = 2;
	/**
	 * PCSC defined message index for PIN confirmation prompt.
	 */
	public final static int MESSAGE_IDX_NEW_PIN_CONFIRMATION_PROMPT = 3;
	/**
	 * PCSC constant defining no messages.
	 */
	public final static int NO_MESSAGES = 0;
	/**
	 * Constant for empty number of messages list.
	 */
	public final static int[] NO_MESSAGE_INDICES = new int[NO_MESSAGES];
	/**
	 * PCSC defined number of default messages provided by CCID.
	 */
	public final static int DEFAULT_MESSAGES_NUMBER_CCID_DEFAULT_MESSAGES = -1;
	/**
	 * Default number of messages.
	 */
	public final static int DEFAULT_MESSAGES_NUMBER = NO_MESSAGES;
	/**
	 * Layout of the encoded value. Byte 0 holds the message count, or -1 for CCID defaults. Bytes
	 * 1 and 2 hold the language ID, low byte first. Message indices follow from byte 3, one byte
	 * each. For example, language 0x0102 with index 1 encodes as {1, 0x02, 0x01, 1}.
	 */
	public final static int IDX_NUMBER_OF_MESSAGES = 0;
	public final static int IDX_LANGUAGE_START = 1;
	public final static int IDX_LANGUAGE_END = 2;
	public final static int IDX_MESSAGES_START = 3;
	/**
	 * Default value for messages field (no messages).
	 */
	private final static byte[] DEFAULT_VALUE = new byte[]{ DEFAULT_MESSAGES_NUMBER };
	/**
	 * Encoded value of the messages field.
	 */
	private byte[] value = DEFAULT_VALUE;
	/**
	 * Indicates the possible numbers of PIN entry messages.
	 */
	private List<Integer> admittedNumberOfMessagesList = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param parent                     parent PCSC structure.
	 * @param position                   position of this structure within parent PCSC structure.
	 * @param admittedNumberOfMessagesList list containing all the possible number of PIN entry messages supported.
	 *
	 * @throws java.lang.IllegalArgumentException admitted number of messages list is {@code null} or empty.
	 */
	public MessagesField(PcscStructure parent, int position, List<Integer> admittedNumberOfMessagesList) throws IllegalArgumentException {
		// This field has no child structures; its bytes come only from value.
		super(parent, DEFAULT_NAME, DEFAULT_DESCRIPTION, position, EMPTY_CHILD_STRUCTURE_DEFINITION_LIST);

		if (admittedNumberOfMessagesList == null) {

			throw new IllegalArgumentException("List of admitted numbers for messages not admitted as null");
		}

		// An empty list would make every non-empty index array fail in setMessages, so it is
		// rejected here.
		if (admittedNumberOfMessagesList.size() == 0) {

			throw new IllegalArgumentException(
					"List of admitted numbers of messages not admitted to empty");
		}

		// The list is stored as given; both subclasses pass unmodifiable lists.
		this.admittedNumberOfMessagesList = admittedNumberOfMessagesList;
	}

	/**
	 * Reverts to the one-byte encoding with count 0.
	 */
	@Override
	public final void intDestroy() {

		this.value = DEFAULT_VALUE;
	}

	/**
	 * Returns the internal array itself. Its length is 1 with no messages, otherwise 3 plus the
	 * number of indices.
	 */
	@Override
	public final byte[] intGetEncoded() {

		return this.value;
	}

	/**
	 * Get number of messages.
	 *
	 * @return number of messages.
	 */
	public final int getNumberOfMessages() {

		// The CCID-default marker -1 is reported as 0 messages.
		return this.value[IDX_NUMBER_OF_MESSAGES] == DEFAULT_MESSAGES_NUMBER_CCID_DEFAULT_MESSAGES ? NO_MESSAGES : this.value[IDX_NUMBER_OF_MESSAGES];
	}

	/**
	 * Get Language identifier.
	 *
	 * @return language identifier.
	 */
	public final int getLanguageID() {

		// With a count of 0 the language bytes are not read and the id of the unknown language
		// (0xFFFF) is returned instead. In CCID-default mode the stored language bytes are read.
		if (this.areNoMessagesUsed()) {

			return LanguageEnum.UNKNOWN.getID();
		}

		// LSB!!!
		ByteBuffer tmp = ByteBuffer.wrap(this.value, IDX_LANGUAGE_START, (IDX_LANGUAGE_END - IDX_LANGUAGE_START + 1))
				.order(ByteOrder.LITTLE_ENDIAN);
		// Bytes 1 and 2 are read as a little-endian short. For example, {0x02, 0x01} gives 0x0102.
		return tmp.getShort();
	}

	/**
	 * Get current language.
	 *
	 * @return current language.
	 */
	public final LanguageEnum getLanguage() {

		int id = this.getLanguageID();
		return LanguageEnum.getByID(id);
	}

	/**
	 * Don't use any messages.
	 */
	public final void useNoMessages() {
		this.value = DEFAULT_VALUE;
	}

	/**
	 * Use CCID default messages.
	 *
	 * @param language     the message language
	 * @param messageIndex a list of message indices
	 */
	public final void useCCIDDefaultMessages(LanguageEnum language, int[] messageIndex) {
		// Stores -1 as the count instead of the index count, but the indices are still validated
		// and stored. Null or empty indices produce the no-messages value instead.
		this.setMessages(language.getID(), messageIndex, true);
	}

	/**
	 * True only for count 0; CCID-default mode (-1) does not count here.
	 */
	public final boolean areNoMessagesUsed() {
		return this.value[IDX_NUMBER_OF_MESSAGES] == NO_MESSAGES;
	}

	public final boolean areCCIDDefaultMessagesUsed() {
		return this.value[IDX_NUMBER_OF_MESSAGES] == DEFAULT_MESSAGES_NUMBER_CCID_DEFAULT_MESSAGES;
	}

	/**
	 * Set current language and messages.
	 *
	 * @param language     current language.
	 * @param messageIndex index of messages for verification OR indices of messages for modification.
	 *
	 * @throws java.lang.IllegalArgumentException language not specified
	 * @throws java.lang.IllegalArgumentException number of messages and their indices does not match allowed admitted number of messages
	 */
	public final void setMessages(LanguageEnum language, int[] messageIndex) {
		if (language == null) {
			throw new IllegalArgumentException("language not specified");
		}
		// && binds tighter than ||, so this passes when indices are given or the language is
		// known. UNKNOWN with no indices is rejected. A known language with no indices ends in the
		// no-messages value.
		if (messageIndex != null && messageIndex.length != 0 || language != LanguageEnum.UNKNOWN) {
			this.setMessages(language.getID(), messageIndex, false);
		} else {

			throw new IllegalArgumentException(
					"messages indices set, but language not specified");
		}
	}

	/**
	 * Fill container and set byte array to be transferred within APDU.
	 * @param languageID ID to set message language
	 * @param messageIndex messages list to be used.
	 * @param defaultMsg If true, use set of messages, which are provided by CCID chip reader.
	 * @throws java.lang.IllegalArgumentException language not specified
	 * @throws java.lang.IllegalArgumentException number of messages and their indices does not match allowed admitted number of messages
	 *
	 */
	public final void setMessages(int languageID, int[] messageIndex, boolean defaultMsg) {
		// Null or empty indices always reset to no messages, whatever the language or defaultMsg.
		if (messageIndex == null || messageIndex.length == 0) {
			this.value = DEFAULT_VALUE;
		} else {
			// Indices without a language are rejected before the count is checked.
			if (languageID == LanguageEnum.UNKNOWN.getID()) {

				throw new IllegalArgumentException(
						"messages indices set, but language not specified");
			} else if (this.admittedNumberOfMessagesList.indexOf(messageIndex.length) < 0) {

				// The count must appear in the admitted list: 1 for verify, or 1 to 3 for modify.
				throw new IllegalArgumentException(
						"illegal number of messages only 0 and " + this.admittedNumberOfMessagesList + " messages admitted");
			} else {

				// Three header bytes plus one byte per index.
				this.value = new byte[IDX_MESSAGES_START + messageIndex.length];
				this.value[IDX_NUMBER_OF_MESSAGES] = defaultMsg ? ((byte) DEFAULT_MESSAGES_NUMBER_CCID_DEFAULT_MESSAGES) : ((byte) messageIndex.length);

				// LSB
				this.value[IDX_LANGUAGE_START] = (byte) (languageID % 256);
				// Takes the high byte of the low 16 bits; any higher bits of the ID are dropped.
				// For example, 0x0102 puts 0x02 at byte 1 and 0x01 at byte 2.
				this.value[IDX_LANGUAGE_START + 1] = (byte) ((languageID % 65536) / 256);

				for (int i = 0; i < messageIndex.length; i++) {
					// Each index keeps only its low 8 bits. getMessageIndices reads them back
					// unsigned, so values 0..255 round-trip.
					this.value[IDX_MESSAGES_START + i] = (byte) messageIndex[i];
				}
			}
		}
	}

	/**
	 * Get message indices which can be send to display. See PCSC specification for indices list.
	 *
	 * @return message indices.
	 */
	public final int[] getMessageIndices() {

		// Both modes yield an empty array, so indices stored in CCID-default mode are not returned
		// here.
		if (this.areNoMessagesUsed() || this.areCCIDDefaultMessagesUsed()) {

			return NO_MESSAGE_INDICES;
		}

		int n = this.getNumberOfMessages();
		int[] result = new int[n];

		for (int i = 0; i < n; i++) {
			// The mask makes stored indices above 127 come back positive.
			result[i] = this.value[IDX_MESSAGES_START + i] & 0xFF;
		}

		return result;
	}

	/**
	 * Get message indices which can be send to display. See PCSC specification for indices list.
	 *
	 * @return message indices.
	 *
	 * @see #getMessageIndices()
	 */
	public final List<Integer> getMessageIndicesList() {

		int[] tmp = this.getMessageIndices();
		return PcscStructure.Util.createUnmodifiableList(Integer.class, tmp);
	}

	@Override
	public String toString() {

		int lid;
		int n = this.getNumberOfMessages();

		lid = this.getLanguageID();

		List<Integer> mil = this.getMessageIndicesList();

		return super.toString() +
				"number of messages: " + n +
				(this.areCCIDDefaultMessagesUsed() ? " - CCID defaults used" : "") +
				(lid != LanguageEnum.UNKNOWN.getID() ? "\nlanguage: " + (LanguageEnum.getByID(lid)).getName() : "") +
				(mil != null && mil.size() > 0 ? "\nindices of messages: " + mil : "") +
				"\n";
	}
}
