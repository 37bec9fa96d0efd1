/*
 * Exposes signer operations as an RPC-style SOAP web service and forwards each call to a wrapped
 * Signer. Each method first checks whether a signer is held. If none is, it logs and returns a
 * neutral value instead of throwing: false, an empty string, an empty array, nothing for
 * killInstance, or a status in state none. All eight sign, verify, encrypt and decrypt operations,
 * in both flat-parameter and request-object form, set the shared Document's application policy to
 * hideAfterProcess before delegating. The signer is given at construction and can be swapped later
 * through the package-private setter.
 */
package de.dalrefen.ecard.client.webservice;

import de.dalrefen.ecard.client.gui.Signer;
import de.dalrefen.ecard.client.model.ApplicationPolicy;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.CardReader;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.ProcessPolicy;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.webservice.dynamic.DecryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.EncryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.SignRequest;
import de.dalrefen.ecard.client.webservice.dynamic.VerifyRequest;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@WebService(targetNamespace="drariren")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class SignerIntegratedInstance implements SignerFunctionHandler {

  // Logger
  private static final Logger LOG = LogManager.getLogger(SignerIntegratedInstance.class);
  
  /**
   * Signer instance the webservice calls are delegated to.
   */
  protected Signer signerInstance;
  
  /**
   * A null signer is accepted; every operation then takes its fallback path.
   */
  public SignerIntegratedInstance(Signer signer) {
    signerInstance = signer;
  }
  
  /**
   * Request the current status of the Signer framework.
   */
  public FrameworkStatus getStatus() {
    // Reports state none instead of failing when no signer is held, so status can be polled before
    // a signer is set.
    if (signerInstance == null) {
      LOG.warn("(Instance is null : FrameworkStatus none ");
      return new FrameworkStatus(FrameworkStatus.FrameworkState.none);
    } else {
      FrameworkStatus status = signerInstance.getStatus();
      LOG.debug("FrameworkStatus {}", status.getState());
      return status;
    }
  }

  /**
   * Callers get an empty string, not null, when no signer is held.
   */
  public String getVersion() {
    LOG.info("Instance getVersion...");
    if (signerInstance == null) {
      LOG.warn("Instance is null");
      return "";
    } else {
      String version = signerInstance.getVersion();
      LOG.info("Instance getVersion: {}", version);
      return version;
    }
  }

  /**
   * false covers both a missing signer and a negative result from the signer, so callers can't
   * tell them apart from the return value alone.
   */
  public boolean checkCard(@WebParam(name="serialNumber") String serialNumber) {
    LOG.info("checkCard...");
    if (signerInstance == null) {
      LOG.warn("Instance is null: checkCard wird nicht verarbeitet.");
      return false;
    } else {
      boolean checkCard = signerInstance.checkCard(serialNumber);
      LOG.info("checkCard serialNumber {} : {}", serialNumber, checkCard);
      return checkCard;
    } 
  }
  
  public CardReader[] getAvailableCardReader() {
    LOG.info("get AvailableCardReader...");
    if (signerInstance == null) {
      LOG.warn("Instance is null : empty array");
      // An RPC part can't be a java.util.List, so the readers go out as an array; both null cases
      // return an empty one.
      return new CardReader[0];
    }
    List<CardReader> availableCardReader = signerInstance.getAvailableCardReader();
    if (availableCardReader == null) {
      LOG.warn("AvailableCardReader is null : empty array");
      return new CardReader[0];
    } else {
      LOG.info("get AvailableCardReader done");
      // Passing a zero-length array lets toArray allocate a CardReader array of exactly the list's
      // size.
      return availableCardReader.toArray(new CardReader[0]);
    }
  }
  
  /**
   * Some wire names differ from the Java names: signatureType travels as signatureFormat and
   * configurationXML as configuration.
   */
  @Override
  public boolean sign(@WebParam(name="serialNumber") String serialnumber,
                      @WebParam(name="inputFiles") String[] inputFile,
                      @WebParam(name="targetFolderType") TargetFolderType targetFolderType,
                      @WebParam(name="outputFolder") String outputFolder,
                      @WebParam(name="signatureFormat") SignatureType signatureType,
                      @WebParam(name="pdfSignatureType") PDFSignatureType pdfSignatureType,
                      @WebParam(name="advancedPDFReason") String advancedPDFReason,
                      @WebParam(name="createTimestamp") BooleanTriState createTimestamp,
                      @WebParam(name="processPolicy") ProcessPolicy processPolicy,
                      @WebParam(name="licenceXML") String licenceXML,
                      @WebParam(name="configuration") String configurationXML) {
    if(signerInstance == null){
      LOG.info( "Instance is null : SignRequest wird nicht verarbeitet." );
      return false;
    } else {
      LOG.info( "" );
      LOG.info( "*** IE service received Sign Parameter ***" );
      // The policy is set on the Document singleton before the signer call, so it is already in
      // place when signing starts; every processing operation here sets the same value.
      Document.getInstance().setApplicationPolicy(ApplicationPolicy.hideAfterProcess);
      boolean sign = signerInstance.sign(serialnumber, inputFile, targetFolderType, outputFolder, signatureType, pdfSignatureType, advancedPDFReason, createTimestamp, processPolicy, licenceXML, configurationXML );        
      LOG.debug( "SignRequest created? {}", sign );
      return sign;
    }
  }

  /**
   * Follows the same flow as sign, but without a card serial number.
   */
  @Override
  public boolean verify(@WebParam(name="inputFiles")String[] inputFile,
                        @WebParam(name="targetFolderType")TargetFolderType targetFolderType,
                        @WebParam(name="outputFolder")String outputFolder,
                        @WebParam(name="processPolicy")ProcessPolicy processPolicy,
                        @WebParam(name="licenceXML")String licenceXML,
                        @WebParam(name="configuration")String configurationXML ) {
    if(signerInstance == null) {
      LOG.info( "Instance is null : VerifyRequest wird nicht verarbeitet." );
      return false;
    } else {
      LOG.info( "" );
      LOG.info( "*** IE service received Validate Parameter ***" );
      Document.getInstance().setApplicationPolicy(ApplicationPolicy.hideAfterProcess);                          
      boolean verify = signerInstance.verify(inputFile, targetFolderType, outputFolder, processPolicy, licenceXML,configurationXML );      
      LOG.info( "VerifyRequest created? {}", verify );
      return verify;
    }
  }

  /**
   * extractZipArchiv is a tri-state and is forwarded unchanged with the other arguments.
   */
  @Override
  public boolean decrypt(@WebParam(name="serialNumber")String serialnumber,
                         @WebParam(name="inputFiles")String[] inputFiles,
                         @WebParam(name="targetFolderType")TargetFolderType targetFolderType,
                         @WebParam(name="outputFolder")String outputFolder,
                         @WebParam(name="extractZipArchiv")BooleanTriState extractZipArchiv,
                         @WebParam(name="processPolicy")ProcessPolicy processPolicy,
                         @WebParam(name="licenceXML")String licenceXML,
                         @WebParam(name="configuration")String configurationXML) {
    if(signerInstance == null){
      LOG.info( "Instance is null : DecryptRequest wird nicht verarbeitet." );
      return false;
    } else {
      LOG.info( "" );
      LOG.info( "*** IE service received Decrypt Parameter ***" );
      Document.getInstance().setApplicationPolicy(ApplicationPolicy.hideAfterProcess);
      boolean decrypt = signerInstance.decrypt(serialnumber, inputFiles, targetFolderType, outputFolder, extractZipArchiv, processPolicy, licenceXML,configurationXML);
      LOG.info( "DecryptRequest created? {}", decrypt );
      return decrypt;
    }      
  }

  /**
   * The zip flag travels on the wire as createZipArchivBeforeEncrypt.
   */
  @Override
  public boolean encrypt(@WebParam(name="serialNumber") String serialnumber,
                         @WebParam(name="inputFiles") String[] inputFile,
                         @WebParam(name="targetFolderType") TargetFolderType targetFolderType,
                         @WebParam(name="outputFolder") String outputFolder,
                         @WebParam(name="createZipArchivBeforeEncrypt") BooleanTriState createZipArchiv,
                         @WebParam(name="processPolicy") ProcessPolicy processPolicy, 
                         @WebParam(name="licenceXML") String licenceXML,
                         @WebParam(name="configuration") String configurationXML) {
    if(signerInstance == null){
      LOG.info( "Instance ist null : EncryptRequest wird nicht verarbeitet." );
      return false;
    } else {
      LOG.info( "" );
      LOG.info( "*** IE service received Encrypt Parameter ***" );
      Document.getInstance().setApplicationPolicy(ApplicationPolicy.hideAfterProcess);
      boolean encrypt = signerInstance.encrypt(serialnumber, inputFile, targetFolderType, outputFolder, createZipArchiv, processPolicy, licenceXML,configurationXML );
      LOG.info( "EncryptRequest created? {}", encrypt );
      return encrypt;
    }
  }

  /**
   * false means either that no signer is held or that the signer's reinitCards returned false.
   */
  public boolean reinitCards() {
    LOG.info("reinitCards:BEGIN");
    if (signerInstance == null) {
      LOG.info("Instance ist null, reinitCards wird nicht verarbeitet: false");
      return false;
    } else {
      boolean reinitCards = signerInstance.reinitCards();
      LOG.info("reinitCards : {}",reinitCards);
      return reinitCards;
    }
  }

  /**
   * Only code in this package can swap the signer; setting null makes every operation fall back.
   */
  void setSignerInstance(Signer signer) {
    signerInstance = signer;
  }
  
  /**
   * The held reference is not cleared after killInstance, so later calls still reach the same
   * signer object.
   */
  @Override
  public void killInstance() {
    LOG.info("kill Instance...");
    if (signerInstance == null) {
      LOG.info("Instance is null)");
      return;
    }
    signerInstance.killInstance();
  }

  /**
   * The request is logged in full at debug level before the null check, so it is recorded even
   * when no signer is held.
   */
  @Override
  public boolean signRequest(@WebParam(name="signRequest") SignRequest signRequest) {
    LOG.info("*******************************************");
    LOG.info("IE service received SignRequest...");
    LOG.debug("\n{}",signRequest);
    LOG.info("*******************************************");
    if (signerInstance == null) {
      LOG.info("Instance ist null, SignRequest wird nicht verarbeitet.");
      return false;
    }
    // The finally block logs completion whether the signer returns or throws; an exception from
    // the signer still propagates to the caller.
    try {						
      Document.getInstance().setApplicationPolicy(ApplicationPolicy.hideAfterProcess);
      LOG.info("SignRequest -> Boreum ...");
      return signerInstance.signRequest(signRequest);
    } finally {
      LOG.info("SignRequest done.");
    }
  } 

  /**
   * Follows signRequest step by step, but delegates to the signer's verifyRequest.
   */
  @Override
  public boolean verifyRequest (@WebParam(name="verifyRequest")VerifyRequest verifyRequest) {
    LOG.info("*******************************************");
    LOG.info("IE service received VerifyRequest...");
    LOG.debug("\n{}",verifyRequest);
    LOG.info("*******************************************");
    if (signerInstance == null) {
      LOG.info("Instance ist null, VerifyRequest wird nicht verarbeitet.");
      return false;
    }
    try {						
      Document.getInstance().setApplicationPolicy(ApplicationPolicy.hideAfterProcess);
      LOG.info("VerifyRequest -> Boreum ...");
      return signerInstance.verifyRequest(verifyRequest);
    } finally {
      LOG.info("VerifyRequest done");
    }
  }

  /**
   * Uses the same pattern as signRequest, for encryption requests.
   */
  @Override
  public boolean encryptRequest (@WebParam(name="encryptRequest")EncryptRequest encryptRequest) {
    LOG.info("*******************************************");
    LOG.info("IE service received EncryptRequest...");
    LOG.debug("\n{}",encryptRequest);
    LOG.info("*******************************************");
    if (signerInstance == null) {
      LOG.info("Instance ist null, EncryptRequest wird nicht verarbeitet.");
      return false;
    }
    try {						
      Document.getInstance().setApplicationPolicy(ApplicationPolicy.hideAfterProcess);
      LOG.info("EncryptRequest -> Boreum ...");
      return signerInstance.encryptRequest(encryptRequest);
    } finally {
      LOG.info("EncryptRequest done.");
    }
  }

  /**
   * Uses the same pattern as signRequest, for decryption requests.
   */
  @Override
  public boolean decryptRequest (@WebParam(name="decryptRequest")DecryptRequest decryptRequest) {
    LOG.info("*******************************************");
    LOG.info("IE service received DecryptRequest...");
    LOG.debug("\n{}",decryptRequest);
    LOG.info("*******************************************");
    if (signerInstance == null) {
      LOG.info("Instance ist null : DecryptRequest wird nicht verarbeitet.");
      return false;
    }
    try{					
      Document.getInstance().setApplicationPolicy(ApplicationPolicy.hideAfterProcess);
      LOG.info("DecryptRequest -> Boreum ...");
      return signerInstance.decryptRequest(decryptRequest);
    } finally {
      LOG.info("DecryptRequest done.");
    }
  }
}
