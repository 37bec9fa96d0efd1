package de.drariren.csl.remote.sign.util;

import de.drariren.csl.uom.jcebase.DefaultDigestAlgorithmURIFinder;

import java.util.Arrays;
import java.util.List;

/**
 * Utility Klasse zum Auswählen bzw. Herausfinden des jeweils empfohlenen Algorithmus
 */
public class AlgorithmUtil
{

    private AlgorithmUtil()
    {
    }

    /**
     * Order is priority: an exact match for an earlier URI wins over a match for a later one.
     */
    private static final List<String> defaultFilter = Arrays.asList("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1",
                                                                    "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
                                                                    "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");

    /**
     * Gibt einen empfohlenen Signaturalgorithmus zurück.
     * 
     * @param supportedSigAlgoList
     *            Liste aller unterstützten Signaturalgorithmen
     * @return empfohlenen Signaturalgorithmus
     */
    public static String getRecommendSignatureAlgorithm(List<String> supportedSigAlgoList)
    {
        return getRecommendSignatureAlgorithm(supportedSigAlgoList, defaultFilter);
    }

    /**
     * Gibt einen empfohlenen Signaturalgorithmus zurück.
     * 
     * @param algoFilter
     *            Liste mit Schlüsselbezeichnungen der Signaturalgorithmen, die
     *            bevorzugt ausgewählt werden sollen
     * @param supportedSigAlgoList
     *            Liste aller unterstützten Signaturalgorithmen
     * 
     * @return empfohlenen Signaturalgorithmus
     */
    public static String getRecommendSignatureAlgorithm(List<String> supportedSigAlgoList, List<String> algoFilter)
    {
        String recommendSignatureAlgorithm = null;
        // A null or empty list on either side yields null.
        if (algoFilter != null && !algoFilter.isEmpty() && supportedSigAlgoList != null && !supportedSigAlgoList.isEmpty())
        {
            for (String filter : algoFilter)
            {
                if (supportedSigAlgoList.contains(filter))
                {
                    return filter;
                }
                for (String sigAlgo : supportedSigAlgoList)
                {
                    // A substring match is enough here. Only the first such entry per filter is
                    // taken as the fallback; exact matches are checked above.
                    if (sigAlgo.contains(filter))
                    {
                        // Overwrites the result from an earlier filter, so the fallback belongs to
                        // the last filter that matched anything.
                        recommendSignatureAlgorithm = sigAlgo;
                        break;
                    }
                }

                // check if "good" signature algorithm is found
                if (recommendSignatureAlgorithm != null && recommendSignatureAlgorithm.equals(filter))
                {
                    return recommendSignatureAlgorithm;
                }
            }
        }
        // Reached without an exact match: null or the last substring match.
        return recommendSignatureAlgorithm;
    }

    /**
     * Gibt den empfohlenen Digestalgorithmus zurück zu einem angegebenen Signaturalgorithmus.
     * 
     * @param signatureAlgorithmUri
     *            Signaturalgorithmus
     * @return zum Signaturalgorithmus gehörender Hashalgorithmus
     */
    public static String getRecommendDigestAlgorithm(String signatureAlgorithmUri)
    {
        return DefaultDigestAlgorithmURIFinder.getFinder().getDigestAlgorithmURI(signatureAlgorithmUri);
    }
}
