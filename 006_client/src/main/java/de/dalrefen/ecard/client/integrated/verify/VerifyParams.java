/*
 * Parses command-line arguments for a verification run into the fields of the base params class.
 * The String[] constructor walks the arguments once, collecting flag values into locals, and then
 * passes them all to setParams. setParams checks the required values, converts the policy and
 * folder-type names, parses the web service URL and loads the licence and configuration XML. The
 * List constructor reuses setParams, taking the base class's current values for everything except
 * source and log file. toString reports the core and optional settings and is printed when -v is
 * given.
 */
package de.dalrefen.ecard.client.integrated.verify;

import de.dalrefen.ecard.client.integrated.AbstractIntegratedParams;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.webservice.client.ProcessPolicy;
import de.dalrefen.ecard.client.webservice.client.TargetFolderType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class VerifyParams extends AbstractIntegratedParams {  

	// logging
	private static final Logger LOG = LogManager.getLogger(VerifyParams.class);

  /**
   * These flag spellings are used both to match arguments and to label entries in toString and in
   * the missing-parameter message.
   */
  public static final String PARAM_NAME_LOG_FILE = "-LOG_File";
  public static final String PARAM_NAME_SOURCE = "-source";
  public static final String PARAM_NAME_DEST = "-dest";
  public static final String PARAM_TARGET_FOLDER_TYPE = "-targetFolderType";

  public VerifyParams(String[] args) throws SignerException {
    List<String> aArgSource = new ArrayList<>();
    String aArgDest = null;
    String aArgLOGFile = null;
    String aArgWSURL = null;
    String aArgLicenceFile = null;
    String aArgProcessPolicy = null;
    String aArgTargetFolderType = null;
    boolean verbose = false;
		// Defaults apply when a retry-count flag is absent: 100 signer start attempts and 200 web
		// service attempts.
		int aArgMaxStartSignerRetryCount = 100; 
		int aArgMaxGetWebserviceRetryCount = 200; 
    String aArgConfigurationFile = null;
 
    // Each value-taking flag advances i past its value. For {"-source","a.xml","-source","b.xml"}
    // the loop body runs at i=0 and i=2 and collects both paths in order. A repeated single-value
    // flag such as -dest keeps its last value.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals(PARAM_NAME_SOURCE)) {
        i = i + 1;
        aArgSource.add(fetchNextParam(args, i));
      } else if (args[i].equals("-helpPath")) {
        i = i + 1;
        helpPath = fetchNextParam(args, i);
      } else if (args[i].equals(PARAM_NAME_DEST)) {
        i = i + 1;
        aArgDest = fetchNextParam(args, i);
      } else if (args[i].equals(PARAM_NAME_LOG_FILE)) {
        i = i + 1;
        aArgLOGFile = fetchNextParam(args, i);
      } else if (args[i].equals("-webserviceURL")) {
        i = i + 1;
        aArgWSURL = fetchNextParam(args, i);
      } else if (args[i].equals("-licenceFile")) {
        i = i + 1;
        aArgLicenceFile = fetchNextParam(args, i);
      } else if (args[i].equals("-configuration")) {
        i = i + 1;
        aArgConfigurationFile = fetchNextParam(args, i);
      } else if (args[i].equals("-processPolicy")) {
        i = i + 1;
        aArgProcessPolicy = fetchNextParam(args, i);
      } else if (args[i].equals(PARAM_TARGET_FOLDER_TYPE)) {
        i = i + 1;
        aArgTargetFolderType = fetchNextParam(args, i);
			} else if (args[i].equals("-maxGetWebserviceRetryCount")) {
				i = i + 1;
				// A non-numeric value is reported as a SignerException with ILLEGAL_PARAM.
				aArgMaxGetWebserviceRetryCount = parseIntParam(fetchNextParam(args, i));	
			} else if (args[i].equals("-maxStartSignerRetryCount")) {
				i = i + 1;
				aArgMaxStartSignerRetryCount = parseIntParam(fetchNextParam(args, i));	
      } else if (args[i].equals("-version")) {
				// -version and -help only print; parsing continues and the object is still built.
				System.out.println("  Versionsnummer : 10.10.0");
      } else if (args[i].equals("-v")) { 
        // -v only defers a dump of toString until setParams has run.
        verbose = true;      
      } else if (args[i].equals("-help")) {     
        System.out.println("Usage: Validate  [-source [ dirPath | filePath | fileURL] ] [-source [ filePath | fileURL] ] -LOG_File exampleValidate.log  [-dest dirPath] [-licenceFile filePath ] [-configuration filePath] [-processPolicy [ firstStep | skipCompletedStep | lastStep | runProcess ] ] [-targetFolderType [ sameAsSourceFolder | oneSpecial ] ] [-maxGetWebserviceRetryCount [ number (default 200) ]  ] [-maxStartSignerRetryCount [ number (default 200)]  ]");
        ErrorCode.printHelp(System.out);
      } else {
        // Any token that isn't a known flag, including a stray value, aborts parsing with
        // ILLEGAL_PARAM.
        throw new SignerException(ErrorCode.ILLEGAL_PARAM, "unknown parameter " + args[i], new Exception("Illegal Param : " + args[i]));
      }
    }
    
    // Without -source the list is empty rather than null, so the source check in setParams passes;
    // a missing -LOG_File does fail that check.
    setParams(aArgSource,aArgDest,aArgLOGFile,aArgWSURL,aArgLicenceFile,aArgProcessPolicy,aArgTargetFolderType,aArgMaxGetWebserviceRetryCount,aArgMaxStartSignerRetryCount,aArgConfigurationFile);
    
    if (verbose)
      System.out.println(toString());    
  }  
  
  public VerifyParams(List<String> inSource
                     ,String inLogFile) throws SignerException {
    // All values except source and log file are whatever the base class holds at construction.
    // The empty web service URL leaves webServiceURL unset.
    setParams(inSource,getDest(),inLogFile,"",licenceFileName,getProcessPolicy().toString(),getTargetFolderType().toString(),getMaxGetWebserviceRetryCount(),getMaxStartSignerRetryCount(),configurationFileName);
  }    

  /**
   * For example "12" yields 12, while "12x" throws ILLEGAL_PARAM with the raw text as its message.
   */
  private static int parseIntParam(String value) throws SignerException {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      throw new SignerException(ErrorCode.ILLEGAL_PARAM, value, new Exception("Illegal Param : " + value));
    }
  }

  private void setParams(List<String> inSource
                        ,String inDest
                        ,String inLogFile
                        ,String inWSURL
                        ,String inLicenceFile
                        ,String inProcessPolicy
                        ,String inTargetFolderType
                        ,int inMaxGetWebserviceRetryCount
                        ,int inMaxStartSignerRetryCount
                        ,String inConfigurationFile) throws SignerException {
    // Source must be non-null, and the log file must be non-null and non-empty. The message lists
    // -source, -dest and -LOG_File for each one that is null.
    if (inSource == null || inLogFile == null || inLogFile.isEmpty()) {
    String param = "";
    if (inSource == null)
      param += " " + PARAM_NAME_SOURCE;
    if (inDest == null)
      param += " " + PARAM_NAME_DEST;
    if (inLogFile == null)
      param += " " + PARAM_NAME_LOG_FILE;
    throw new SignerException(ErrorCode.MISSING_PARAM, param, new Exception("missing param: " + param));
    } 

    setDest(inDest);
    setSourceFiles(inSource);
    

    // A null or empty URL leaves webServiceURL as it was. A malformed one is logged and sets it to
    // null rather than failing the parse.
    if (inWSURL != null && ( ! inWSURL.equals(""))) {
      try {
        webServiceURL = new URL(inWSURL);
      } catch (MalformedURLException e) {
        LOG.error(e, e);
        webServiceURL = null;
      }
    }
    // Any failure in valueOf, including an unknown name, becomes ILLEGAL_PARAM carrying that name.
    // A null name keeps the current value.
    if (inProcessPolicy != null) {
      try {
        processPolicy = ProcessPolicy.valueOf(inProcessPolicy);
      } catch (Exception ex) {
        throw new SignerException(ErrorCode.ILLEGAL_PARAM, inProcessPolicy, new Exception("unknown process policy " + inProcessPolicy));
      } 
    } 
    if (inTargetFolderType != null) {
      try {
        targetFolderType = TargetFolderType.valueOf(inTargetFolderType);
      } catch (Exception ex) {
        throw new SignerException(ErrorCode.ILLEGAL_PARAM, inTargetFolderType, new Exception("unknown target folder type " + inTargetFolderType));
      } 
    }
    // Each file name field is assigned immediately before its load call; the retry counts are
    // stored last.
    dest = inDest;
    logFileName = inLogFile;
    licenceFileName = inLicenceFile;
    loadLicenceXML();
    configurationFileName = inConfigurationFile;
    loadConfigurationXML();
		setMaxGetWebserviceRetryCount(inMaxGetWebserviceRetryCount);
		setMaxStartSignerRetryCount(inMaxStartSignerRetryCount);
  }
  
  /**
   * Lists only source, dest, log file, URL, licence and configuration; process policy, target
   * folder type and retry counts are not included.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(PARAM_NAME_SOURCE).append(" = ").append(source).append("\n");
    result.append(PARAM_NAME_DEST).append(" = ").append(dest).append("\n");
    result.append(PARAM_NAME_LOG_FILE).append(" = ").append(logFileName).append("\n");
    result.append("Optional").append("\n");
    result.append("-webserviceURL").append(" = ").append(webServiceURL).append("\n");
    result.append("-licenceFile").append(" = ").append(licenceFileName).append("\n");
    result.append("-configuration").append(" = ").append(configurationFileName).append("\n");
    return result.toString();
  }
}
