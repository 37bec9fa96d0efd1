/*
 * Describes the address of an element in an ASN.1 tree as a chain of immutable steps, each
 * pointing to its parent. ASN1.getChildElementByPath walks the chain from the top down, skipping
 * the step without parent. It matches each step's getTagBytes against the children's tag bytes,
 * picks by index or filter, and hands the element found to the last step's encoder class. Every
 * constructor ends in one of two field-setting constructors or copies another step.
 */
package de.dalrefen.common.asn1;

import de.dalrefen.common.Filter;
import de.dalrefen.common.HexUtil;

import java.math.BigInteger;

/**
 * One step of a path into an ASN.1 structure: the tag bytes of the element (as a positive
 * number, e.g. 7F21), which of the siblings with this tag is meant (index, or the first one a
 * filter accepts) and the parent step. A step without parent stands for the element the path
 * is applied to. An encoder class turns the element found into a typed object.
 */
public class ASN1Path {

	/**
	 * Used only by toString, which joins the names of the chain with slashes.
	 */
	private final String name;

	private final BigInteger tag;

	/**
	 * Counts only the siblings with this step's tag bytes, starting at 0; it is ignored when a
	 * filter is set.
	 */
	private final int index;

	private final Filter<ASN1> filter;

	private final ASN1Path parent;

	/**
	 * Only the encoder of the step passed to ASN1.getChildElementByPath is applied; encoders of
	 * intermediate steps are not used there.
	 */
	private final Class<? extends ASN1Encoder> encoderClass;

	private final ASN1PathType type;

	public ASN1Path(final String name, final BigInteger tag, final int index, final ASN1Path parent,
			final Class<? extends ASN1Encoder> encoderClass, final ASN1PathType type) {
		// Rejects negative tags; a zero tag passes.
		if (tag == null || tag.signum() < 0) {
			throw new IllegalArgumentException("tag expected as positive number");
		}
		if (index < 0) {
			throw new IllegalArgumentException("index expected zero or positive");
		}
		this.name = name;
		this.tag = tag;
		this.index = index;
		this.filter = null;
		this.parent = parent;
		this.encoderClass = encoderClass;
		this.type = type != null ? type : ASN1PathType.NO_INFORMATION;
	}

	public ASN1Path(final String name, final BigInteger tag, final int index, final ASN1Path parent) {
		this(name, tag, index, parent, null, ASN1PathType.NO_INFORMATION);
	}

	public ASN1Path(final String name, final byte[] tagBytes, final int index, final ASN1Path parent,
			final Class<? extends ASN1Encoder> encoderClass, final ASN1PathType type) {
		// Signum 1 reads the bytes unsigned, so a one-byte tag 86 becomes 134 rather than a
		// negative number the check above would reject; leading 00 bytes are lost, which matches
		// ASN1 stripping them from its own tag bytes.
		this(name, new BigInteger(1, tagBytes), index, parent, encoderClass, type);
	}

	public ASN1Path(final String name, final byte[] tagBytes, final int index, final ASN1Path parent,
			final Class<? extends ASN1Encoder> encoderClass) {
		this(name, tagBytes, index, parent, encoderClass, ASN1PathType.NO_INFORMATION);
	}

	public ASN1Path(final String name, final byte[] tagBytes, final int index, final ASN1Path parent) {
		this(name, tagBytes, index, parent, null, ASN1PathType.NO_INFORMATION);
	}

	public ASN1Path(final String name, final String tagHex, final int index, final ASN1Path parent,
			final Class<? extends ASN1Encoder> encoderClass, final ASN1PathType type) {
		this(name, HexUtil.parse(tagHex), index, parent, encoderClass, type);
	}

	public ASN1Path(final String name, final String tagHex, final int index, final ASN1Path parent,
			final Class<? extends ASN1Encoder> encoderClass) {
		this(name, tagHex, index, parent, encoderClass, ASN1PathType.NO_INFORMATION);
	}

	public ASN1Path(final String name, final String tagHex, final int index, final ASN1Path parent) {
		this(name, tagHex, index, parent, null, ASN1PathType.NO_INFORMATION);
	}

	public ASN1Path(final String name, final byte tag, final int index, final ASN1Path parent,
			final Class<? extends ASN1Encoder> encoderClass, final ASN1PathType type) {
		this(name, new byte[] { tag }, index, parent, encoderClass, type);
	}

	public ASN1Path(final String name, final byte tag, final int index, final ASN1Path parent,
			final Class<? extends ASN1Encoder> encoderClass) {
		this(name, tag, index, parent, encoderClass, ASN1PathType.NO_INFORMATION);
	}

	public ASN1Path(final String name, final byte tag, final int index, final ASN1Path parent) {
		this(name, tag, index, parent, null, ASN1PathType.NO_INFORMATION);
	}

	/**
	 * The first sibling with the tag that the filter accepts.
	 */
	public ASN1Path(final String name, final String tagHex, final Filter<ASN1> filter, final ASN1Path parent) {
		if (filter == null) {
			throw new IllegalArgumentException("filter not permitted as null");
		}
		this.name = name;
		// Index stays 0, but ASN1.findChild ignores it when a filter is present; this form never
		// carries an encoder class or path type.
		this.tag = new BigInteger(1, HexUtil.parse(tagHex));
		this.index = 0;
		this.filter = filter;
		this.parent = parent;
		this.encoderClass = null;
		this.type = ASN1PathType.NO_INFORMATION;
	}

	public ASN1Path(final ASN1Path path) {
		this.name = path.name;
		this.tag = path.tag;
		this.index = path.index;
		this.filter = path.filter;
		this.parent = path.parent;
		this.encoderClass = path.encoderClass;
		this.type = path.type;
	}

	public String getName() {
		return name;
	}

	public BigInteger getTag() {
		return tag;
	}

	/**
	 * The tag bytes without a sign byte, e.g. 86 or 7F 21.
	 */
	public byte[] getTagBytes() {
		// BigInteger.toByteArray adds a 00 sign byte when the top bit of the first byte is set:
		// tag 134 gives 00 86, returned as 86, while 7F21 gives 7F 21 unchanged.
		final byte[] b = tag.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			final byte[] r = new byte[b.length - 1];
			System.arraycopy(b, 1, r, 0, r.length);
			return r;
		}
		return b;
	}

	public int getIndex() {
		return index;
	}

	public Filter<ASN1> getFilter() {
		return filter;
	}

	public ASN1Path getParent() {
		return parent;
	}

	public Class<? extends ASN1Encoder> getEncoderClass() {
		return encoderClass;
	}

	public ASN1PathType getType() {
		return type;
	}

	@Override
	public String toString() {
		// Recurses up the chain, so a step b under a step named a prints a/b.
		return (parent != null ? parent.toString() + "/" : "") + name;
	}
}
