package de.dalrefen.basecard.terminal.pcsc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The PACE capabilities of a reader, read from its answer to GetReaderPACECapabilities: result
 * (4 bytes), length of the output (2 bytes, little endian), capability bit map (1 byte).
 */
public class PaceCapabilities {

	private static final int OFFSET_LENGTH = 4;
	private static final int OFFSET_CAPABILITIES = 6;

	private final List<PaceConstants.PaceCapabilityEnum> capabilitiesList;

	/**
	 * @param controlResponse the answer of the reader; an error result or a short answer gives no
	 *                        capabilities
	 */
	public PaceCapabilities(byte[] controlResponse) {
		List<PaceConstants.PaceCapabilityEnum> list = new ArrayList<PaceConstants.PaceCapabilityEnum>();
		if (controlResponse != null && controlResponse.length > OFFSET_CAPABILITIES && isSuccess(controlResponse)
				&& ((controlResponse[OFFSET_LENGTH] & 0xFF) | ((controlResponse[OFFSET_LENGTH + 1] & 0xFF) << 8)) >= 1) {
			int bitmap = controlResponse[OFFSET_CAPABILITIES] & 0xFF;
			for (PaceConstants.PaceCapabilityEnum capability : PaceConstants.PaceCapabilityEnum.values()) {
				if ((bitmap & capability.getBit()) != 0) {
					list.add(capability);
				}
			}
		}
		this.capabilitiesList = Collections.unmodifiableList(list);
	}

	private static boolean isSuccess(byte[] response) {
		for (int i = 0; i < OFFSET_LENGTH; i++) {
			if (response[i] != 0) {
				return false;
			}
		}
		return true;
	}

	public List<PaceConstants.PaceCapabilityEnum> getCapabilitiesList() {
		return capabilitiesList;
	}

	@Override
	public String toString() {
		return "PaceCapabilities" + capabilitiesList;
	}
}
