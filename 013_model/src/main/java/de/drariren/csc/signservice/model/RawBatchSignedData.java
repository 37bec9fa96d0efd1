/*
 * Pairs a list of content documents, handed to the parent, with a separate list of signature
 * documents that getSignatures returns.
 */
package de.drariren.csc.signservice.model;

import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.core.impl.SimpleSignedData;

import java.util.List;

public class RawBatchSignedData extends SimpleSignedData
{

    private List<Document> signatures;

    public RawBatchSignedData(List<? extends Document> content,
                              List<Document> signatures)
    {
        // The raw cast lets a list of any Document subtype reach the parent constructor.
        super((List) content, null);
        this.signatures = signatures;
    }

    public List<Document> getSignatures()
    {
        return signatures;
    }

}
