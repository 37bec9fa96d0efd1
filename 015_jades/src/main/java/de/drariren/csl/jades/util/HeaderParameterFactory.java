/*
 * Turns the nested maps and lists of parsed JAdES JSON header values into signature policy
 * objects: a policy store, a policy identifier with its qualifiers, OID descriptions and user
 * notices. Each public parser has an Object overload that returns null unless handed a Map, and a
 * Map overload that always builds a new object and fills only the fields whose values have the
 * expected JSON type, so missing or mistyped entries leave a field unset instead of failing.
 * Nested values reuse the same entry points: policy ids and document specifications go through
 * parseOid, and qualifiers go through parseSignaturePolicyQualifier, which in turn calls
 * parseSignaturePolicyUserNotice. Base64 decoding failures are logged rather than thrown, and the
 * class holds only static constants and helpers.
 */
package de.drariren.csl.jades.util;

import de.drariren.csl.jades.JAdESOID;
import de.drariren.csl.jades.JAdESSignaturePolicyId;
import de.drariren.csl.jades.JAdESSignaturePolicyQualifier;
import de.drariren.csl.jades.JAdESSignaturePolicyStore;
import de.drariren.csl.jades.JAdESSignaturePolicyUserNotice;
import de.drariren.csl.jades.json.JsonWebSignatureHelper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This helper class parses JAdES header parameters into classes.
 */
public class HeaderParameterFactory
{
  private static final Logger logger = LoggerFactory.getLogger(HeaderParameterFactory.class);
  /**
   * Shared decoder used only for the policy document bytes; the policy digest value is decoded
   * with java.util.Base64 instead.
   */
  private static final Base64Util base64Util = new Base64Util();

  /**
   * Keys of the policy store map and the OID map; SIG_POL_DOC_SPEC has the same value as
   * SP_DOC_SPEC, and OID_ID the same as SIG_PID_ID, but each is looked up in a different map.
   */
  private static final String SIG_POL_DOC = "sigPolDoc";
  private static final String SIG_POL_LOCAL_URI = "sigPolLocalURI";
  private static final String SIG_POL_DOC_SPEC = "spDSpec";
  private static final String OID_ID = "id";
  private static final String OID_DESC = "desc";
  private static final String OID_DOC_REFS = "docRefs";


  private static final String SIG_PID_ID = "id";
  private static final String SIG_PID_DIG_ALG = "digAlg";
  private static final String SIG_PID_DIG_VAL = "digVal";
  private static final String SIG_PID_DIG_PSP = "digPSp";
  private static final String SIG_PID_SIG_QUALS = "sigPQuals";


  private static final String SP_USER_NOTICE = "spUserNotice";
  private static final String SP_URI = "spURI";
  private static final String SP_DOC_SPEC = "spDSpec";
  private static final String USER_NOTICE_REF = "noticeRef";
  private static final String USER_NOTICE_REF_ORGANIZATION = "organization";
  private static final String USER_NOTICE_REF_NUMBERS = "noticeNumbers";
  private static final String USER_NOTICE_EXPL_TEXT = "explText";

  /*
   * Signature Policy Store
   */
  public JAdESSignaturePolicyStore parseSignaturePolicyStore(Object obj)
  {
    // A missing header entry arrives as null and fails the instanceof test, so callers get null
    // rather than an empty store.
    if (obj instanceof Map<?, ?>)
    {
      return parseSignaturePolicyStore(JsonWebSignatureHelper.parseJsonAsMap(obj));
    }
    return null;
  }

  /**
   * The three steps read separate keys and can run in any order; each absent key simply leaves its
   * field unset.
   */
  public JAdESSignaturePolicyStore parseSignaturePolicyStore(Map<String, Object> sigPstMap)
  {
    JAdESSignaturePolicyStore jadesSigPst = new JAdESSignaturePolicyStore();

    parsePolicyBytes(sigPstMap, jadesSigPst);
    parsePolicyURI(sigPstMap, jadesSigPst);
    parsePolicyDocSpec(sigPstMap, jadesSigPst);

    return jadesSigPst;
  }

  private void parsePolicyBytes(Map<String, Object> sigPstMap, JAdESSignaturePolicyStore jadesSigPst)
  {
    Object policyBytesb64 = sigPstMap.get(SIG_POL_DOC);

    if (policyBytesb64 instanceof String)
    {
      try
      {
        // If decoding throws, the policy bytes stay unset and parsing of the URI and document
        // specification still continues.
        jadesSigPst.setSignaturePolicyBytes(base64Util.decode((String)policyBytesb64));
      }
      catch (Exception e)
      {
        logger.error("Cannot decode signature policy bytes", e);
      }
    }
  }

  private void parsePolicyURI(Map<String, Object> sigPstMap, JAdESSignaturePolicyStore jadesSigPst)
  {
    Object policyURI = sigPstMap.get(SIG_POL_LOCAL_URI);

    if (policyURI instanceof String)
    {
      jadesSigPst.setSignaturePolicyLocalURI((String)policyURI);
    }
  }

  private void parsePolicyDocSpec(Map<String, Object> sigPstMap, JAdESSignaturePolicyStore jadesSigPst)
  {
    Object docSpec = sigPstMap.get(SIG_POL_DOC_SPEC);
    // The setter runs even when spDSpec is missing or not an object, storing the null that
    // parseOid returns in that case.
    jadesSigPst.setSignaturePolicyDocumentSpecification(parseOid(docSpec));
  }

  /*
   * OID Map
   */
  public JAdESOID parseOid(Object obj)
  {
    if (obj instanceof Map<?, ?>)
    {
      return parseOid(JsonWebSignatureHelper.parseJsonAsMap(obj));
    }
    return null;
  }

  /**
   * For example, {"id":"1.2.3","desc":5} yields an OID with id "1.2.3" and no description, because
   * the number fails the String check.
   */
  public JAdESOID parseOid(Map<String, Object> jadesOidMap)
  {
    JAdESOID jadesOid = new JAdESOID();
    getAndSet(jadesOidMap, OID_ID, jadesOid::setId);
    getAndSet(jadesOidMap, OID_DESC, jadesOid::setDesc);
    getAndSetDocRefs(jadesOidMap, jadesOid);

    return jadesOid;
  }

  /**
   * Values of any non-string type, including numbers and booleans, are skipped without a log
   * entry.
   */
  private void getAndSet(Map<String, Object> jadesOidMap, String mapKey, Consumer<String> setter)
  {
    Object mapValue = jadesOidMap.get(mapKey);
    if (mapValue instanceof String)
    {
      setter.accept((String)mapValue);
    }
  }

  private void getAndSetDocRefs(Map<String, Object> jadesOidMap, JAdESOID jadesOid)
  {
    Object docRefsObj = jadesOidMap.get(OID_DOC_REFS);
    // Non-string entries are dropped, so ["a", 1, "b"] gives [a, b]; if nothing remains, docRefs
    // stays unset rather than becoming an empty list.
    if (docRefsObj instanceof List<?>)
    {
      List<String> parsedDocRefs = new ArrayList<>();
      for (Object docRef : JsonWebSignatureHelper.parseJsonAsObjectList(docRefsObj))
      {
        if (docRef instanceof String)
        {
          parsedDocRefs.add((String)docRef);
        }
      }
      if (!parsedDocRefs.isEmpty())
      {
        jadesOid.setDocRefs(parsedDocRefs);
      }
    }
  }

  /*
   * Signature Policy Id
   */
  public JAdESSignaturePolicyId parseSignaturePolicyId(Object obj)
  {
    if (obj instanceof Map<?, ?>)
    {
      return parseSignaturePolicyId(JsonWebSignatureHelper.parseJsonAsMap(obj));
    }
    return null;
  }

  /**
   * Each step reads its own key, so their order does not affect the result; all five may leave
   * their fields unset.
   */
  public JAdESSignaturePolicyId parseSignaturePolicyId(Map<String, Object> sigPIdMap)
  {
    JAdESSignaturePolicyId jadesSigPId = new JAdESSignaturePolicyId();
    parseId(sigPIdMap, jadesSigPId);
    parseDigestComputedAsDefiniedInSpecification(sigPIdMap, jadesSigPId);
    parseDigestAlgorithm(sigPIdMap, jadesSigPId);
    parseDigestValueBytes(sigPIdMap, jadesSigPId);
    parsePolicyQualifiers(sigPIdMap, jadesSigPId);
    return jadesSigPId;
  }

  private void parseId(Map<String, Object> sigPIdMap, JAdESSignaturePolicyId jadesSigPId)
  {
    Object id = sigPIdMap.get(SIG_PID_ID);
    // As with the document specification, a missing or non-object id stores null.
    jadesSigPId.setSignaturePolicyId(parseOid(id));
  }

  private void parseDigestAlgorithm(Map<String, Object> sigPIdMap, JAdESSignaturePolicyId jadesSigPId)
  {
    Object digAlg = sigPIdMap.get(SIG_PID_DIG_ALG);
    if (digAlg instanceof String)
    {
      // The algorithm is kept as the raw header string; no mapping to a JCA or other name happens
      // here.
      jadesSigPId.setSignaturePolicyDigestAlgorithm((String)digAlg);
    }
  }

  private void parseDigestValueBytes(Map<String, Object> sigPIdMap, JAdESSignaturePolicyId jadesSigPId)
  {
    Object digValb64 = sigPIdMap.get(SIG_PID_DIG_VAL);

    if (digValb64 instanceof String)
    {
      try
      {
        // The URL-safe alphabet is tried first; a value containing '+' or '/' makes it throw, and
        // the standard decoder below then accepts it, while '-' or '_' decode only in this first
        // attempt.
        jadesSigPId.setSignaturePolicyDigestValue(Base64.getUrlDecoder().decode((String)digValb64));
      }
      catch (IllegalArgumentException e)
      {
        try
        {
          // fall back to the standard base64 alphabet
          jadesSigPId.setSignaturePolicyDigestValue(Base64.getDecoder().decode((String)digValb64));
        }
        catch (Exception decodingException)
        {
          // When both alphabets fail, the digest value stays unset and parsing of the remaining
          // fields still continues.
          logger.error("Cannot decode policy digest bytes", decodingException);
        }
      }
    }
  }

  private void parseDigestComputedAsDefiniedInSpecification(Map<String, Object> sigPIdMap,
                                                            JAdESSignaturePolicyId jadesSigPId)
  {
    Object digPSp = sigPIdMap.get(SIG_PID_DIG_PSP);

    // Only a JSON boolean is accepted; the string "true" is ignored.
    if (digPSp instanceof Boolean)
    {
      jadesSigPId.setDigestComputedAsDefiniedInSpecification((Boolean)digPSp);
    }
  }

  private void parsePolicyQualifiers(Map<String, Object> sigPIdMap, JAdESSignaturePolicyId jadesSigPId)
  {
    Object qualifierListObj = sigPIdMap.get(SIG_PID_SIG_QUALS);
    if (qualifierListObj instanceof List<?>)
    {
      List<JAdESSignaturePolicyQualifier> qualifiers = new ArrayList<>();
      // The raw list is iterated directly; entries that are not objects give null and are skipped,
      // but any object, even an empty one, yields a non-null qualifier and is kept.
      for (Object obj : (List<?>)qualifierListObj)
      {
        JAdESSignaturePolicyQualifier qualifier = parseSignaturePolicyQualifier(obj);
        if (qualifier != null)
        {
          qualifiers.add(qualifier);
        }
      }
      if (!qualifiers.isEmpty())
      {
        // Left unset when no entry was an object, so an empty list is never stored.
        jadesSigPId.setSigngaturePolicyQualifiers(qualifiers);
      }
    }

  }

  /*
   * Signature Policy Qualifier
   */
  public JAdESSignaturePolicyQualifier parseSignaturePolicyQualifier(Object obj)
  {
    if (obj instanceof Map<?, ?>)
    {
      return parseSignaturePolicyQualifier(JsonWebSignatureHelper.parseJsonAsMap(obj));
    }
    return null;
  }

  public JAdESSignaturePolicyQualifier parseSignaturePolicyQualifier(Map<String, Object> sigPQualsMap)
  {
    JAdESSignaturePolicyQualifier jadesSigPolQuals = new JAdESSignaturePolicyQualifier();

    // Each of the three keys is optional, so a qualifier may end up with every field unset.
    parsePolicyDownloadURL(sigPQualsMap, jadesSigPolQuals);
    parsePolicyDocSpec(sigPQualsMap, jadesSigPolQuals);
    parsePolicyUserNotice(sigPQualsMap, jadesSigPolQuals);

    return jadesSigPolQuals;
  }

  private void parsePolicyDownloadURL(Map<String, Object> sigPQualsMap,
                                      JAdESSignaturePolicyQualifier jadesSigPolQuals)
  {
    Object policyURI = sigPQualsMap.get(SP_URI);

    if (policyURI instanceof String)
    {
      jadesSigPolQuals.setSignaturePolicyDownloadURL((String)policyURI);
    }
  }

  /**
   * Overloads the store variant by parameter type and reads the same "spDSpec" key, storing null
   * when it is missing.
   */
  private void parsePolicyDocSpec(Map<String, Object> sigPQualsMap,
                                  JAdESSignaturePolicyQualifier jadesSigPolQuals)
  {
    Object docSpec = sigPQualsMap.get(SP_DOC_SPEC);
    jadesSigPolQuals.setSignaturePolicyDocumentSpecification(parseOid(docSpec));
  }

  private void parsePolicyUserNotice(Map<String, Object> sigPQualsMap,
                                     JAdESSignaturePolicyQualifier jadesSigPolQuals)
  {
    Object policyUserNotice = sigPQualsMap.get(SP_USER_NOTICE);
    // Stores null when spUserNotice is missing or not an object.
    jadesSigPolQuals.setSignaturePolicyUserNotice(parseSignaturePolicyUserNotice(policyUserNotice));
  }

  /*
   * Signature Policy UserNotice
   */
  public JAdESSignaturePolicyUserNotice parseSignaturePolicyUserNotice(Object obj)
  {
    if (obj instanceof Map<?, ?>)
    {
      return parseSignaturePolicyUserNotice(JsonWebSignatureHelper.parseJsonAsMap(obj));
    }
    return null;
  }

  public JAdESSignaturePolicyUserNotice parseSignaturePolicyUserNotice(Map<String, Object> sigPUserNoticeMap)
  {
    JAdESSignaturePolicyUserNotice jadesSigPolUserNotice = new JAdESSignaturePolicyUserNotice();

    parseNoticeReferences(sigPUserNoticeMap, jadesSigPolUserNotice);
    parseExplicitText(sigPUserNoticeMap, jadesSigPolUserNotice);

    return jadesSigPolUserNotice;
  }

  private void parseNoticeReferences(Map<String, Object> sigPUserNoticeMap,
                                     JAdESSignaturePolicyUserNotice jadesSigPolUserNotice)
  {
    Object noticeRef = sigPUserNoticeMap.get(USER_NOTICE_REF);
    // Unlike the other nested maps, this one is cast directly instead of going through
    // parseJsonAsMap, so lookups rely on its keys being strings.
    if (noticeRef instanceof Map<?, ?>)
    {
      @SuppressWarnings("unchecked")
      Map<String, Object> noticeRefMap = (Map<String, Object>)noticeRef;
      parseOrganization(noticeRefMap, jadesSigPolUserNotice);
      parseNoticeNumbers(noticeRefMap, jadesSigPolUserNotice);
    }
  }

  private void parseNoticeNumbers(Map<String, Object> noticeRefMap,
                                  JAdESSignaturePolicyUserNotice jadesSigPolUserNotice)
  {
    Object refNrsObj = noticeRefMap.get(USER_NOTICE_REF_NUMBERS);
    if (refNrsObj instanceof List<?>)
    {
      List<Integer> refNrs = new ArrayList<>();
      for (Object refNr : (List<?>)refNrsObj)
      {
        // Only Integer instances are kept, so [1, "2", 3] gives [1, 3]; numbers the JSON parser
        // delivers as another numeric type are dropped too.
        if (refNr instanceof Integer)
        {
          refNrs.add((Integer)refNr);
        }
      }
      if (!refNrs.isEmpty())
      {
        jadesSigPolUserNotice.setNoticeNumbers(refNrs);
      }
    }
  }

  private void parseOrganization(Map<String, Object> noticeRefMap,
                                 JAdESSignaturePolicyUserNotice jadesSigPolUserNotice)
  {
    Object organization = noticeRefMap.get(USER_NOTICE_REF_ORGANIZATION);
    if (organization instanceof String)
    {
      jadesSigPolUserNotice.setOrganization((String)organization);
    }
  }

  private void parseExplicitText(Map<String, Object> sigPUserNoticeMap,
                                 JAdESSignaturePolicyUserNotice jadesSigPolUserNotice)
  {
    // Set only when explText is a JSON string; any other type leaves the text unset.
    Object explText = sigPUserNoticeMap.get(USER_NOTICE_EXPL_TEXT);
    if (explText instanceof String)
    {
      jadesSigPolUserNotice.setExplicitText((String)explText);
    }
  }
}
