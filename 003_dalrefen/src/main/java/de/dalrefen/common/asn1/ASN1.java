package de.dalrefen.common.asn1;

import de.dalrefen.common.ByteUtil;
import de.dalrefen.common.Filter;
import de.dalrefen.common.HexUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ASN.1 (BER-TLV) element: tag bytes, length and value. The children of a constructed
 * element are parsed from the value on first use and kept; changing a child through
 * {@link #setValueBytes(byte[], ASN1)} or {@link #addChildElement(ASN1, ASN1)} re-encodes the
 * elements above it.
 */
public class ASN1 {

	private byte[] dTagBytes;

	/** The length bytes as read; null when they are computed from the value. */
	private byte[] lengthBytes;

	private byte[] value;

	private List<ASN1> children;

	private ASN1 parent;

	protected ASN1() {
		this.dTagBytes = new byte[] { 0 };
		this.value = new byte[0];
	}

	public ASN1(final byte[] encoded) throws IOException {
		if (encoded == null) {
			throw new IllegalArgumentException("encoded bytes not permitted as null");
		}
		read(new ByteArrayInputStream(encoded));
	}

	/**
	 * A detached copy of the element (it has no parent).
	 */
	public ASN1(final ASN1 element) throws IOException {
		this(element.getEncoded());
	}

	public ASN1(final InputStream stream, final boolean close) throws IOException {
		if (stream == null) {
			throw new IllegalArgumentException("stream not permitted as null");
		}
		try {
			read(stream);
		} finally {
			if (close) {
				stream.close();
			}
		}
	}

	/**
	 * The tag as a big-endian number, e.g. 0x30 or 0x7F21.
	 */
	public ASN1(final int tag, final byte[] value) {
		this(toTagBytes(tag), value);
	}

	public ASN1(final byte tag, final byte[] value) {
		this(new byte[] { tag }, value);
	}

	public ASN1(final byte[] tagBytes, final byte[] value) {
		if (tagBytes == null || tagBytes.length == 0) {
			throw new IllegalArgumentException("tag bytes not permitted as null or empty");
		}
		this.dTagBytes = stripLeadingZeros(tagBytes);
		this.value = value != null ? value : new byte[0];
	}

	private static byte[] toTagBytes(final int tag) {
		return stripLeadingZeros(BigInteger.valueOf(tag & 0xFFFFFFFFL).toByteArray());
	}

	private static byte[] stripLeadingZeros(final byte[] bytes) {
		int i = 0;
		while (i < bytes.length - 1 && bytes[i] == 0) {
			++i;
		}
		return i == 0 ? bytes.clone() : Arrays.copyOfRange(bytes, i, bytes.length);
	}

	private void read(final InputStream stream) throws IOException {
		try {
			final byte[] tag = ASN1Util.getDTagBytes(stream);
			final byte[] lengthRead = ASN1Util.getBytesOfLength(stream);
			final BigInteger length = ASN1Util.toLength(lengthRead);
			final byte[] valueRead = ASN1Util.getBytesOfValue(tag, length, stream);
			if (length != ASN1Constants.LENGTH_UNDETERMINED && valueRead.length != length.intValue()) {
				throw new IOException("insufficient data: " + length + " bytes expected, " + valueRead.length + " found");
			}
			this.dTagBytes = tag;
			this.lengthBytes = length == ASN1Constants.LENGTH_UNDETERMINED ? null : lengthRead;
			this.value = valueRead;
			this.children = null;
		} catch (final IllegalArgumentException e) {
			throw new IOException("no valid ASN.1 coding: " + e.getMessage(), e);
		}
	}

	/**
	 * Takes over tag, length and value of the other element and calls {@link #update()}.
	 */
	protected void copy(final ASN1 other) {
		if (other == null) {
			throw new IllegalArgumentException("ASN.1 object not permitted as null");
		}
		this.dTagBytes = other.dTagBytes.clone();
		this.lengthBytes = other.lengthBytes != null ? other.lengthBytes.clone() : null;
		this.value = other.value.clone();
		this.children = null;
		update();
	}

	/**
	 * Called after the content changed; subclasses re-read their fields here.
	 */
	protected void update() throws IllegalStateException, IllegalArgumentException {
		// nothing to re-read at this level
	}

	public byte[] getEncoded() {
		final byte[] length = lengthBytes != null ? lengthBytes : ASN1Util.getLengthBytes(value);
		return ByteUtil.combine(new byte[][] { dTagBytes, length, value });
	}

	public byte[] getValue() {
		return value;
	}

	public byte[] getDTagBytes() {
		return dTagBytes.clone();
	}

	/**
	 * The tag bytes as a positive number, e.g. 0x30, 0x86 or 0x7F21.
	 */
	public BigInteger getDTag() {
		return new BigInteger(1, dTagBytes);
	}

	/**
	 * The tag as ASN1Util.extractTag reads it: the first byte without the top bit for one-byte
	 * tags (0x30 for a SEQUENCE, 0x02 for an INTEGER), the tag number for longer tags.
	 */
	public BigInteger getTag() {
		return ASN1Util.extractTag(dTagBytes);
	}

	/**
	 * The value as an unsigned big-endian number; 0 for an empty value (the callers read the
	 * zero-length placeholder of an unreported PC/SC feature as 0), null without value.
	 */
	public Integer valueAsNumber() {
		if (value == null) {
			return null;
		}
		return Integer.valueOf(new BigInteger(1, value).intValue());
	}

	public String getValueAsString() {
		return ASN1Util.getValueAsString(this);
	}

	public boolean isSequence() {
		return ASN1Util.isSequence(dTagBytes);
	}

	public List<ASN1> getChildElementList() throws IOException {
		if (children == null) {
			final List<ASN1> list = new ArrayList<ASN1>();
			for (final ASN1 child : ASN1Util.getChildElements(this)) {
				child.parent = this;
				list.add(child);
			}
			children = list;
		}
		return Collections.unmodifiableList(children);
	}

	public ASN1[] getChildElements() throws IOException {
		final List<ASN1> list = getChildElementList();
		return list.toArray(new ASN1[list.size()]);
	}

	public int getChildElementCount() throws IOException {
		return getChildElementList().size();
	}

	/**
	 * Children whose {@link #getTag()} equals tag, e.g. 0x30 for the SEQUENCEs.
	 */
	public ASN1[] getChildElementsByTag(final short tag) throws IOException {
		return ASN1Util.filterByTag(getChildElements(), tag);
	}

	public ASN1[] getChildElementsByTag(final BigInteger tag) throws IOException {
		return ASN1Util.filterByTag(getChildElements(), tag.longValue());
	}

	public ASN1[] getChildElementsByTagBytes(final byte[] tagBytes) throws IOException {
		return ASN1Util.filterByTagOfDTagBytes(getChildElements(), tagBytes);
	}

	/**
	 * Children with exactly these tag bytes.
	 */
	public ASN1[] getChildElementsByDTag(final BigInteger dTag) throws IOException {
		return ASN1Util.filterByDTag(getChildElements(), dTag);
	}

	public ASN1[] getChildElementsByDTagBytes(final byte[] dTagBytes) throws IOException {
		return ASN1Util.filterByDTagBytes(getChildElements(), dTagBytes);
	}

	/**
	 * Follows the path from this element (the step without parent) down; null when a step finds
	 * no element. The element found is handed to the encoder the path names.
	 */
	public ASN1 getChildElementByPath(final ASN1Path path) throws IOException {
		if (path == null) {
			throw new IllegalArgumentException("path not permitted as null");
		}
		final List<ASN1Path> steps = new ArrayList<ASN1Path>();
		for (ASN1Path p = path; p.getParent() != null; p = p.getParent()) {
			steps.add(0, p);
		}
		ASN1 current = this;
		for (final ASN1Path step : steps) {
			current = findChild(current, step);
			if (current == null) {
				return null;
			}
		}
		return decode(current, path.getEncoderClass());
	}

	private static ASN1 findChild(final ASN1 parent, final ASN1Path step) throws IOException {
		final byte[] tagBytes = step.getTagBytes();
		final Filter<ASN1> filter = step.getFilter();
		int count = 0;
		for (final ASN1 child : parent.getChildElementList()) {
			if (Arrays.equals(child.dTagBytes, tagBytes)) {
				if (filter != null) {
					if (filter.accept(child)) {
						return child;
					}
				} else if (count++ == step.getIndex()) {
					return child;
				}
			}
		}
		return null;
	}

	private static ASN1 decode(final ASN1 element, final Class<? extends ASN1Encoder> encoderClass) throws IOException {
		if (encoderClass == null || encoderClass.isInstance(element)) {
			return element;
		}
		try {
			final java.lang.reflect.Constructor<? extends ASN1Encoder> c = encoderClass.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance().decode(element);
		} catch (final ReflectiveOperationException e) {
			throw new IOException("can not decode with " + encoderClass.getName(), e);
		}
	}

	/**
	 * Appends child to parent, which is this element or one of its descendants, and re-encodes
	 * the elements up to this one.
	 */
	public void addChildElement(final ASN1 child, final ASN1 parent) throws IOException {
		if (child == null || parent == null) {
			throw new IllegalArgumentException("null not permitted as argument");
		}
		final List<ASN1> list = new ArrayList<ASN1>(parent.getChildElementList());
		child.parent = parent;
		list.add(child);
		parent.children = list;
		parent.setValueInt(ByteUtil.combine(parent.value, child.getEncoded()));
		parent.propagate(this);
	}

	/**
	 * Sets the value of this element, which is root or one of its descendants, and re-encodes
	 * the elements up to root.
	 */
	public void setValueBytes(final byte[] newValue, final ASN1 root) {
		if (newValue == null) {
			throw new IllegalArgumentException("value not permitted as null");
		}
		setValueInt(newValue);
		children = null;
		propagate(root);
	}

	private void setValueInt(final byte[] newValue) {
		this.value = newValue;
		this.lengthBytes = null;
	}

	private void propagate(final ASN1 root) {
		ASN1 node = this;
		while (node != root && node.parent != null) {
			final ASN1 p = node.parent;
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (final ASN1 c : p.children) {
				final byte[] e = c.getEncoded();
				out.write(e, 0, e.length);
			}
			p.setValueInt(out.toByteArray());
			node = p;
		}
		if (root != null) {
			root.update();
		}
	}

	/**
	 * One line: type, tag, length and value (FULL_FORMAT) or tag and value.
	 */
	public String toString(final String indent, final String prefix, final int format) {
		final StringBuilder sb = new StringBuilder();
		sb.append(prefix != null ? prefix : "");
		if (format == ASN1Constants.FULL_FORMAT) {
			sb.append(ASN1Util.getType(this)).append(' ');
		}
		sb.append('[').append(HexUtil.hexify(dTagBytes)).append(']');
		if (format == ASN1Constants.FULL_FORMAT) {
			sb.append(" length ").append(value.length);
		}
		final String str = getValueAsString();
		if (str != null) {
			sb.append(": ").append(str);
		} else if (ASN1Util.isPrimitive(dTagBytes) && value.length > 0) {
			sb.append(": ").append(HexUtil.hexify(value));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toString("", "", ASN1Constants.FULL_FORMAT);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ASN1)) {
			return false;
		}
		final ASN1 other = (ASN1) obj;
		return Arrays.equals(dTagBytes, other.dTagBytes) && Arrays.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(dTagBytes) + Arrays.hashCode(value);
	}
}
