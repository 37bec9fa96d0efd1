/*
 * Registers the JSON validation plugin under the VALIDATE_JADES plugin id. It supplies the
 * JAdES-specific pieces that its AbstractDocumentPlugin base is typed with: JAdESParser turns
 * SignedData into a JAdESDocument, and the class also creates empty result structures,
 * per-signature contexts built from the validation policy, a data extractor and two extra
 * criteria. The parser is the only state it holds, and every parseDocument call shares it.
 */
package de.drariren.csl.jades;

import de.drariren.csl.jades.criteria.JAdESHeadersCheck;
import de.drariren.csl.uom.Plugin;
import de.drariren.csl.uom.PluginType;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.util.TempDataManager;
import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.validate.svp.JAdESSignatureValidationResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validation.AbstractDocumentPlugin;
import de.drariren.csl.validation.ValidatePlugin;
import de.drariren.csl.validation.ValidatePluginException;
import de.drariren.csl.validation.ValidationCriterion;
import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.criteria.CheckCounterSignatures;
import de.drariren.csl.validation.dataExtractor.DataExtractor;
import de.drariren.csl.validation.policy.ValidationPolicyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@PluginType(id = Plugin.PluginID.VALIDATE_JADES, type = ValidatePlugin.class)
public class JAdESPlugin extends AbstractDocumentPlugin<JAdESDocument, JAdESSignature, ObjectValidationResult, JAdESSignatureValidationResult, SignatureValidationContext>
{

	/**
	 * One parser instance is created per plugin and reused for every document parsed.
	 */
	private final JAdESParser parser = new JAdESParser();

	public JAdESPlugin()
	{
		super(JAdESSignature.class, SignatureValidationContext.class);
		// Adds to the inherited MIME type set, so application/json is the only type this
		// constructor contributes.
		supportedMimeTypes.add("application/json");
	}

	@Override
	public JAdESDocument parseDocument(SignedData doc, TempDataManager tempDataManager) throws ValidatePluginException
	{
		try
		{
			return parser.loadDocument(doc);
		}
		catch (Exception e)
		{
			// Any exception from the parser, checked or unchecked, is wrapped with this plugin as
			// source and the original as cause.
			throw new ValidatePluginException(this, "Can't parse document", e);
		}
	}

	public ObjectValidationResult createResultStructure(ObjectToValidate<?> objectToValidate)
	{
		ObjectValidationResult objectValidationResult = new ObjectValidationResult();
		// Tags the result with the same plugin id that the PluginType annotation registers.
		objectValidationResult.setObjectTypeID(Plugin.PluginID.VALIDATE_JADES.getID());
		return objectValidationResult;
	}

	@Override
	public JAdESSignatureValidationResult createSignatureValidationResultStructure()
	{
		return new JAdESSignatureValidationResult();
	}



	@Override
	public SignatureValidationContext createContext(JAdESSignature signature, ValidationPolicyType policy)
	{
		// The context is built from the policy alone, so two signatures under the same policy get
		// equal starting contexts.
		return new SignatureValidationContext(policy);
	}

	/**
	 * Returns the additional validation criteria applied to every JAdES signature.
	 */
	public static List<ValidationCriterion<? super JAdESSignature, ? super JAdESSignatureValidationResult, ? super SignatureValidationContext>> getAllKnownCustomPlugins()
	{
		// A fresh list is built on each call and returned read-only, so callers cannot add or
		// remove criteria. The headers check comes first, then the counter-signature check.
		List<ValidationCriterion<? super JAdESSignature, ? super JAdESSignatureValidationResult, ? super SignatureValidationContext>> additionalValidationCriteria = new ArrayList<>();
		additionalValidationCriteria.add(new JAdESHeadersCheck());
		additionalValidationCriteria.add(new CheckCounterSignatures());
		return Collections.unmodifiableList(additionalValidationCriteria);
	}

	public DataExtractor<? super JAdESSignature, ? super JAdESSignatureValidationResult> getSignatureDataExtractor()
	{
		return new JAdESDataExtractor();
	}
}
