package de.drariren.csl.uom.validate.commons;

import java.util.List;

/**
 * The worst of several results, with all their messages.
 */
public interface CumulatedValidationResult
{

  MajorTotalResult getMajor();

  MinorResult getMinor();

  List<? extends ValidationMessageCode> getMessages();
}
