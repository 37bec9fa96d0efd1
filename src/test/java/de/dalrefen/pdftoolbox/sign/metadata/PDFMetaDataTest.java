/*
 * Builds a two-page PDF with three signature fields through PDFBox, runs PDFMetaData.main on it
 * and checks the printed report. addField creates each field with its single widget placed on a
 * given page and registers it both in that page's annotations and in the AcroForm. System.out is
 * swapped for a UTF-8 buffer while main runs and restored in finally.
 */
package de.dalrefen.pdftoolbox.sign.metadata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFMetaDataTest
{
	private static PDSignatureField addField(PDDocument doc, PDAcroForm form, PDPage page, String name, PDRectangle rect, boolean hidden) throws Exception
	{
		PDSignatureField field = new PDSignatureField(form);
		field.setPartialName(name);
		// A new signature field comes with one widget, which carries the rectangle, the page and
		// the hidden flag.
		PDAnnotationWidget widget = field.getWidgets().get(0);
		widget.setRectangle(rect);
		widget.setPage(page);
		widget.setHidden(hidden);
		// Added to both the page and the form, so the field is found through the form and also
		// counted on its page.
		page.getAnnotations().add(widget);
		form.getFields().add(field);
		return field;
	}

	@Test
	void mainListsPagesBoxesAndSignatureFields(@TempDir Path dir) throws Exception
	{
		File pdf = dir.resolve("fields.pdf").toFile();
		try (PDDocument doc = new PDDocument())
		{
			PDPage first = new PDPage(PDRectangle.A4);
			PDPage second = new PDPage(PDRectangle.LETTER);
			doc.addPage(first);
			doc.addPage(second);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			addField(doc, form, second, "Visible", new PDRectangle(100, 700, 200, 50), false);
			addField(doc, form, second, "Hidden", new PDRectangle(10, 10, 20, 20), true);
			// Setting a signature value marks this field as already signed, which the report must
			// flag as not usable.
			addField(doc, form, first, "Signed", new PDRectangle(50, 50, 100, 40), false).setValue(new PDSignature());
			doc.save(pdf);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush and UTF-8 so all of main's output is in the buffer before it is decoded with
		// the same charset.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			PDFMetaData.main(new String[] { pdf.getPath() });
		}
		finally
		{
			System.setOut(old);
		}
		String text = out.toString("UTF-8");
		assertTrue(text.contains("Page numbers (doc): 2"), text);
		// 612 by 792 is the Letter page's MediaBox; the A4 page's box is not checked.
		assertTrue(text.contains("MediaBox (x, y, width, heigth): (0.0, 0.0, 612.0, 792.0)"), text);
		// Page 1 holds only the signed field, page 2 the visible and the hidden one.
		assertTrue(text.contains("SignatureField numbers on Page 1 (list): 1"), text);
		assertTrue(text.contains("SignatureField numbers on Page 2 (list): 2"), text);
		// Letter is 792 high: the field 700..750 lies 42 below the top edge.
		assertTrue(text.matches("(?s).*Visible\\s+Size \\(x, y, width, heigth\\): \\(100\\.0, 42\\.0, 200\\.0, 50\\.0\\)\\s+Usable for sign\\?: true.*"), text);
		// Both the signed field and the hidden one must be reported as not usable for signing.
		assertTrue(text.matches("(?s).*Signed\\s+Size[^\\n]*\\s+Usable for sign\\?: false.*"), text);
		assertTrue(text.matches("(?s).*Hidden\\s+Size[^\\n]*\\s+Usable for sign\\?: false.*"), text);
	}
}
