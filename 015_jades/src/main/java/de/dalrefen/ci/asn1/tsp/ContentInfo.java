package de.dalrefen.ci.asn1.tsp;

import de.dalrefen.ci.Run;
import de.dalrefen.ci.BSource;
import de.dalrefen.ci.asn1.ANY;
import de.dalrefen.ci.asn1.Asn1;
import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.cms.ContentType;

import java.io.IOException;

/**
 * A CMS ContentInfo: content type and the content, which {@link #generateContent} builds.
 */
public class ContentInfo {

	private final ContentType contentType;

	private final ANY content;

	public ContentInfo(final Run run) throws ParseException {
		final org.bouncycastle.asn1.cms.ContentInfo ci;
		try {
			ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(Asn1.parse(run.getBytes()));
		} catch (final IllegalArgumentException e) {
			throw new ParseException("no ContentInfo: " + e.getMessage(), e);
		}
		this.contentType = new ContentType(ci.getContentType());
		Run contentRun = null;
		if (ci.getContent() != null) {
			try {
				contentRun = Run.create(new BSource(ci.getContent().toASN1Primitive().getEncoded("DER")));
			} catch (final IOException e) {
				throw new ParseException("content not encodable", e);
			}
		}
		this.content = generateContent(contentType, contentRun);
	}

	/**
	 * Builds the content from its encoding (null if absent); here it is kept as it is.
	 */
	protected ANY generateContent(final ContentType type, final Run run) throws ParseException {
		return run == null ? null : new ANY(run.getBytes());
	}

	public ContentType getContentType() {
		return contentType;
	}

	public ANY getContent() {
		return content;
	}
}
