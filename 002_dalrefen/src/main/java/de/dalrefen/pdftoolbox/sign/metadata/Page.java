/*
 * Captures a page's number and its media and crop boxes as Rectangle values when constructed.
 * Signature fields are collected later through addSignatureField.
 */
package de.dalrefen.pdftoolbox.sign.metadata;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * One page of a PDF document: its number (from 1), media box, crop box and signature fields.
 */
public class Page {

    private final int pageNo;

    private final Rectangle mediaBox;

    private final Rectangle cropBox;

    private final List<SignatureField> signatureFields = new ArrayList<SignatureField>();

    public Page(PDDocument doc, PDPage page, int pageNo) {
        // pageNo is stored as given, without a range check.
        this.pageNo = pageNo;
        this.mediaBox = toRectangle(page.getMediaBox());
        this.cropBox = toRectangle(page.getCropBox());
    }

    private static Rectangle toRectangle(PDRectangle r) {
        // Converts to the lower-left corner plus width and height; e.g. a box from (0, 0) to (595,
        // 842) becomes (0, 0, 595, 842).
        return new Rectangle(r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight());
    }

    public int getPageNo() {
        return pageNo;
    }

    public Rectangle getMediaBox() {
        return mediaBox;
    }

    public Rectangle getCropBox() {
        return cropBox;
    }

    public List<SignatureField> getSignatureFields() {
        // Returns the live list, so changes made by a caller show in the page.
        return signatureFields;
    }

    public void addSignatureField(SignatureField signatureField) {
        signatureFields.add(signatureField);
    }
}
