package de.dalrefen.basecard.common.crypto;

/**
 * An algorithm provider that hands the work on to another one, set once.
 *
 * @param <K> the key type
 */
public interface DelegatingAlgorithmProvider<K> extends AlgorithmProvider<K> {

	public AlgorithmProvider<K> getAlgorithmProvider();

	/**
	 * @throws IllegalStateException if the provider is already set
	 * @throws IllegalArgumentException if provider is null
	 */
	public void setAlgorithmProvider(AlgorithmProvider<K> provider) throws IllegalStateException, IllegalArgumentException;

	public boolean isAlgorithmProviderSet();
}
