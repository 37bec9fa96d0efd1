package de.drariren.csl.xades.criteria;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.validate.svp.ValidationResult;
import de.drariren.csl.validate.svp.XAdESSignatureValidationResult;
import de.drariren.csl.validation.criteria.AbstractValidationCriterion;
import de.drariren.csl.xades.XAdESSignature;
import de.drariren.csl.xades.XAdESValidationContext;

import java.util.ArrayList;
import java.util.List;

import org.w3._2000._09.xmldsig.ReferenceType;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fails when an Id value that a SignedInfo reference points to occurs more than once in the
 * document.
 */
public class CheckRefsUnique
  extends
  AbstractValidationCriterion<XAdESSignature, XAdESSignatureValidationResult, XAdESValidationContext>
{

  @Override
  public void verify(XAdESSignature pSignature,
                     XAdESSignatureValidationResult pResult,
                     XAdESValidationContext pContext)
  {
    Document doc = pSignature.getDocument();

    List<String> referenceIDsInSig = new ArrayList<>();
    List<String> idList = new ArrayList<>();

    List<ReferenceType> reference = pSignature.getRawSignedData().getSignedInfo().getReference();
    for (ReferenceType referenceType : reference)
    {
      String URI = referenceType.getURI();
      // The leading '#' is dropped to compare with Id attributes. External and null URIs are kept
      // as they are and only matter if an Id equals them.
      if (URI != null && URI.startsWith("#"))
      {
        URI = URI.substring(1);
      }
      referenceIDsInSig.add(URI);
    }

    // The walk starts at the children of the document, so an Id on the root element itself is
    // collected as well.
    NodeList childNodes = doc.getChildNodes();
    try
    {
      checkReferenceIds(childNodes, referenceIDsInSig, idList);
    }
    catch (DOMException e)
    {
      // 1337 is the code thrown by checkReferenceIds below. Only that code becomes a failed
      // result.
      if (e.code == 1337) // nonsense error code selected
      {
        ValidationResult vr = SVPFactory.create(MajorTotalResult.TOTAL_FAILED,
                                                MinorResult.FORMAT_FAILURE,
                                                "xades_signature_contains_duplicate_ref_ids");
        pResult.setSignatureReferencesAmbiguous(vr);
      }
    }

    idList.clear();
    referenceIDsInSig.clear();
  }


  /**
   * Checks for duplicate Ids which are in the signature's references
   *
   * @param nl nodes to check, their descendants are checked recursively
   * @param referenceIDsInSig list of IDs in the signature's references
   * @param idList all found IDs (to find duplicates)
   * @throws DOMException if an Id used in the signature's references occurs more than once
   */
  private void checkReferenceIds(NodeList nl, List<String> referenceIDsInSig, List<String> idList) throws DOMException
  {
    int childNodesCount = nl.getLength();
    for (int i = 0; i < childNodesCount; i++)
    {
      Node currentNode = nl.item(i);
      if (currentNode != null)
      {
        NamedNodeMap attributes = currentNode.getAttributes();
        if (attributes != null)
        {
          Node idNode = attributes.getNamedItem("Id");
          if (idNode != null)
          {
            String nodeValue = idNode.getNodeValue();
            // This fires on the second occurrence of a referenced Id. For example, Ids "a", "b",
            // "a" with reference "#a" fail at the third node, while "b", "b" with no reference to
            // "b" pass.
            if (nodeValue != null && idList.contains(nodeValue) && referenceIDsInSig.contains(nodeValue))
            {
              throw new DOMException((short)1337, "Reference Ids have to be unique");
            }
            // Every Id is recorded, referenced or not, so a later duplicate of a referenced Id is
            // caught.
            idList.add(idNode.getNodeValue());
          }
        }
        // The walk is depth-first in document order. The first duplicate aborts the whole
        // recursion through the exception.
        checkReferenceIds(currentNode.getChildNodes(), referenceIDsInSig, idList);
      }
    }
  }

}
