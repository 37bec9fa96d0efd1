/*
 * Validates S/MIME documents as a validate plugin that hands the CMS signatures and contained
 * content to the CAdES plugin. The configured CAdES plugin either comes from the second
 * constructor or is looked up in initialize. It must be present before parseDocument or
 * getDocumentValidatorForContainedDocument run, because both pass it on or call it. The superclass
 * drives the flow by parsing the document, then building result structures and contexts per
 * document and signature, then filling results through the two data extractors.
 */
package de.drariren.csl.smime;

import de.drariren.csl.ades.AdESDataExtractor;
import de.drariren.csl.cades.CAdESDocument;
import de.drariren.csl.cades.CAdESPlugin;
import de.drariren.csl.cades.CMSSignature;
import de.drariren.csl.uom.InstanceProvider;
import de.drariren.csl.uom.Plugin;
import de.drariren.csl.uom.PluginType;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.util.TempDataManager;
import de.drariren.csl.uom.validate.commons.ObjectToValidate;
import de.drariren.csl.validate.svp.CAdESSignatureValidationResult;
import de.drariren.csl.validate.svp.SMIMEDocumentValidationResult;
import de.drariren.csl.validate.svp.ValidationResult;
import de.drariren.csl.validation.AbstractContainerDocumentPlugin;
import de.drariren.csl.validation.IncludedFileValidator;
import de.drariren.csl.validation.ObjectValidator;
import de.drariren.csl.validation.ValidatePlugin;
import de.drariren.csl.validation.ValidatePluginException;
import de.drariren.csl.validation.context.SignatureValidationContext;
import de.drariren.csl.validation.dataExtractor.DataExtractor;
import de.drariren.csl.validation.policy.ValidationPolicyType;

import java.util.List;

@PluginType(id = Plugin.PluginID.VALIDATE_SMIME, type = ValidatePlugin.class)
public class SMIMEPlugin extends
        AbstractContainerDocumentPlugin<SMIMEDocument, CMSSignature, SMIMEDocumentValidationResult, CAdESSignatureValidationResult, SignatureValidationContext> {

    /**
     * Set by the second constructor and replaced in initialize whenever a provider is given; the
     * parser and contained-document validation both use it.
     */
    private CAdESPlugin cadesPlugin;

    /**
     * Static, so one lazily built extractor is shared by every instance of this plugin.
     */
    private static DataExtractor<? super SMIMEDocument, ? super SMIMEDocumentValidationResult> docDataExtractor;

    /**
     * Standard constructor.
     */
    public SMIMEPlugin() {
        // Leaves cadesPlugin null until initialize supplies one.
        super(CMSSignature.class, SignatureValidationContext.class);
    }

    /**
     * Creates the plugin with the given CAdES plugin.
     * 
     * @param cadesPlugin the CAdESPlugin
     */
    public SMIMEPlugin(CAdESPlugin cadesPlugin) {
        super(CMSSignature.class, SignatureValidationContext.class);
        this.cadesPlugin = cadesPlugin;
    }

    @Override
    public SMIMEDocument parseDocument(SignedData doc, TempDataManager tempDataManager)
            throws ValidatePluginException {
        // The configuration field is inherited from the superclass.
        SMIMEParser parser = new SMIMEParser(cadesPlugin, tempDataManager, configuration);
        SMIMEDocument docToValidate = null;
        // Any exception from loading is wrapped with this plugin as source, so callers see only
        // ValidatePluginException.
        try {
            docToValidate = parser.loadDocument(doc);
        } catch (Exception e) {
            throw new ValidatePluginException(this, "Can't parse document as S/MIME!", e);
        }
        return docToValidate;
    }

    // contained documents are validated as CAdES documents
    public ObjectValidator getDocumentValidatorForContainedDocument(ObjectToValidate<?> content,
                                                                    IncludedFileValidator requestProcessor) {
        // Content that is not a CAdESDocument fails the cast with ClassCastException; the raw
        // ObjectToValidate cast only fits the generic parameter.
        return cadesPlugin.getDocumentValidator((ObjectToValidate) (CAdESDocument) content,
                                                requestProcessor);
    }

    @Override
    protected SMIMEDocumentValidationResult createResultStructure(ObjectToValidate<?> objectToValidate) {
        SMIMEDocumentValidationResult res = new SMIMEDocumentValidationResult();
        // Tags the result with this plugin's ID so it can be told apart from other object types.
        res.setObjectTypeID(getID());
        return res;
    }

    @Override
    public SignatureValidationContext createContext(CMSSignature signature, ValidationPolicyType policy) {
        // The context depends only on the policy; the signature argument is not used.
        return new SignatureValidationContext(policy);
    }

    @Override
    protected CAdESSignatureValidationResult createSignatureValidationResultStructure() {
        return new CAdESSignatureValidationResult();
    }

    public synchronized DataExtractor<? super SMIMEDocument, ? super SMIMEDocumentValidationResult> getDocumentDataExtractor() {
        if (docDataExtractor == null) {
            // Copies the document name and appends the parser's extra validation results, skipping
            // the append when the list is null.
            docDataExtractor = new DataExtractor<SMIMEDocument, SMIMEDocumentValidationResult>() {

                @Override
                public void extractData(SMIMEDocument source, SMIMEDocumentValidationResult destination) {
                    destination.setObjectName(source.getName());
                    List<ValidationResult> validationResultList = source.getValidationResultList();
                    if (validationResultList != null) {
                        destination.getAdditonalValidationResult().addAll(validationResultList);
                    }
                }
            };
        }
        return docDataExtractor;
    }

    @Override
    public synchronized void initialize(InstanceProvider instanceProvider) throws Exception {
        super.initialize(instanceProvider);
        // With a null provider, the CAdES plugin given to the constructor is kept.
        if (instanceProvider != null) {
            this.cadesPlugin = instanceProvider.getPlugin(Plugin.PluginID.VALIDATE_CADES, CAdESPlugin.class);
        }
    }

    public DataExtractor<? super CMSSignature, ? super CAdESSignatureValidationResult> getSignatureDataExtractor() {
        // Creates a new AdESDataExtractor on each call; the raw cast adapts it to the bounded
        // generic return type.
        return (DataExtractor) new AdESDataExtractor();
    }

}
