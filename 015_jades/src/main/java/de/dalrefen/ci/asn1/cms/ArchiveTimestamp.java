package de.dalrefen.ci.asn1.cms;

import de.dalrefen.ci.Run;
import de.dalrefen.ci.asn1.ParseException;

import java.io.IOException;

/**
 * An archive time-stamp: a time-stamp token (ContentInfo of signed data).
 */
public class ArchiveTimestamp {

	private final int version;

	private final SignedData content;

	/**
	 * @param version version of the archive time-stamp attribute the token comes from
	 */
	public ArchiveTimestamp(final Run run, final int version) throws ParseException, IOException {
		this.version = version;
		this.content = SignedData.fromContentInfo(run.getBytes());
	}

	public SignedData getContent() {
		return content;
	}
}
