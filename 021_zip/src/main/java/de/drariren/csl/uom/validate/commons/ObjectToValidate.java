package de.drariren.csl.uom.validate.commons;

import de.drariren.csl.uom.Document;

import java.util.List;

/**
 * A parsed object with its signatures and the files it holds that are validated on their own.
 */
public interface ObjectToValidate<S extends Signature>
{

  String getName();

  List<S> getSignatures();

  List<Document> getIncludedFilesToValidate();
}
