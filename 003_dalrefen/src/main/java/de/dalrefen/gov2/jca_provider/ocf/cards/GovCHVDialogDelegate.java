/*
 * Wraps the PIN dialog implementation chosen in GovCHVDialogProvider and forwards every dialog
 * call to it. The constructor creates one instance of the configured class through its no-argument
 * constructor. If that instance also implements EnhancedGovCHVDialog, the delegate keeps a second
 * typed reference to it. GovCHVDialog calls go straight to the inner dialog. The two enhanced-only
 * calls do nothing or return null when the inner dialog lacks the enhanced interface.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards;

import de.dalrefen.basecard.common.dialog.BDialogMode;
import de.dalrefen.basecard.common.dialog.BTerminalDialog;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("deprecation")
public final class GovCHVDialogDelegate 
	implements GovCHVDialog, EnhancedGovCHVDialog {

	private static final Log log = LogFactory.getLog(GovCHVDialogDelegate.class);
	
	private GovCHVDialog innerDialog = null;
	private EnhancedGovCHVDialog innerEnhancedDialog = null;

  public GovCHVDialogDelegate() 
		throws InstantiationException {
		super();
		try {
	    // The class is read from the provider at construction time, so a later setDialogClass
	    // affects only delegates created afterwards.
	    this.innerDialog = (GovCHVDialog) GovCHVDialogProvider.getInstance().getDialogClass().newInstance();
	    if (EnhancedGovCHVDialog.class.isInstance(this.innerDialog)) {
	    	this.innerEnhancedDialog = EnhancedGovCHVDialog.class.cast(this.innerDialog);
	    }
	    log.debug("new GovCHVDialog instance: " + this.innerDialog.getClass().getName());
    }
		catch (InstantiationException e) {
			throw e;
		}
		catch (IllegalAccessException e) {
			// IllegalAccessException and, below, any other Throwable are rewrapped with the
			// original kept as cause, so callers only ever handle InstantiationException.
			InstantiationException ie = new InstantiationException(e.getMessage());
			ie.initCause(e);
			throw ie;
    }
		catch (Throwable e) {
			InstantiationException ie = new InstantiationException(e.getMessage());
			ie.initCause(e);
			throw ie;
    }
	}
	
	@Override
  public char[] getNewPIN() {
	  return this.innerDialog.getNewPIN();
  }

	@Override
  public String getNewPinPrompt(boolean[] usage) {
	  return this.innerDialog.getNewPinPrompt(usage);
  }

	@Override
  public String getNewPinPrompt(int _type) {
	  return this.innerDialog.getNewPinPrompt(_type);
  }

	@Override
  public String getOldPinPrompt(boolean[] usage) {
	  return this.innerDialog.getOldPinPrompt(usage);
  }

	@Override
  public String getOldPinPrompt(int _type) {
	  return this.innerDialog.getOldPinPrompt(_type);
  }

	@Override
  public char[] getPIN() {
	  return this.innerDialog.getPIN();
  }

	@Override
  public String getPinPrompt(boolean[] usage) {
	  return this.innerDialog.getPinPrompt(usage);
  }
	
	@Override
  public String getPinPrompt(int _type) {
	  return this.innerDialog.getPinPrompt(_type);
  }

	@Override
  public String getPrompt(OCFCertificateInfo.Usage _usage, BTerminalDialog.Type _type) {
	  return this.innerDialog.getPrompt(_usage, _type);
  }

	@Override
  public int getResult() {
	  return this.innerDialog.getResult();
  }

	@Override
  public void hideReaderMessage(Object _monitor) {
	  this.innerDialog.hideReaderMessage(_monitor);
  }

	@Override
  public void pseudoDisplay(int length) {
	  this.innerDialog.pseudoDisplay(length);
  }

	@Override
  public void setConfiguration(GovCHVConfiguration _configuration) {
	  this.innerDialog.setConfiguration(_configuration);
  }

	@Override
  public void setParentWindow(Object window) {
	  this.innerDialog.setParentWindow(window);
  }

	@Override
  public void show() {
	  this.innerDialog.show();
  }

	@Override
  public Object showReaderMessage() {
	  return this.innerDialog.showReaderMessage();
  }
	
	@Override
  public void displayMessage(Object _monitor, int msgID) {
	 // Without an enhanced inner dialog the message is silently dropped.
	 if (this.innerEnhancedDialog != null) {
		 this.innerEnhancedDialog.displayMessage(_monitor, msgID);
	 }
  }

	@Override
  public BDialogMode getMode() {
		if (this.innerEnhancedDialog != null) {
			return this.innerEnhancedDialog.getMode();
		}
	  // Null means the inner dialog offers no mode, and callers must handle it.
	  return null;
  }

}
