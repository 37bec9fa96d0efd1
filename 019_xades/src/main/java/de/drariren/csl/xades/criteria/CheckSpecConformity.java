package de.drariren.csl.xades.criteria;

import de.drariren.csl.core.impl.SignatureValidationDataAttachmentImpl;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.PublicKeyCertificateValidationResult;
import de.drariren.csl.uom.validate.commons.AlgorithmManager;
import de.drariren.csl.uom.validate.commons.CRLReference;
import de.drariren.csl.uom.validate.commons.CertificateReference;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.OCSPReference;
import de.drariren.csl.uom.validate.commons.SignatureValidationDataAttachment;
import de.drariren.csl.validate.svp.ValidationMessageCode;
import de.drariren.csl.validate.svp.ValidationResult;
import de.drariren.csl.validate.svp.XAdESSignatureValidationResult;
import de.drariren.csl.validation.criteria.AbstractValidationCriterion;
import de.drariren.csl.xades.QualifyingPropertiesHolder;
import de.drariren.csl.xades.XAdESDefinition;
import de.drariren.csl.xades.XAdESSignature;
import de.drariren.csl.xades.XAdESUtil;
import de.drariren.csl.xades.XAdESValidationContext;

import jakarta.xml.bind.JAXBElement;

import java.security.cert.CRL;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.bouncycastle.cert.ocsp.OCSPResp;
import org.etsi.uri._01903.v1_3.AnyType;
import org.etsi.uri._01903.v1_3.CRLRefType;
import org.etsi.uri._01903.v1_3.CRLRefsType;
import org.etsi.uri._01903.v1_3.CertIDListType;
import org.etsi.uri._01903.v1_3.CertIDListV2Type;
import org.etsi.uri._01903.v1_3.CertIDType;
import org.etsi.uri._01903.v1_3.CertificateValuesType;
import org.etsi.uri._01903.v1_3.CertifiedRolesListType;
import org.etsi.uri._01903.v1_3.ClaimedRolesListType;
import org.etsi.uri._01903.v1_3.CommitmentTypeIndicationType;
import org.etsi.uri._01903.v1_3.CompleteCertificateRefsType;
import org.etsi.uri._01903.v1_3.CompleteRevocationRefsType;
import org.etsi.uri._01903.v1_3.CounterSignatureType;
import org.etsi.uri._01903.v1_3.DataObjectFormatType;
import org.etsi.uri._01903.v1_3.OCSPRefType;
import org.etsi.uri._01903.v1_3.OCSPRefsType;
import org.etsi.uri._01903.v1_3.QualifyingPropertiesReferenceType;
import org.etsi.uri._01903.v1_3.QualifyingPropertiesType;
import org.etsi.uri._01903.v1_3.RevocationValuesType;
import org.etsi.uri._01903.v1_3.SignaturePolicyIdentifierType;
import org.etsi.uri._01903.v1_3.SignatureProductionPlaceType;
import org.etsi.uri._01903.v1_3.SignatureProductionPlaceV2Type;
import org.etsi.uri._01903.v1_3.SignedDataObjectPropertiesType;
import org.etsi.uri._01903.v1_3.SignedPropertiesType;
import org.etsi.uri._01903.v1_3.SignedSignaturePropertiesType;
import org.etsi.uri._01903.v1_3.SignerRoleType;
import org.etsi.uri._01903.v1_3.SignerRoleV2Type;
import org.etsi.uri._01903.v1_3.UnsignedDataObjectPropertiesType;
import org.etsi.uri._01903.v1_3.UnsignedPropertiesType;
import org.etsi.uri._01903.v1_3.UnsignedSignaturePropertiesType;
import org.etsi.uri._01903.v1_3.XAdESTimeStampType;
import org.w3._2000._09.xmldsig.KeyInfoType;
import org.w3._2000._09.xmldsig.ObjectType;
import org.w3._2000._09.xmldsig.ReferenceType;
import org.w3._2000._09.xmldsig.SignatureType;
import org.w3._2000._09.xmldsig.SignedInfoType;

/**
 * Checks if a XAdES signature conforms to the XAdES specification selected in the validation context.
 * 
 * This criterion checks parts that are not already checked by other criteria. 
 * Implements the EN conformance level as well as the checks for the other specifications (e.g. TS 103 171).
 */
public class CheckSpecConformity extends AbstractValidationCriterion<XAdESSignature, XAdESSignatureValidationResult, XAdESValidationContext>
{

	@Override
	public void verify(XAdESSignature signature, XAdESSignatureValidationResult result, XAdESValidationContext context)
	{

		AlgorithmManager algorithmManager = context.getConfiguration().getAlgorithmManager();

		List<String> errors = new ArrayList<>();

		SignatureType signatureType = signature.getRawSignedData();
		KeyInfoType keyInfo = signatureType.getKeyInfo();

		List<QualifyingPropertiesHolder> qualifyingPropertiesHolders = signature.getRawQualifyingProperties();

		if (qualifyingPropertiesHolders != null && !qualifyingPropertiesHolders.isEmpty()) {

			SignedInfoType signedInfo = signatureType.getSignedInfo();
			List<ReferenceType> references = signedInfo.getReference();

			// Target, container and multiplicity checks look at all holders together, so they run
			// once before the per-holder checks.
			checkQualifyingProperties(signatureType, qualifyingPropertiesHolders, context, errors);

			// QualifyingProperties can be incorporated directly into the signature objects or indirectly via a reference.
			for (QualifyingPropertiesHolder qph : qualifyingPropertiesHolders) {

				// should not be null
				QualifyingPropertiesType qualifyingProperties = qph.getProperties();

				SignedPropertiesType signedProperties = qualifyingProperties.getSignedProperties();
				UnsignedPropertiesType unsignedProperties = qualifyingProperties.getUnsignedProperties();

				// The signing certificate and the KeyInfo data do not depend on the holder, but
				// the checks using them run once per holder. With several holders the same error
				// code can appear several times.
				X509Certificate signingCertificate = (X509Certificate) signature.getSigningCertificate().getWrappedCertificate();

				// certificates from KeyInfo
				Set<SignatureValidationDataAttachment<X509Certificate>> keyInfoCerts = XAdESUtil.extractCertificatesFromKeyInfo(keyInfo);

				// revocation values from KeyInfo
				List<X509CRL> keyInfoRevocationValues = XAdESUtil.getRevocationValuesFromKeyInfo(keyInfo);

				checkSigningCertificateIsProtected(signature, references, signingCertificate, keyInfo, keyInfoCerts, context, errors);

				if (signedProperties != null) {
					checkSignedProperties(signedProperties, references, context, errors);

					SignedSignaturePropertiesType signedSignatureProperties = signedProperties.getSignedSignatureProperties();
					checkSignedSignatureProperties(signedSignatureProperties, context, errors);

					SignedDataObjectPropertiesType signedDataObjectProperties = signedProperties.getSignedDataObjectProperties();
					checkSignedDataObjectProperties(signedDataObjectProperties, context, errors);

				}
				else {
					// This reuses the code that checkSignedProperties reports for present but
					// empty SignedProperties. Here it means the element is missing, for every
					// format.
					errors.add("xades_signed_properties_empty");
				}

				// Called before the null test because it returns early on null itself.
				checkUnsignedProperties(unsignedProperties, context, errors);

				// Unsigned Properties is not mandatory so a test on null is needed.
				if (unsignedProperties != null) {

					checkUnsignedSignatureProperties(signature, result, unsignedProperties.getUnsignedSignatureProperties(), keyInfoCerts, keyInfoRevocationValues, references, context,
							errors, algorithmManager);

					checkUnsignedDataObjectProperties(unsignedProperties.getUnsignedDataObjectProperties(), references, context, errors);
				}

			}

		}
		else {
			errors.add("xades_no_qualifying_properties");
		}

		ValidationResult vr = buildResult(errors);
		setResult(result, vr);
	}

	private void setResult(XAdESSignatureValidationResult result, ValidationResult vr)
	{
		result.setSpecificationConformityCheck(vr);
	}

	/**
	 * EN only:<br>
	 * <br>
	 * If defined, the UnsignedDataObjectProperties element shall not be protected by the signature.<br>
	 * The UnsignedDataObjectProperties element shall contain at least one UnsignedDataObjectProperty element.
	 * 
	 * @param unsignedDataObjectProperties The UnsignedDataObjectPropertiesType of the signature
	 * @param references The references of the signature
	 * @param context The validation context
	 * @param errors The list of errors
	 */
	private void checkUnsignedDataObjectProperties(UnsignedDataObjectPropertiesType unsignedDataObjectProperties, List<ReferenceType> references, XAdESValidationContext context,
			List<String> errors)
	{
		if (unsignedDataObjectProperties == null) {
			return;
		}

		// only checked for EN
		if (context.getFormatDefinitionToCheck().isEN()) {

			String id = unsignedDataObjectProperties.getId();

			// Unsigned data object properties must not be covered by any reference that points at
			// their id.
			if (isReferenced(references, id)) {
				errors.add("xades_unsigned_data_object_properties_protected");
			}

			List<AnyType> properties = unsignedDataObjectProperties.getUnsignedDataObjectProperty();

			if (properties.isEmpty()) {
				errors.add("xades_unsigned_data_object_properties_empty");
			}
		}

	}

	/**
	 * EN only:<br>
	 * <br>
	 * The SignedDataObjectProperties element has to contain at least one element.
	 * 
	 * @param signedDataObjectProperties The SignedDataObjectPropertiesType of the signature
	 * @param context	The validation context
	 * @param errors The list of errors
	 */
	private void checkSignedDataObjectProperties(SignedDataObjectPropertiesType signedDataObjectProperties, XAdESValidationContext context, List<String> errors)
	{
		if (signedDataObjectProperties == null) {
			return;
		}

		// only checked for EN
		if (context.getFormatDefinitionToCheck().isEN()) {

			// They should not be null.
			List<XAdESTimeStampType> allDataObjectTimestamps = signedDataObjectProperties.getAllDataObjectsTimeStamp();
			List<DataObjectFormatType> dataObjectFormats = signedDataObjectProperties.getDataObjectFormat();
			List<CommitmentTypeIndicationType> commitmentType = signedDataObjectProperties.getCommitmentTypeIndication();
			List<XAdESTimeStampType> individualObjectTimestamps = signedDataObjectProperties.getIndividualDataObjectsTimeStamp();
			List<Object> any = signedDataObjectProperties.getAny();

			// The element is empty only if all five lists are empty. One timestamp, format,
			// commitment or any-element is enough.
			if (allDataObjectTimestamps.isEmpty() && dataObjectFormats.isEmpty() && commitmentType.isEmpty() && individualObjectTimestamps.isEmpty() && any.isEmpty()) {
				errors.add("xades_signed_data_object_properties_empty");
			}

		}
	}

	/**
	 * Checks the signed signature properties.
	 * 
	 * @param signedSignatureProperties The SignedSignaturePropertiesType of the signature
	 * @param context The validation context
	 * @param errors The list of errors
	 */
	private void checkSignedSignatureProperties(SignedSignaturePropertiesType signedSignatureProperties, XAdESValidationContext context, List<String> errors)
	{
		if (signedSignatureProperties == null) {
			return;
		}

		SignerRoleType signerRoleV1 = signedSignatureProperties.getSignerRole();
		SignerRoleV2Type signerRoleV2 = signedSignatureProperties.getSignerRoleV2();
		CertIDListType signingCertificateV1 = signedSignatureProperties.getSigningCertificate();
		CertIDListV2Type signingCertificateV2 = signedSignatureProperties.getSigningCertificateV2();
		SignatureProductionPlaceType signatureProductionPlaceV1 = signedSignatureProperties.getSignatureProductionPlace();
		SignatureProductionPlaceV2Type signatureProductionPlaceV2 = signedSignatureProperties.getSignatureProductionPlaceV2();
		SignaturePolicyIdentifierType policyIdentifier = signedSignatureProperties.getSignaturePolicyIdentifier();
		XMLGregorianCalendar signingTime = signedSignatureProperties.getSigningTime();

		// Each flag is true when any of the three V1 elements, or any of the three V2 elements, is
		// present. A signing time or policy identifier counts as content for EN but belongs to
		// neither flag.
		boolean v1IsExisting = signatureProductionPlaceV1 != null || signerRoleV1 != null || signingCertificateV1 != null;
		boolean v2IsExisting = signatureProductionPlaceV2 != null || signerRoleV2 != null || signingCertificateV2 != null;

		if (context.getFormatDefinitionToCheck().isEN()) {
			// EN must not use the old V1 values.
			if (v1IsExisting) {
				errors.add("xades_signed_signature_properties_old_values");
			}

			if (!v2IsExisting && policyIdentifier == null && signingTime == null) {
				errors.add("xades_signed_signature_properties_empty");
			}
		}
		else {

			// The SignerRole field shall at least contain one ClaimedRole or one CertifiedRole.
			if (signerRoleV1 != null) {
				ClaimedRolesListType claimedRoles = signerRoleV1.getClaimedRoles();
				CertifiedRolesListType certifiedRoles = signerRoleV1.getCertifiedRoles();

				// A missing list and an empty list are treated alike. One claimed or certified
				// role is enough.
				if ((claimedRoles == null || claimedRoles.getClaimedRole().isEmpty()) && (certifiedRoles == null || certifiedRoles.getCertifiedRole().isEmpty())) {
					errors.add("xades_signer_role_contains_no_role");
				}
			}

		}

	}

	/**
	 * EN only:<br>
	 * The UnsignedProperties element shall contain UnsignedSignatureProperties element
	 * or a UnsignedDataObjectProperties element.<br>
	 * <br>
	 * This check does not test nested fields.
	 * 
	 * @param unsignedProperties The UnsignedPropertiesType of the signature
	 * @param context The validation context
	 * @param errors The list of errors
	 * 
	 */
	private void checkUnsignedProperties(UnsignedPropertiesType unsignedProperties, XAdESValidationContext context, List<String> errors)
	{

		if (unsignedProperties == null) {
			return;
		}

		if (context.getFormatDefinitionToCheck().isEN()) {

			// Presence of either child is enough, and their content is not inspected here.
			boolean empty = unsignedProperties.getUnsignedDataObjectProperties() == null && unsignedProperties.getUnsignedSignatureProperties() == null;

			if (empty) {
				errors.add("xades_unsigned_properties_empty");
			}
		}

	}

	/**
	 * The Target field shall be present and shall reference the signature.<br>
	 * 
	 * For EN this function also checks for multiple qualifying properties
	 * as well as properties within different objects.
	 * 
	 * @param signature The raw signature of type {@code SignatureType}
	 * @param qualifyingPropertiesHolders The qualifying properties contained in the signature
	 * @param context The validation context
	 * @param errors The list of errors
	 */
	private void checkQualifyingProperties(SignatureType signature, List<QualifyingPropertiesHolder> qualifyingPropertiesHolders, XAdESValidationContext context, List<String> errors)
	{

		// All elements that reference properties of a signature have a Target field. It shall be present and shall reference 
		// the signature. 
		// EN conformance: all qualifying property elements have to be contained in one object.

		ObjectType container = null;
		boolean differentContainer = false;
		int numDirectIncorporation = 0;
		int numQualifyingPropertiesWithSignedValues = 0;

		for (QualifyingPropertiesHolder qph : qualifyingPropertiesHolders) {
			QualifyingPropertiesType properties = qph.getProperties();
			String target = properties.getTarget();

			if (target == null) {
				errors.add("xades_qualifying_properties_target_missing");
			}
			else {
				if (!target.equals("#" + signature.getId())) {
					errors.add("xades_qualifying_properties_no_signature");
				}
			}

			// All counters and the container check are filled only for EN, so the three errors
			// after the loop can only occur for EN.
			if (context.getFormatDefinitionToCheck().isEN()) {

				SignedPropertiesType signedProperties = properties.getSignedProperties();

				if (signedProperties != null) {
					numQualifyingPropertiesWithSignedValues++;
				}

				boolean empty = signedProperties == null && properties.getUnsignedProperties() == null;

				if (empty) {
					errors.add("xades_qualifying_properties_empty");
				}

				ObjectType curContainer = qph.getContainer();

				// Containers are compared by identity. A null container never starts the
				// comparison, so holders without a container are not reported as being in
				// different objects.
				if (container == null) {
					container = curContainer;
				}
				else if (curContainer != container) {
					differentContainer = true;
				}

				// A holder without a QualifyingPropertiesReference counts as directly
				// incorporated. More than one of these is an EN error, while any number of
				// referenced ones is allowed.
				QualifyingPropertiesReferenceType reference = qph.getReference();
				if (reference == null) {
					numDirectIncorporation++;
				}
			}

		}

		if (differentContainer) {
			errors.add("xades_qualifying_properties_in_different_objects");
		}

		if (numDirectIncorporation > 1) {
			errors.add("xades_qualifying_properties_multiple_instances");
		}

		if (numQualifyingPropertiesWithSignedValues > 1) {
			errors.add("xades_qualifying_properties_multiple_instances_with_signed_properties");
		}
	}

	/**
	 * Checks the unsigned signature properties.<br>
	 * <br>
	 * EN: the element must not be protected by the signature, must not contain old values and must not be empty.<br>
	 * Other specifications: multiple CompleteRevocationRefs, CertificateValues or RevocationValues are not allowed.
	 * The CompleteCertificateRefs and CompleteRevocationRefs have to match the contained certificate and revocation values.
	 * 
	 * @param signature The XAdES signature
	 * @param result The {@code XAdESSignatureValidationResult} 
	 * @param unsignedSignatureProperties The UnsignedSignaturePropertiesType of the signature
	 * @param keyInfoCerts The certificates contained in the KeyInfo block
	 * @param keyInfoRevocationValues The revocation values contained in the KeyInfo block
	 * @param references The references of the signature
	 * @param context The validation context
	 * @param errors The list of errors
	 * @param algorithmManager The algorithm manager
	 */
	private void checkUnsignedSignatureProperties(XAdESSignature signature, XAdESSignatureValidationResult result, UnsignedSignaturePropertiesType unsignedSignatureProperties,
			Set<SignatureValidationDataAttachment<X509Certificate>> keyInfoCerts, List<X509CRL> keyInfoRevocationValues, List<ReferenceType> references, XAdESValidationContext context,
			List<String> errors, AlgorithmManager algorithmManager)
	{
		if (unsignedSignatureProperties == null) {
			return;
		}

		int numCertValues = 0;

		List<CompleteCertificateRefsType> completeCertRefsV1 = new ArrayList<>();
		List<CompleteCertificateRefsType> attributeCertRefsV1 = new ArrayList<>();

		List<XAdESTimeStampType> signatureTimestamps = new ArrayList<>();

		List<XAdESTimeStampType> sigAndRefsTimestampsV1 = new ArrayList<>();
		List<XAdESTimeStampType> refsTimestampsV1 = new ArrayList<>();
		List<XAdESTimeStampType> archiveTimestampsV1 = new ArrayList<>();

		List<CounterSignatureType> counterSignatures = new ArrayList<>();
		List<CompleteRevocationRefsType> revocationRefs = new ArrayList<>();
		List<CompleteRevocationRefsType> attributeRevocationRefs = new ArrayList<>();
		List<RevocationValuesType> revocationValues = new ArrayList<>();
		List<RevocationValuesType> attributeRevocationValues = new ArrayList<>();
		List<CertificateValuesType> certificateValues = new ArrayList<>();
		List<CertificateValuesType> attrAuthoritiesCertValues = new ArrayList<>();

		List<Object> other = new ArrayList<>();

		List<Object> data = unsignedSignatureProperties.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs();

		// Sort Elements for better access later
		for (Object o : data) {

			String name = null;
			String ns = null;

			// Only JAXB-wrapped entries carry an element name. For an unwrapped value the name
			// stays null, so every name test below fails. Such a value is kept only if it is a
			// counter signature or falls into the final else. Name tests are case-insensitive and
			// ignore the namespace, except for ArchiveTimeStamp.
			if (o instanceof JAXBElement<?>) {

				JAXBElement<?> elem = (JAXBElement<?>) o;
				o = elem.getValue();

				QName qname = elem.getName();

				name = qname.getLocalPart();
				ns = qname.getNamespaceURI();

			}

			if (o instanceof CompleteRevocationRefsType) {
				CompleteRevocationRefsType revoRefs = (CompleteRevocationRefsType) o;

				if ("CompleteRevocationRefs".equalsIgnoreCase(name)) {
					revocationRefs.add(revoRefs);

					// All child elements are optional, so check here if none of them is present.
					if (revoRefs.getCRLRefs() == null && revoRefs.getOCSPRefs() == null && revoRefs.getOtherRefs() == null) {

						errors.add("xades_complete_revocation_refs_empty");
					}
				}
				else if ("AttributeRevocationRefs".equalsIgnoreCase(name)) {
					attributeRevocationRefs.add(revoRefs);
				}
			}
			else if (o instanceof CertificateValuesType) {
				CertificateValuesType cvt = (CertificateValuesType) o;

				if ("CertificateValues".equalsIgnoreCase(name)) {
					numCertValues++;
					certificateValues.add(cvt);
				}
				else if ("AttrAuthoritiesCertValues".equalsIgnoreCase(name)) {
					attrAuthoritiesCertValues.add(cvt);
				}
			}
			else if (o instanceof CompleteCertificateRefsType) {
				CompleteCertificateRefsType ccrt = (CompleteCertificateRefsType) o;

				if ("CompleteCertificateRefs".equalsIgnoreCase(name)) {
					completeCertRefsV1.add(ccrt);
				}
				else if ("AttributeCertificateRefs".equalsIgnoreCase(name)) {
					attributeCertRefsV1.add(ccrt);
				}
			}
			else if (o instanceof RevocationValuesType) {
				RevocationValuesType rvt = (RevocationValuesType) o;

				if ("RevocationValues".equalsIgnoreCase(name)) {
					revocationValues.add(rvt);
				}
				else if ("AttributeRevocationValues".equalsIgnoreCase(name)) {
					attributeRevocationValues.add(rvt);
				}
			}
			else if (o instanceof CounterSignatureType) {
				CounterSignatureType cst = (CounterSignatureType) o;

				counterSignatures.add(cst);
			}
			else if (o instanceof XAdESTimeStampType) {
				XAdESTimeStampType tst = (XAdESTimeStampType) o;

				if ("SignatureTimeStamp".equalsIgnoreCase(name)) {
					signatureTimestamps.add(tst);
				}
				else if ("SigAndRefsTimeStamp".equalsIgnoreCase(name)) {
					sigAndRefsTimestampsV1.add(tst);
				}
				else if ("RefsOnlyTimeStamp".equalsIgnoreCase(name)) {
					refsTimestampsV1.add(tst);
				}
				else if ("ArchiveTimeStamp".equalsIgnoreCase(name) && !"http://uri.etsi.org/01903/v1.4.1#".equalsIgnoreCase(ns)) {
					archiveTimestampsV1.add(tst);
				}
			}
			else {
				other.add(o);
			}

		}

		if (context.getFormatDefinitionToCheck().isEN()) {

			String id = unsignedSignatureProperties.getId();

			if (isReferenced(references, id)) {
				errors.add("xades_unsigned_signature_properties_protected");
			}

			// Any V1-only element makes EN fail, even when V2 equivalents are present as well.
			if (!completeCertRefsV1.isEmpty() || !attributeCertRefsV1.isEmpty() || !sigAndRefsTimestampsV1.isEmpty() || !refsTimestampsV1.isEmpty() || !archiveTimestampsV1.isEmpty()) {
				errors.add("xades_unsigned_signature_properties_old_values");
			}

			// Everything sorted except the V1 lists counts as content here, including unrecognised
			// entries collected in "other".
			if (signatureTimestamps.isEmpty() && counterSignatures.isEmpty() && attributeRevocationValues.isEmpty() && revocationValues.isEmpty() && attrAuthoritiesCertValues.isEmpty()
					&& attributeRevocationRefs.isEmpty() && certificateValues.isEmpty() && revocationRefs.isEmpty() && other.isEmpty()) {
				errors.add("xades_unsigned_signature_properties_empty");
			}

		}
		else {

			// For formats other than EN, these duplicate and consistency rules apply only to the
			// sorted lists, and V1 values are allowed.
			if (revocationRefs.size() > 1) {
				errors.add("xades_multiple_complete_revocation_refs");
			}

			if (numCertValues > 1) {
				errors.add("xades_multiple_certificate_values");
			}

			if (!completeCertRefsV1.isEmpty()) {
				// The references are matched against the embedded certificate values only when at
				// least one CertificateValues element exists. The chain comparison below runs in
				// every case.
				if (numCertValues >= 1) {
					// references of complete cert refs have to be in the included certificates
					checkCertificateReferences(completeCertRefsV1, signature.getAttachedCertificates(), keyInfoCerts, errors, algorithmManager);
				}

				// Walks the validation chain upwards from the signing certificate and skips the
				// first entry, which is the signing certificate itself. For a chain signer,
				// intermediate CA, root, the set holds the intermediate CA and the root.
				Set<X509Certificate> certs = new HashSet<>();
				Set<SignatureValidationDataAttachment<X509Certificate>> attachedCerts = new HashSet<>();

				PublicKeyCertificateValidationResult signingCertificateValidationResult = result.getSigningCertificateValidationResult();
				boolean insert = false;

				// Collect the certificates of the chain, skipping the signing certificate itself
				while (signingCertificateValidationResult != null) {

					if (insert) {
						X509Certificate cert = (X509Certificate) signingCertificateValidationResult.getCert().getWrappedCertificate();
						certs.add(cert);
						attachedCerts.add(new SignatureValidationDataAttachmentImpl(cert));
					}
					else {
						insert = true;
					}

					signingCertificateValidationResult = signingCertificateValidationResult.getSigningCertificateValidationResult();
				}

				// The two calls check the two directions. This one requires every
				// CompleteCertificateRefs entry to be a chain certificate, with no KeyInfo
				// fallback because null is passed. The next requires every chain certificate to
				// appear in CompleteCertificateRefs.
				checkCertificateReferences(completeCertRefsV1, attachedCerts, null, errors, algorithmManager);
				checkCertificateReferences(completeCertRefsV1, certs, errors, algorithmManager);
			}

			if (revocationValues.size() > 1) {
				errors.add("xades_multiple_revocation_values");
			}

			// Revocation references are compared only when both references and values are present.
			// References without any values are not reported here.
			if (!revocationRefs.isEmpty() && !revocationValues.isEmpty()) {
				checkRevocationReferences(revocationRefs, signature.getAttachedCRLs(), signature.getAttachedOCSPValues(), keyInfoRevocationValues, errors, algorithmManager);
			}

		}
	}

	/**
	 * Checks that the revocation references are contained in the revocation values.
	 * 
	 * @param revocationRefs The revocation references
	 * @param attachedCRLs The list of attached CRLs
	 * @param attachedOCSPResponses The list of attached OCSP responses
	 * @param keyInfoRevocationValues The revocation values contained in the KeyInfo block
	 * @param errors The list of errors
	 * @param algorithmManager The algorithm manager
	 */
	private void checkRevocationReferences(List<CompleteRevocationRefsType> revocationRefs, List<SignatureValidationDataAttachment<CRL>> attachedCRLs,
			List<SignatureValidationDataAttachment<OCSPResp>> attachedOCSPResponses, List<X509CRL> keyInfoRevocationValues, List<String> errors, AlgorithmManager algorithmManager)
	{
		// For every revocation reference there must exist a matching revocation value.
		// OtherRefs are not checked.
		for (CompleteRevocationRefsType revoRef : revocationRefs) {

			CRLRefsType crlRef = revoRef.getCRLRefs();

			if (crlRef != null) {
				checkCRLReference(crlRef, attachedCRLs, keyInfoRevocationValues, errors, algorithmManager);
			}

			OCSPRefsType ocspRef = revoRef.getOCSPRefs();

			if (ocspRef != null) {
				checkOCSPReference(attachedOCSPResponses, errors, algorithmManager, ocspRef);
			}
		}
	}

	private void checkOCSPReference(List<SignatureValidationDataAttachment<OCSPResp>> attachedOCSPResponses, List<String> errors, AlgorithmManager algorithmManager,
			OCSPRefsType ocspRef)
	{
		// References that cannot be turned into an OCSPReference are skipped, not reported. The
		// loop stops at the first response it does not find, so each OCSPRefs gives at most one
		// error.
		for (OCSPRefType ref : ocspRef.getOCSPRef()) {

			OCSPReference oRef = XAdESUtil.createOCSPReference(ref, algorithmManager);

			if (oRef != null) {

				boolean found = checkOCSPReference(oRef, attachedOCSPResponses);

				if (!found) {
					errors.add("xades_complete_revocation_refs_not_in_revocation_values");
					break;
				}
			}
		}
	}

	private boolean checkOCSPReference(OCSPReference oRef, List<SignatureValidationDataAttachment<OCSPResp>> attachedOCSPResponses)
	{
		if (attachedOCSPResponses != null) {
			for (SignatureValidationDataAttachment<OCSPResp> ocsp : attachedOCSPResponses) {

				if (oRef.isReferenced(ocsp.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	private void checkCRLReference(CRLRefsType crlRef, List<SignatureValidationDataAttachment<CRL>> attachedCRLs, List<X509CRL> keyInfoRevocationValues, List<String> errors,
			AlgorithmManager algorithmManager)
	{
		// References that cannot be turned into a CRLReference are skipped. The loop stops at the
		// first missing CRL, so each CRLRefs gives at most one error, sharing its code with the
		// OCSP check.
		for (CRLRefType ref : crlRef.getCRLRef()) {

			CRLReference cRef = XAdESUtil.createCRLReference(ref, algorithmManager);

			if (cRef == null) {
				continue;
			}

			boolean found = checkCRLReference(cRef, keyInfoRevocationValues, attachedCRLs);

			if (!found) {
				errors.add("xades_complete_revocation_refs_not_in_revocation_values");
				break;
			}
		}
	}

	private boolean checkCRLReference(CRLReference cRef, List<X509CRL> keyInfoRevocationValues, List<SignatureValidationDataAttachment<CRL>> attachedCRLs)
	{
		// CRLs from KeyInfo are searched before the CRLs attached as revocation values. A match in
		// either source is enough.
		if (keyInfoRevocationValues != null) {
			for (CRL crl : keyInfoRevocationValues) {

				if (cRef.isReferenced(crl)) {
					return true;
				}
			}
		}

		if (attachedCRLs != null) {
			for (SignatureValidationDataAttachment<CRL> crl : attachedCRLs) {

				if (cRef.isReferenced(crl.getValue())) {
					return true;
				}
			}
		}

		return false;
	}

	private void checkCertificateReferences(List<CompleteCertificateRefsType> certRefs, Set<X509Certificate> certs, List<String> errors, AlgorithmManager algorithmManager)
	{
		// Stops at the first chain certificate not found in any reference, so at most one error
		// per call.
		for (X509Certificate cert : certs) {

			boolean found = checkCertInReferences(cert, certRefs, algorithmManager);

			if (!found) {
				errors.add("xades_cert_not_in_complete_cert_refs");
				break;
			}

		}
	}

	private boolean checkCertInReferences(X509Certificate cert, List<CompleteCertificateRefsType> certRefs, AlgorithmManager algorithmManager)
	{
		for (CompleteCertificateRefsType ref : certRefs) {

			CertIDListType certIds = ref.getCertRefs();

			for (CertIDType certId : certIds.getCert()) {

				CertificateReference certReference = XAdESUtil.createCertificateReference(certId, algorithmManager);

				// Certificate IDs that cannot be turned into a CertificateReference are skipped,
				// so they never match.
				if (certReference != null && certReference.isReferenced(cert)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks that every complete certificate reference is contained in the certificate values.
	 * 
	 * @param certRefs The complete certificate references
	 * @param certificateValues The certificate values
	 * @param keyInfoCerts The certificates contained in the KeyInfo block
	 * @param errors The list of errors
	 * @param algorithmManager The algorithm manager
	 */
	private void checkCertificateReferences(List<CompleteCertificateRefsType> certRefs, Set<SignatureValidationDataAttachment<X509Certificate>> certificateValues,
			Set<SignatureValidationDataAttachment<X509Certificate>> keyInfoCerts, List<String> errors, AlgorithmManager algorithmManager)
	{
		// Check if every reference value is contained within the complete certificate Refs structure.
		for (CompleteCertificateRefsType ref : certRefs) {

			CertIDListType certIds = ref.getCertRefs();

			for (CertIDType certId : certIds.getCert()) {

				CertificateReference certReference = XAdESUtil.createCertificateReference(certId, algorithmManager);

				if (certReference != null) {

					boolean found = false;

					if (certificateValues != null) {
						for (SignatureValidationDataAttachment<X509Certificate> cert : certificateValues) {
							if (certReference.isReferenced(cert.getValue())) {
								found = true;
								break;
							}
						}
					}

					// The KeyInfo certificates are searched only after the given set fails.
					if (!found) {

						if (keyInfoCerts != null) {
							// If we got here no valid certificate was found in the set, but maybe we have
							// a certificate that is contained in the KeyInfo Block.
							// These may be used instead.

							for (SignatureValidationDataAttachment<X509Certificate> cert : keyInfoCerts) {

								if (certReference.isReferenced(cert.getValue())) {
									found = true;
									break;
								}
							}
						}

						if (!found) {
							errors.add("xades_complete_certificate_revs_not_in_certificate_values");
							// Returns on the first unmatched reference, so one call adds this
							// error at most once.
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Checks that the SignedProperties are protected by the signature and, for EN, that they are
	 * referenced with the correct type and are not empty.
	 * 
	 * @param signedProperties The SignedPropertiesType of the signature
	 * @param references The references of the signature
	 * @param context The validation context
	 * @param errors The list of errors
	 */
	private void checkSignedProperties(SignedPropertiesType signedProperties, List<ReferenceType> references, XAdESValidationContext context, List<String> errors)
	{
		String signedPropertiesID = signedProperties.getId();

		ReferenceType reference = getReference(references, signedPropertiesID);

		// SignedProperties must be protected by the signature
		if (reference == null) {
			errors.add("xades_signed_properties_not_protected_by_signature");
		}

		if (context.getFormatDefinitionToCheck().isEN()) {
			// the reference protecting the signed properties must have the SignedProperties type
			if (reference != null) {
				String type = reference.getType();

				// Exact, case-sensitive comparison of the Type attribute. A missing Type fails as
				// well.
				if (!"http://uri.etsi.org/01903#SignedProperties".equals(type)) {
					errors.add("xades_signed_properties_protected_with_wrong_type");
				}
			}

			// XAdES signatures must cover at least one signed property
			boolean empty = signedProperties.getSignedSignatureProperties() == null && signedProperties.getSignedDataObjectProperties() == null;

			if (empty) {
				errors.add("xades_signed_properties_empty");
			}
		}

	}

	/**
	 * Checks that the signing certificate is protected by the signature, either via the signing certificate
	 * references or, if KeyInfo is used, by being contained in the referenced KeyInfo.
	 * 
	 * @param signature The XAdES signature
	 * @param references The references of the signature
	 * @param signingCertificate The signing certificate
	 * @param keyInfo The KeyInfo block
	 * @param keyInfoCerts The certificates contained in the KeyInfo block
	 * @param context The validation context
	 * @param errors The list of errors
	 */
	private void checkSigningCertificateIsProtected(XAdESSignature signature, List<ReferenceType> references, X509Certificate signingCertificate, KeyInfoType keyInfo,
			Set<SignatureValidationDataAttachment<X509Certificate>> keyInfoCerts, XAdESValidationContext context, List<String> errors)
	{

		List<CertificateReference> certRefs = signature.getSigningCertificateReferences();

		// When signing certificate references exist but none matches, the KeyInfo fallback is not
		// tried and the coverage error below is added.
		if (certRefs != null && !certRefs.isEmpty()) {

			if (checkSigningCertificateIsReferenced(signingCertificate, context, errors, certRefs)) {
				return;
			}
		}
		else {

			// TS 103 171 requires certificate references in every signature.
			if (context.getFormatDefinitionToCheck() == XAdESDefinition.TS_103_171) {
				errors.add("xades_baseline_missing_cert_refs");
			}

			String keyInfoID = keyInfo.getId();

			// Without certificate references, the signing certificate counts as covered only if
			// KeyInfo is referenced by id and holds a certificate equal to it.
			boolean referenced = isReferenced(references, keyInfoID);

			if (referenced) {

				// It is unknown whether the full KeyInfo or a single item of it (e.g. X509Data) is referenced,
				// so it is assumed that the certificate is covered.
				for (SignatureValidationDataAttachment<X509Certificate> keyInfoCert : keyInfoCerts) {
					if (keyInfoCert.getValue().equals(signingCertificate)) {
						return;
					}
				}
			}
		}

		errors.add("xades_signing_cert_not_covered_by_sig");
	}

	private boolean checkSigningCertificateIsReferenced(X509Certificate signingCertificate, XAdESValidationContext context, List<String> errors, List<CertificateReference> certRefs)
	{
		boolean once = true;

		// EN conformance requires that the signing certificate has to be the first one in the sequence.
		for (CertificateReference ref : certRefs) {

			// TS 103 171 forbids URIs in certificate reference fields
			if (ref.getUri() != null && context.getFormatDefinitionToCheck() == XAdESDefinition.TS_103_171) {
				errors.add("xades_baseline_uri_permitted");
			}

			// Returns at the first matching reference, so the URI error below is reported only for
			// references before and including the match.
			if (ref.isReferenced(signingCertificate)) {
				return true;
			}

			// The "not first" error is added at most once. It is added only if the first reference
			// does not match, even when a later one does.
			if (context.getFormatDefinitionToCheck().isEN()) {
				if (once) {
					once = false;
					errors.add("xades_signing_certificate_not_first_reference");
				}
			}
		}

		// When no reference matches, TS 103 171 gets this error in addition to the general
		// coverage error added by the caller.
		if (context.getFormatDefinitionToCheck() == XAdESDefinition.TS_103_171) {
			errors.add("xades_baseline_signing_cert_not_referenced");
		}

		return false;
	}

	private ValidationResult buildResult(List<String> errors)
	{
		// Starts as a success and turns into a format failure as soon as there is one error. Every
		// collected code becomes a message in collection order, duplicates included.
		ValidationResult result = SVPFactory.createResultOk();

		if (!errors.isEmpty()) {
			result.setMajor(MajorTotalResult.TOTAL_FAILED);
			result.setMinor(MinorResult.FORMAT_FAILURE);

			List<ValidationMessageCode> messages = result.getMessages();

			for (String e : errors) {
				messages.add(SVPFactory.createMessageCode(e));
			}
		}

		return result;
	}

	private boolean isReferenced(List<ReferenceType> references, String id)
	{
		ReferenceType reference = getReference(references, id);
		return reference != null;
	}

	private ReferenceType getReference(List<ReferenceType> references, String id)
	{
		// Only same-document fragment references of the form "#id" are matched, by exact string
		// comparison. URIs pointing at other documents or using transforms to select never count.
		String referenceID = "#" + id;

		if (references != null) {
			for (ReferenceType ref : references) {
				String uri = ref.getURI();

				if (uri != null && uri.equals(referenceID)) {
					return ref;
				}
			}
		}

		return null;
	}

	@Override
	public boolean preconditionsFulfilled(XAdESSignature signature, XAdESSignatureValidationResult result)
	{
		// If no signer certificate was found this criterion should not be executed, because every check depends on it.
		return result.getSigningCertificateValidationResult() != null;
	}

	@Override
	public boolean isApplicable(XAdESSignature signature, XAdESSignatureValidationResult result, XAdESValidationContext context)
	{
		// With no format definition to check, a NOT_VALIDATED result is recorded and the criterion
		// is skipped, so verify can rely on a non-null definition.
		if (context.getFormatDefinitionToCheck() == null) {
			setResult(result, SVPFactory.create(MajorTotalResult.NOT_VALIDATED, "not_validated_because_of_policy"));
			return false;
		}
		// The criterion applies only when qualifying properties exist, so the error added in
		// verify for their absence is reached only if verify runs without this check.
		return signature.getRawQualifyingProperties() != null && !signature.getRawQualifyingProperties().isEmpty();
	}
}
