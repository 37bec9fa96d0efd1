package de.drariren.csl.xades.ats;

import de.drariren.csl.uom.Document;
import de.drariren.csl.uom.StreamProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides the message digest for the (new) archive timestamp.
 * Only supports the regular variant (without evidence records).
 *
 * Canonicalizes all relevant nodes (signed info, objects etc) and
 * collects all reference byte streams.
 * Doesn't calculate a message digest.
 */
public class ArchiveTimestampMessageDigestProvider implements StreamProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveTimestampMessageDigestProvider.class);

	/**
	 * QualifyingProperties and UnsignedSignatureProperties are looked up only in the 1.3.2
	 * namespace. ArchiveTimeStamp elements count in either namespace.
	 */
	private static final String XADES_NS_1_3_2 = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String XADES_NS_1_4_1 = "http://uri.etsi.org/01903/v1.4.1#";
	
	private XMLSignature signature;
	private SignedInfo signedInfo;
	private String canonAlgo;
	private int archiveTimestampPos;
	private List<? extends Document> contentFiles;
	/**
	 * This counter is never reset, so each content file is handed out at most once per provider
	 * instance.
	 */
	private int detachedContentCtr = 0;

	/**
	 * Constructor.
	 * @param xmlSignature the documents {@link XMLSignature} reference
	 * @param canonAlgo The C14N cannonicalization algorithm.
	 * @param archiveTimestampPos The position of the new archive timestamp element within the unsigned signature properties. 
	 * 							All elements up to (but excluding) the new timestamp node are included in the digest calculation.
	 * @param contentFiles A list of the detached content files in the correct order. Could be {@code null} in the case of enveloping signatures.
	 */
	public ArchiveTimestampMessageDigestProvider(XMLSignature xmlSignature, String canonAlgo, int archiveTimestampPos
		, List<? extends Document> contentFiles) {
		this.signature = xmlSignature;
		signedInfo = xmlSignature.getSignedInfo();
		this.archiveTimestampPos = archiveTimestampPos;
		this.canonAlgo = canonAlgo;
		this.contentFiles = contentFiles;
	}
	
	@Override
	public InputStream getInputStream() throws IOException{
		
		try {
			// Providers are only invoked when the concatenating stream reaches them.
			// Canonicalization and dereferencing therefore happen while reading, not here.
			return new ArchiveTimestampMessageDigestStream(getStreamContent());
		} catch (XMLSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Collects the stream providers of all relevant canonicalized nodes in order.
	 * @return the stream providers
	 * @throws XMLSecurityException
	 */
	private List<StreamProvider> getStreamContent() throws XMLSecurityException {
		// signed info
		List<StreamProvider> result = new ArrayList<>();
		
		// The digest covers the concatenation, so this order is binding: reference data first,
		// then SignedInfo, SignatureValue and KeyInfo. After those come the unsigned properties
		// and the non-XAdES objects.
		for (int i = 0; i < signedInfo.getLength(); i++) {
			Reference ref = signedInfo.item(i);
			result.add(() -> getStreamFromReference(ref));
		}
		
		result.add(this::getSignedInfoStream);
		result.add(this::getSignatureValueStream);
		result.add(this::getKeyInfoStream);

		// unsigned signature properties (including previous ArchiveTimestamps)
		result.addAll(getUnsignedAttributeStreams());
		
		// all data objects that are not related to XAdES (no QualifyingProperties)
		result.addAll(getObjectsStream());
		
		return result;
	}

	private Collection<? extends StreamProvider> getObjectsStream() {
		List<StreamProvider> result = new ArrayList<>();

		for (int i = 0; i < signature.getObjectLength(); i++) {
			ObjectContainer objectItem = signature.getObjectItem(i);
			Element element = objectItem.getElement();
			// Any QualifyingProperties below the object, at whatever depth, excludes the whole
			// object.
			NodeList qualifyingProperties = element.getElementsByTagNameNS(XADES_NS_1_3_2, "QualifyingProperties");

			if (qualifyingProperties.getLength() <= 0) {
				result.add(() -> canonicalize(element));
			}
		}
		return result;
	}

	private Collection<? extends StreamProvider> getUnsignedAttributeStreams() {
		List<StreamProvider> result = new ArrayList<>();
		for (int i = 0; i < signature.getObjectLength(); i++) {
			ObjectContainer objectItem = signature.getObjectItem(i);
			Element element = objectItem.getElement();
			NodeList qualifyingProperties = element.getElementsByTagNameNS(XADES_NS_1_3_2, "QualifyingProperties");
			if (qualifyingProperties.getLength() > 0) {
				// Only the first QualifyingProperties and its first UnsignedSignatureProperties
				// are used for each object.
				Node item = qualifyingProperties.item(0);
				if (item instanceof Element) {
					Element qualifyingElement = (Element) item;
					NodeList unsignedSignaturePropertiesList = qualifyingElement.getElementsByTagNameNS(XADES_NS_1_3_2, "UnsignedSignatureProperties");
					if (unsignedSignaturePropertiesList.getLength() > 0) {
						Node unsignedSignatureProperties = unsignedSignaturePropertiesList.item(0);
						result.addAll(getUnsignedAttributeStreams((Element) unsignedSignatureProperties));
					}
				}

			}
		}
		return result;
	}

	/**
	 * Element children are included in document order until the archive timestamp at index
	 * archiveTimestampPos (0-based). Text and comment nodes are skipped. Example: with pos 2, the
	 * children SigTS, ATS, RefsTS, ATS, ATS yield the first four, stopping at the third ATS. With
	 * pos 0 it stops at the first ATS.
	 */
	private Collection<? extends StreamProvider> getUnsignedAttributeStreams(Element unsignedSignatureProperties) {
		NodeList childNodes = unsignedSignatureProperties.getChildNodes();
		List<StreamProvider> result = new ArrayList<>();
		int numArchiveTimestamps = 0;
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);
			if(item.getNodeType() == Node.ELEMENT_NODE) {
				if(isArchiveTimestampNode(item)) {
					if(numArchiveTimestamps >= archiveTimestampPos) {
						return result;
					}
					numArchiveTimestamps++;
				}
				result.add(() -> canonicalize(item));
			}
		}
		return result;
	}

	
	/**
	 * Determines whether the given node is an archive timestamp.
	 * It should be an {@code ArchiveTimeStamp} - element from either
	 * the 1.3.2 or the 1.4.1 namespace.
	 * 
	 * @param item
	 * @return whether the node is an archive timestamp
	 */
	private boolean isArchiveTimestampNode(Node item) {
		String namespaceURI = item.getNamespaceURI();
		
		// An element without a namespace never counts as an archive timestamp.
		if(namespaceURI == null)
			return false;
		
		return (namespaceURI.equals(XADES_NS_1_3_2) || namespaceURI.equals(XADES_NS_1_4_1))
				&& item.getLocalName().equals("ArchiveTimeStamp");
	}

	private InputStream getKeyInfoStream() {
		Element sigElement = signature.getElement();
		NodeList keyInfos = sigElement.getElementsByTagNameNS(Constants.SignatureSpecNS,
				"KeyInfo");
		// A signature without KeyInfo contributes zero bytes instead of failing. Otherwise the
		// first KeyInfo in document order is taken.
		if (keyInfos.getLength() == 0)
		{
			return new EmptyInputStream();		
		}
		
		return canonicalize(keyInfos.item(0));
	}
	
	private InputStream canonicalize(Node n) {
		if(n instanceof Element)
			return canonicalize((Element) n);
			
		// Non-elements and null end up here. A missing SignatureValue, for instance, gives null
		// from item(0) and so this exception.
		throw new RuntimeException();
	}
	private InputStream canonicalize(Element n) {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			// The same algorithm is used for every part. An unknown algorithm URI surfaces as an
			// unchecked exception on first read. The whole subtree is buffered in memory.
			Canonicalizer canonicalizer = Canonicalizer.getInstance(canonAlgo);
			canonicalizer.canonicalizeSubtree(n, baos);
			byte[] byteArray = baos.toByteArray();
			return new ByteArrayInputStream(byteArray);
		} catch (CanonicalizationException | InvalidCanonicalizerException
				| IOException e) {
			throw new RuntimeException(e);
		}
	}
	private InputStream getSignatureValueStream() {
		Element sigElement = signature.getElement();
		NodeList signatureValues = sigElement.getElementsByTagNameNS(Constants.SignatureSpecNS,
				"SignatureValue");
		return canonicalize(signatureValues.item(0));
	}

	/**
	 * Return the C14N cannonicalized stream of the {@link SignedInfo} - element
	 * of the signature. 
	 * @return the canonicalized stream
	 */
	private InputStream getSignedInfoStream() {
		return canonicalize(signedInfo.getElement());
	}

	
	private InputStream getStreamFromReference(Reference ref) throws IOException {
		try {
			byte[] referencedBytes = ref.getReferencedBytes();
			return new ByteArrayInputStream(referencedBytes);
		} catch (XMLSecurityException e) {
			// Fallback for references that cannot be dereferenced. Content files are paired with
			// failing references in order, not by URI. Example: if references 1 and 3 fail, they
			// receive files 0 and 1.
			if(contentFiles != null && !contentFiles.isEmpty()) {
				// detached content
				// just use contentFiles in the correct order for each reference
				if(ref != null && contentFiles.size() > detachedContentCtr) {
					Document content = contentFiles.get(detachedContentCtr++);
					return content.getInputStream();
				}
				
			}
				
			// Raised when there are no content files or when they are all used up.
			throw new IOException("Can't find the referenced content");
		}
	}
	
	/**
	 * Always reports end of stream, so the concatenating stream moves straight on to the next
	 * part.
	 */
	private static final class EmptyInputStream extends InputStream {

		@Override
		public int read() throws IOException {
			return -1;
		}

		@Override
        public int read(byte b[], int off, int len) throws IOException {
			// No already read elements
            return -1;
        }
		
	}
}
