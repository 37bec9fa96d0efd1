/*
 * Static helpers that build report objects: validation results, message codes, digest algorithm
 * descriptions, typed dates and object results. Every create overload goes through create(major,
 * minor, List<String>), which sets major and minor and turns each string into a message code
 * without parameters. The other overloads add their messages afterwards.
 */
package de.drariren.csl.svp;

import de.drariren.csl.uom.validate.DateType;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.validate.svp.DigestAlgorithm;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.TypedDate;
import de.drariren.csl.validate.svp.ValidationMessageCode;
import de.drariren.csl.validate.svp.ValidationResult;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Creates the objects of the report model.
 */
public final class SVPFactory
{

  private SVPFactory()
  {
  }

  public static ValidationResult createResultOk()
  {
    // The casts select the List<String> overload; a bare null would be ambiguous between it and
    // the two varargs overloads.
    return create(MajorTotalResult.TOTAL_PASSED, (MinorResult)null, (List<String>)null);
  }

  public static ValidationResult create(CumulatedValidationResult cumulated)
  {
    ValidationResult res = create(cumulated.getMajor(), cumulated.getMinor(), (List<String>)null);
    // Iterates as Object and keeps only ValidationMessageCode entries, so any other element is
    // skipped.
    for (Object m : cumulated.getMessages())
    {
      if (m instanceof ValidationMessageCode)
      {
        res.getMessages().add((ValidationMessageCode)m);
      }
    }
    return res;
  }

  public static ValidationResult create(MajorTotalResult major, String... messageCodes)
  {
    // Minor defaults to GENERIC here, while createResultOk leaves it null.
    return create(major, MinorResult.GENERIC, Arrays.asList(messageCodes));
  }

  public static ValidationResult create(MajorTotalResult major, MinorResult minor, String... messageCodes)
  {
    return create(major, minor, Arrays.asList(messageCodes));
  }

  public static ValidationResult create(MajorTotalResult major, MinorResult minor, List<String> messageCodes)
  {
    ValidationResult res = new ValidationResult();
    res.setMajor(major);
    res.setMinor(minor);
    // A null list yields a result with no messages, which is what createResultOk and the other
    // overloads rely on.
    if (messageCodes != null)
    {
      for (String code : messageCodes)
      {
        res.getMessages().add(createMessageCode(code));
      }
    }
    return res;
  }

  public static ValidationResult create(MajorTotalResult major, MinorResult minor, ValidationMessageCode... codes)
  {
    ValidationResult res = create(major, minor, (List<String>)null);
    res.getMessages().addAll(Arrays.asList(codes));
    return res;
  }

  public static ValidationMessageCode createMessageCode(String code, Object... parameters)
  {
    ValidationMessageCode res = new ValidationMessageCode();
    res.setMessageCode(code);
    for (Object p : parameters)
    {
      // String.valueOf turns each parameter into text: an Integer 3 becomes "3", and null becomes
      // "null".
      res.getParameters().add(String.valueOf(p));
    }
    return res;
  }

  public static DigestAlgorithm createDigestAlgorithm(de.dalrefen.algorithm_identifier.DigestAlgorithm algorithm)
  {
    // A null algorithm yields null instead of an empty description.
    if (algorithm == null)
    {
      return null;
    }
    DigestAlgorithm res = new DigestAlgorithm();
    res.setDigestSize(algorithm.getDigestSize());
    res.setJCAName(algorithm.getJCAName());
    res.setName(algorithm.getName());
    res.setOID(algorithm.getOID());
    res.setURI(algorithm.getURI());
    return res;
  }

  public static TypedDate createTypedDate(Date date, DateType type)
  {
    TypedDate res = new TypedDate();
    res.setDate(date);
    res.setType(type);
    return res;
  }

  public static ObjectValidationResult createObjectValidationResult(String pluginId)
  {
    ObjectValidationResult res = new ObjectValidationResult();
    // Only the object type id is set; every other field keeps its default.
    res.setObjectTypeID(pluginId);
    return res;
  }
}
