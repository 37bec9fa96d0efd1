/*
 * Handles the signed sigPl header parameter, a postal address object, and passes every other name
 * to the next parser in the chain. The address becomes a signed SignerLocation element that is
 * appended to the signature's attributes. The attribute container is created if the signature has
 * none yet. Country and locality go to their own fields; region, post office box, postal code and
 * street go into the address list.
 */
package de.drariren.csl.jades.headerparams;

import de.drariren.csl.jades.JAdESSignature;
import de.drariren.csl.validate.svp.ObjectFactory;
import de.drariren.csl.validate.svp.SignatureAttributesType;
import de.drariren.csl.validate.svp.SignerLocationType;

import jakarta.xml.bind.JAXBElement;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureProductionPlaceParser extends SignedHeaderParameterParser
{

  private static final Logger logger = LoggerFactory.getLogger(SignatureProductionPlaceParser.class);

  // Property names of the postal address
  private static final String MAP_KEY_ADDRESS_COUNTRY = "addressCountry";

  private static final String MAP_KEY_ADDRESS_LOCALITY = "addressLocality";

  private static final String MAP_KEY_ADDRESS_REGION = "addressRegion";

  private static final String MAP_KEY_POST_OFFICE_BOX_NUMBER = "postOfficeBoxNumber";

  private static final String MAP_KEY_POSTAL_CODE = "postalCode";

  private static final String MAP_KEY_STREET_ADDRESS = "streetAddress";

  public SignatureProductionPlaceParser(ObjectFactory svpFactory)
  {
    super(svpFactory);
  }

  @Override
  public void parseHeaderParameter(String parameterName, Object parameterValue, JAdESSignature jadesSignature)
  {
    if ( "sigPl".equals(parameterName) )
    {
      // A sigPl value that is not a JSON object is logged and dropped, not forwarded.
      if ( parameterValue instanceof Map<?, ?> )
      {
        // Unchecked cast: values are taken as strings, and any keys other than the six constants
        // are ignored.
        @SuppressWarnings("unchecked")
        Map<String, String> postalAddress = (Map<String, String>)parameterValue;
        SignerLocationType signerLocation = svpFactory.createSignerLocationType();
        signerLocation.setSigned(Boolean.TRUE);
        mapAddressParts(postalAddress, signerLocation);

        JAXBElement<SignerLocationType> signerLocationElem = svpFactory.createSignatureAttributesTypeSignerLocation(signerLocation);

        SignatureAttributesType signatureAttributes = jadesSignature.getSignatureAttributes();

        // The attribute container is created on first use and then shared with the other parsers
        // that append to it.
        if ( signatureAttributes == null )
        {
          signatureAttributes = svpFactory.createSignatureAttributesType();
          jadesSignature.setSignatureAttributes(signatureAttributes);
        }

        signatureAttributes.getSigningTimeOrSigningCertificateOrDataObjectFormat()
                           .add(signerLocationElem);
      }
      else
      {
        logger.warn("Failed to parse sigPl header parameter value as map.");
      }
    }
    else if ( nextParser != null )
    {
      nextParser.parseHeaderParameter(parameterName, parameterValue, jadesSignature);
    }
    else
    {
      logger.trace("Header parameter of JAdESSignature not processable. [parameterName={}]", parameterName);
    }
  }

  private void mapAddressParts(Map<String, String> postalAddress, SignerLocationType signerLocation)
  {
    // containsKey is used here, so a key that is present with a null value still sets or adds
    // null.
    if ( postalAddress.containsKey(MAP_KEY_ADDRESS_COUNTRY) )
    {
      signerLocation.setCountryName(postalAddress.get(MAP_KEY_ADDRESS_COUNTRY));
    }
    if ( postalAddress.containsKey(MAP_KEY_ADDRESS_LOCALITY) )
    {
      signerLocation.setLocalityName(postalAddress.get(MAP_KEY_ADDRESS_LOCALITY));
    }

    // Address parts are appended in this fixed order whatever the map's order: region, post office
    // box, postal code, street. For example,
    // {"addressCountry":"DE","postalCode":"12345","streetAddress":"Main St 1"} gives country DE,
    // no locality, and the address [12345, Main St 1].
    List<String> address = signerLocation.getAddress();
    if ( postalAddress.containsKey(MAP_KEY_ADDRESS_REGION) )
    {
      address.add(postalAddress.get(MAP_KEY_ADDRESS_REGION));
    }
    if ( postalAddress.containsKey(MAP_KEY_POST_OFFICE_BOX_NUMBER) )
    {
      address.add(postalAddress.get(MAP_KEY_POST_OFFICE_BOX_NUMBER));
    }
    if ( postalAddress.containsKey(MAP_KEY_POSTAL_CODE) )
    {
      address.add(postalAddress.get(MAP_KEY_POSTAL_CODE));
    }
    if ( postalAddress.containsKey(MAP_KEY_STREET_ADDRESS) )
    {
      address.add(postalAddress.get(MAP_KEY_STREET_ADDRESS));
    }
  }
}
