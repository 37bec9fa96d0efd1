/*
 * Creates AlgorithmParameters from the provider registered under the name "OCF" and initializes
 * them with a card execution spec.
 */
package de.dalrefen.gov2.jca_provider;

import de.dalrefen.basecard.common.crypto.CardExecutionParameterSpec;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidParameterSpecException;

/**
 * The private constructor prevents instantiation.
 */
public final class OCFAlgorithmParameters {
    private OCFAlgorithmParameters() {

    }

    public static AlgorithmParameters getInstance(String algorithm, CardExecutionParameterSpec spec) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidParameterSpecException {
        // Throws NoSuchProviderException if no "OCF" provider is installed.
        AlgorithmParameters result = AlgorithmParameters.getInstance(algorithm, "OCF");
        // Throws InvalidParameterSpecException if the provider rejects the spec.
        result.init(spec);
        return result;
    }
}
