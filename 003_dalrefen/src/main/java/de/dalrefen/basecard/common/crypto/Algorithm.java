package de.dalrefen.basecard.common.crypto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An algorithm a key of type K can execute, with its usages, its JCA name, its name on the card
 * and the parameters of its execution.
 *
 * @param <K> the key type
 * @param <S> the parameter specification
 */
public class Algorithm<K, S extends CardExecutionParameterSpec> implements UsageRelated {

	private final String providerName;
	private final List<Usage> usageList;
	private final String name;
	private final String cardName;
	private final S algorithmParameterSpec;

	public Algorithm(String providerName, List<Usage> usageList, String name, String cardName, S algorithmParameterSpec) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("algorithm name not permitted as null or empty");
		}
		if (usageList == null || usageList.contains(null)) {
			throw new IllegalArgumentException("usage list not permitted as null or containing null");
		}
		this.providerName = providerName;
		this.usageList = Collections.unmodifiableList(new ArrayList<Usage>(usageList));
		this.name = name;
		this.cardName = cardName;
		this.algorithmParameterSpec = algorithmParameterSpec;
	}

	public String getProviderName() {
		return providerName;
	}

	/**
	 * @return the JCA name of the algorithm
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the alternative name of the algorithm (as named for the card)
	 */
	public String getCardName() {
		return cardName;
	}

	public S getAlgorithmParameterSpec() {
		return algorithmParameterSpec;
	}

	/**
	 * @return whether the given name is the JCA name or the card name of this algorithm
	 */
	public boolean isNamed(String algorithmName) {
		return name.equalsIgnoreCase(algorithmName) || (cardName != null && cardName.equalsIgnoreCase(algorithmName));
	}

	@Override
	public List<Usage> getUsageList() {
		return usageList;
	}

	@Override
	public boolean isSignatureRelated() {
		return usageList.contains(Usage.SIGNATURE);
	}

	@Override
	public boolean isAuthenticationRelated() {
		return usageList.contains(Usage.AUTHENTICATION);
	}

	@Override
	public boolean isDecryptionRelated() {
		return usageList.contains(Usage.CIPHER);
	}

	@Override
	public boolean isKeyAgreementRelated() {
		return usageList.contains(Usage.KEYAGREEMENT);
	}

	@Override
	public String toString() {
		return "Algorithm[" + name + ", " + cardName + ", " + usageList + ", " + providerName + "]";
	}
}
