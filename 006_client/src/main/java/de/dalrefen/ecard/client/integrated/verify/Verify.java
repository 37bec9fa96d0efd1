/*
 * Runs a verification from the command line or from code. main and run(String[]) parse the
 * arguments into VerifyParams. runVerify then passes them to the inherited instance run.
 * callDrarirenSigner overrides the base caller's hook: it copies the parameters into a
 * VerifyRequest and hands that to the signer instance. Each path ends in an integer return code,
 * and a SignerException raised while parsing or running becomes its ErrorCode's return code.
 */
package de.dalrefen.ecard.client.integrated.verify;

import de.dalrefen.ecard.client.integrated.AbstractIntegratedCaller;
import de.dalrefen.ecard.client.integrated.AbstractIntegratedParams;
import de.dalrefen.ecard.client.integrated.SignerIntegratedInstance;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.webservice.client.VerifyRequest;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Verify extends AbstractIntegratedCaller { 
  
	// logging
	private static final Logger LOG = LogManager.getLogger(Verify.class);

  /**
   * The process exit status is whatever run returns, so a shell sees the ErrorCode return code
   * directly.
   */
  public static void main(String[] args) {
    LOG.info("args: {}", Arrays.asList(args));    
		System.exit(run(args));
  }

  public static int runVerify (VerifyParams params) {
    int aResultCode = new Verify().run(params);
    // A -1 from the inherited run is reported as ErrorCode.OK's return code, and any other value
    // passes through unchanged.
    if (aResultCode == -1)
      aResultCode = ErrorCode.OK.getReturnCode();
    return aResultCode;
  }

  public static int run (String[] args) {
    VerifyParams params = null;
    int aResultCode = -1;
    try {
      params = new VerifyParams(args);
      LOG.debug("VerifyParams: {}", params);
      aResultCode =  runVerify(params);
      LOG.debug("ReturnCode: {}", aResultCode);
    } catch (SignerException ex) {   
      LOG.error("", ex);
      // A SignerException from parsing or from the run becomes its ErrorCode's return code instead
      // of propagating, so main still exits with a code.
      aResultCode =  ex.getErrorCode().getReturnCode();
      LOG.error("ReturnCode: {}", aResultCode);
    }
    LOG.info("ReturnCode: {} {} {}", aResultCode, ErrorCode.getErrorCodeByID(aResultCode), ErrorCode.getErrorCodeByID(aResultCode).getDescription()); 
    LOG.info("System.exit: {}", aResultCode);
    return aResultCode;
  }
  
  /** 
   * Builds a VerifyRequest from the parameters and passes it to the signer instance.
   */
  @Override
  protected boolean callDrarirenSigner (AbstractIntegratedParams params, SignerIntegratedInstance signerInstance) throws IllegalArgumentException {
    // The check means the cast below can't fail; any other AbstractIntegratedParams subtype is
    // rejected with IllegalArgumentException.
    if ( !  (params instanceof VerifyParams ) )
      throw new IllegalArgumentException ("Es muss vom Typ VerifyParams sein");

    VerifyParams verifyParams = (VerifyParams)params;
    
    VerifyRequest verifyRequest = new VerifyRequest();
    // Every -source entry is appended, in the order given, to the request's input file list.
    verifyRequest.getInputFiles().addAll(verifyParams.getSource());
    verifyRequest.setTargetFolderType(verifyParams.getTargetFolderType());
    verifyRequest.setOutputFolder(verifyParams.getDest());
    verifyRequest.setProcessPolicy(verifyParams.getProcessPolicy());
    verifyRequest.setLicenceXML(verifyParams.getLicenceXML());
    verifyRequest.setConfigurationXML(verifyParams.getConfigurationXML());

    return signerInstance.verifyRequest(verifyRequest);
  }

  @Override
  protected boolean couldHideAfterProcess() {
    return false;
  }
}
