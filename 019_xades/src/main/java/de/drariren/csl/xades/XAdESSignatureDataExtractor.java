/*
 * Fills an XAdES validation result from a signature in three layers. Generic content-signature
 * data comes first, then common AdES data, then the technical signature type. Finally it records
 * the ID of one chosen QualifyingProperties element.
 */
package de.drariren.csl.xades;

import de.drariren.csl.ades.AdESDataExtractor;
import de.drariren.csl.validate.svp.XAdESSignatureValidationResult;
import de.drariren.csl.validation.dataExtractor.DefaultContentSignatureDataExtractor;

import java.util.List;

import org.etsi.uri._01903.v1_3.QualifyingPropertiesType;

/**
 * DataExtractor for {@link XAdESSignature}.
 *
 */
public class XAdESSignatureDataExtractor extends
                                         DefaultContentSignatureDataExtractor<XAdESSignature, XAdESSignatureValidationResult> {

  @Override
  public void extractData(XAdESSignature source, XAdESSignatureValidationResult destination) {
    super.extractData(source, destination);

    AdESDataExtractor.extractAdESData(source, destination);

    destination.setSignatureType(source.getSignatureType());

    // the first properties containing signed properties win, otherwise the first properties at all
    List<QualifyingPropertiesHolder> qphl = source.getRawQualifyingProperties();
    if (qphl != null) {
      QualifyingPropertiesType qualifyingProperties = null;
      // Example: with three holders where only the second has SignedProperties, the first is kept
      // as the fallback, then replaced by the second, and the loop stops. A null or empty list
      // sets no ID.
      for (QualifyingPropertiesHolder qph : qphl) {
        QualifyingPropertiesType properties = qph.getProperties();
        if (qualifyingProperties == null) {
          qualifyingProperties = properties;
        }
        if (properties.getSignedProperties() != null) {
          qualifyingProperties = properties;
          break;
        }

      }
      if (qualifyingProperties != null) {
        destination.setQualifyingPropertiesID(qualifyingProperties.getId());
      }
    }
  }
}
