/*
 * Loads a PDF with PDFBox and builds a model of its signature fields, organised by page: each page
 * becomes a Page numbered from 1. Each signature-field widget that names its page becomes a
 * SignatureField with a top-left-origin rectangle and a flag saying whether it can still be
 * signed. The File and InputStream constructors pass the loaded document to the PDDocument
 * constructor, which reads everything eagerly and closes the document if that reading fails. The
 * instance keeps the document open until close(), and main prints the collected data for a file
 * named on the command line.
 */
package de.dalrefen.pdftoolbox.sign.metadata;

import de.dalrefen.pdftoolbox.utils.PDFUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * PDFMetaData enthaelt die wichtigsten Informationen ueber ein PDF-Dokument, die
 * fuer die Signatur relevant sind.
 */
public class PDFMetaData implements Closeable {

    /**
     * The loaded document, owned by this object and released by close().
     */
    private final PDDocument doc;

    /**
     * Filled once during construction; the element at index i describes page number i + 1.
     */
    private List<Page> pages;

    /**
     * Read once at construction from the loaded document.
     */
    private final boolean encryptedDocument;

    public PDFMetaData(File pdfDocument) throws IOException {
        this(PDDocument.load(pdfDocument));
    }

    public PDFMetaData(InputStream pdfDocument) throws IOException {
        this(PDDocument.load(pdfDocument));
    }

    public PDFMetaData(PDDocument pdfDocument) throws IOException {
        this.doc = pdfDocument;
        encryptedDocument = doc.isEncrypted();
        if (encryptedDocument) {
        }
        // On failure the document is closed before rethrowing, because the caller never receives
        // an instance it could close.
        try {
            retrieveMetaData();
        } catch (IOException | RuntimeException e) {
            PDFUtils.closeStream(doc);
            throw e;
        }
    }

    public int getNumberOfPages() {
        return doc.getNumberOfPages();
    }

    /**
     * Alle Seiten
     * @return Seiten-Liste.
     */
    public List<Page> getPages() {
        // Returns the list built at construction itself, so changes made by a caller are seen by
        // later calls.
        return pages;
    }

    public boolean isEncrypted() {
        return encryptedDocument;
    }

    /**
     * Liest die relevante Eigenschaften des Dokuments aus.
     * @throws IOException
     */
    private void retrieveMetaData() throws IOException {
        // Seiten-Informationen einlesen
        this.pages = new ArrayList<Page>();
        PDPageTree allPages = doc.getPages();
        // Pre-incremented in the loop, so the first page gets number 1, the same numbering used
        // for signature fields below.
        int pageNo = 0;
        for (PDPage pdPage : allPages) {
            Page page = new Page(doc, pdPage, ++pageNo);
            pages.add(page);
        }
        // Informationen ueber Signature-Felden einlesen
        List<PDSignatureField> signatureFields = doc.getSignatureFields();

        for (PDSignatureField pdSignatureField : signatureFields) {
            for (PDAnnotationWidget widget : pdSignatureField.getWidgets()) {
                // A widget without a page has no crop box to measure against, so it is left out of
                // the result.
                PDPage page = widget.getPage();
                if (null==page) {
                    // getPage kann NULL zurueckgeben
                    continue;
                }
                PDAnnotationWidget annot = widget;
                SignatureField signatureField = calcSignatureField(page, annot);
                // The zero-based index in the page tree plus one gives the same 1-based number the
                // Page objects carry.
                int position = allPages.indexOf(page) + 1;
                signatureField.setFieldName(pdSignatureField.getPartialName());
                signatureField.setPageNo(position);
                // Bestimmung, ob das SignaturFeld fuer eine Signatur benutzt werden darf
                if (null == pdSignatureField.getSignature()// there is no signature yet on this field
                        && !annot.isNoView() // is displayed on screen
                        && !annot.isHidden() // is rendered for user
                    ) {
                    signatureField.setUsableForSigning(true);
                } else {
                    signatureField.setUsableForSigning(false);
                }
                // Subtracting one turns the 1-based page number back into an index into the pages
                // list.
                pages.get(position - 1).addSignatureField(signatureField);
            }
        }
    }


    /**
     * Flips the y axis from the PDF's bottom-left origin to a top-left origin, using the crop box
     * height. Example: with a crop box height of 842 and a widget from y 100 to y 150, y1 = 842 -
     * 150 = 692 and y2 = 842 - 100 = 742, giving a height of 50. The crop box's own lower-left
     * offset is not subtracted.
     */
    private SignatureField calcSignatureField(PDPage page, PDAnnotation annot) {
        PDRectangle box = page.getCropBox();
        PDRectangle rect = annot.getRectangle();
        float x1 = rect.getLowerLeftX();
        float x2 = rect.getUpperRightX();
        float y1 = box.getHeight() - rect.getUpperRightY();
        float y2 = box.getHeight() - rect.getLowerLeftY();
        // The swaps handle rectangles stored with reversed corners, so the width and height come
        // out non-negative.
        if (y1 > y2) {
            float sw = y1;
            y1 = y2;
            y2 = sw;
        }
        if (x1 > x2) {
            float sw = x1;
            x1 = x2;
            x2 = sw;
        }
        float width = x2 - x1;
        float height = y2 - y1;
        return new SignatureField(x1, y1, width, height);
    }

    @Override
    public void close() throws IOException {
        // Releases the document; the Page and SignatureField objects built earlier stay readable.
        PDFUtils.closeStream(doc);
    }

    /**
     * Gibt alle relevante Dokument-Informationen auf der Console aus.
     *
     * @param args Dateiname (.PDF)
     * @throws IOException Fehler beim Lesen
     */
    public static void main(String[] args) throws IOException {
        if (args.length > 0)
        {
            PDFMetaData metaData = new PDFMetaData(new File(args[0]));
            // The finally block closes the document even if printing throws.
            try {
                System.out.println("Filename: "+args[0]);
                // The document's own page count is printed next to the list size so the two can be
                // compared.
                System.out.println("Page numbers (doc): "+metaData.getNumberOfPages());

                List<Page> pages = metaData.getPages();
                System.out.println("Page numbers (list): "+pages.size());

                for (Page page : pages) {
                    Rectangle mediaBox = page.getMediaBox();
                    Rectangle cropBox = page.getCropBox();
                    System.out.print("\t");
                    System.out.print("MediaBox (x, y, width, heigth): ");
                    System.out.println(mediaBox);
                    System.out.print("\t");
                    System.out.print("CropBox (x, y, width, heigth): ");
                    System.out.println(cropBox);

                    List<SignatureField> signatureFields = page.getSignatureFields();
                    System.out.println("\tSignatureField numbers on Page "+page.getPageNo()+" (list): "+signatureFields.size());
                    for (SignatureField signatureField : signatureFields)
                    {
                        System.out.print("\t\t");
                        System.out.println(signatureField.getFieldName());

                        Rectangle size = signatureField.getSize();
                        System.out.print("\t\t");
                        System.out.print("Size (x, y, width, heigth): ");
                        System.out.println(size);
                        System.out.print("\t\t");
                        System.out.print("Usable for sign?: ");
                        System.out.println(signatureField.isUsableForSigning());
                    }
                }
            } finally {
                metaData.close();
            }
        }
        else
        {
            System.out.println("Usage: PDFMetaData filename.pdf");
        }
    }
}
